/*
 * Declares the callbacks for responses, logging, errors and timers, holds shared static record
 * stores, and adds one fixed step, handle, that prepares a message and submits it through
 * EventDispatcher.
 */
package unnamed;

/** Receives responses, session values, errors and log output from the GPRS session. */
public abstract class ResponseHandler {
	public EventDispatcher dispatcher;

	public static RecordStoreManager recordStore;
	public static RecordStoreManager infoLog;

	
	
	public abstract TextValue lookupVersion(TextValue text);	
	
	public abstract void onResponse(WidgetList response);
	
	public abstract boolean discards(Message message);
	public abstract void attach(Message message, ComponentGroup header, int status, int pos);
	
	public abstract void logPair(String label, String value);
	public abstract void logMessage(String text);

	public abstract void onThrowable(Throwable e, int code);
	public abstract String describeError(Throwable e, int code);

	public abstract void stopTimer(String owner, String timer);
	public abstract void startTimer(String owner, String timer, int intervalMs, int count, boolean persistent, Object tag);
	
	
	/**
	 * Discarded messages are dropped untouched. With startAsyncJob set, the message is marked not
	 * pending and attached to the container first. Priority is parsed from the version looked up
	 * for the label, and a non-numeric value keeps the old priority.
	 */
	public final void handle(Message message, boolean startAsyncJob, ComponentGroup container, int status, int pos) {
		if (discards(message)) {
			return;
		}
		if (startAsyncJob) {
			message.pending = false;
			attach(message, container, status, pos);
		}
		try {
			message.priority = Integer.parseInt(lookupVersion(new TextValue(message.label)).value);
		} catch (NumberFormatException e) {
		}
		EventDispatcher.submit(message);
	}
	
}
