package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreFullException;

public final class ActiveDataStore extends StoreBase {
	public Hashtable entries;
	public int maxRecordSize;
	public int capacity;
	public int usedBytes;
	private boolean dirty;

	/**
	 * Creates a new ActiveDataStore with a single static record.
	 */
	public ActiveDataStore(String theName) {
		// Everything is kept in one record (record ID 1) of a store whose name ends in _ACTIVE.
		namePrefix = theName + "_ACTIVE";
		storeName = theName + "_ACTIVE";
		entries = new Hashtable();
		keepOpen = false;
		dirty = false;
		capacity = maxRecordBytes;
		maxRecordSize = recordLimit;
		load();
	}

	/**
	 * Loads the contents of the single static record into the hashtable
	 * 
	 * @return status of opening the store, or 0 if closing it failed
	 */
	private int load() {
		byte[] rawData = null;
		int status = 0, closeStatus = 0;

		try {
			status = openStore(false);
			if (status == 0 && recordStore != null) {
				if (recordStore.getNumRecords() > 0) {
					rawData = recordStore.getRecord(1);
					deserialize(rawData);
				}
			}
		} catch (Exception e) {
			RecordStoreManager.logError("ActiveDataStore: Load");
			RecordStoreManager.logException(e);
			status = -200;
		}

		closeStatus = closeStore();
		// A failure while closing turns the result into 0, which hides any open or read error.
		return closeStatus == 0 ? status : 0;
	}

	/**
	 * Saves the contents of the hashtable into the single static record
	 * 
	 * @return 0 if successful, else status
	 */
	public final int save() {
		return saveMaster();
	}

	// ****************** public methods **************************

	/**
	 * Retrieves the contents of a record
	 * 
	 * @param recordKey
	 *            key string of the record
	 * 
	 * @return byte[] of the record requested, or null if not found
	 */
	public final Object readRecord(String recordKey) {
		Object ret = null;
		if (entries.containsKey(recordKey)) {
			ret = entries.get(recordKey);
		}
		return ret;
	}

	/**
	 * Adds a new object to the recordstore
	 * 
	 * @param recordKey
	 *            key string of the record
	 * @param rawData
	 *            data buffer of the record to be saved
	 * @param offset
	 *            and
	 * @param length
	 *            specifies the subset of data to save
	 * 
	 * @return 0 if successful, else status
	 */
	public final int writeRecord(String recordKey, byte[] rawData, int offset, int length) {
		int status = 0;

		// Returns -600 when the record is too large or the total would go over capacity. An
		// overwritten entry's bytes no longer count.
		byte[] old = (byte[]) entries.get(recordKey);
		int oldLength = old == null ? 0 : old.length;
		if ((length > maxRecordSize) || ((usedBytes - oldLength + length) > capacity)) {
			status = -600;
		} else {
			usedBytes += length - oldLength;
			// The data is copied so that later changes to the caller's buffer do not affect the
			// stored entry.
			byte[] dataCopy = new byte[length];
			System.arraycopy(rawData, offset, dataCopy, 0, length);
			entries.put(recordKey, dataCopy);
			dirty = true;
		}
		return status;
	}

	/**
	 * Removes a single record from the recordstore
	 * 
	 * @param recordKey
	 *            of the record
	 * 
	 * @return 0 if successful, else status
	 */
	public final int removeRecord(String recordKey) {
		// Removes the entry; returns -500 when the key was not present, but marks the store dirty
		// either way.
		Object obj = entries.remove(recordKey);
		if (obj != null) usedBytes -= ((byte[]) obj).length;
		dirty = true;
		return obj != null ? 0 : -500;
	}

	/**
	 * Removes all records except the master record from the recordstore
	 */
	public final void removeAllExceptMaster() {
		String key = null;
		Enumeration keys = entries.keys();

		while (keys.hasMoreElements()) {
			key = (String) (keys.nextElement());
			if (key.compareTo("master") != 0) {
				usedBytes -= ((byte[]) entries.remove(key)).length;
			}
		}
		dirty = true;
	}

	/**
	 * Has no old stores to drop
	 * 
	 * @return always 0
	 */
	public final int dropOldestStores() {
		return 0;
	}

	public final void setDirty(boolean changed) {
		dirty = changed;
	}

	// ************** private methods *************
	/**
	 * Serializes the entire store contents into a byte array
	 */
	private byte[] serializeData() {
		// Returns null when nothing has changed, and saveMaster then writes nothing.
		if (!dirty) {
			return null;
		}

		byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			String key;
			// Format: a count, then for each entry a UTF key, the length as an int, and the raw
			// bytes.
			int nRecords = entries.size();
			dos.writeInt(nRecords);
			Enumeration myEnum = entries.keys();
			byte[] buff;
			while (myEnum.hasMoreElements()) {
				key = (String) (myEnum.nextElement());
				buff = (byte[]) (entries.get(key));
				dos.writeUTF(key);
				dos.writeInt(buff.length);
				dos.write(buff);
			}
			data = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			RecordStoreManager.logError("ActiveDataStore: serializeData");
			RecordStoreManager.logException(e);
		}
		return data;
	}

	/**
	 * Reads the contents of a byte array into the hashtable.
	 * 
	 * @private
	 */
	private int deserialize(byte[] data) {
		String key = null;
		int status = 0;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			int nRecords = dis.readInt();
			int i = 0;
			byte[] buff = null;
			for (i = 0; i < nRecords; i++) {
				key = dis.readUTF();
				buff = new byte[dis.readInt()];
				// A single read may fill less than the whole buffer.
				dis.read(buff);
				entries.put(key, buff);
				usedBytes += buff.length;
			}
		} catch (Exception e) {
			RecordStoreManager.logError("ActiveDataStore: FillActiveData");
			RecordStoreManager.logException(e);
			status = -200;
		}
		return status;
	}

	/**
	 * Saves the hashtable to the static record
	 * 
	 * @return status of the save, or 0 if closing the store failed
	 */
	private int saveMaster() {
		int status = 0, closeStatus;

		try {
			status = openStore(true);
			if (status == 0 && recordStore != null) {
				byte[] data = serializeData();
				if (data != null) {
					// Adding the first record yields ID 1, which load and later saves then read
					// and overwrite.
					if (recordStore.getNumRecords() < 1) {
						recordStore.addRecord(data, 0, data.length);
					} else {
						recordStore.setRecord(1, data, 0, data.length);
					}
				}
			}
		} catch (RecordStoreFullException e) {
			status = -900;
		} catch (Exception e) {
			RecordStoreManager.logError("ActiveDataStore: saveMaster");
			RecordStoreManager.logException(e);
			status = -200;
		}

		closeStatus = closeStore();
		status = closeStatus == 0 ? status : 0;
		// Kept after a failed save, so the next save writes the same changes again.
		if (status == 0) dirty = false;
		return status;
	}
}
