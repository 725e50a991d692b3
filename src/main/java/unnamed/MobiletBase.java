package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Base of every mobilet. The engine delivers keys, pointer events, timers and answers here; the
 * screen sees input first and the hooks below, overridden by BytecodeMobilet and HoldScreen, get
 * what is left. The interpreter's native calls reach the other methods.
 */
public class MobiletBase extends StructFactory {
	/** Cleared by a hook or handler that did not take the event. */
	public static boolean handled = true;
	/**
	 * Static, so a repaint request from any mobilet applies to all of them.
	 */
	public static boolean paint = false;
	public static boolean firstPaint = false;
	/** Raised each time new images arrive. */
	public static int generation = 0;

	public MobiletScreen screen = null;
	/** An ObjectBuffer for bytecode mobilets, an ActionHandler for built-in ones. */
	public Object listener = null;
	public boolean keepAlive = false;
	/**
	 * A bytecode mobilet replaces this table with its interpreter's registry.
	 */
	public Hashtable cache = new Hashtable();

	public String name;
	public String version;
	public MobiletManager manager;

	private static Random random = new Random();

	public void setup(String name, String version, MobiletManager manager) {
		this.name = name;
		this.version = version;
		this.manager = manager;
	}

	public void setListener(Object listener) {
		this.listener = listener;
	}

	/**
	 * setup must have run first, since manager is read here; a null screen throws.
	 */
	public void setScreen(MobiletScreen screen) {
		this.screen = screen;
		screen.setViewport(manager.canvas.screenWidth(), manager.canvas.screenHeight());
		paint = true;
		manager.refreshScreen();
	}

	// ---------------------------------------------------------------- events from the engine

	/** The screen takes the key first (alert or menu, then the focused widget and navigation). */
	public void onKeyPressed(int action) throws Throwable {
		int used = 0;
		if (screen != null) {
			used = screen.handleKey(action, true);
			if (used == 0)
				used = screen.handleKey(action, false);
		}
		// Set after the screen passes, so only the hooks below can clear it for this key.
		handled = true;
		// The hook runs only when no widget event was queued and neither screen pass used the key.
		if (!deliverReturnObjects() && used == 0)
			onKeyReleasedCode(action);
	}

	public void onKeyRepeated(int action) throws Throwable {
		int used = 0;
		if (screen != null) {
			used = screen.dispatchKey(action, true);
			if (used == 0)
				used = screen.dispatchKey(action, false);
		}
		handled = true;
		if (!deliverReturnObjects() && used == 0)
			onKeyRepeatedCode(action);
	}

	public void onPointerPressed(int mode, int x, int y) throws Throwable {
		if (screen != null) {
			screen.handlePointer(x, y, 0, mode);
			deliverReturnObjects();
		}
	}

	public void onPointerDragged(int x, int y) throws Throwable {
		if (screen != null)
			screen.handlePointer(x, y, 1, 0);
	}

	public void onSizeChanged() throws Throwable {
		if (screen != null)
			screen.setViewport(manager.canvas.screenWidth(), manager.canvas.screenHeight());
		paint = true;
	}

	/** An answer to one of this mobilet's requests, or an error code in its place. */
	public void deliverResponse(Message msg) {
		// The second log entry is skipped when onRequest throws; refreshScreen runs either way.
		try {
			handled = true;
			manager.logCoded(name, 17, 1, msg.code);
			onRequest(msg);
			manager.logCoded(name, 17, 2, msg.code);
		} catch (Throwable t) {
			manager.onThrowable(t, 1);
		}
		manager.refreshScreen();
	}

	/**
	 * Widgets queue their events while they handle input; each one goes to a command hook, and so
	 * do the events that the hooks' own calls raise, such as a command passed on to a widget.
	 */
	boolean deliverReturnObjects() throws Throwable {
		MobiletScreen page = screen;
		ReturnObject[] entries = page == null ? null : page.takeReturnObjects();
		if (entries == null)
			return false;
		for (int i = 0; i < entries.length; i++) {
			ReturnObject e = entries[i];
			TextValue id = new TextValue(e.name);
			handled = true;
			// Index 16 is a plain command; any other index goes to onItemCommand with the index
			// and count.
			if (e.index == 16)
				onCommand(id);
			else
				onItemCommand(id, e.index, page.getCommandByKey(id), e.count);
		}
		// Drains events raised by the hooks above. The recursion ends once takeReturnObjects
		// returns null.
		deliverReturnObjects();
		return true;
	}

