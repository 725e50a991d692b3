package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * The engine: loads mobilets (built in, cached in the record store, or from the server), keeps the
 * front one on the canvas, covers it with the hold screen while a request is waiting, and runs the
 * timers, answers and log traffic that the dispatcher delivers.
 */
public class MobiletManager extends CanvasManager implements EngineServices {
	public Hashtable mobiletsByName = new Hashtable();
	/** Brackets a restart; see begin and end. */
	public MobiletManager sessionManager = this;
	public MobiletScreen debugMonitor = null;
	/** Errors are shown on the front screen after a restart. */
	public boolean debugEnabled;
	/** A restart is under way. */
	public boolean crashing = false;
	/** The request the hold screen waits for, or null. */
	public Message waiting = null;

	private AppConfig config;
	private StyleLocator styles;
	private MobiletFactory mobiletFactory;
	private boolean started = false;
	/** The mobilet whose screen shows when no hold screen covers it. */
	private MobiletBase front = null;
	private Message loading = null;
	private int lastGeneration = -1;

	public MobiletManager(EngineCanvas canvas, int restrictionLevel, boolean autoLogin, boolean resume, boolean logScreen,
			boolean profile, long startTime, AppConfig config, StyleLocator styles, MobiletFactory mobiletFactory,
			RecordStoreManager store, Monitor logger) {
		this.canvas = canvas;
		this.config = config;
		this.styles = styles;
		this.mobiletFactory = mobiletFactory;
		lastTime = startTime;
		LoggerBase.logger = logger;
		errorLogger = this;
		WidgetServices.setEngine(this);
		// Without resume, cached code is neither read in loadMobilet nor written in cacheCode, so
		// every mobilet that is not built in comes from the server.
		disableCache = !resume;
		consoleEnabled = logScreen;
		debugEnabled = logScreen || AppConfig.verbose;
		setDebug(profile);
		EventConstants.messageFlags = AppConfig.messageFlags;
		ResourceCache.cleanupMode = AppConfig.region;
		ResourceCache.maxCacheSize = AppConfig.lastError;

		RecordStoreManager.setLimits(AppConfig.storageSize, AppConfig.recordSize);
		// One store serves as both the record store and the info log. readText below reads from
		// it, so it must be set first.
		recordStore = infoLog = store != null ? store : new RecordStoreManager();
		RecordStoreManager.setErrorListener(this, 0);
		buffer = fetchBuffer(null);

		dispatcher = new EventDispatcher(this);
		EventDispatcher.scheduler.userId = readText("ID");
		String jadId = readText("JadID");
		// A stored JadID that is not a decimal integer makes parseInt throw out of the
		// constructor.
		if (jadId != null)
			EventDispatcher.scheduler.jadId = Integer.parseInt(jadId);
		canvas.game = this;

		initialize();
		// The engine reports starting until the first mobilets have been asked for.
		initMobilets();
		setStarted(true);
	}

	// ---------------------------------------------------------------- mobilets

	/**
	 * Built in first, then code cached in the record store, else a LOAD request to the server whose
	 * answer reaches addMobilet. Returns null while the mobilet is on its way.
	 */
	public MobiletBase loadMobilet(String name, SerialObject params, MobiletBase caller, boolean toFront,
			boolean checkUpdate, String version, int mode) {
		if (name == null)
			return null;
		// An already loaded mobilet is returned as it is: it is not executed again, and params,
		// caller and toFront are ignored.
		MobiletBase m = (MobiletBase) mobiletsByName.get(name);
		if (m != null)
			return m;
		m = config.lookup(name);
		if (m != null) {
			logCoded(name, 15, 1, 0);
			m.setup(name, version, this);
		} else {
			byte[] code = disableCache ? null : recordStore.getRecord(name, "code");
			if (code == null) {
				Message msg = new Message(11, name);
				msg.text = "load";
				msg.sender = new TextValue(name);
				// The server's answer arrives in addMobilet, which decides for itself whether the
				// mobilet comes to the front.
				handle(msg, toFront, null, 1, 1);
				return null;
			}
			logCoded(name, 14, 1, 0);
			m = mobiletFactory.createMobilet(name, versionOf(code), this, code);
			// Sends the cached version so that applyUpdate can skip an answer carrying the same
			// one.
			if (checkUpdate)
				requestUpdate(name, m.version);
		}
		start(m, params, caller, mode, toFront);
		return m;
	}

	/** The leading byte of a mobilet's code is its version. */
	private static String versionOf(byte[] code) {
		// The byte is unsigned, so 0xC8 gives "200" rather than "-56". Empty code throws here.
		return String.valueOf(code[0] & 0xff);
	}

	private void requestUpdate(String name, String version) {
		Message msg = new Message(11, name);
		msg.text = "update";
		WidgetList list = new WidgetList();
		list.add(new TextValue(version));
		list.add(new TextValue(name));
		msg.sender = list;
		handle(msg, false, null, 1, 1);
	}

