/*
 * Caches images per group and name, asks the engine to load new entries and counts the pixels of
 * loaded images in currentSize. collect evicts entries that are unlocked and unused for a given
 * number of clock ticks, shrinking that age until the total falls under maxCacheSize, and can
 * force a whole group out. Access time comes from ThumbnailItem.clock, set by getOrCreate but not
 * by lookup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
  private Hashtable groups;
  public static ResourceCache instance = new ResourceCache();
  /**
   * -1 means no size limit; collect then ages out entries over the whole elapsed span.
   */
  public static int maxCacheSize = 0;
  public static int currentSize = 0;
  public static int cleanupMode = 1;
  public Hashtable countedEntries = null;
  public static int lastCleanTick = 0;


  public ResourceCache() {
    groups = new Hashtable();

    countedEntries = new Hashtable();

  }

  private static void setLocked(ImageHolder entry, int lockMode) {
    if (entry == null) return;

    switch (lockMode) {
      case -1:
        // lockMode -1 locks the entry against age-based eviction; any other value unlocks it.
        entry.locked = true;
        break;
      default:
        entry.locked = false;
        break;
    }
  }

  /**
   * Never creates or loads an entry and does not refresh its access tick; returns null when
   * absent.
   */
  public final ImageHolder lookup(String group, String name, int lockMode) {
    ImageHolder entry = null;
    Hashtable collection;

    if ((collection = (Hashtable) groups.get(group)) != null) {
      entry = (ImageHolder) collection.get(name);
    }

    setLocked(entry, lockMode);

    return entry;
  }

  public final ImageHolder getOrCreate(String group, String name, boolean loadLocal, int lockMode) {
    Hashtable collection = null;
    ImageHolder entry = null;



    if ((collection = (Hashtable) groups.get(group)) == null) {
      collection = new Hashtable();
      groups.put(group, collection);
    }

    if ((entry = (ImageHolder) collection.get(name)) == null) {
      entry = new ImageHolder(group, name);
      collection.put(name, entry);


      // A new entry is usually not loaded yet, so its pixels are counted on a later call once
      // hasImage is true.
      WidgetServices.engine.requestImage(entry, group, name, loadLocal);
      WidgetServices.engine.loadImages();
    }

    // Counts an image's pixels once; countedEntries prevents double counting on repeated lookups.
    if (entry.hasImage()) {
      if (countedEntries.get(entry) == null) {
        currentSize += entry.getWidth() * entry.getHeight();

        countedEntries.put(entry, entry);
      }
    }


    entry.lastAccessTick = ThumbnailItem.clock;

    setLocked(entry, lockMode);

    return entry;
  }

  // removes entries that are forced out or unlocked and older than age; counts the rest
  private void evictExpired(Hashtable collection, boolean force, int age) {
    Enumeration keys = collection.keys();

    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      ImageHolder entry = (ImageHolder) collection.get(key);

      if (force || !entry.locked &&
      (ThumbnailItem.clock - entry.lastAccessTick) >= age) {

        collection.remove(key);


        WidgetServices.engine.cancelImage(entry.group, entry.name);
      } else {
        if (entry.hasImage()) {
          currentSize += entry.getWidth() * entry.getHeight();

          countedEntries.put(entry, entry);
        }
      }
    }
  }

  public final void collect(boolean force, String group) {
    Hashtable collection;

    // Without force, cleanupMode -1 skips collection while the cache is unlimited or under its
    // limit.
    if (!force && (cleanupMode == -1 &&
    (maxCacheSize == -1 ||
    currentSize < maxCacheSize))) {
      return;
    }

    if (force) {
      if ((collection = (Hashtable) groups.get(group)) != null) {
        // A forced group clears every entry, locked or not; age 1 plays no part as force is set.
        evictExpired(collection, true, 1);
      }

      return;
    }

    int age;
    // Each pass recounts from zero and evicts entries idle at least age ticks, lowering age until
    // under the limit: with clock 50 and lastCleanTick 40, a first pass at age 10 that gets under
    // the limit ends with age 9 and lastCleanTick 41.
    for (age = ThumbnailItem.clock - lastCleanTick;
    (maxCacheSize == -1 || currentSize >= maxCacheSize) && age > 0; age--) {
      currentSize = 0;

      countedEntries.clear();
      countedEntries = new Hashtable();

      for (Enumeration keys = groups.keys(); keys.hasMoreElements();) {
        String key = (String) keys.nextElement();

        // The components group is never aged out, and its images are not counted in the recount.
        if (key.compareTo("components") == 0) {
          continue;
        }

        collection = (Hashtable) groups.get(key);

        if (group != null && key.compareTo(group) == 0) {
          evictExpired(collection, true, age);
        } else {
          evictExpired(collection, false, age);
        }

        // Emptied groups are dropped so later enumerations skip them.
        if (collection.size() == 0) {
          groups.remove(key);
        }
      }
    }

    lastCleanTick = ThumbnailItem.clock - age;
  }
}
