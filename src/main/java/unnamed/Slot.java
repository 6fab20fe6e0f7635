/*
 * Keeps the save in a record store that is opened for each read or write and closed afterwards.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/** The saved game: one record in the phone's record store. */
final class Slot {

    private static final String STORE = "unnamed_save";

    private Slot() {
    }

    static boolean write(byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // A new store gets its first record under ID 1, which setRecord and getRecord then
            // reuse.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            // Any store error, such as a full store, returns false rather than throwing.
            return false;
        } finally {
            close(store);
        }
    }

    /** The saved bytes, or null when nothing is saved. */
    static byte[] read() {
        RecordStore store = null;
        try {
            // Passing false does not create the store, so before the first save the open throws
            // and read returns null.
            store = RecordStore.openRecordStore(STORE, false);
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                // Errors on close are ignored, so they never change the result of read or write.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
