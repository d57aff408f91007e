import javax.microedition.rms.RecordStore;

/**
 * Records of one RMS record store, addressed by record id.
 */
public class GameRecordStore {
    private String name;

    public GameRecordStore(String name) {
        this.name = name;
    }

    /**
     * Returns the record, or null when it is absent or the store cannot be read.
     */
    public byte[] readRecord(int id) {
        RecordStore store = null;
        try {
            // false: a store that does not exist is not created; that lands in the catch and gives
            // null.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after the return and on failure; store is null when opening failed.
            close(store);
        }
    }

    /**
     * Writes the record, adding records until the id exists.
     */
    public void writeRecord(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Pads with empty records until the id has been handed out, so setRecord finds it.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public void save(int id, byte[] data) {
        writeRecord(id, data);
    }

    private void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
