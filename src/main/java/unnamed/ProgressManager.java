package unnamed;

import dream.Game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Runs the story tasks of the current scene's .spa file; ActionHandler carries out their words.
 * A .spa file is big-endian (DataInputStream), one StoryTask per task:
 * <pre>
 * short taskCount
 * per task:
 *   short id             task id
 *   byte  flags          0 = runs once, then counts as complete; 1 = runs each time its
 *                        conditions hold; 2 = runs once each time the file is loaded, not stored
 *                        (a scene's set-up)
 *   byte  conditionCount number of conditions (all must hold: "&amp;&amp;")
 *   byte  actionCount    number of actions
 *   conditionCount x { UTF word; byte not (1 = "!"); UTF text argument ("" if none); byte n;
 *                      short[n] }
 *   actionCount    x { UTF word; UTF text argument ("" if none); byte n; short[n] }
 * </pre>
 * Words are StoryTask's. A text argument is a path or name (readScript, readMap, playGut,
 * readText, openShopWindow, setFlyingLicence, setFightShopList, ifTaskCompleteInAnotherFile,
 * ifLatestTask); setNpcDialog (number: actor id) takes its dialogs split by ";", each made of rows
 * "speaker:type:textId" split by "/"; all else is numbers.
 * The ids of completed tasks are kept per .spa file, and stored per save slot in the record store
 * "apo_task_save" (record n for slot n).
 */
public final class ProgressManager {
    private int slots;
    private ActionHandler handler;
    private String scene;
    private StoryTask[] tasks = new StoryTask[0];
    /** .spa path -> Vector of completed task ids (Integer). */
    private Hashtable done = new Hashtable();
    /** Ids (Integer) of the flag-2 tasks that already ran since the file was loaded. */
    private Vector ranThisLoad = new Vector();
    /** The task whose blocking action is running, and the index of that action. */
    private StoryTask running;
    private int runningStep;

    public ProgressManager(int slots) {
        this.slots = slots;
    }

    public final void addHandler(ActionHandler handler) {
        this.handler = handler;
    }

