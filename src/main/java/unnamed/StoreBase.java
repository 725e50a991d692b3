/*
 * Base class for RMS persistence spread over several record stores named prefix_N. Subclasses
 * implement the record-level operations; this class opens and closes the one store it currently
 * holds, lists the stores that share its prefix in numeric suffix order, and deletes them.
 * openStore and closeStore work on recordStore, and callers are expected to pair them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class StoreBase
{
    public static int maxRecordBytes = 150000;
    public static int recordLimit = 50000;

    public String namePrefix;
    public String storeName;
    public int maxIndex;
    /**
     * When true, closeStore leaves the store open but still drops the reference to it.
     */
    public boolean keepOpen = false;
    /**
     * The class does not read indexTable; subclasses use it.
     */
    public SerializableMap indexTable = null;
    public RecordStore recordStore = null;

    public abstract int removeRecord(String itemName);

    public abstract Object readRecord(String itemName);

    public abstract int writeRecord(String itemName, byte[] data, int offset, int length) throws RecordStoreFullException;

    public abstract int dropOldestStores();

    //
    // RMS utility methods
    //
    public final int openStore(boolean create)
    {
        int error = 0;

        try
        {
            // Opens a store only when none is held, so a repeated call returns 0 without opening
            // again. storeName must already be set.
            if (recordStore == null)
            {
                recordStore = RecordStore.openRecordStore(storeName, create);
            }
        }
        catch (Exception ex)
        {
            // A failure with create false is not reported: the method returns 0 and recordStore
            // stays null.
            if (create == true)
            {
                error = -100;
                RecordStoreManager.logError("Exception in openStorage");
                RecordStoreManager.logException(ex);
            }
        }

        return error;
    }

    public final int closeStore()
    {
        int error = 0;

        try
        {
            if ((recordStore != null) && (keepOpen == false))
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            error = -300;
            RecordStoreManager.logError("Exception in closeStore");
            RecordStoreManager.logException(ex);
        }

        // The reference is cleared even when keepOpen is true or the close fails, so the next
        // openStore opens the store again.
        recordStore = null;

        return error;
    }

    //
    // sortByIndex: Orders the store names by index
    //
    public static void sortByIndex(Vector vstoreNames)
    {
        int count;
        String crtStore1, crtStore2;

        try
        {
            count = vstoreNames.size();

            // Exchange sort on the number after the last underscore. Example: "s_10" and "s_2"
            // compare as 10 > 2 and are swapped, which puts s_2 first. A suffix that isn't a
            // number ends the sort, leaving the names partly ordered.
            for (int i = 0; i < count; i++)
            {
                for (int j = i + 1; j < count; j++)
                {
                    crtStore1 = (String) vstoreNames.elementAt(i);
                    crtStore2 = (String) vstoreNames.elementAt(j);

                    if ((Integer.parseInt(
                            crtStore1.substring(crtStore1.lastIndexOf('_') + 1,
                                                crtStore1.length()))) >
                        (Integer.parseInt(
                                crtStore2.substring(crtStore2.lastIndexOf('_') + 1,
                                                    crtStore2.length()))))
                    {
                        vstoreNames.setElementAt(crtStore2, i);
                        vstoreNames.setElementAt(crtStore1, j);
                    }
                }
            }
        }
        catch (NumberFormatException ex)
        {
        }
    }

    //
    // listStores:Lists all the record stores with its corresponding name prefix associated with this
    //            indexed persistence manager and sorts them by index.
    //
    public final Vector listStores()
    {
        int index = 0;
        int maxIndex = 0;

        Vector vstoreNames = new Vector();
        String recordStores[] = RecordStore.listRecordStores();

        for (int i = 0; (recordStores != null) && (i < recordStores.length); i++)
        {
            if (recordStores[i].startsWith(namePrefix))
            {
                try
                {
                    index = Integer.parseInt(
                            recordStores[i].substring(
                                    recordStores[i].lastIndexOf('_') + 1,
                                    recordStores[i].length()));
                }
                catch (NumberFormatException nfex)
                {
                }

                // The highest suffix found is saved in the maxIndex field after the loop.
                maxIndex = (index > maxIndex) ? index : maxIndex;
                vstoreNames.addElement(recordStores[i]);
            }
        }

        this.maxIndex = maxIndex;
        sortByIndex(vstoreNames);

        if (vstoreNames.size() == 0)
        {
            // When no store matches, the list holds the name prefix_0 as a placeholder, so callers
            // always get at least one name even though that store may not exist.
            vstoreNames.addElement(new String(namePrefix + "_" + 0));
        }

        return vstoreNames;
    }

    //
    // deleteStores: Deletes the record stores associated with this named manager.
    //
    public int deleteStores()
    {
        int error = 0;

        try
        {
            String recordStoreName;
            Vector storeNames = listStores();

            for (int ii = 0; ii < storeNames.size(); ii++)
            {
                try
                {
                    recordStoreName = (String) storeNames.elementAt(ii);
                    // A store that is not found is skipped, so the placeholder name from
                    // listStores does not stop deletion of the other stores.
                    RecordStore.deleteRecordStore(recordStoreName);
                }
                catch (RecordStoreNotFoundException ex)
                {
                }
            }
        }
        catch (Exception ex)
        {
            error = -1;
            RecordStoreManager.logError("Exception in deleteStore");
            RecordStoreManager.logException(ex);
        }

        return error;
    }

}
