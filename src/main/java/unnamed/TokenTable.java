/*
 * Holds a fixed table of nineteen keyword strings: eight underscore block markers first, then the
 * other words and type names.
 */
package unnamed;

public final class TokenTable {   
    /**
     * The entry "_fn_ptr " ends with a space, which is part of the stored string.
     */
    public static final String[] keywords = {
        "_RESOURCE_BLOCK",
        "_PARAMS_BLOCK",
        "_CONST_BLOCK",
        "_REF_BLOCK",
        "_STRUCT_BLOCK",
        "_STRUCT_INT_BLOCK",
        "_CODE_BLOCK",
        "_STYLE_BLOCK",
        "resource",
        "style",
        "=",
        "_fn_ptr ",
        "_param_",
        "int",
        "String",
        "othertype",
        "Image",
        "Midi",
        "ExceptionTable",
    };
 
}