    public final void loadScene(String path) {
        scene = path;
        running = null;
        ranThisLoad = new Vector();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Util.loadBytes(path)));
            tasks = new StoryTask[in.readShort()];
            for (int i = 0; i < tasks.length; i++) {
                StoryTask task = tasks[i] = new StoryTask();
                task.id = in.readShort();
                task.flags = in.readByte();
                task.conditionCount = in.readByte();
                task.actionCount = in.readByte();
                int[] sizes = { task.conditionCount, task.actionCount };
                task.commandNames = new String[2][];
                task.commandLabels = new String[2][];
                task.commandFlags = new byte[2][];
                task.argCounts = new short[2][];
                task.commandOffsets = new short[2][];
                task.commandParams = new short[2][];
                for (int g = 0; g < 2; g++) {
                    task.commandNames[g] = new String[sizes[g]];
                    task.commandLabels[g] = new String[sizes[g]];
                    task.commandFlags[g] = new byte[sizes[g]];
                    task.argCounts[g] = new short[sizes[g]];
                    task.commandOffsets[g] = new short[sizes[g]];
                    Vector params = new Vector();
                    for (int j = 0; j < sizes[g]; j++) {
                        task.commandNames[g][j] = in.readUTF();
                        if (g == 0) {
                            task.commandFlags[g][j] = in.readByte();
                        }
                        task.commandLabels[g][j] = in.readUTF();
                        task.argCounts[g][j] = in.readByte();
                        task.commandOffsets[g][j] = (short) params.size();
                        for (int k = 0; k < task.argCounts[g][j]; k++) {
                            params.addElement(new Short(in.readShort()));
                        }
                    }
                    task.commandParams[g] = new short[params.size()];
                    for (int k = 0; k < params.size(); k++) {
                        task.commandParams[g][k] = ((Short) params.elementAt(k)).shortValue();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            tasks = new StoryTask[0];
        }
    }

    /**
     * Reads the current scene's file again, e.g. after the map was rebuilt on return from battle;
     * the scene stays loaded, so its flag-2 set-ups don't run again.
     */
    public final void refresh() {
        if (scene != null) {
            Vector ran = ranThisLoad;
            loadScene(scene);
            ranThisLoad = ran;
        }
    }

    /** Runs once a frame: carries on a blocking action, else starts every task whose conditions hold. */
    public final void tick() {
        if (running != null && !resume()) {
            return;
        }
        for (int i = 0; i < tasks.length; i++) {
            StoryTask task = tasks[i];
            if (task.flags == 0 && isComplete(scene, task.id) || task.flags == 2 && ranThisLoad.contains(new Integer(task.id))) {
                continue;
            }
            boolean holds = true;
            for (int j = 0; j < task.conditionCount && holds; j++) {
                holds = test(task, j) != (task.commandFlags[0][j] == 1);
            }
            if (!holds) {
                continue;
            }
            for (int j = 0; j < task.conditionCount; j++) {
                if (task.commandNames[0][j].equals("ifNpcTrigger")) {
                    handler.clearSelection();
                } else if (task.commandNames[0][j].equals("ifSelectWindow")) {
                    handler.clearChoice();
                }
            }
            if (task.flags == 0) {
                markComplete(scene, task.id);
            } else if (task.flags == 2) {
                ranThisLoad.addElement(new Integer(task.id));
            }
            running = task;
            runningStep = -1;
            if (!resume()) {
                return;
            }
        }
    }

    /** Polls the running task's blocking action, then runs its next actions; false while one blocks. */
    private boolean resume() {
        if (runningStep >= 0 && !isDone(running, runningStep)) {
            return false;
        }
        StoryTask task = running;
        while (running == task && runningStep + 1 < task.actionCount) {
            runningStep++;
            if (!execute(task, runningStep)) {
                return false;
            }
        }
        if (running == task) {
            running = null;
        }
        return running == null;
    }

    private int arg(StoryTask task, int g, int j, int k) {
        return task.commandParams[g][task.commandOffsets[g][j] + k];
    }

    private int[] args(StoryTask task, int g, int j) {
        int[] a = new int[task.argCounts[g][j]];
        for (int k = 0; k < a.length; k++) {
            a[k] = arg(task, g, j, k);
        }
        return a;
    }

    private boolean test(StoryTask task, int j) {
        String word = task.commandNames[0][j];
        String text = task.commandLabels[0][j];
        if (word.equals("ifTaskComplete")) {
            return isComplete(scene, arg(task, 0, j, 0));
        } else if (word.equals("ifTaskCompleteInAnotherFile")) {
            return isComplete(text, arg(task, 0, j, 0));
        } else if (word.equals("ifNpcCollidesMap")) {
            return handler.isTargetInRect(arg(task, 0, j, 0), arg(task, 0, j, 1), arg(task, 0, j, 2), arg(task, 0, j, 3), arg(task, 0, j, 4));
        } else if (word.equals("ifTeamSize")) {
            return handler.isTeamSizeAtLeast(arg(task, 0, j, 0));
        } else if (word.equals("ifNpcInTeam")) {
            return handler.isInTeam(arg(task, 0, j, 0));
        } else if (word.equals("ifHasItem")) {
            return handler.hasEnoughOfItem(arg(task, 0, j, 0), arg(task, 0, j, 1));
        } else if (word.equals("ifNpcTrigger")) {
            return handler.isActorTriggered(arg(task, 0, j, 0));
        } else if (word.equals("ifSelectWindow")) {
            return handler.isChosen(arg(task, 0, j, 0));
        } else if (word.equals("ifLatestTask")) {
            return handler.isPreviousMap(text);
        } else if (word.equals("ifNpcAction")) {
            return handler.isActorInAction(arg(task, 0, j, 0), arg(task, 0, j, 1), arg(task, 0, j, 2));
        } else if (word.equals("ifQueryCharge")) {
            return handler.canExit();
        }
        return false;
    }

    /** Starts action j; false when it blocks (a window that stays open for frames). */
    private boolean execute(StoryTask task, int j) {
        String word = task.commandNames[1][j];
        String text = task.commandLabels[1][j];
        int[] a = args(task, 1, j);
        if (word.equals("readScript")) {
            handler.enterMap(text);
            // The scene being left runs no more tasks: its set-up would take the hero out of
            // tile (0,0) before the next scene's set-up sees him there.
            tasks = new StoryTask[0];
        } else if (word.equals("readMap")) {
            handler.loadLevel(text);
        } else if (word.equals("createNpc")) {
            handler.createActor(a[0], a[1]);
        } else if (word.equals("setNpcPatrol")) {
            handler.setActorBounds(a[0], a[1], a[2], a[3], a[4]);
        } else if (word.equals("setNpcDialog")) {
            String[] dialogs = ActionHandler.splitLimit(text, ";", -1);
            int[][][] frames = new int[dialogs.length][][];
            for (int k = 0; k < dialogs.length; k++) {
                frames[k] = ActionHandler.parseIntMatrix(dialogs[k], ":", "/");
            }
            handler.setActorDialog(a[0], frames);
        } else if (word.equals("playGut")) {
            handler.playCutscene(text);
        } else if (word.equals("setNpcAction")) {
            handler.setActorState(a[0], a[1], a[2], a[3]);
        } else if (word.equals("readText")) {
            handler.loadDialog(text);
        } else if (word.equals("openSaveWindow")) {
            handler.openSaveWindow();
            return false;
        } else if (word.equals("openShopWindow")) {
            handler.openShop(text);
            return false;
        } else if (word.equals("openSelectWindow")) {
            handler.openSelectWindow(a);
            return false;
        } else if (word.equals("playMusic")) {
            handler.playTrackByNumber(a[0]);
        } else if (word.equals("openChargeWindow")) {
            handler.onKeyAction(a[0]);
        } else if (word.equals("setLoadingTip")) {
            handler.setLoadingTip(a[0]);
        } else if (word.equals("setFlyingLicence")) {
            handler.applySoundOption(text);
        } else if (word.equals("setFightShopList")) {
            handler.setLanguageCode(text);
        } else if (word.equals("setAppear")) {
            handler.setFlag(a[0], a[1]);
        } else if (word.equals("openCity")) {
            handler.openCity(a[0]);
        } else if (word.equals("setKeyForbidden")) {
            handler.disableInput();
        } else if (word.equals("setKeyReact")) {
            handler.enableInput();
        } else if (word.equals("setInCity")) {
            handler.setPhase(a[0]);
        } else if (word.equals("setBox")) {
            handler.transferItem(a);
        }
        return true;
    }

    /** Polls a blocking action started by execute. */
    private boolean isDone(StoryTask task, int j) {
        String word = task.commandNames[1][j];
        if (word.equals("openSaveWindow")) {
            return handler.isSaveWindowClosed();
        } else if (word.equals("openShopWindow")) {
            return handler.updateShop();
        } else if (word.equals("openSelectWindow")) {
            return handler.updateSelectWindow();
        }
        return true;
    }

    private boolean isComplete(String file, int id) {
        Vector ids = (Vector) done.get(file);
        return ids != null && ids.contains(new Integer(id));
    }

    private void markComplete(String file, int id) {
        Vector ids = (Vector) done.get(file);
        if (ids == null) {
            done.put(file, ids = new Vector());
        }
        ids.addElement(new Integer(id));
    }

    /** Takes the story progress stored for save slot n (1-based). */
    public final void loadSlot(int slot) {
        done = new Hashtable();
        try {
            RecordStore store = RecordStore.openRecordStore("apo_task_save", true);
            if (store.getNumRecords() >= slot) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot)));
                for (int files = in.readShort(); files > 0; files--) {
                    String file = in.readUTF();
                    for (int n = in.readShort(); n > 0; n--) {
                        markComplete(file, in.readShort());
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores the current story progress for save slot n (1-based). */
    public final void markSaved(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(done.size());
            for (Enumeration e = done.keys(); e.hasMoreElements();) {
                String file = (String) e.nextElement();
                Vector ids = (Vector) done.get(file);
                out.writeUTF(file);
                out.writeShort(ids.size());
                for (int i = 0; i < ids.size(); i++) {
                    out.writeShort(((Integer) ids.elementAt(i)).intValue());
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("apo_task_save", true);
            while (store.getNumRecords() < slots) {
                store.addRecord(new byte[] { 0, 0 }, 0, 2);
            }
            store.setRecord(slot, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