	private void start(MobiletBase m, SerialObject params, MobiletBase caller, int mode, boolean toFront) {
		// The mobilet is registered before it executes, so lookups by name, such as timer
		// delivery, already find it.
		mobiletsByName.put(m.name, m);
		if (toFront)
			front = m;
		try {
			m.execute(params, mode, caller != null ? caller : m);
		} catch (Throwable t) {
			// A failing execute restarts the engine, but the mobilet stays registered and may
			// still be shown.
			onThrowable(t, 1);
		}
		// While the hold screen waits, the front is set but not shown; handleMessage shows it when
		// the wait ends.
		if (toFront && waiting == null)
			show(m);
	}

	/** The answer to a LOAD request; null code when it failed. */
	public void addMobilet(String name, byte[] code) {
		if (code == null) {
			// The code of the answer being delivered, or 0 when none is.
			TextValue text = new TextValue("Loading " + name + " failed: " + (loading == null ? 0 : loading.code));
			logMessage(text.value);
			if (shownMobilet != null && shownMobilet.screen != null)
				shownMobilet.screen.showDialog(text, 1, null, 4, null, null);
			return;
		}
		// A second answer for a mobilet that is already loaded is dropped.
		if (mobiletsByName.get(name) != null)
			return;
		String version = versionOf(code);
		cacheCode(name, version, code);
		logCoded(name, 14, 1, 0);
		start(mobiletFactory.createMobilet(name, version, this, code), null, null, 0,
				front == null || name.equals(AppConfig.startAppName));
	}

	private void cacheCode(String name, String version, byte[] code) {
		if (disableCache || !AppConfig.useCache)
			return;
		// The code is written before the version. A failing version write is ignored and leaves
		// the code cached.
		recordStore.addRecordRange(name, "code", code, 0, code.length);
		try {
			recordStore.addRecord(name, "version", new TextValue(version).toBytes(null));
		} catch (Throwable t) {
		}
	}

	/** Newer code for the mobilet whose update request this answers replaces the cached code. */
	public void applyUpdate(String version, byte[] code) {
		// Relies on loading being the update answer now being delivered; its label names the
		// mobilet.
		if (code == null || loading == null || versionOf(code).equals(version))
			return;
		String name = loading.label;
		cacheCode(name, versionOf(code), code);
		MobiletBase old = (MobiletBase) mobiletsByName.get(name);
		if (old != null) {
			boolean wasFront = old == front;
			close(old);
			// Reloads from the code just cached. With caching off, the code is asked for from the
			// server again. checkUpdate is false so this does not send another update request.
			loadMobilet(name, null, null, wasFront, false, "-1", 0);
		}
	}

	/** Closes the bytecode mobilets, and with all set the built-in ones too. */
	public void closeAllMobilets(boolean all) {
		for (Enumeration e = mobiletsByName.elements(); e.hasMoreElements();) {
			MobiletBase m = (MobiletBase) e.nextElement();
			// Without all, only mobilets with keepAlive set are closed.
			if (all || m.keepAlive)
				close(m);
		}
	}

	private void close(MobiletBase m) {
		logCoded(m.name, 18, 1, 0);
		try {
			m.onFinalize();
		} catch (Throwable t) {
			// A failing onFinalize is only described, so the rest of the cleanup still runs.
			describeError(t, 1);
		}
		mobiletsByName.remove(m.name);
		// A null timer cancels every timer the mobilet owns.
		dispatcher.requestLoad(m.name, null);
		EventDispatcher.scheduler.cancelRequests(m.name, -1);
		ImageLoader.removeGroup(m.name);
		ResourceCache.instance.collect(true, m.name);
		if (front == m)
			front = null;
		if (shownMobilet == m)
			shownMobilet = null;
	}

	public static void commitCache() {
		RecordStoreManager.instance.flushAll();
	}

	public void initialize() {
		// Replaces the table without closing the mobilets it held.
		mobiletsByName = new Hashtable();
		shownMobilet = null;
		front = null;
		waiting = null;
		errorLogger = this;
		WidgetServices.setEngine(this);
	}

