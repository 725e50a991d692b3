package unnamed;

/** Receives responses, session values, errors and log output from the GPRS session. */
public abstract class ResponseHandler {
	public EventDispatcher dispatcher;

	public static RecordStoreManager errorLog;
	public static RecordStoreManager infoLog;

	
	
	public abstract TextValue lookupId(TextValue text);	
	
	public abstract void onResponse(WidgetList response);
	
	public abstract boolean accepts(Message2 message);
	public abstract void attach(Message2 message, ComponentGroup group, int offsetX, int offsetY);
	
	public abstract void logPair(String label, String value);
	public abstract void logMessage(String text);

	public abstract void onThrowable(Throwable e, int code);
	public abstract String describeError(Throwable e, int logLevel);

	public abstract void onDataError(String group, String name);
	public abstract void onDataReady(String group, String name, int timeout, int count, boolean flag, Object extra);
	
	
	public final void handle(Message2 message, boolean startAsyncJob, ComponentGroup container, int status, int pos) {
		if (accepts(message)) {
			return;
		}
		if (startAsyncJob) {
			message.pending = false;
			attach(message, container, status, pos);
		}
		try {
			message.priority = Integer.parseInt(lookupId(new TextValue(message.label)).value);
		} catch (NumberFormatException e) {
		}
		EventDispatcher.submit(message);
	}
	
}
