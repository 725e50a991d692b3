/*
 * Keeps one active store (type 1, ActiveDataStore) and one backup store (any other type,
 * RecordArchive) per tag in two Hashtables, created lazily by openStore. Writes go to one chosen
 * store and are retried while it reports -900 and the SWAP store can still be compacted. Reads
 * search the active store, then the backup store, then the shared SWAP store under a key built
 * from the tag, its stored version and the record key. Exceptions are caught and reported to a
 * static error listener. Counters track adds, hits, reads and deletes, and the static instance
 * refers to the last manager constructed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager
{
	public static RecordStoreManager instance = null;
	
	public boolean initialized;
	
    private Hashtable activeStores;
    private Hashtable backupStores;
    
    private int activeAdds, backupAdds, activeHits, backupHits, storeCount, deleteCount, readCount;
    
    public static int errorLevel = 0;
    
    public static LoggerBase errorListener = null;

    /**
     * addRecordData rejects any size at or above recordLimit with -600. With a limit of 1000, size
     * 999 is written and 1000 is refused.
     */
    public static void setLimits(final int max, final int limit)
    {
    	StoreBase.maxRecordBytes = max;
    	StoreBase.recordLimit = limit;
    }


    /**
     * Sets up empty active and backup tables, resets the counters and publishes this object as the
     * shared instance.
     */
    public RecordStoreManager()
    {
    	initialized = true;
    	
    	activeStores = new Hashtable();
    	backupStores = new Hashtable();
    	
    	if(!this.initialized)
    	{
    		loadExistingStores();
    	}
                  
    	storeCount = activeStores.size();
    	activeAdds = 0;
    	backupAdds = 0;
    	deleteCount = 0;
    	readCount = 0;
    	activeHits = 0;
    	backupHits = 0;
         
    	instance = this;
    }

    /**
     * Saves every tag present in the active table and drops it from both tables, so the next
     * access reopens it.
     */
    public final void flushAll()
    {
    	final Enumeration e = this.activeStores.keys();
    	
    	while(e.hasMoreElements())
        {
    		final String s = (String)e.nextElement();
    		
    		this.closeStore(s, true);
        }
    }

    /**
     * Device store names not ending with the suffix are cut at their last '_' and deduplicated by
     * the Hashtable, so "app_1" and "app_2" both give tag "app". A name with no '_' makes
     * substring throw, which is logged and stops the remaining tags.
     */
    private void loadExistingStores()
    {
        final Hashtable stores = new Hashtable();

        try
        {
        	final String[] names = RecordStore.listRecordStores();
        	
            for(int i = 0; i < names.length; i++)
            {
            	if(!names[i].endsWith("lOgStOrE"))
            	{
            		final String res = names[i].substring(0, names[i].lastIndexOf('_'));
            		
            		stores.put(res, res);
            	}
            }
            
            for(final Enumeration e = stores.keys(); e.hasMoreElements();)
            {
            	final String key = (String)e.nextElement();
            	
            	this.openStore(key, 1);
            	this.openStore(key, 2);
            }
        }
        catch (Exception e)
        {
        	logError("Exception in initialize Store Manager ");
        	logException(e);
        }
    }

    // type 1 is the active store, any other type the backup store
    final StoreBase openStore(final String tag, final int type)
    {
         StoreBase cs = null;

         final Hashtable stores;

         switch(type)
         {
               case 1:
                     stores = this.activeStores;
                     break;

               default:
                     stores = this.backupStores;
                     break;
         }

         // Opening a backup store first makes sure the active store exists, so storeCount, raised
         // only for new active stores, counts every known tag.
         if((cs = (StoreBase)stores.get(tag)) == null)
         {
               switch(type)
               {
                     case 1:
                           cs = new ActiveDataStore(tag);
                           this.storeCount++;
                           break;

                     default:
                           this.openStore(tag, 1);

                           cs = new RecordArchive(tag);
                           break;
               }

               stores.put(tag, cs);
         }

         return cs;
    }

    private void closeStore(final String tag, final boolean remove)
    {
    	try
        {
    		ActiveDataStore active;
    		RecordArchive archive;
    		
    		// With remove false the stores stay cached but are still saved; the archive's map is
    		// saved first, then the active store.
    		if(!remove)
            {
            	active = (ActiveDataStore)this.activeStores.get(tag);
            	
            	archive = (RecordArchive)this.backupStores.get(tag);
            }
            else
            {
            	active = (ActiveDataStore)this.activeStores.remove(tag);
            	
            	archive = (RecordArchive)this.backupStores.remove(tag);
            }
    		
    		if(archive != null)
    			archive.saveMapAndClose();
    		
    		if(active != null)
            {
                  int result = active.save();

                  // While the active store reports -900, the SWAP store is compacted and the
                  // active store is rewritten from scratch. If compaction returns -1, the method
                  // returns without saving the active store.
                  while(result == -900)
                  {
                      if(this.compactSwapStore() == -1)
                      {
                    	  return;
                      }
                      
                      active.deleteStores();
                      active.setDirty(true);
                      result = active.save();
                  }
            }
         }
         catch(Exception e)
         {
               logError("Exception in flush");
               logException(e);
         }
    }

	/**
	 * Writes into the active store; addRecordRange writes into the backup store instead.
	 */
	public final synchronized int addRecord(final String tag, final String key, final byte[] data)
	{
		return addRecordData(tag, key, data, 0, data.length, 1);
	}

	public final synchronized int addRecordRange(final String tag, final String key, final byte[] data,
		final int offset, final int size)
	{
		return addRecordData(tag, key, data, offset, size, 2);
	}

    /**
     * Reads the "version" record of the tag's active store as a TextValue, or "" when there is
     * none. For tag "game", version "3" and key "k", the swap key is "game##SWAP##3##SWAP##k", so
     * after a version change older swap entries are no longer found.
     */
    private String readVersion(final String tag)
    {
		String version = "";
		final StoreBase store = this.openStore(tag, 1);
		final byte[] b = (byte[]) store.readRecord("version");
		
		if(b != null)
		{
			final TextValue ver = (TextValue)SerialObject.fromBytes(b, null);
			version = ver.value;
		}
		
    	return version;
    }
	
	/**
	 * Swap records live in the backup store of the tag "SWAP", not in the caller's own stores.
	 */
	public final synchronized int addSwapRecord(final String tag, final String key, final byte[] data,
		final int offs, final int size)
	{
		final String ver = this.readVersion(tag);
		return addRecordData("SWAP", tag + "##SWAP##" + ver + "##SWAP##" + key, 
			data, offs, size, 2);
	}

	public final synchronized byte[] getRecord(final String tag, final String key)
	{
		return (byte[]) this.getRecordData(tag, key);
	}
	
    private int addRecordData(final String tag, final String key, final byte[] data,
    	final int offs, final int size, final int type)
    {
    	int ret = 0;
    	
    	if(size >= StoreBase.recordLimit)
    	{
    		logError("Exception in addRecordData - data size too large: app:" + tag + " key:" + key + ":" + offs + ":" + size);
    		ret = -600;
    	}
    	else
    	{
    		try
            {
                  final StoreBase cache = this.openStore(tag, type);
                  ret = cache.writeRecord(key, data, offs, size);

                  // a full store is retried as long as the swap store can be compacted
                  while(ret == -900)
                  {
                      final int result = this.compactSwapStore();

                      if(result == -1)
                      {
                    	  break;
                      }

                      ret = cache.writeRecord(key, data, offs, size);
                  }
                  
                  // Saves after every write. The add counters rise even when the result is still
                  // -900 after compaction gave up.
                  this.closeStore(tag, false);
                
                  if(type == 1)
                        this.activeAdds++;
                  else
                        this.backupAdds++;
            }
            catch(Exception e)
            {
            	// Returns 0 when the open or the first write throws. A null tag or key is printed
            	// as "null" in the message.
            	String t, k;
            	
              	if(tag == null)
              		t = "null";
              	else
              		t = tag;
              	
              	if(key == null)
              		k = "null";
              	else
              		k = key;
                  
            	logError("Exception in addRecordData: app:" + t + " key:" + k + ":" + offs + ":" + size);
            	logException(e);
            }
    	}
            
    	return ret;
    }

    private Object getRecordData(final String tag, final String key)
    {
         Object obj = null;

         try
         {
               StoreBase cr = this.openStore(tag, 1);
               // A hit in the SWAP store is not counted in either hit counter, but every lookup
               // adds to readCount. The result is null when nothing matches or an exception
               // occurs.
               if((obj = cr.readRecord(key)) != null)
                     this.activeHits++;
               else
               {
                     cr = this.openStore(tag, 2);
                     if((obj = cr.readRecord(key)) != null)
                           this.backupHits++;
                     else
                     {
                    	 cr = this.openStore("SWAP", 2);
                    	 final String ver = this.readVersion(tag);
                    	 obj = cr.readRecord(tag + "##SWAP##" + ver + "##SWAP##" + key);
                     }
               }

               this.readCount++;
         }
         catch(Exception e)
         {
        	 String t, k;
         	
         	if(tag == null)
         		t = "null";
         	else
         		t = tag;
         	
         	if(key == null)
         		k = "null";
         	else
         		k = key;
        	 
        	logError("Exception in getRecordData: app:" + t + " key:" + k);
        	logException(e);
         }

         return obj;
	}

	public final void emptyStore(final String tag)
	{
		 try
	     {
			 final ActiveDataStore active = (ActiveDataStore)this.openStore(tag, 1);
	         active.removeAllExceptMaster();
	     }
	     catch(Exception e)
	     {
	         logError("Exception in empty Active Store");
	         logException(e);
	     }
	 }

	/**
	 * Deletes the backup store, then the active one. For an unknown tag, openStore first creates
	 * both and raises storeCount, which the decrement cancels.
	 */
	public final synchronized void deleteStore(final String tag)
	{
    	try
    	{
    		StoreBase cs = this.openStore(tag, 2);
    		cs.deleteStores();
    		this.backupStores.remove(tag);
    		
    		cs = this.openStore(tag, 1);
    		cs.deleteStores();
    		this.activeStores.remove(tag);
            
    		this.storeCount--;
    	}
    	catch(Exception e)
    	{
    		logError("Exception in deleteStore");
    		logException(e);
    	}
	}

	public final synchronized void deleteRecord(final String tag, final String key)
	{
    	try
    	{
    		StoreBase cs = this.openStore(tag, 1);
    		
    		int status = cs.removeRecord(key);
    		
    		// A nonzero status from the active store means the key is tried in the backup store.
    		// deleteCount rises whatever the outcome.
    		if(status != 0)
    		{
    			cs = this.openStore(tag, 2);
    			status = cs.removeRecord(key);
    		}
    		
    		this.closeStore(tag, false);
    		
    		this.deleteCount++;
    	}
    	catch(Exception e)
    	{
    		logError("Exception in deleteRecord");
    		logException(e);
    	}
	}
	
    /**
     * The level is passed to describeError with every exception; without a listener, both log
     * methods do nothing.
     */
    public static void setErrorListener(final LoggerBase l, final int level)
    {
    	errorLevel = level;
    	errorListener = l;
    }
    
    public static void logError(final String msg)
    {
    	if(errorListener != null)
    		errorListener.logMessage(msg);
    }
    
    public static void logException(final Exception e)
    {
    	if(errorListener != null)
    		errorListener.describeError(e, errorLevel);
    }	
	
    /**
     * Drops the oldest swap stores. A result of -1 (no store left) deletes the swap store and tells
     * the retry loops to give up.
     */
    private int compactSwapStore()
    {
    	int count = -1;
    	final StoreBase cs = this.openStore("SWAP", 2); 
    	
    	count = cs.dropOldestStores();
    	
    	//close the store regardless
    	this.closeStore("SWAP", false);
    	
    	// At -1 the whole SWAP tag is deleted, leaving later writes to recreate it empty.
    	if(count == -1)
    		this.deleteStore("SWAP");
    	
    	return count;
    }
}