	/** The hold screen, then the start mobilet, which comes to the front. */
	public void initMobilets() {
		// The hold screen is loaded first so that attach can find it for the start mobilet's
		// request.
		loadMobilet(AppConfig.holdScreenName, null, null, false, false, "-1", 0);
		loadMobilet(AppConfig.startAppName, null, null, true, true, "-1", 0);
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/** Input is locked while the engine restarts. */
	public void begin() {
		logCoded(null, 16, 1, 0);
		inputLocked = true;
	}

	public void end() {
		inputLocked = false;
		logCoded(null, 16, 2, 0);
	}

	/** Flushes the state to the record store and stops the engine's threads. */
	public void shutdown() {
		// Mobilets are closed first so that anything they write while finalizing is flushed with
		// the rest.
		closeAllMobilets(true);
		dispatcher.stopAll();
		recordStore.flushAll();
	}

	/** A server push for a mobilet is delivered to it, loading it first when needed. */
	public static void resolveMessageData(Message msg) {
		// The target is null when the mobilet is not loaded.
		StructFactory target = (StructFactory) errorLogger.mobiletsByName.get(msg.label);
		if (msg.bytes != null)
			msg.payload = SerialObject.fromBytesRange(msg.bytes, msg.offset, msg.length, target);
		if (msg.data != null)
			msg.sender = SerialObject.fromBytesRange(msg.data, 0, msg.data.length, target);
		// The raw bytes are dropped once decoded, and type 20 marks the message as decoded.
		msg.bytes = null;
		msg.data = null;
		msg.messageType = 20;
		errorLogger.dispatcher.post(msg);
	}

	// ---------------------------------------------------------------- screen

	private void show(MobiletBase m) {
		shownMobilet = m;
		// Forces a full repaint at the next render.
		MobiletBase.paint = true;
		try {
			if (m != null && m.screen != null)
				m.onRefresh();
		} catch (Throwable t) {
			onThrowable(t, 1);
		}
		refreshScreen();
	}

	public void refreshScreen() {
		canvas.refresh(false);
	}

	public boolean isDebugMonitor() {
		return debugMonitor != null;
	}

	/** With a graphics context, paints the current screen; without one, delivers queued events. */
	public void renderMobilet(GfxContext g, boolean animate) {
		if (g == null) {
			if (EventDispatcher.eventQueue.size() > 0) {
				dispatcher.drainQueue();
				refreshScreen();
			}
			return;
		}
		// A full repaint happens after show, on the first paint, or when the generation changed
		// since the last render.
		boolean full = MobiletBase.paint || MobiletBase.firstPaint || MobiletBase.generation != lastGeneration;
		// The flags are cleared before painting, so a change made during paint causes another full
		// repaint.
		MobiletBase.paint = false;
		MobiletBase.firstPaint = false;
		lastGeneration = MobiletBase.generation;
		MobiletBase m = shownMobilet;
		if (m == null || m.screen == null) {
			// With nothing to show, the canvas is cleared to white.
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			return;
		}
		if (full)
			m.screen.forceRepaint = true;
		m.screen.paint(g, animate);
	}

	public boolean isStarting() {
		return !started;
	}

	public void wakeWorker() {
		dispatcher.worker.interrupt();
	}

	public void resumeAll() {
		dispatcher.worker.interrupt();
	}

	public void handleKey(int action, int dir) {
		try {
			handleKeyAction(action, dir);
		} catch (Throwable t) {
			onThrowable(t, 1);
		}
	}

	// ---------------------------------------------------------------- requests and answers

	/** Requests are swallowed in offline mode. */
	public boolean discards(Message m) {
		return AppConfig.offline;
	}

	/** Covers the front screen with the hold screen while the request waits. */
	public void attach(Message m, ComponentGroup header, int status, int pos) {
		MobiletBase hold = AppConfig.holdScreenName == null ? null : (MobiletBase) mobiletsByName.get(AppConfig.holdScreenName);
		// Only one request covers the screen at a time. Without a loaded hold screen, nothing is
		// covered.
		if (hold == null || waiting != null)
			return;
		// Set before the hold screen runs, so start does not show the front over it.
		waiting = m;
		try {
			hold.execute(null, 0, hold);
			hold.initHoldScreen(header, styles.find(AppConfig.holdScreenName), null, new TextValue(m.label), m);
			hold.showHoldScreen(status, pos);
		} catch (Throwable t) {
			onThrowable(t, 1);
		}
		show(hold);
	}

	/** Brackets the delivery of an answer; the end of the one the hold screen waits for closes it. */
	public void handleMessage(Message msg, boolean begin) {
		// Type 11 is the load and update request built in this class.
		int code = msg.messageType == 11 ? 14 : 17;
		if (begin) {
			// Kept while the answer is delivered, for addMobilet and applyUpdate to read.
			loading = msg;
			logCoded(msg.label, code, 1, msg.code);
			if (msg.code < 0)
				logMessage("Request " + msg.label + ":" + msg.text + " failed: " + msg.code);
			return;
		}
		// A successful answer from the monitor or log service empties what was sent.
		if ("monitor".equals(msg.label) && msg.code >= 0)
			flushBuffer();
		else if ("logservice".equals(msg.label) && msg.code >= 0)
			clearLog();
		if (msg == waiting) {
			waiting = null;
			try {
				((MobiletBase) mobiletsByName.get(AppConfig.holdScreenName)).closeHoldScreen(0);
			} catch (Throwable t) {
				onThrowable(t, 1);
			}
			// Falls back to the screen that was shown when nothing is in front.
			show(front != null ? front : shownMobilet);
		}
		loading = null;
		logCoded(msg.label, code, 2, msg.code);
	}

	/** The code version of a mobilet, sent with its requests. */
	public TextValue lookupVersion(TextValue name) {
		MobiletBase m = (MobiletBase) mobiletsByName.get(name.value);
		// An unknown mobilet, or one without a version, sends an empty string.
		return new TextValue(m == null || m.version == null ? "" : m.version);
	}

	/** The server list that the ip-list service gave. */
	public void onResponse(WidgetList list) {
		for (int i = 0; i < list.size(); i++)
			logMessage("Server " + i + ": " + TextValue.toStr((TextValue) list.get(i)));
	}

	/** The identity the server gave is kept for the next start. */
	public void logPair(String key, String value) {
		logPairQuiet(key, value);
		try {
			// Stored under "GPRS", where the constructor reads "ID" and "JadID" back at the next
			// start.
			recordStore.addRecord("GPRS", key, new TextValue(value).toBytes(null));
		} catch (Throwable t) {
		}
	}

	private String readText(String key) {
		byte[] b = recordStore.getRecord("GPRS", key);
		return b == null ? null : TextValue.toStr((TextValue) SerialObject.fromBytes(b, null));
	}

	public int writeRangeOption(String tag, String key, byte[] data, int offset, int length, boolean flag) {
		logCoded(tag, 11, 1, length);
		return recordStore.addSwapRecord(tag, key, data, offset, length);
	}

	public int writeRangeDirect(String tag, String key, byte[] data, int offset, int length, boolean flag) {
		logCoded(tag, 10, 1, length);
		return recordStore.addRecordRange(tag, key, data, offset, length);
	}

	public byte[] loadBytes(String group, String name, boolean flag) {
		logCoded(group, 12, 1, 0);
		return recordStore.getRecord(group, name);
	}

	// ---------------------------------------------------------------- timers

	public void startTimer(String owner, String timer, int intervalMs, int count, boolean persistent, Object tag) {
		dispatcher.enqueue(owner, timer, intervalMs, count, persistent, tag);
	}

	/** A null timer cancels every timer of the owner. */
	public void stopTimer(String owner, String timer) {
		dispatcher.requestLoad(owner, timer);
	}

	/** A mobilet's timer fired for the count-th time. */
	public void schedule(String owner, String timer, Object tag, int count) {
		MobiletBase m = (MobiletBase) mobiletsByName.get(owner);
		// Timers still firing for a closed mobilet are ignored.
		if (m == null)
			return;
		logCoded(owner, 23, 1, count);
		try {
			MobiletBase.handled = true;
			m.onTimerCount(new TextValue(timer), tag, count);
		} catch (Throwable t) {
			onThrowable(t, 1);
		}
		refreshScreen();
	}

	// ---------------------------------------------------------------- errors and trace

	/** Logs the error and restarts the engine, unless a restart is already running. */
	public void onThrowable(Throwable e, int code) {
		e.printStackTrace();
		String text = describeError(e, code);
		// Errors raised while a restart is running are only logged.
		if (!crashing) {
			crashing = true;
			new RestartThread(this, text).start();
		}
	}

	public void traceEvent(String app, int source, int marker, int extra) {
		logCoded(app, source, marker, extra);
	}

	// ---------------------------------------------------------------- EngineServices

	public void requestImage(ImageHolder holder, String group, String name, boolean loadLocal) {
		ImageLoader.requestImage(holder, group, name, loadLocal);
	}

	/** Wakes the worker so it loads the images just asked for. */
	public void loadImages() {
		dispatcher.restartWorker();
	}

	public void cancelImage(String group, String name) {
		ImageLoader.cancelRequest(group, name);
	}

	/** Shows a native screen, or the canvas again when it is null, with what the screen's widgets raised meanwhile. */
	public void showScreen(Displayable d, boolean back) {
		canvas.setDisplayable(d);
		if (back) {
			try {
				if (shownMobilet != null)
					shownMobilet.deliverReturnObjects();
			} catch (Throwable t) {
				onThrowable(t, 1);
			}
			MobiletBase.paint = true;
			refreshScreen();
		}
	}

	/** The scroll bar is shown and pages repaint in full where the pointer can reach them. */
	public boolean hasPointerEvents() {
		return canvas.hasPointerEvents();
	}

	/** The mobilet whose images are being asked for. */
	public String getName() {
		// Before any mobilet is in front, images are asked for on behalf of the start mobilet.
		return front != null ? front.name : AppConfig.startAppName;
	}

	public boolean isCancelled() {
		return false;
	}
}
