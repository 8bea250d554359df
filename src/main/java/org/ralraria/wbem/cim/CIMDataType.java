package org.ralraria.wbem.cim;

/**
 * A CIM data type: one of the type codes below, either a single value or an array of them.
 */
public class CIMDataType {
    public static final int NULL = 0;
    public static final int UINT8 = 1;
    public static final int SINT8 = 2;
    public static final int UINT16 = 3;
    public static final int SINT16 = 4;
    public static final int UINT32 = 5;
    public static final int SINT32 = 6;
    public static final int UINT64 = 7;
    public static final int SINT64 = 8;
    public static final int STRING = 9;
    public static final int BOOLEAN = 10;
    public static final int REAL32 = 11;
    public static final int REAL64 = 12;
    public static final int DATETIME = 13;
    public static final int CHAR16 = 14;
    public static final int REFERENCE = 15;

    /** The CIM-XML TYPE names, indexed by type code */
    static final String[] TYPE_NAMES = {
        "", "uint8", "sint8", "uint16", "sint16", "uint32", "sint32", "uint64", "sint64",
        "string", "boolean", "real32", "real64", "datetime", "char16", "reference"
    };

    /**
     * One shared non-array instance per type code, filled below; array types are built as new
     * instances.
     */
    private static final CIMDataType[] predefined = new CIMDataType[TYPE_NAMES.length];

    static {
        for (int i = 0; i < predefined.length; i++)
            predefined[i] = new CIMDataType(i, false);
    }

    private int type;
    private boolean array;

    CIMDataType(int type, boolean array) {
        this.type = type;
        this.array = array;
    }

    public static CIMDataType getPredefinedType(int type) {
        // A code outside 0 to 15 throws ArrayIndexOutOfBoundsException.
        return predefined[type];
    }

    /**
     * The type named by a CIM-XML TYPE attribute ("uint32"); string when the name is unknown or
     * null.
     */
    public static CIMDataType getPredefinedType(String typeName) {
        // Starts at 1 so the NULL type is never chosen by name; a null name matches nothing and
        // falls to string.
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(typeName))
                return predefined[i];
        }
        return predefined[STRING];
    }

    public static String convertTypeEnumToString(int type) {
        return TYPE_NAMES[type];
    }

    public int getType() {
        return type;
    }

    boolean isArray() {
        return array;
    }

    /**
     * The Java value of text for this type: Short, Byte, Integer, Long or BigInteger for the
     * integers (each unsigned type in the next wider one), Float, Double, Boolean, Character, and
     * String for string and datetime. References and nulls are passed on as they are.
     */
    Object parse(Object value) {
        if (value == null || type == REFERENCE || type == NULL)
            return value;
        String text = value.toString();
        if (type == STRING || type == DATETIME)
            return text;
        // Only string and datetime keep surrounding blanks; every other type is trimmed first, so
        // " 7 " reads as 7.
        text = text.trim();
        switch (type) {
        // Each unsigned type is held in the next wider signed type so its top value fits: uint8
        // 255 as Short, uint32 4294967295 as Long.
        case UINT8:
        case SINT16:
            return Short.valueOf(text);
        case SINT8:
            return Byte.valueOf(text);
        case UINT16:
        case SINT32:
            return Integer.valueOf(text);
        case UINT32:
        case SINT64:
            return Long.valueOf(text);
        case UINT64:
            return new java.math.BigInteger(text);
        case REAL32:
            return Float.valueOf(text);
        case REAL64:
            return Double.valueOf(text);
        case BOOLEAN:
            // Anything but "true" in any case gives false; this never throws.
            return Boolean.valueOf(text);
        default:
            // char16 takes the first character; empty text throws StringIndexOutOfBoundsException.
            return Character.valueOf(text.charAt(0));
        }
    }
}