	// ---------------------------------------------------------------- hooks

	public void execute(SerialObject params, int mode, MobiletBase host) throws Throwable {
	}

	public void initHoldScreen(ComponentGroup header, Style style, Widget background, TextValue name, Message request) throws Throwable {
	}

	public void showHoldScreen(int mode, int progress) throws Throwable {
	}

	public void closeHoldScreen(int value) throws Throwable {
	}

	public int onKeyReleasedCode(int action) throws Throwable {
		if (listener instanceof ActionHandler)
			return ((ActionHandler) listener).onKeyReleased();
		handled = false;
		return -23891;
	}

	public int onKeyRepeatedCode(int action) throws Throwable {
		handled = false;
		return -23891;
	}

	public int onTimer(TextValue timer, Object handler) throws Throwable {
		// A plain timer event counts as count 1.
		return onTimerCount(timer, handler, 1);
	}

	public int onTimerCount(TextValue timer, Object handler, int count) throws Throwable {
		if (handler instanceof ActionHandler)
			return ((ActionHandler) handler).onTimer();
		handled = false;
		return -23891;
	}

	public int onRequest(Message response) throws Throwable {
		handled = false;
		return -23891;
	}

	public void onRefresh() throws Throwable {
		if (listener instanceof ActionHandler)
			((ActionHandler) listener).reset();
		else
			handled = false;
	}

	public void onFinalize() throws Throwable {
	}

	public void onPause() throws Throwable {
	}

	public void onCommand(TextValue command) throws Throwable {
		if (listener instanceof ActionHandler)
			((ActionHandler) listener).onCommand(command);
		else
			handled = false;
	}

	public void onItemCommand(TextValue sourceId, int eventType, Widget source, int keyCode) throws Throwable {
		handled = false;
	}

	public int typeCode(TaggedValue obj) throws Throwable {
		return obj.getTypeCode();
	}

	public WidgetList unpack(TaggedValue obj) throws Throwable {
		return obj.payload();
	}

	// ---------------------------------------------------------------- requests to the server

	/** Builds a data request labelled with its target mobilet and returns its id. */
	private int send(Object handler, TextValue target, TextValue event, SerialObject params, boolean wait,
			ComponentGroup header, int status, int pos, boolean urgent) {
		// A null target addresses the request to this mobilet by name.
		Message m = new Message(10, target == null ? name : target.value);
		m.text = TextValue.toStr(event);
		m.sender = params;
		m.tag = handler;
		// done carries the urgent flag.
		m.done = urgent;
		manager.handle(m, wait, header, status, pos);
		// The id is known before any reply, so callers can pass it to cancelRequest.
		return m.id;
	}

	public int submit(TextValue target, TextValue event, SerialObject params) {
		return send(null, target, event, params, true, null, 1, 1, false);
	}

	public int submitPlain(Object handler, TextValue target, TextValue event, SerialObject params) {
		return send(handler, target, event, params, true, null, 1, 1, false);
	}

	public int submitTo(TextValue target, TextValue event, SerialObject params, int wait, ComponentGroup header) {
		return send(null, target, event, params, wait != 0, header, 1, 1, false);
	}

	public int submitWith(TextValue target, TextValue event, SerialObject params, int wait, ComponentGroup header,
			int status, int pos, int urgent) {
		return send(null, target, event, params, wait != 0, header, status, pos, urgent != 0);
	}

	public int submitFull(Object handler, TextValue event, SerialObject params, int wait, ComponentGroup header,
			int status, int pos, int urgent) {
		return send(handler, null, event, params, wait != 0, header, status, pos, urgent != 0);
	}

