/*
 * Stores byte records by string key across a series of numbered RMS record stores, with a key map
 * kept in a separate store named after the archive plus "_MAP". The constructor loads the map.
 * writeRecord appends to the current store, moving to a new numbered store once it would pass
 * maxRecordBytes, and records each key's location as "store_record_length" text; readRecord,
 * removeRecord and writeRecordData parse that text back. Map changes only set a dirty flag, so
 * saveMapAndClose must be called to persist them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordArchive extends StoreBase {
	private String archiveName = null;
	/**
	 * Holds full store names; dropOldestStores treats index 0 as the oldest.
	 */
	public Vector storeNames = null;
	/**
	 * When false, every write appends a new record even for a key already mapped, and the map then
	 * points at the newest copy.
	 */
	public boolean reuseRecords = true;	
	private boolean mapDirty = false;
	
	public RecordArchive(String archiveName) {
		
		// The archive named "SWAP" never rewrites records in place.
		if (archiveName.compareTo("SWAP") == 0) reuseRecords = false;
		this.archiveName = archiveName;
		this.namePrefix = archiveName + "_ARCHIVE_";
		
		storeNames = listStores();
		
		// The name is the prefix, an underscore and the index, so "SWAP" at index 3 gives
		// "SWAP_ARCHIVE__3" with a double underscore.
		storeName = namePrefix + "_" + getCurrentIndex();		
		loadMap();				
	}
	
	
	private int getCurrentIndex() {
		return this.maxIndex;
	}


	/**
	 * Reads the number before the first underscore of a map value; for "3_17_512" this is 3.
	 */
	private static int parseStoreIndex(String idxStr) {
		int icut = idxStr.indexOf('_');
		int storeIdx = Integer.parseInt(idxStr.substring(0, icut));
		return storeIdx;
	}
	/**
	 * Reads the number between the first and last underscores; for "3_17_512" this is 17, and the
	 * trailing length is not used.
	 */
	private static int parseRecordIndex(String idxStr) {
		int icut = idxStr.indexOf('_');
		int jcut = idxStr.lastIndexOf('_');
		int recIdx = Integer.parseInt(idxStr.substring(icut+1, jcut));
		return recIdx;
	}
	private static String buildKey(int x, int y, int z) {
		return x + "_" + y + "_" + z;
	}
	
	/**
	 * Any failure to open or decode the map is ignored and leaves an empty map, so the archive
	 * then behaves as if it held no keys.
	 */
	private void loadMap() {
		try {
			RecordStore store = RecordStore.openRecordStore(archiveName+"_MAP",true);
			try {
				if (store.getNumRecords() > 0) {
					// The whole map lives in record 1 of its own store.
					final int id = 1;
					byte arr[];
					if ((arr = store.getRecord(id)) != null) {
						indexTable = (SerializableMap) SerialObject.fromBytes(arr, null);				
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		if (indexTable == null) {
			indexTable = new SerializableMap();
		}
	}
	private void saveMap() {
		
		// Skips the write when nothing changed; the dirty flag is cleared only once the write succeeds.
		if (!mapDirty) return;
		
		try {		
			RecordStore store = RecordStore.openRecordStore(archiveName+"_MAP",true);		
			try {
				final int id = 1;		
				byte[] bytes = indexTable.toBytes(null);
				// The first save adds a record, which becomes record 1; later saves overwrite that
				// record.
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {				
					store.setRecord(id, bytes, 0, bytes.length);
				}
				mapDirty = false;
			} catch (Throwable e) {
			}						
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Marks the map dirty and stores the location text built from the three numbers; it always
	 * returns 0.
	 */
	private int mapRecord(String key, int storeIndex, int recordIndex, int numBytes) {
		mapDirty = true;
		String rec = buildKey(storeIndex,recordIndex,numBytes);
		indexTable.put(new TextValue(key), new TextValue(rec));
		return 0;
	}
	public final Object readRecord(String key) {
		byte[] data = null;
		try {
			Object idx = null;
			if ((idx = indexTable.get(new TextValue(key))) != null) {
				idx = ((TextValue) idx).value;
				int storeIndex = parseStoreIndex((String) idx);
				int recordIndex = parseRecordIndex((String) idx);
				RecordStore recordStore = RecordStore.openRecordStore(namePrefix + "_" + storeIndex, false);						
				try {
					data = recordStore.getRecord(recordIndex);								
				} finally {
					recordStore.closeRecordStore();
				}
			}			
		} catch (Exception e) {						
			RecordStoreManager.logError("Exception in getRecordData:" + key);
			RecordStoreManager.logException(e);										
		}											
		return data;
	}
		
	public final int writeRecord(String key, byte[] data, int offset, int length) {
		
		// Oversized records are refused with -1 before any store is opened.
		if (length > recordLimit) {
			return -1;
		}
		
		int error;
		if ((error = this.openStore(true)) != 0) {
			return error;
		}
		
		try {
			Object idx = null;
			// An existing key is rewritten in place only when reuse is on; otherwise it falls
			// through and gets a new record.
			if ((idx = indexTable.get(new TextValue(key))) != null && this.reuseRecords) {
				error = writeRecordData(key, data, offset, length);
			} // key in store
			else {
												
				// If adding this record would pass maxRecordBytes, the current store is closed and
				// a store with the next index is started and listed; for example size 900, length
				// 200 and limit 1000 moves to a new store.
				if (getStoreStat(1) + length > maxRecordBytes) {
					closeStore();
					maxIndex = getCurrentIndex() + 1;
					storeName = namePrefix + "_" + maxIndex;
					storeNames.addElement(new String(storeName));
					openStore(true);
				}
										
				// addRecord returns the new record id, which is mapped with the current store
				// index and the length.
				int recordIndex = recordStore.addRecord(data, offset, length);
				mapRecord(key, getCurrentIndex(), recordIndex, length);
			}						
		} catch (RecordStoreFullException e) {
			// -900 means the store is full; other failures give -600 and are logged.
			error = -900;			
		} catch (Exception e) {
			error = -600;
			RecordStoreManager.logError("Exception in addRecordData:" + key + ":" + offset + ":" + length);
			RecordStoreManager.logException(e);				
		}
		closeStore();
		return error;
	}
	/**
	 * Deletes the record for the key and removes the key from the map; it
	 * returns -500 on failure.
	 */
	public final int removeRecord(String key) {
		int error = 0;
		try {
			Object idx = null;
			if ((idx = indexTable.get(new TextValue(key))) != null) {
				idx = ((TextValue) idx).value;
				int storeIndex = parseStoreIndex((String) idx);
				int recordIndex = parseRecordIndex((String) idx);
				// The current store goes through openStore so the shared recordStore field is
				// used; any other store is opened and closed just for this delete.
				if (storeName.equals(namePrefix + "_" + storeIndex)) {
					error = openStore(false);
					if (error != 0) return error;									
					recordStore.deleteRecord(recordIndex);
				} else {
					RecordStore rs = RecordStore.openRecordStore(namePrefix + "_" + storeIndex, false);
					try {
						rs.deleteRecord(recordIndex);
					} finally {
						rs.closeRecordStore();
					}
				}
				// The key leaves the map only after the delete succeeds, because an exception
				// skips this step.
				indexTable.remove(new TextValue(key));
				mapDirty = true;
			}
		} catch (Exception e) {
			error = -500;
			RecordStoreManager.logError("Exception in delete record:" + key);
			RecordStoreManager.logException(e);
		}
		closeStore();
		return error;
	}
	/**
	 * Overwrites the record a key already maps to, opening its store as removeRecord does; it
	 * returns -700 on failure and 0 when the key is not mapped.
	 */
	private int writeRecordData(String key, byte[] data, int offset, int length) {
		int error = 0;
		try {
			Object idx = null;
			if ((idx = indexTable.get(new TextValue(key))) != null) {
				idx = ((TextValue) idx).value;
				int storeIndex = parseStoreIndex((String) idx);
				int recordIndex = parseRecordIndex((String) idx);
				if (!storeName.equals(namePrefix + "_" + storeIndex)) {
					RecordStore rs = RecordStore.openRecordStore(namePrefix + "_" + storeIndex, false);
					try {
						rs.setRecord(recordIndex, data, offset, length);
					} finally {
						rs.closeRecordStore();
					}
				} else {
					error = openStore(false);
					if (error != 0) return error;									
					recordStore.setRecord(recordIndex, data, offset, length);
				}				
			}
		} catch (Exception e) {
			error = -700;
			RecordStoreManager.logError("Exception in delete record:" + key);
			RecordStoreManager.logException(e);
		}
		closeStore();
		return error;
	}
	
	/**
	 * Returns the current store's size for 1, free space for 2 and record count for 4; any other
	 * code or a failure gives -1.
	 */
	private int getStoreStat(int what) {
		int value = -1;
		try {	
			switch (what) {
			case 1:
				value = recordStore.getSize();
				break;			
			case 2:
				value = recordStore.getSizeAvailable();
				break;
			case 4:
				value = recordStore.getNumRecords();
				break;
			default:
			}
		} catch (Exception e) {
		}
		return value;
	}	

	/**
	 * Persists the map if dirty and closes the current store; recordStore is cleared even when
	 * this fails with -300.
	 */
	public final int saveMapAndClose() {
		int error = 0;
		try {
			saveMap();
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			error = -300;							
			RecordStoreManager.logError("Exception in closeStore");
			RecordStoreManager.logException(e);
		}
		recordStore = null;
		return error;
	}
	
	/**
	 * Removes every map key whose location names the given store index, then marks the map dirty.
	 */
	private void removeStoreEntries(int storeIndex) {
		WidgetList keyList = indexTable.keys();
		for (int i = 0; i < keyList.size(); i++) {
			TextValue key = (TextValue) keyList.get(i);
			Object idx = indexTable.get(key);
			idx = ((TextValue) idx).value;
			int tmpIdx = parseStoreIndex((String) idx);
			if (tmpIdx == storeIndex) {
				indexTable.remove(key);
			}			
		}
		mapDirty = true;
	}

	/**
	 * Deletes the oldest stores: all of them when there is one, otherwise
	 * half. For example, 5 stores lose 2.
	 */
	public final int dropOldestStores() {

		int n = this.storeNames.size();

		if (n == 0) return -1;
		if (n == 1) n = 1;
		else n = n * 50 / 100;
		for (int i = 0; i < n; i++) {
			try {
				// Stores are dropped from the front of storeNames, and the name is removed from
				// the list even if the delete or the parsing fails.
				String archStoreName = (String) storeNames.elementAt(0);
				RecordStore.deleteRecordStore(archStoreName);
				int cut = archStoreName.lastIndexOf('_');
				// The index is the text after the last underscore, so "SWAP_ARCHIVE__3" gives 3.
				int storeIndex = Integer.parseInt(archStoreName.substring(cut+1, archStoreName.length()));
				removeStoreEntries(storeIndex);
			} catch (Exception ex) {
			}
			storeNames.removeElementAt(0);
		}
		return 0;
	}
		
	
	
	/**
	 * Deletes every listed store and then the map store; missing stores are ignored, while other
	 * failures set -1 and the loop carries on; storeNames and the loaded map are left unchanged.
	 */
	public final int deleteStores() {
		int error = 0;
		Vector archiveStores = this.storeNames;
		for (int i = 0; i < archiveStores.size(); i++) {
			try {
				String archStoreName = (String) archiveStores.elementAt(i);
				RecordStore.deleteRecordStore(archStoreName);
			} catch (RecordStoreNotFoundException e) {
			} catch (Exception e) {
				error = -1;
				RecordStoreManager.logError("Exception in deleteStore");
				RecordStoreManager.logException(e);
			}			
		}
		try {
			RecordStore.deleteRecordStore(archiveName+"_MAP");
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			error = -1;
			RecordStoreManager.logError("Exception in delete Map");
			RecordStoreManager.logException(e);
		}
		return error;
	}
}
