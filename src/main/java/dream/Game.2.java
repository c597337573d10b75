/*
 * Game canvas helpers that look up table-driven reward values, map them to display labels, record
 * per-index flags with the frame they were set on, and manage one looping MIDI player. lookupValue
 * and inRange both read rows of bpTable whose first column is the type key. playMusic creates and
 * prefetches the player, and updateMusic later starts or stops it based on the vibrate,
 * loading-screen and autoMove flags.
 */
package dream;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import unnamed.Deck;
import unnamed.Util;
import unnamed.ScriptTable;

public final class Game extends Canvas implements Runnable {
    public static boolean isRunning;
    public static int[] scoreTable;
    public int menuState;
    private Image panelImage;
    public int anchorY;
    private short[][] tileMap;
    private static boolean[] buttonEnabled;
    private static boolean[] arrowEnabled;
    private static int currentFrame;
    /**
     * One stamp per index is shared by markDestroyed and markCollected, so whichever runs last for
     * an index sets its frame.
     */
    private static int[] frameStamps;
    private static short[][] bpTable;               // 概率奖励表
    public static ScriptTable nameTable;
    public static Deck itemTable;                        //物品名称
    private boolean isVibrateOn;
    private boolean isLoadingScreen;
    private boolean autoMove;
    private String currentTrack;                            // 正在播放的曲目
    private String pendingMusic;                            // 上一首曲目
    private Player player2;
    private int hashD;

    /**
     * Each bpTable row holds the type in column 0, then a min/max pair per 1-based v1. For v1=2
     * the bounds are columns 3 and 4, and v2 must fall inclusively between them.
     */
    public static boolean inRange(int type, int v1, int v2) {
        boolean status = false;
        for (int i = 0; i < (bpTable.length - 1) / 2; i++) {
            if (bpTable[i][0] == type
                    && v2 >= bpTable[i][1 + (v1 - 1) * 2]
                    && v2 <= bpTable[i][1 + (v1 - 1) * 2 + 1]) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * For types 101 to 199, the odd columns are ascending thresholds, and the value after the
     * first threshold above the roll is returned. For example, row {150,30,7,80,9} with a roll of
     * 50 skips 30, passes 80 and returns 9. Types above 200 return a random value between columns
     * 1 and 2.
     */
    public static int lookupValue(int probabilityType) {
        for (int i = 0; i < bpTable.length; i++) {
            if (bpTable[i][0] == probabilityType) {
                if (probabilityType > 100 && probabilityType < 200) {
                    // 概率转化为0-100
                    int luck = Util.random(0, 100);
                    for (int j = 0; j < (bpTable[i].length - 1) / 2; j++) {
                        if (luck < bpTable[i][1 + j * 2]) {
                            return bpTable[i][1 + j * 2 + 1];
                        }
                    }
                } else if (probabilityType > 200) {
                    return Util.random(bpTable[i][1], bpTable[i][2]);
                }
            }
        }
        // This is reached when no row matches, when the type is 200 or lies in 0 to 100, or when
        // the roll is not below any threshold.
        return -1;
    }

    /**
     * -1 gives the money label, 0 to 99 names come from nameTable, 100 to 200 come from itemTable,
     * and any other value yields null.
     */
    public static String getLabel(int value) {
        if (value == -1) {
            return "金钱";
        } else if (value >= 0 && value <= 99) {
            return nameTable.getName(value);
        } else if (value >= 100 && value <= 200) {
            return itemTable.getItemName(value);
        }
        return null;
    }


    private static void markDestroyed(int index) {
        arrowEnabled[index] = true;
        frameStamps[index] = currentFrame;
    }

    private static void markCollected(int index) {
        buttonEnabled[index] = true;
        frameStamps[index] = currentFrame;
    }

    // 播放音频
    public final void playMusic(String resource2, boolean repeat) {
        // Only these four tracks get a player, and any other resource leaves player2 null so
        // updateMusic does nothing.
        if(resource2.equals("/music/sg1.mid") ||
                resource2.equals("/music/sg2.mid") ||
                resource2.equals("/music/sg3.mid") ||
                    resource2.equals("/music/sg4.mid")
        ) {
                try {
                    // The previous player is closed before it is replaced, so two players are
                    // never held at once.
                    if (player2 != null) player2.close();

                    pendingMusic = currentTrack;
                    currentTrack = resource2;
                    // 读取资源文件
                    InputStream inputStream = openResource(this.getClass(), resource2);
                    player2 = Manager.createPlayer(inputStream, "audio/midi");
                    // 分配资源
                    player2.realize();
                    // 预先加载
                    player2.prefetch();
                    // 循环次数 -1 为无限循环
                    player2.setLoopCount(-1);
                    // autoMove tells updateMusic it may start this player.
                    autoMove = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure the player is dropped, so later updateMusic calls return
                    // immediately.
                    autoMove = false;
                    player2 = null;
                }
        }else {
            this.autoMove = false;
            this.player2 = null;
        }
    }

    public final void updateMusic() {
        if (player2 == null) return;

        // Playback runs only while isVibrateOn is set, no loading screen is shown and autoMove is
        // true. Every other combination stops the player.
        if (!isVibrateOn) {
            try {
                player2.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        } else if (!isLoadingScreen && autoMove) {
            try {
                player2.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            try {
                player2.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

}
