/*
 * Records begin/end event traces. Lines go to the console when active is set, and per-app records
 * go into a serializable map when paused is set. log and describeError both go through write.
 * write selects formatLine, which prints each event at once, or collectLines, which buffers nested
 * begin/end pairs and prints them as an indented block once all pairs are closed. Stored records
 * carry a sequence number from count, and stop uses that number to purge old entries. onMessage
 * pushes names that the next describeError puts into its error string.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class TraceRecorder extends Monitor
{
    /**
     * Maps each app name to a WidgetList of record strings, and also holds the two name-to-id
     * tables under the keys appNames and focusedNames.
     */
    public SerializableMap store;
    public WidgetList nameStack;
    /**
     * Open begin times keyed by source, used for console output; formatRecord keeps its own table
     * in counters.
     */
    public Hashtable startTimes = new Hashtable();
    public Hashtable counters = new Hashtable();

    public Vector lines = new Vector();
    public SerializableMap appNameTable = null;
    public SerializableMap focusedNameTable = null;
    public int focusCount = 0;
    public int nameCount = 0;

    /**
     * Must run before logging, because write, describeError and stop use the maps and lists
     * created here. Console output is switched on only on platforms whose name starts with
     * SunMicroSystems.
     */
    public final void update()
    {
        buffer = new WidgetList(10);
        nameStack = new WidgetList();
        store = new SerializableMap();
        appNameTable = new SerializableMap();
        focusedNameTable = new SerializableMap();

        store.put(new TextValue("appNames"), appNameTable);
        store.put(new TextValue("focusedNames"), focusedNameTable);

        String os = System.getProperty("microedition.platform");

        if (os.startsWith("SunMicroSystems"))
        {
            active = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Text Log file handling
    ///////////////////////////////////////////////////////////////////////

    private static String makeIndent(int count)
    {
        StringBuffer buf = new StringBuffer(count);

        for (int ii = 0; ii < count; ii++)
        {
            buf.append(' ');
        }

        return buf.toString();
    }

    private String collectLines(String focus, String app, int source, int message, int extra, long who)
    {
        String line;
        Long startTime = null;
        long elapsed = 0;

        // A begin only records its time, keyed by source, so a second begin for the same source
        // before its end replaces the first time.
        if (message == 1) // begin
        {
            // Save current time
            Integer key = new Integer(source);
            Long startTick = new Long(who);
            startTimes.put(key, startTick);
        }
        else if ((message == 2) &&
                 ((startTime = (Long) startTimes.remove(new Integer(source))) != null))
        {
            elapsed = who - startTime.longValue();

            // An end for source 22 with extra 0 returns before the flush check, so it adds no line
            // and any buffered lines wait for a later call.
            if ((source == 22) && (extra == 0))
            {
                return null;
            }

            if (source == 5)
            {
                // Sources are 1-based, so source 5 uses messageNames[4], and extra indexes
                // componentTypes.
                line = elapsed + ":" + focus + ":" + app + ":" + EventConstants.messageNames[source - 1] + ":" + EventConstants.componentTypes[extra];
            }
            else if (source == 1) // Key messages
            {
                line = elapsed + ":" + focus + ":" + app + ":" + EventConstants.messageNames[source - 1] + ":" + KeyMapper.getActionName(extra);
            }
            else 
            {
                line = elapsed + ":" + focus + ":" + app + ":" + EventConstants.messageNames[source - 1] + ":" + extra;
            }

            // The indent is 3 spaces for each begin still open. Example: an end that arrives while
            // 2 begins are open gets 6 spaces.
            lines.addElement(makeIndent(3 * startTimes.size()) + line);
        }

        if (startTimes.size() == 0)
        {
            line = "";

            for (int ii = 0; ii < lines.size(); ii++)
            {
                // Lines are joined in reverse order. Inner pairs end and are buffered first, so
                // reversing puts the outer event at the top.
                line = line + lines.elementAt((lines.size() - 1) - ii) + "\n";
            }

            lines.removeAllElements();

            return line;
        }
        else
        {
            return null;
        }
    }

    private String formatLine(String focus, String app, int source, int message, int extra, long who)
    {
        String line = null;
        long elapsed = 0;
        // message is 1-based too: begin (1) and end (2) select markerNames[0] and markerNames[1].
        String msg = EventConstants.markerNames[message - 1];

        // Unlike collectLines, a line is printed for every call, including begins, which show an
        // elapsed time of 0.
        if (message == 1) // begin
        {
            // Save current time
            Integer key = new Integer(source);
            Long startTime = new Long(who);
            startTimes.put(key, startTime);
        }
        else if (message == 2) // end
        {
            Long startTime = (Long) startTimes.remove(new Integer(source));

            if (startTime != null)
            {
                elapsed = who - startTime.longValue();

            }
        }

        try
        {
            if (source == 5)
            {
                line =
                        elapsed + ":" + focus + ":" + app + ":" + EventConstants.messageNames[source - 1] + ":" +
                        msg + ":" + EventConstants.componentTypes[extra];
            }
            else if (source == 1) // Key messages
            {
                line =
                        elapsed + ":" + focus + ":" + app + ":" + EventConstants.messageNames[source - 1] + ":" +
                        msg + ":" + KeyMapper.getActionName(extra);
            }
            else
            {
                line =
                        elapsed + ":" + focus + ":" + app + ":" + EventConstants.messageNames[source - 1] + ":" +
                        msg + ":" + extra;
            }

            if (line != null)
            {
                line += "\n";
            }
        }
        catch (Throwable e)
                {
                    e.printStackTrace();
                }

        return line;
    }

    private String formatRecord(String focus, String app, int source, int message, int extra, long who, boolean isError)
    {
        Long startTime = null;
        long elapsed = 0;
        long when = who;
        String line;

        if (message == 1) // begin
        {
            // Save current time
            Integer key = new Integer(source);
            Long startTick = new Long(who);
            counters.put(key, startTick);
        }
        else if ((message == 2) &&
                 ((startTime = (Long) counters.remove(new Integer(source))) != null))
        {
            elapsed = who - startTime.longValue();

        }

        // Null names become the string "null" so they can serve as table keys.
        if(focus == null)
        	focus = "null";
        
        if(app == null)
        	app = "null";
        
        // Names get ids in the order they are first seen. Example: focus names A, B, A map to 0,
        // 1, 0.
        IntValue focusedNameValue = (IntValue) focusedNameTable.get(new TextValue(focus));
        if (focusedNameValue == null)
        {
        	focusedNameTable.put(new TextValue(focus), new IntValue(focusCount));
        	focusedNameValue = new IntValue(focusCount);
            focusCount++;
        }
        
        IntValue appNameValue = (IntValue) appNameTable.get(new TextValue(app));
        if (appNameValue == null)
        {
        	appNameTable.put(new TextValue(app), new IntValue(nameCount));
        	appNameValue = new IntValue(nameCount);
            nameCount++;
        }
        
        // Error records keep the full names, because describeError passes the error text as the
        // focus; other records use the compact ids.
        if(isError)
        {
            line =
                    when + ":" + elapsed + ":" + focus + ":" +
                    app + ":" + source + ":" + message + ":" + extra;
        }
        else
        {
            // Format is when:elapsed:focusId:appId:source:message:extra, and write puts the
            // sequence number in front of it.
            line =
                when + ":" + elapsed + ":" + focusedNameValue.value + ":" +
                appNameValue.value + ":" + source + ":" + message + ":" + extra;
        }

        return line;
    }

    public final void log(Object namePath, String appName, int source, int message, int extra)
    {
        write(namePath, appName, source, message, extra, false);
    }

    private void write(Object namePath, String appName, int source, int message, int extra, boolean isError)
    {
        String line;
        long who = System.currentTimeMillis();

        // Events whose messageFlags entry is not 1 are neither printed nor stored.
        if (EventConstants.messageFlags[source - 1] != 1)
        {
            return;
        }

        if ((appName == null) || appName.equals("null"))
        {
            appName = " ";
        }

        if (active == true)
        {
            if (dirty == true)
            {
                line = formatLine((String) namePath, appName, source, message, extra, who);
            }
            else
            {
                line = collectLines((String) namePath, appName, source, message, extra, who);
            }

            if (line != null)
            {
                System.out.print(line);
            }
        }

        if ((paused == true) && (store != null))
        {
            WidgetList recs;

            // Each app gets its own record list, created on first use.
            if ((recs = (WidgetList) store.get(new TextValue(appName))) == null)
            {
                recs = new WidgetList();
                store.put(new TextValue(appName), recs);
            }

            // The leading count++ value is the sequence number that purgeBefore reads back as the
            // entry version.
            line = (count++) + ":" +
                    formatRecord((String) namePath, appName, source, message, extra, who, isError);
            recs.add(new TextValue(line));
        }
    }

    private static void purgeBefore(SerializableMap store, int minVersionForValidData)
    {
        WidgetList appNames = store.keys();

        for (int ii = 0; ii < appNames.size(); ii++)
        {
            TextValue appName = (TextValue) appNames.get(ii);

            // The two name-id tables are skipped, because their values are not record lists.
            if(appName.value.compareTo("appNames") == 0)
            {
            	continue;
            }

            if(appName.value.compareTo("focusedNames") == 0)
            {
            	continue;
            }

            WidgetList recs;

            recs = (WidgetList) store.get(appName);
            int jj = recs.size() - 1;

            // Iterating from the end keeps the remaining indexes valid while entries are removed.
            for (; jj >= 0; jj--)
            {
                TextValue data = (TextValue) recs.get(jj);
                // Reads the number before the first colon. Example: with a minimum of 15, the
                // record "12:..." is removed and "15:..." is kept.
                int index = data.indexOf(new TextValue(":"));
                TextValue entryVersionStr = data.substring(0, index);
                int entryVersion = Integer.parseInt(entryVersionStr.value);

                if (minVersionForValidData > entryVersion)
                {
                    recs.removeAt(jj);
                }
            }

            if (recs.size() == 0)
            {
                store.remove(appName);
            }
        }
    }

    public final void stop()
    {
        try
        {
            RecordStore.deleteRecordStore("dUmPlOgStOrE");
        }
        catch (Exception ex)
        {
        }

        // When purging is enabled and level is below the current sequence number, only older
        // records are dropped. Otherwise every record is discarded, and the name-id tables are
        // kept so the ids stay stable.
        if ((enabled == true) && (level < count))
        {
            purgeBefore(store, level);
        }
        else
        {
            store = new SerializableMap();
            store.put(new TextValue("appNames"), appNameTable);
            store.put(new TextValue("focusedNames"), focusedNameTable);
        }
    }

    public final SerializableMap createPanel()
    {
        return store;
    }

    public final String describeError(Throwable ex, int code)
    {
        String error = code + "#";

        for (int ii = 0; ii < nameStack.size(); ii++)
        {
            String name = TextValue.toStr((TextValue) nameStack.get(ii));
            error += name + "#";
        }

        // Example: after onMessage("X"), a call with code 6 gives "6#X#" followed by the exception
        // class, "#" and the exception message.
        error = error + ex.getClass() + "#" + ex.getMessage();

        buffer.add(new TextValue(error));

        // Colons are replaced because stored and printed lines use ':' as the field separator.
        error = error.replace(':', '#');

        // The error string goes to write as the focus name, with source 26 and marker 1, as an
        // error record.
        write(error, "main", 26, 1, 0, true); // begin

        // Names from onMessage apply to one error only and are cleared after it is recorded.
        nameStack.removeAll();

        return error;
    }

    public final void onMessage(String namePath)
    {
        nameStack.add(new TextValue(namePath));
    }
}