	/** A request whose only argument is an int. */
	public void submitIndexed(int value, TextValue target, TextValue event, int wait, ComponentGroup header, int status, int pos) {
		send(null, target, event, new IntValue(value), wait != 0, header, status, pos, false);
	}

	public void retryRequest(Object handler, int value, TextValue event, int wait, ComponentGroup header, int status, int pos) {
		send(handler, null, event, new IntValue(value), wait != 0, header, status, pos, false);
	}

	/** -1 cancels every request of this mobilet. */
	public void cancelRequest(int requestId) {
		EventDispatcher.scheduler.cancelRequests(name, requestId);
	}

	/** Cancel on the hold screen: the request is dropped and the screen it covered comes back. */
	public void abortRequest(Message request) {
		EventDispatcher.scheduler.cancelRequests(request.label, request.id);
		manager.handleMessage(request, false);
	}

	// ---------------------------------------------------------------- timers

	public void startHandlerTimer(Object handler, TextValue timer, int intervalMs, int count, int persistent) {
		manager.startTimer(name, timer.value, intervalMs, count, persistent != 0, handler);
	}

	public void startTimer(TextValue timer, int intervalMs, int count, int persistent) {
		startHandlerTimer(null, timer, intervalMs, count, persistent);
	}

	/** A timer that repeats until it is cancelled. */
	public void startRepeatingTimer(TextValue timer, int intervalMs) {
		// Count -1 marks a timer with no repeat limit.
		startHandlerTimer(null, timer, intervalMs, -1, 0);
	}

	public void startCountedTimer(TextValue timer, int intervalMs, int count) {
		startHandlerTimer(null, timer, intervalMs, count, 0);
	}

	public void stopTimer(TextValue timer) {
		manager.stopTimer(name, timer.value);
	}

	public void stopTimers() {
		manager.stopTimer(name, null);
	}

	// ---------------------------------------------------------------- records

	private RecordStoreManager store() {
		return RecordStoreManager.instance;
	}

	private SerialObject decode(byte[] b) {
		return b == null ? null : SerialObject.fromBytes(b, this);
	}

	private int encode(TextValue key, SerialObject value, boolean archive) throws Throwable {
		byte[] b = SerialObject.toBytesOf(value, this);
		// The archive path stores the whole array as one range, from 0 to its length.
		return archive ? store().addRecordRange(name, key.value, b, 0, b.length) : store().addRecord(name, key.value, b);
	}

	public SerialObject loadPayload(TextValue key) {
		return decode(store().getRecord(name, key.value));
	}

	public SerialObject loadParam(TextValue key) {
		byte[] b = store().getRecord(name, key.value);
		// The bytes are wrapped as they are, not decoded.
		return b == null ? null : new StoredResource(key.value, b);
	}

	/** A record of another store, such as another mobilet's. */
	public SerialObject loadRef(TextValue tag, TextValue key) {
		return decode(store().getRecord(tag.value, key.value));
	}

	public void storePayload(TextValue key, SerialObject value) throws Throwable {
		encode(key, value, false);
	}

	/** Large data goes to the archive store. */
	public void savePayload(TextValue key, SerialObject value) throws Throwable {
		encode(key, value, true);
	}

	/** Returns the store's status: 0, -600 too large, -900 full. */
	public int saveResource(TextValue key, SerialObject value) throws Throwable {
		return encode(key, value, false);
	}

	public int saveParam(TextValue key, StoredResource res) {
		return store().addRecord(name, key.value, res.data);
	}

	public void deleteRecord(TextValue key) {
		store().deleteRecord(name, key.value);
	}

	/** Deletes a whole store by its tag. */
	public void removeData(TextValue tag) {
		store().deleteStore(tag.value);
	}

	/** Empties a store, keeping its master record. */
	public void clearRecord(TextValue tag) {
		store().emptyStore(tag.value);
	}

	public SerialObject listAll() {
		return listFrom(new TextValue(name));
	}

