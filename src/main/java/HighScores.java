/*
 * Keeps a fixed number of name and score pairs, highest score first, and moves them to and from
 * one record through GraphicsHelper.loadRecord and saveRecord. The constructor reads the stored
 * table. rankOf finds where a score would go, and add uses that rank to shift lower entries down.
 * Only save writes the record, as a count byte followed by a UTF name and an int score for each
 * entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The high-score table, highest score first, kept in one record store as a count followed by a
 * name and a score for each entry. Ranks are 1-based.
 */
public final class HighScores {

    private String store;
    /**
     * Places 0 to entries-1 are in use; entries runs from 0 up to the array length.
     */
    private int entries;
    private String[] names;
    private int[] values;

    public HighScores(String storeName, int capacity) {
        store = storeName;
        names = new String[capacity];
        values = new int[capacity];
        byte[] data = GraphicsHelper.loadRecord(store);
        if (data == null) {
            return;
        }
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int stored = dataStream.readByte();
            // No more than capacity entries are read, even if the stored count is larger; a short
            // or broken record ends the loop through the catch and keeps the entries read so far.
            while (entries < stored && entries < capacity) {
                names[entries] = dataStream.readUTF();
                values[entries] = dataStream.readInt();
                entries++;
            }
        } catch (Exception e) {
        }
        // The close is in its own try, so a read failure above still reaches it.
        try {
            dataStream.close();
        } catch (Exception e) {
        }
    }

    public int count() {
        return entries;
    }

    /**
     * The rank a new score would take, after all equal scores; 0 when the table is full and the
     * score would not enter.
     */
    public int rankOf(int score) {
        int rank = 0;
        // Skipping every stored score that is greater or equal puts a tie after the existing ones:
        // with 80 and 50 stored, rankOf(50) is 3. A full table of two holding 30 and 10 gives rank
        // 2 for 11 but 0 for 10.
        while (rank < entries && values[rank] >= score) {
            rank++;
        }
        return rank < values.length ? rank + 1 : 0;
    }

    public void add(String name, int score) {
        int rank = rankOf(score);
        if (rank == 0) {
            return;
        }
        // On a full table entries stays the same, so the shift below starts at the last place and
        // overwrites the lowest entry.
        if (entries < values.length) {
            entries++;
        }
        // Runs from the end so that no entry is read after it has been overwritten.
        for (int i = entries - 1; i >= rank; i--) {
            names[i] = names[i - 1];
            values[i] = values[i - 1];
        }
        names[rank - 1] = name;
        values[rank - 1] = score;
    }

    /**
     * Ranks run from 1 to count; a rank past the capacity throws ArrayIndexOutOfBoundsException.
     */
    public String nameAt(int rank) {
        return names[rank - 1];
    }

    public int scoreAt(int rank) {
        return values[rank - 1];
    }

    public void save() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(buf);
        try {
            dataStream.writeByte(entries);
            for (int i = 0; i < entries; i++) {
                dataStream.writeUTF(names[i]);
                dataStream.writeInt(values[i]);
            }
            // Exceptions from writing or saving are caught here, so save returns normally either
            // way.
            GraphicsHelper.saveRecord(store, buf.toByteArray());
        } catch (Exception e) {
        }
        try {
            dataStream.close();
        } catch (Exception e) {
        }
    }
}
