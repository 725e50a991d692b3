package unnamed;

/**
   Serialize/deserialize user-defined data structures.
   <p>
   This base class knows no structures.
   Sub-classes should override these methods.
   <p/>
   @keyword serialization 
 */
public class StructFactory {

    /** Constructor */
    public StructFactory() {}

    /**
     * The base class knows no structures, so reading any user-defined structure throws unless a
     * subclass overrides this.
     */
    public TaggedValue makeStruct2(int typeCode, WidgetList fields) throws Throwable {
	throw new Throwable("Mobilet "+getClass().getName()+
			    " must implement Method: makeStruct(int, MitrVector) ");
    }
    /**
       Unpack a user-defined structure; return null if no match.
       @param obj structure instance
       @return WidgetList containing the user-defined fields, or null
    */    
    public WidgetList unpack(TaggedValue obj) throws Throwable {
	// A null result means the object is not a structure this factory knows.
	return null;
    }
    /**
       For this object, return the type code for the specific type of
       user-defined data, or -1 if not a user-defined data object.
       @param obj structure instance
       @return int type code, or -1
    */
    public int typeCode(TaggedValue obj) throws Throwable {
	// Returning -1 marks the object as not user-defined data.
	return -1;
    }
}
