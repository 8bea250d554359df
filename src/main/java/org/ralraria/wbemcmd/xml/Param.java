package org.ralraria.wbemcmd.xml;

import org.ralraria.wbem.cim.CIMValue;

/**
 * One parameter of an intrinsic method call: its name and the XML inside its IPARAMVALUE.
 */
public class Param {
    /** kind of a Param whose value is XML, written as it is */
    public static final int XML = 1;

    private String argName;
    private String argValue;

    public Param(String name, String value) {
        argName = name;
        // The text is escaped, so a value such as "a<b" is still a well-formed VALUE.
        argValue = "<VALUE>" + CIMValue.escape(value) + "</VALUE>";
    }

    public Param(String name, boolean value) {
        argName = name;
        // Booleans go out as upper-case TRUE or FALSE.
        argValue = value ? "<VALUE>TRUE</VALUE>" : "<VALUE>FALSE</VALUE>";
    }

    /**
     * With kind XML, value is XML such as a CLASSNAME element; any other kind makes it a VALUE.
     */
    public Param(String name, int kind, String value) {
        // Delegating first wraps the escaped value in a VALUE; kind XML then replaces that with
        // the raw text.
        this(name, value);
        if (kind == XML)
            argValue = value;
    }

    public String getArgName() {
        return argName;
    }

    public String getArgValue() {
        return argValue;
    }
}
