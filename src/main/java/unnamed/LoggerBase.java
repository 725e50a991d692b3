/*
 * Collects timestamped text entries in buffer, saves the buffer under "MONITOR"/"Data" in the
 * record store, and posts it to the scheduler as a "monitor" message. The other logging calls
 * forward to the static logger and may then trigger a dump. publishMonitor keeps at most one
 * pending monitor message by cancelling the previous id. flushBuffer later drops the lastCount
 * entries that message carried, then saves again. buffer and logger both start null and must be
 * set before these methods run.
 */
package unnamed;

public abstract class LoggerBase extends ResponseHandler {

	public long lastTime = 0L;
	public static int maxEntries = 50000;
	public int monitorId;
	public int lastCount;
	public int logId;
	public WidgetList buffer;
	public MobiletBase shownMobilet;
	public static MobiletBase sinkA = null;
	public static MobiletBase sinkB = null;
	public static Message monitorSink = null;
	public static int level = 0;
	public static boolean consoleEnabled = false;
	public static boolean enabled = true;
	public static boolean autoDump = false;
	public static Monitor logger = null;

	public LoggerBase() {
		monitorId = -1;
		lastCount = 0;
		logId = -1;
		shownMobilet = null;
	}

	/**
	 * Entries look like "<millis>:text". The buffer is saved only when flag is set or the size
	 * reaches a multiple of 100. A failed save is ignored, and the monitor message is still
	 * published.
	 */
	public final void appendEntry(TextValue textvalue, boolean flag) {
		if(!enabled)
			return;
		buffer.add(new TextValue((new StringBuffer()).append(System.currentTimeMillis()).append(":").append(
				textvalue.value).toString()));
		try {
			if(flag || buffer.size() % 100 == 0)
				recordStore.addRecord("MONITOR", "Data", buffer.toBytes(null));
		} catch(Throwable throwable) {
		}
		publishMonitor();
	}

	public static void setDebug(boolean flag) {
		logger.paused = flag;
	}

	public final void publishMonitor() {
		if(monitorId != -1)
			EventDispatcher.scheduler.cancelRequests("monitor", monitorId);
		Message message = new Message(10, "monitor");
		monitorId = message.id;
		message.text = "monitor";
		lastCount = buffer.size();
		message.sender = buffer;
		EventDispatcher.scheduler.enqueue(message, 1);
	}

	public final void trace(String namePath, String appName, int source, int message, int extra) {
		logger.log(namePath, appName, source, message, extra);
	}

	public static WidgetList fetchBuffer(String s) {
		return Monitor.createBuffer();
	}

	/**
	 * When flag is true, the dump is queued after cancelling any earlier queued one, and
	 * logger.level is set to logger.count. Otherwise it is handled at once. In both cases logId
	 * keeps this message's id, so the next queued dump can cancel it.
	 */
	public final void dumpLog(boolean flag) {
		Message message = new Message(10, "logservice");
		message.text = "dump";
		message.sender = logger.createPanel();
		if(flag) {
			if(logId != -1)
				EventDispatcher.scheduler.cancelRequests("logservice", logId);
			EventDispatcher.scheduler.enqueue(message, 1);
			logger.level = logger.count;
		} else {
			handle(message, true, null, 1, 1);
		}
		logId = message.id;
	}

	public final void clearLog() {
		logger.stop();
		logId = -1;
	}

	public final void logPair2(String s, String s1) {
		logPairQuiet(s, s1);
		autoDumpIfDue();
	}

	public final void logObject(Object obj, String s, int i, int j, int k) {
		logger.log(obj, s, i, j, k);
		autoDumpIfDue();
	}

	public final String describeError(Throwable e, int code) {
		String text = logger.describeError(e, code);
		if(consoleEnabled)
			shownMobilet.screen.showDialog(new TextValue(text), 1, null, 4, null, null);
		autoDumpIfDue();
		return text;
	}

	public final void logMessage(String text) {
		logger.onMessage(text);
		autoDumpIfDue();
	}

	/**
	 * Stores nothing. It only runs the auto-dump check, so logPair2 ends up running that check
	 * twice.
	 */
	public final void logPairQuiet(String key, String value) {
		autoDumpIfDue();
	}

	public final void logCoded(String appName, int source, int message, int extra) {
		logger.log(null, appName, source, message, extra);
		autoDumpIfDue();
	}

	private void autoDumpIfDue() {
		if(logger.isTenthStep() && autoDump)
			dumpLog(true);
	}

	/**
	 * Removes from the front the lastCount entries carried by the last monitor message, but no
	 * more than the buffer holds. It then saves the rest and clears monitorId, so the next publish
	 * has nothing to cancel.
	 */
	public final void flushBuffer() {
		int i = buffer.size();
		for(int j = 0; j < lastCount && j < i; j++)
			buffer.removeAt(0);
		try {
			recordStore.addRecord("MONITOR", "Data", buffer.toBytes(null));
		} catch(Throwable throwable) {
			throwable.printStackTrace();
		}
		monitorId = -1;
	}
}
