/*
 * Loads images by group and name, either at once or through per-group queues that are drained one
 * image at a time. requestImage fills an ImageHolder directly in local mode, or else appends a
 * four-slot entry to its group's Vector in pendingRequests. Each loadPending call hands queues to
 * loadFromQueue, which tries entries through loadImage and stops at the first image it places.
 * loadImage builds a path from group, optional override folder and name, then tries bundled files,
 * stored bytes and finally a server request. All state is static and shared by every caller.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Queues image requests per group and loads them locally or from the server
public final class ImageLoader {

    /**
     * Only the keys matter: every value is an empty string, so get returns non-null exactly for a
     * listed path. Matching is exact, including the leading slash that loadImage puts on every
     * path.
     */
    private static void loadKnownNames() {
        knownResources = new Hashtable();
        knownResources.put("eventsMyJobs_s40.txt", "");
        knownResources.put("eventsMyJobs.txt", "");
        knownResources.put("installMyJobs_s40.txt", "");
        knownResources.put("installMyJobs.txt", "");
        knownResources.put("installPVR.txt", "");
        knownResources.put("placeholder.png", "");

        knownResources.put("/ads/Jobs/naukri.png", "");
        knownResources.put("/ads/Movies/ad.png", "");

        knownResources.put("/ads/Travel/03.png", "");
        knownResources.put("/components/error.png", "");
        knownResources.put("/components/question.png", "");
        knownResources.put("/components/warning.png", "");
        knownResources.put("/components/info.png", "");
        knownResources.put("/components/arrowDown.png", "");
        knownResources.put("/components/arrowLeft.png", "");
        knownResources.put("/components/arrowRight.png", "");
        knownResources.put("/components/arrowUp.png", "");
        knownResources.put("/components/dd.png", "");
        knownResources.put("/components/radio_off.png", "");
        knownResources.put("/components/radio_on.png", "");
        knownResources.put("/firstmobilet/", "");
        knownResources.put("/firstmobilet/bgActive.png", "");
        knownResources.put("/firstmobilet/bgInactive.png", "");
        knownResources.put("/firstmobilet/bgActive_pushHL.png", "");
        knownResources.put("/firstmobilet/bgInactive_pushHL.png", "");
        knownResources.put("/firstmobilet/bg.png", "");
        knownResources.put("/firstmobilet/finder_BG.png", "");
        knownResources.put("/firstmobilet/searchIcon.png", "");
        knownResources.put("/startupScreen/bg.png", "");
        knownResources.put("/startupScreen/mitrLogo.png", "");
    }

    /**
     * In offline mode every path passes. Otherwise the table is built on first use and only listed
     * paths pass, e.g. /components/info.png passes but /components/hd/info.png does not.
     */
    private static boolean isKnown(final String name) {
        if (AppConfig.offline) {
            return true;
        }
        if (knownResources == null) {
            loadKnownNames();
        }

        if (knownResources.get(name) != null) {
            return true;
        }

        return false;
    }

    public static Hashtable knownResources = null;
    /**
     * Maps a group to a subfolder inserted into that group's image paths; created by the first
     * putOverride call.
     */
    public static Hashtable overrides = null;
    /**
     * A later call for the same group replaces its folder.
     */
    public static void putOverride(final String group, final String folder) {
        if (overrides == null) {
            overrides = new Hashtable();
        }
        overrides.put(group, folder);
    }

    // Queues the named image for loading, or loads it at once when local is set
    public static final void requestImage(final ImageHolder holder,
                                          String group,
                                          final String name, boolean local) {
        ImageWrapper img = null;
        Object[] entry = null;
        Vector queue = null;

        if (pendingRequests == null) {
            pendingRequests = new Hashtable();
        }

        // A null group becomes components for both the local attempt and the queue key.
        if (group == null) {
            group = "components";
        }

        queue = (Vector) pendingRequests.get(group);

        // No request-id cell is passed here, so loadImage only tries local sources and never
        // contacts the server. A miss falls through to queuing.
        if (local) {
            // Try to satisfy the request without the server
            img = loadImage(group, name, null);
            if (img != null) {
                holder.image = img;
                return;
            }
        }

        if (queue == null) {
            queue = new Vector();
            pendingRequests.put(group, queue);
        }

        // Entry layout read by loadFromQueue and cancelRequest: name, group, holder, and a
        // one-element int array for the server request id. The id stays 0 until a fetch is made;
        // the array is mutable so loadImage can record the id inside the entry.
        entry = new Object[4];
        entry[0] = name;
        entry[1] = group;
        entry[2] = holder;
        entry[3] = new int[1];
        ((int[]) entry[3])[0] = 0;
        // Duplicates are not merged, so requesting the same name twice queues two entries.
        queue.addElement(entry);
        ++pendingCount;
    }

    // Returns the override folder for the given group, or null
    public static String getOverride(final String group) {
        if (overrides == null) {
            return null;
        }
        return (String) overrides.get(group);
    }

    // Number of requests queued so far; it is never decreased
    public static int pendingCount = 0;

    /**
     * The queue that placed the last image, which loadPending tries first. Each loadFromQueue call
     * clears it and sets it again only when it places an image.
     */
    public static Vector loadingQueue = null;

    // Pending requests grouped by resource group
    public static Hashtable pendingRequests;

    // Loads the named image from local stores or fetches from the server
    private static ImageWrapper loadImage(String group,
                                          String name, final int[] requestId) {
        // Path example: group components, name /info.png and override /hd/ give
        // /components/hd/info.png; without an override the path is /components/info.png. Only one
        // trailing slash of the group and one leading slash of the name are removed.
        ImageWrapper img = null;
        byte[] data = null;
        String path = null;
        CanvasManager.errorLogger.logCoded(name, 4, 1, 0);
        // The override is looked up with the group exactly as passed, before its trailing slash is
        // stripped.
        final String override = getOverride(group);

        try {
            if (group.endsWith("/")) {
                group = group.substring(0, group.length() - 1);
            }
            if (name.startsWith("/")) {
                name = name.substring(1, name.length());
            }

            if (override != null) {
                String folder = override;
                if (folder.startsWith("/")) {
                    folder = folder.substring(1, folder.length());
                }
                if (folder.endsWith("/")) {
                    folder = folder.substring(0, folder.length() - 1);
                }
                // An override that trims to nothing, such as /, is ignored and the plain path is
                // used.
                if (folder.length() > 0) {
                    path = "/" + group + "/" + folder + "/" + name;
                }
            }

            if (path == null) {
                path = "/" + group + "/" + name;
            }

            // Exceptions from building the path or reading the file are swallowed and leave img
            // null, which sends the load to the fallbacks.
            if (isKnown(path)) {
                img = ImageWrapper.load(path);
            }
        } catch (final Exception e) {
        }

        if (img == null) {
            // Try to load the image bytes from the bundled resource store
            data = CanvasManager.errorLogger.loadBytes(group, name, true);

            // If bytes were found, create an image from them
            if (data != null) {
                img = ImageWrapper.fromBytes(data, 0, data.length);
            }

            // If it is still not loaded, try to get it from the server
            if (img == null && requestId != null) {
                // The cell starts at 0, so each queued entry sends at most one server request
                // however often it is retried.
                if (requestId[0] == 0) {
                    requestId[0] = fetchFromServer(group, name);
                }
            }
        }

        CanvasManager.errorLogger.logCoded(name, 4, 2, 0);
        return img;
    }

    // Dispatches an async network request for the given resource
    private static int fetchFromServer(final String group,
                                       final String name) {
        // The id read back after handle is what callers store and later pass to cancelRequests.
        final Message req = new Message(60, group);
        req.text = "res";
        req.sender = new TextValue(name);
        CanvasManager.errorLogger.handle(req, false, null, 1, 1);
        return req.id;
    }

    // Fetches one image and stores it in the holder
    private static int loadFromQueue(final Vector queue) {
        ImageWrapper img = null;
        Object[] entry = null;
        int count = 0;
        // Cleared first, so a pass that places nothing leaves loadPending with no queue to resume.
        loadingQueue = null;

        try {
            for (int i = 0; i < queue.size(); ++i) {
                try {
                    // Each entry has its own try, so a malformed entry is passed over and the scan
                    // continues.
                    entry = (Object[]) queue.elementAt(i);

                    if (entry == null) {
                        continue;
                    }

                    // The request id is copied to the holder after every attempt, so cancelRequest
                    // can find it while the image is still pending.
                    img = loadImage((String) entry[1], (String) entry[0],
                                    (int[]) entry[3]);
                    ((ImageHolder) entry[2]).requestId = ((int[]) entry[3])[0];

                    if (img != null) {
                        EventDispatcher.scheduler.cancelRequests(
                            (String) entry[1], ((int[]) entry[3])[0]);

                        // Slots are set to null rather than removed, so indexes stay stable during
                        // the scan and the Vector never shrinks.
                        queue.setElementAt(null, i);
                    }

                    if (img != null && entry[2] != null) {
                        ((ImageHolder) entry[2]).image = img;
                        // Adds the image area in pixels: a 40 by 30 image adds 1200.
                        ResourceCache.currentSize
                        += img.getHeight() * img.getWidth();
                        ++count;

                        // The first placed image ends the pass, so a call returns 0 or 1 and marks
                        // this queue to be resumed.
                        loadingQueue = queue;
                        break;
                    }
                } catch (final Exception e) {
                }
            }
        } catch (final Exception e) {
        }

        return count;
    }

    // Removes the given resource from its group's queue
    public static void cancelRequest(final String group, final String name) {
        // Scanning from the end, every entry with a matching name is nulled, duplicates included.
        // Each one's server request is cancelled by the id last copied to its holder. Before any
        // request exists the table is null, and the call ends quietly.
        try {
            final Vector queue = (Vector) pendingRequests.get(group);
            Object[] entry = null;

            if (queue != null) {
                for (int i = queue.size() - 1; i >= 0; --i) {
                    entry = (Object[]) queue.elementAt(i);

                    // Slots nulled by a load or an earlier cancel are skipped; only the matching
                    // entries' server requests are cancelled.
                    if (entry != null && name.compareTo((String) entry[0]) == 0) {
                        queue.setElementAt(null, i);
                        EventDispatcher.scheduler.cancelRequests(
                            group, ((ImageHolder) entry[2]).requestId);
                    }
                }
            }
        } catch (final Exception e) {
        }
    }

    // Removes a named group from the loader queue
    public static void removeGroup(final String group) {
        try {
            // The removed queue is no longer the one loadPending resumes.
            if (pendingRequests.remove(group) == loadingQueue) {
                loadingQueue = null;
            }
            // Passes -1 instead of a single request id, and runs even when no queue was stored
            // under the group.
            EventDispatcher.scheduler.cancelRequests(group, -1);
        } catch (final Exception e) {
        }
    }

    // Loads one pending image, trying the last active queue first
    public static int loadPending() {
        // Returns 1 when an image was placed, otherwise 0. If the remembered queue yields nothing,
        // each group's queue is tried in Hashtable order until one delivers. Before any request is
        // queued the table is null and the call returns 0.
        int count = 0;
        Vector queue = null;

        if (loadingQueue != null) {
            count = loadFromQueue(loadingQueue);
        }

        if (count == 0) {
            try {
                final Enumeration elements = pendingRequests.elements();

                while (count == 0 && elements.hasMoreElements()) {
                    queue = (Vector) elements.nextElement();
                    count = loadFromQueue(queue);
                }
            } catch (final Exception e) {
            }
        }

        return count;
    }

}
