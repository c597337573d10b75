package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State of one map kept across scenes and in saves: the tile-32 monster spawns (column/row pairs,
 * -1 = free slot) with their cleared marks, and one flag per script actor of kind 401-500 (-1 = no
 * flag yet; otherwise the start frame, 0 for set and 1 for cleared).
 */
public final class MapRecord {
    public String mapPath;
    public int[] spawnTiles = new int[32];
    public boolean[] cleared = new boolean[16];
    private byte[] flags = new byte[100];

    public MapRecord(String mapPath) {
        this.mapPath = mapPath;
        for (int i = 0; i < spawnTiles.length; i++) {
            spawnTiles[i] = -1;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = -1;
        }
    }

    public final int getFlag(int kind) {
        return flags[kind - 401];
    }

    public final void setFlag(int kind, boolean set) {
        flags[kind - 401] = (byte) (set ? 0 : 1);
    }

    /** Byte name length and the name's chars (read back by Game's readMapRecords), then the state. */
    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(mapPath.length());
        out.writeChars(mapPath);
        for (int i = 0; i < spawnTiles.length; i++) {
            out.writeInt(spawnTiles[i]);
        }
        for (int i = 0; i < cleared.length; i++) {
            out.writeBoolean(cleared[i]);
        }
        out.write(flags);
    }

    /** Reads what write puts after the name. */
    public final void read(DataInputStream in) throws IOException {
        for (int i = 0; i < spawnTiles.length; i++) {
            spawnTiles[i] = in.readInt();
        }
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = in.readBoolean();
        }
        in.readFully(flags);
    }
}
