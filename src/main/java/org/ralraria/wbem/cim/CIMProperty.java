/*
 * Reads and writes one named, typed CIM-XML element with qualifiers, and serves as the base of
 * CIMParameter, which changes only the element name, and of CIMMethod, which replaces toXml. The
 * XML constructor derives the type from the element kind and its TYPE attribute, reads QUALIFIER
 * children recursively as CIMProperty, and converts any value child to that type. selected filters
 * by LocalOnly and a property list, isKey and setKey read and add the Key qualifier, and toXml
 * chooses the element name from the qualifier flag, reference and array, then writes the start
 * tag, the qualifiers and the value.
 */
package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A named, typed CIM element with its value and qualifiers: a property, and through the same
 * class a qualifier (QUALIFIER), a method parameter and a method.
 */
public class CIMProperty {
    private String name;
    private CIMDataType type;
    private CIMValue value;
    /**
     * Package-private so that CIMMethod can write it; each entry is a CIMProperty whose qualifier
     * flag is true.
     */
    Vector qualifiers = new Vector();
    private String classOrigin;
    private boolean propagated;
    private String referenceClass;
    /**
     * When true, toXml writes a QUALIFIER element and leaves out nested qualifiers.
     */
    private boolean qualifier;

    /**
     * Name, type and value stay null, so startTag and toXml need setType and setValue to be called
     * first.
     */
    public CIMProperty() {
    }

    public CIMProperty(String name, CIMValue value) {
        this.name = name;
        // The type comes from the value, so the value cannot be null here.
        this.type = value.getType();
        this.value = value;
    }

