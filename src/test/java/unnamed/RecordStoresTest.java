package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

/** The active and archive stores behind RecordStoreManager. */
class RecordStoresTest {

    /** An emptied store stays empty once it is flushed, and space given back by overwrites and deletes is reused. */
    @Test
    void activeStoreKeepsRemovalsAndReusesSpace() {
        Midp.init();
        RecordStoreManager rs = new RecordStoreManager();
        rs.addRecord("rsempty", "a", new byte[] {1});
        rs.emptyStore("rsempty");
        rs.flushAll();
        // A fresh manager reads only what was flushed, so the record must not come back.
        assertNull(new RecordStoreManager().getRecord("rsempty", "a"));

        // Each record is one byte under the limit. Writing the key more than maxRecordBytes /
        // big.length times needs more than the store allows unless freed space is reused.
        byte[] big = new byte[StoreBase.recordLimit - 1];
        for (int i = 0; i <= StoreBase.maxRecordBytes / big.length; i++)
            assertEquals(0, rs.addRecord("rsspace", "k", big));
        for (int i = 0; i <= StoreBase.maxRecordBytes / big.length; i++) {
            // Deleting before each write checks that deleted space is reused, as well as
            // overwritten space.
            rs.deleteRecord("rsspace", "k");
            assertEquals(0, rs.addRecord("rsspace", "k", big));
        }
    }

    /** Overwriting a key whose record is gone reports the failure. */
    @Test
    void archiveOverwriteOfMissingRecordFails() throws Exception {
        Midp.init();
        RecordArchive archive = new RecordArchive("rsarchive");
        assertEquals(0, archive.writeRecord("k", new byte[] {1}, 0, 1));
        RecordStore store = RecordStore.openRecordStore(archive.storeName, false);
        // The first record written to a new store has id 1.
        store.deleteRecord(1);
        store.closeRecordStore();
        assertNotEquals(0, archive.writeRecord("k", new byte[] {2}, 0, 1));
    }
}
