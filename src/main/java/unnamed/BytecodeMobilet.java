/*
 * Connects mobilet callbacks to a bytecode Interpreter. connect creates and loads the interpreter,
 * so it must run before any other call. Each callback builds a fresh Vector in a fixed argument
 * order, calls a numbered entry point, and clears the Vector afterwards even when the call throws.
 * Callbacks tied to a client, tag or listener compare by identity. A null client or tag goes to an
 * unchecked entry; the current listener goes to a checked entry, with the listener appended last.
 * Anything else sets handled to false and returns -23891.
 */
package unnamed;

import java.util.Vector;

public final class BytecodeMobilet extends MobiletBase
{
    private Interpreter interpreter;

    public BytecodeMobilet()
    {
    	this.keepAlive = true;
    }

    /**
     * Order here: the code is loaded, setup runs, the debug sink and cache are bound to the
     * interpreter, and entry 12 runs last through sizeChanged.
     */
    public final void connect(final String tag, final String version, final MobiletManager manager, final byte[] code)
    {
    	this.interpreter = new Interpreter();
    	this.interpreter.loadCode(code);
 
    	this.setup(tag, version, manager);
 
    	this.interpreter.setDebugSink(this);
    	this.cache = this.interpreter.registry;
        this.sizeChanged();
    }

    /**
     * The finally block empties the Vector whether the interpreter returns or throws; exceptions
     * still reach the caller.
     */
    private int callInt(final int entry, final Vector events, final boolean hasResult) throws Throwable
    {
       final int ret;
       
       try
       {
    	   ret = this.interpreter.callInt(entry, events, hasResult);
       }
       finally
       {
    	   events.removeAllElements();
       }
       
       return ret;
    }

    /**
     * Runs entry 12 with no arguments. Any Throwable is printed, not rethrown, so a failing script
     * does not abort connect.
     */
    private void sizeChanged()
    {
    	final Vector events = new Vector();
   
    	try
    	{
    		this.callInt(12, events, false);
    	}
    	catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
    }

    public final void execute(final SerialObject obj, final int kind, final MobiletBase target) throws Throwable
    {
        // The arguments go in as this mobilet, the kind boxed as an Integer, then the object;
        // entry 1 returns no result.
        final Vector params = new Vector();
        
        params.addElement(this);
        params.addElement(new Integer(kind));
        params.addElement(obj);
        
        this.callInt(1, params, false);
    }
    
	public final int onKeyReleasedCode(final int code) throws Throwable
	{
		// With a listener set, the key code and listener go to checked entry 3; without one, the
		// key is reported unhandled.
		if(this.listener != null)
		    return this.requestWithId(code, 3);
		
		handled = false;

		return -23891;	    
	}

	public final int onKeyRepeatedCode(final int code) throws Throwable
	{
		// Same as key release, but through checked entry 2.
		if(this.listener != null)
		    return this.requestWithId(code, 2);
		
		handled = false;

		return -23891;	    
	}
	
	/**
	 * Pushes the id first and the listener second, and expects a result.
	 */
	private int requestWithId(final int id, final int entry) throws Throwable
	{
		final Vector events = new Vector();

	    events.addElement(new Integer(id));
	    events.addElement(this.listener);
	    
	    return this.callIntChecked(entry, events, true);
	}
    
	public final int onTimer(final TextValue type, final Object client) throws Throwable
    {
	    final Vector events = new Vector();
		events.addElement(type);
		
		// A null client means an unchecked call to entry 5 with only the type. The listener itself
		// means a checked call to entry 4 with type then listener. Matching is by reference, so an
		// equal but distinct object is not routed.
		if(client == null)
		{
			return this.callInt(5, events, true);
		}
	    
		if(this.listener == client)
		{
			events.addElement(this.listener);
			return this.callIntChecked(4, events, true);
		}
	    
	    handled = false;
	    
	    return -23891;
    }

	/**
	 * Routes like onTimer, with the index placed before the type and entries 14 and 10 in place of
	 * 5 and 4.
	 */
	public final int onTimerCount(final TextValue type, final Object client, final int index) throws Throwable
    {
	    final Vector events = new Vector();
	    events.addElement(new Integer(index));
		events.addElement(type);
		
		if(client == null)
		{
			return this.callInt(14, events, true);
		}
	    
		if(this.listener == client)
		{
			events.addElement(this.listener);
			return this.callIntChecked(10, events, true);
		}
	    
	    handled = false;
	    
	    return -23891;
    }
    
	/**
	 * The request's tag chooses the route, the same way the client does in onTimer.
	 */
	public final int onRequest(final Message obj) throws Throwable
	{
	    final Vector events = new Vector();
	    events.addElement(obj);
	    
	    final Object o = obj.tag;
	    
	    // An untagged request goes to unchecked entry 6 with only the message; a request tagged
	    // with the listener goes to checked entry 5.
	    if(o == null)
	    {
			return this.callInt(6, events, true);
	    }
	    
	    if(this.listener == o)
	    {
	    	events.addElement(this.listener);
	    	
	    	return this.callIntChecked(5, events, true);
	    }
	    
	    handled = false;
	    
	    return -23891;
	}
  