    /**
     * Reads a PROPERTY, PROPERTY.ARRAY, PROPERTY.REFERENCE, QUALIFIER, PARAMETER (of any kind) or
     * METHOD element: its name, type, origin, qualifiers and value.
     */
    CIMProperty(XMLNode node) throws CIMException {
        int token = node.getToken();
        name = node.mustGetAttribute("NAME");
        qualifier = token == XMLNode.XML_ELEMENT_QUALIFIER;
        classOrigin = node.getAttribute("CLASSORIGIN");
        propagated = "true".equalsIgnoreCase(node.getAttribute("PROPAGATED"));
        referenceClass = node.getAttribute("REFERENCECLASS");
        boolean array = token == XMLNode.XML_ELEMENT_PROPERTY_ARRAY || token == XMLNode.XML_ELEMENT_PARAMETER_ARRAY
            || token == XMLNode.XML_ELEMENT_PARAMETER_REFARRAY;
        // Reference kinds are REFERENCE whatever TYPE says; for other kinds a missing or unknown
        // TYPE becomes string. A new CIMDataType is made so that it can carry the array flag.
        if (token == XMLNode.XML_ELEMENT_PROPERTY_REFERENCE || token == XMLNode.XML_ELEMENT_PARAMETER_REFERENCE
            || token == XMLNode.XML_ELEMENT_PARAMETER_REFARRAY)
            type = new CIMDataType(CIMDataType.REFERENCE, array);
        else
            type = new CIMDataType(CIMDataType.getPredefinedType(node.getAttribute("TYPE")).getType(), array);
        for (XMLNode child = node.getChild(); child != null; child = child.getNext()) {
            int childToken = child.getToken();
            if (childToken == XMLNode.XML_ELEMENT_QUALIFIER) {
                qualifiers.addElement(new CIMProperty(child));
            } else if (childToken == XMLNode.XML_ELEMENT_VALUE || childToken == XMLNode.XML_ELEMENT_VALUE_ARRAY
                       || childToken == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
                try {
                    // CIMValue(child) first yields text, a Vector of text or a CIMObjectPath, and
                    // this is then converted to the declared type; TYPE="uint32" with
                    // <VALUE>42</VALUE> gives a Long 42. A parse failure is a RuntimeException and
                    // is rethrown with the element's name.
                    value = new CIMValue(new CIMValue(child).getValue(), type);
                } catch (RuntimeException re) {
                    throw new CIMException(CIMException.CIM_ERR_FAILED, "Bad value for " + name + ": " + re.getMessage());
                }
                // The type is taken back from the value, so a VALUE.ARRAY under a plain PROPERTY
                // turns the type into an array.
                type = value.getType();
            }
        }
        // After reading, value is never null, so isKey and toXml can call it; a missing value is
        // written as nothing.
        if (value == null)
            value = new CIMValue(null, type);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    public CIMDataType getType() {
        return type;
    }

    public void setValue(CIMValue value) {
        this.value = value;
    }

    public CIMValue getValue() {
        return value;
    }

    /**
     * The qualifier of that name, ignoring case; null when it has none.
     */
    public CIMProperty getQualifier(String qualifierName) {
        for (int i = 0; i < qualifiers.size(); i++) {
            CIMProperty q = (CIMProperty) qualifiers.elementAt(i);
            if (q.getName().equalsIgnoreCase(qualifierName))
                return q;
        }
        return null;
    }

    boolean isKey() {
        CIMProperty key = getQualifier("Key");
        // A Key qualifier read with TYPE="boolean" and VALUE "true" parses to Boolean.TRUE, but
        // without TYPE it stays the String "true" and does not count as a key.
        return key != null && Boolean.TRUE.equals(key.getValue().getValue());
    }

    /**
     * Marks this property as a key with a Key qualifier, which writes it into the XML too.
     */
    void setKey() {
        // The check keeps a second Key qualifier from being added when setKey is called again.
        if (!isKey()) {
            CIMProperty key = new CIMProperty("Key", new CIMValue(Boolean.TRUE,
                                              CIMDataType.getPredefinedType(CIMDataType.BOOLEAN)));
            key.qualifier = true;
            qualifiers.addElement(key);
        }
    }

    /**
     * Whether a LocalOnly flag and a property list (null for all) let this element through:
     * LocalOnly leaves out what was inherited.
     */
    boolean selected(boolean localOnly, String[] propertyList) {
        // This check comes first, so an inherited element is dropped under LocalOnly even when the
        // list names it; an empty list lets nothing through, and names are compared ignoring case.
        if (localOnly && propagated)
            return false;
        if (propertyList == null)
            return true;
        for (int i = 0; i < propertyList.length; i++) {
            if (propertyList[i].equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    String elementName() {
        return "PROPERTY";
    }

    String startTag(String element, boolean includeClassOrigin) {
        String tag = "<" + element + " NAME=\"" + CIMValue.escape(name) + "\"";
        // A reference writes REFERENCECLASS instead of TYPE, and only when one was read.
        if (type.getType() != CIMDataType.REFERENCE)
            tag += " TYPE=\"" + CIMDataType.convertTypeEnumToString(type.getType()) + "\"";
        else if (referenceClass != null)
            tag += " REFERENCECLASS=\"" + CIMValue.escape(referenceClass) + "\"";
        if (includeClassOrigin && classOrigin != null)
            tag += " CLASSORIGIN=\"" + CIMValue.escape(classOrigin) + "\"";
        // PROPAGATED is written whenever it was read as true, whatever includeClassOrigin says.
        if (propagated)
            tag += " PROPAGATED=\"true\"";
        return tag + ">";
    }

    static String qualifiersXml(Vector qualifiers) throws MalformedURLException {
        StringBuffer xml = new StringBuffer();
        for (int i = 0; i < qualifiers.size(); i++)
            xml.append(((CIMProperty) qualifiers.elementAt(i)).toXml(false, false));
        return xml.toString();
    }

    String toXml(boolean includeQualifiers, boolean includeClassOrigin) throws MalformedURLException {
        String element = elementName();
        // For example, a parameter of reference array type becomes PARAMETER.REFARRAY, a sint32
        // array property becomes PROPERTY.ARRAY, and a qualifier is always QUALIFIER whatever its
        // type.
        if (qualifier)
            element = "QUALIFIER";
        else if (type.getType() == CIMDataType.REFERENCE)
            element += type.isArray() ? ".REFARRAY" : ".REFERENCE";
        else if (type.isArray())
            element += ".ARRAY";
        return startTag(element, includeClassOrigin)
            + (includeQualifiers && !qualifier ? qualifiersXml(qualifiers) : "")
            + value.toXml() + "</" + element + ">";
    }
}