	/** The keys of a store's active records. */
	public SerialObject listFrom(TextValue tag) {
		WidgetList keys = new WidgetList();
		// Opened with mode 1; the "master" entry is skipped below.
		Enumeration e = ((ActiveDataStore) store().openStore(tag.value, 1)).entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (!key.equals("master"))
				keys.add(new TextValue(key));
		}
		return keys;
	}

	/** The names of the loaded mobilets. */
	public SerialObject getList() {
		WidgetList names = new WidgetList();
		for (Enumeration e = manager.mobiletsByName.keys(); e.hasMoreElements();)
			names.add(new TextValue((String) e.nextElement()));
		return names;
	}

	public SerialObject findItem(TextValue key) {
		return screen == null ? null : screen.getCommandByKey(key);
	}

	/** A value this mobilet set, else the application property of that name. */
	public SerialObject lookupValue(TextValue key) {
		// Values set here shadow application properties of the same name.
		SerialObject value = (SerialObject) cache.get(key.value);
		if (value == null) {
			String property = manager.canvas.getAppProperty(key.value);
			if (property != null)
				value = new TextValue(property);
		}
		return value;
	}

	public void setSub(TextValue key, int value) {
		cache.put(key.value, new IntValue(value));
	}

	public void removeSub(TextValue key) {
		cache.remove(key.value);
	}

	// ---------------------------------------------------------------- platform requests

	/** Opens a URL in the platform's browser; 1 when the platform took it. */
	public int openUrl(TextValue url) throws Throwable {
		return manager.canvas.openUrl(url.value) ? 1 : 0;
	}

	/** Dials a phone number; 1 when the platform took it. */
	public int dialPhone(TextValue number) throws Throwable {
		return manager.canvas.dialPhone(number.value) ? 1 : 0;
	}

	// ---------------------------------------------------------------- lists

	private static SerialObject field(SerialObject row, int column) {
		// A row that is not a list is its own only field, whatever column is asked for.
		return row instanceof WidgetList ? ((WidgetList) row).get(column) : row;
	}

	/** Orders two values: numbers by value, text by text, dates by date. */
	private static int compare(SerialObject a, SerialObject b) {
		// null orders before any value, and two nulls are equal.
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		if (a instanceof IntValue && b instanceof IntValue)
			return ((IntValue) a).value - ((IntValue) b).value;
		if (a instanceof TextValue && b instanceof TextValue)
			return ((TextValue) a).compareTo((TextValue) b);
		// Any other pair, including a number against text, counts as equal and keeps its order.
		return 0;
	}

	/**
	 * The rows whose column matches the value: mode 0 equal, 1 starting with it, 2 containing it.
	 */
	public static WidgetList filter(WidgetList rows, TextValue value, int column, int mode) {
		WidgetList out = new WidgetList();
		for (int i = 0; i < rows.size(); i++) {
			SerialObject f = field(rows.get(i), column);
			// Rows whose field is neither text nor a number are never included. Numbers match by
			// their decimal text: 120 starts with "12".
			String text = f instanceof TextValue ? ((TextValue) f).value : f instanceof IntValue ? String.valueOf(((IntValue) f).value) : null;
			if (text == null)
				continue;
			// An empty value is found at 0 in any text, so modes 1 and 2 match every row.
			int at = text.indexOf(value.value);
			if (mode == 0 ? text.equals(value.value) : mode == 1 ? at == 0 : at >= 0)
				out.add(rows.get(i));
		}
		return out;
	}

	/** Sorts rows in place by a column; descending when order is not 0. */
	public static void sortByField(WidgetList rows, int column, int order, int unused) {
		// Insertion sort. Ties stop the shift, so rows with equal keys keep their order; time
		// grows with the square of the size.
		for (int i = 1; i < rows.size(); i++) {
			SerialObject row = rows.get(i);
			int j = i - 1;
			for (; j >= 0; j--) {
				int c = compare(field(rows.get(j), column), field(row, column));
				// Ascending stops shifting once the earlier row is not greater; descending once it
				// is not smaller.
				if (order == 0 ? c <= 0 : c >= 0)
					break;
				rows.setAt(rows.get(j), j + 1);
			}
			rows.setAt(row, j + 1);
		}
	}

	/** Sorts a flat list in place; descending when order is not 0. */
	public void sort(WidgetList list, int order, int unused) {
		sortByField(list, 0, order, unused);
	}

	/** Mode 0 appends b to a, 1 adds the items of b not in a, 2 keeps the items of a also in b. */
	public static WidgetList combineLists(WidgetList a, WidgetList b, int mode) {
		// Items of a are never deduplicated. Any mode other than 0 or 2 acts like mode 1, and
		// duplicates within b are all added there.
		WidgetList out = new WidgetList();
		for (int i = 0; i < a.size(); i++)
			if (mode != 2 || indexOf(b, a.get(i)) >= 0)
				out.add(a.get(i));
		// Mode 2 takes nothing from b, only a's items found in it.
		if (mode != 2)
			for (int i = 0; i < b.size(); i++)
				if (mode == 0 || indexOf(a, b.get(i)) < 0)
					out.add(b.get(i));
		return out;
	}

	private static int indexOf(WidgetList list, SerialObject item) {
		// Items match by equals; a null item matches only a null entry.
		for (int i = 0; i < list.size(); i++)
			if (item == null ? list.get(i) == null : item.equals(list.get(i)))
				return i;
		return -1;
	}

	/** The distinct values of a column, in the order first seen. */
	public static WidgetList distinctKeys(WidgetList rows, int column) {
		WidgetList out = new WidgetList();
		for (int i = 0; i < rows.size(); i++) {
			SerialObject f = field(rows.get(i), column);
			if (indexOf(out, f) < 0)
				out.add(f);
		}
		return out;
	}

	// ---------------------------------------------------------------- utilities

	public static int millisSinceMidnight() {
		Calendar c = Calendar.getInstance();
		// Example: 01:02:03.004 gives (62 * 60 + 3) * 1000 + 4 = 3723004. The daily maximum,
		// 86399999, fits in an int.
		return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
				+ c.get(Calendar.MILLISECOND);
	}

	public static int randomInt(int bound) {
		// A bound of 0 or less gives 0 rather than letting nextInt throw.
		return bound <= 0 ? 0 : random.nextInt(bound);
	}

	/** Sends an SMS on its own thread; port -1 means none. */
	public static int sendSms(TextValue address, int port, TextValue text) {
		SmsSender sender = new SmsSender();
		sender.configure(address, port, text);
		sender.start();
		// Returns 0 right after starting the thread, before the message is sent, so the outcome is
		// not reported.
		return 0;
	}

	/** The interpreter's trace, uploaded to the monitor service. */
	public void emitDebug(TextValue text) {
		System.out.println(text.value);
		manager.appendEntry(text, false);
	}

	/** The interpreter's error output, such as an unknown native call. */
	public void reportError(TextValue text) {
		emitDebug(text);
	}

	// ---------------------------------------------------------------- screens and state

	/** "Background" on the hold screen: the request goes on and the covered screen comes back. */
	public void startService() {
		// Does nothing when no request is waiting.
		if (manager.waiting != null)
			manager.handleMessage(manager.waiting, false);
	}

	/** Repaints the whole screen. */
	public void update() {
		paint = true;
		manager.refreshScreen();
	}

	/** Gives a bytecode mobilet its listener object. */
	public void attachObject(Object obj) {
		setListener(obj);
	}

	/** Loads the named mobilets, so they answer requests and timers. */
	public void loadMobilets(WidgetList names) {
		for (int i = 0; i < names.size(); i++)
			manager.loadMobilet(((TextValue) names.get(i)).value, null, this, false, false, "-1", 0);
	}

	/** Vibrates for the given milliseconds. */
	public void vibrate(int ms) {
		manager.dispatchCommand(ms);
	}

	/** 1 locks the keys and the pointer, 0 unlocks them. */
	public void lockInput(int locked) {
		// Any value other than 1 unlocks.
		CanvasManager.inputLocked = locked == 1;
	}

	/** 0 repaints the whole screen on every frame, 1 only what changed. */
	public void setPaintMode(int mode) {
		MobiletScreen.modeFlag = mode;
	}
}