	public final void onRefresh() throws Throwable
	{
		final Vector events = new Vector();
   	
		// Only the listener route exists here. Number 9 is also used by onPause, but through the
		// unchecked call.
		if(this.listener != null)
		{
			events.addElement(this.listener);
			this.callIntChecked(9, events, false);
			
			return;
		}
		
		handled = false;
	}
	
	public final void onFinalize() throws Throwable
	{
	    this.callInt(11, new Vector(), false);
	}

	public final void onPause() throws Throwable
	{
	    this.callInt(9, new Vector(), false);
	}

	public final void onCommand(final TextValue cmdString) throws Throwable
	{	    
	    final Vector events = new Vector();
	    events.addElement(cmdString);
	    
	    if(this.listener != null)
	    {
	        events.addElement(this.listener);
	        this.callIntChecked(6, events, false);
	        return;
	    }
	    
	    handled = false;
	}

	/**
	 * Arguments are pushed in reverse of the parameter list (id, skin, option index, command text)
	 * and then the listener.
	 */
	public final void onItemCommand(final TextValue cmdString, final int optionIndex,
		final Widget defaultSkin, final int id)
		throws Throwable
	{
	    final Vector events = new Vector();
	    
	    events.addElement(new Integer(id));
	    events.addElement(defaultSkin);
	    events.addElement(new Integer(optionIndex));
	    events.addElement(cmdString);
	    
	    if(this.listener != null)
	    {
	        events.addElement(this.listener);
	        
	        this.callIntChecked(7, events, false);
	        return;
	    }
	    
	    handled = false;
	}
   
	/**
	 * Also reversed from the parameters: the message first, the container last, into unchecked
	 * entry 16.
	 */
	public final void initHoldScreen(final ComponentGroup sContainer, final Style defaultStyle,
		final Widget defaultSkin, final TextValue text, final Message obj)
		throws Throwable
	{
	    final Vector events = new Vector();
	    
	    events.addElement(obj);
	    events.addElement(text);
	    events.addElement(defaultSkin);
	    events.addElement(defaultStyle);
	    events.addElement(sContainer);
	    
	    this.callInt(16, events, false);
	}
	
	public final void showHoldScreen(final int p1, final int p2) throws Throwable
	{
	    final Vector events = new Vector();
		
		// p2 is pushed before p1.
		events.addElement(new Integer(p2));
	    events.addElement(new Integer(p1));
	    
	    this.callInt(17, events, false);
	}
	
	public final void closeHoldScreen(final int reference) throws Throwable
	{
	    final Vector events = new Vector();
		events.addElement(new Integer(reference));
		
		this.callInt(18, events, false);
	}
	
	/**
	 * The field list is placed before the type code.
	 */
	public final TaggedValue makeStruct2(final int typeCode, final WidgetList fields) throws Throwable
	{
	    final Vector events = new Vector();
	    events.addElement(fields);
	    events.addElement(new Integer(typeCode));
	    
	    return (TaggedValue)this.callObject(13, events);
	}
	
    /**
     * Returns the interpreter's object as is; the caller's cast decides its type, so a wrong type
     * throws ClassCastException there.
     */
    private Object callObject(final int kind, final Vector events) throws Throwable
    {
        Object result = null;

        try
        {
            result = this.interpreter.callObject(kind, events);
        }
        finally
        {
            events.removeAllElements();
        }

        return result;
    }
    
    public final int typeCode(final TaggedValue data) throws Throwable
	{
	    final Vector events = new Vector();
	    
	    events.addElement(data);

		return this.callIntChecked(0, events, true);
	}

    /**
     * Uses the indirect object call with entry 1, unlike makeStruct2, which uses the direct call
     * with entry 13.
     */
    public final WidgetList unpack(final TaggedValue obj) throws Throwable
    {
        final Vector events = new Vector();

        events.addElement(obj);
        return (WidgetList)this.callObjectIndirect(1, events);
    }
    
    private Object callObjectIndirect(final int kind, final Vector events) throws Throwable
    {
        Object result = null;

        try
        {
            result = this.interpreter.callObjectIndirect(kind, events);
        }
        finally
        {
            events.removeAllElements();
        }

        return result;
    }
	
	/**
	 * Passes true as the interpreter's extra flag and clears the arguments in finally, like the
	 * other helpers.
	 */
	private int callIntChecked(final int entry, final Vector values, final boolean hasResult) throws Throwable
	{
		int ret = 0;
	    
	    try
		{
	    	ret = this.interpreter.callIntChecked(entry, values, hasResult, true);
		}
		finally
		{
		   	values.removeAllElements();
		}

	    return ret;
	}
	
}
