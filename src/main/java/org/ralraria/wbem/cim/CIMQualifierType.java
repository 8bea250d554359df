package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A qualifier declaration: the qualifier's name, type, default value, the scopes it may be used in
 * and its flavors (OVERRIDABLE, TOSUBCLASS, ...).
 */
public class CIMQualifierType {
    private String name;
    /**
     * Boolean until setType changes it.
     */
    private CIMDataType type = CIMDataType.getPredefinedType(CIMDataType.BOOLEAN);
    private CIMValue defaultValue;
    private Vector scopes = new Vector();
    private Hashtable flavors = new Hashtable();

    public CIMQualifierType() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    /**
     * @return the default value, null when the declaration has none
     */
    public CIMValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(CIMValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @param scope an attribute of SCOPE, such as CLASS or PROPERTY
     */
    public void addScope(String scope) {
        // Stored in upper case, since each scope is written as a SCOPE attribute name.
        scopes.addElement(scope.toUpperCase());
    }

    /**
     * @param flavor a flavor attribute, such as OVERRIDABLE
     */
    public void addFlavor(String flavor, boolean value) {
        // A flavor added twice keeps the last value; case does not matter.
        flavors.put(flavor.toUpperCase(), value ? "true" : "false");
    }

    /**
     * The QUALIFIER.DECLARATION element.
     */
    public String toXml() throws MalformedURLException {
        StringBuffer xml = new StringBuffer("<QUALIFIER.DECLARATION NAME=\"" + CIMValue.escape(name)
                                            + "\" TYPE=\"" + CIMDataType.convertTypeEnumToString(type.getType()) + "\"");
        if (type.isArray())
            xml.append(" ISARRAY=\"true\"");
        // Flavor attributes follow Hashtable order, not the order they were added.
        for (Enumeration e = flavors.keys(); e.hasMoreElements();) {
            String flavor = (String) e.nextElement();
            xml.append(" " + flavor + "=\"" + flavors.get(flavor) + "\"");
        }
        // SCOPE is always written, with no attributes when no scope was added.
        xml.append("><SCOPE");
        for (int i = 0; i < scopes.size(); i++)
            xml.append(" " + scopes.elementAt(i) + "=\"true\"");
        xml.append("/>");
        // Without a default the declaration ends right after SCOPE.
        if (defaultValue != null)
            xml.append(defaultValue.toXml());
        return xml.append("</QUALIFIER.DECLARATION>").toString();
    }
}
