package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A typed CIM value. An array value is a Vector of its elements, a reference is a CIMObjectPath.
 */
public class CIMValue {
    private Object value;
    private CIMDataType type;

    /**
     * Reads a VALUE, VALUE.ARRAY, VALUE.REFERENCE or KEYVALUE element. VALUE and VALUE.ARRAY carry
     * no type of their own and give strings; a KEYVALUE is typed by its TYPE, else its VALUETYPE.
     */
    public CIMValue(XMLNode node) throws CIMException {
        int token = node.getToken();
        if (token == XMLNode.XML_ELEMENT_VALUE) {
            // Plain text: the caller converts it once the type is known, as CIMProperty does.
            type = CIMDataType.getPredefinedType(CIMDataType.STRING);
            value = node.getUnescapeText();
        } else if (token == XMLNode.XML_ELEMENT_VALUE_ARRAY) {
            // Each child's text becomes one String element, in document order.
            type = new CIMDataType(CIMDataType.STRING, true);
            Vector elements = new Vector();
            for (XMLNode element = node.getChild(); element != null; element = element.getNext())
                elements.addElement(element.getUnescapeText());
            value = elements;
        } else if (token == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
            XMLNode path = node.getChild();
            // A reference needs a path element inside.
            if (path == null)
                throw new CIMException(CIMException.CIM_ERR_FAILED, "Empty <VALUE.REFERENCE>");
            type = CIMDataType.getPredefinedType(CIMDataType.REFERENCE);
            value = new CIMObjectPath(path);
        } else if (token == XMLNode.XML_ELEMENT_KEYVALUE) {
            String text = node.getUnescapeText();
            String typeName = node.getAttribute("TYPE");
            String valueType = node.getAttribute("VALUETYPE");
            // TYPE wins over VALUETYPE; numeric text without '.' or 'e' reads as sint64, else
            // real64: "42" gives Long 42, "1.5E2" Double 150.0. Other VALUETYPEs give string.
            if (typeName == null && "boolean".equals(valueType))
                typeName = "boolean";
            else if (typeName == null && "numeric".equals(valueType))
                typeName = (text.indexOf('.') < 0 && text.toLowerCase().indexOf('e') < 0) ? "sint64" : "real64";
            type = CIMDataType.getPredefinedType(typeName);
            try {
                // Parse failures, such as "abc" as sint64, become a CIMException.
                value = type.parse(text);
            } catch (RuntimeException re) {
                throw new CIMException(CIMException.CIM_ERR_FAILED, "Bad key value " + text);
            }
        } else {
            throw new CIMException(CIMException.CIM_ERR_FAILED, "Not a value element: " + token);
        }
    }

    /**
     * The value converted to the type: a String (or the elements of a Vector) becomes that type's
     * Java value. A value that the type cannot take throws NumberFormatException.
     */
    public CIMValue(Object value, CIMDataType type) {
        // A Vector always makes an array type, whatever the array flag passed; each element is
        // converted on its own and a null element stays null.
        if (value instanceof Vector) {
            Vector elements = new Vector();
            for (int i = 0; i < ((Vector) value).size(); i++)
                elements.addElement(type.parse(((Vector) value).elementAt(i)));
            this.value = elements;
            this.type = new CIMDataType(type.getType(), true);
        } else {
            this.value = type.parse(value);
            this.type = type;
        }
    }

    public Object getValue() {
        return value;
    }

    public CIMDataType getType() {
        return type;
    }

    /**
     * VALUE, VALUE.ARRAY or VALUE.REFERENCE; nothing for a null value.
     */
    public String toXml() throws MalformedURLException {
        if (value == null)
            return "";
        // The reference path is written as its INSTANCENAME.
        if (value instanceof CIMObjectPath)
            return "<VALUE.REFERENCE>" + ((CIMObjectPath) value).toXml() + "</VALUE.REFERENCE>";
        if (value instanceof Vector) {
            StringBuffer xml = new StringBuffer("<VALUE.ARRAY>");
            for (int i = 0; i < ((Vector) value).size(); i++)
                xml.append("<VALUE>" + escape(String.valueOf(((Vector) value).elementAt(i))) + "</VALUE>");
            return xml.append("</VALUE.ARRAY>").toString();
        }
        return "<VALUE>" + escape(value.toString()) + "</VALUE>";
    }

    /**
     * The content of a KEYBINDING: a KEYVALUE, or the VALUE.REFERENCE of a reference.
     */
    String toKeyXml() throws MalformedURLException {
        if (value instanceof CIMObjectPath)
            return toXml();
        int code = type.getType();
        // uint8 to sint64 and the reals are numeric, boolean is boolean, string, char16 and
        // datetime are string: uint32 5 gives VALUETYPE numeric, TYPE uint32, text 5.
        String valueType = code == CIMDataType.BOOLEAN ? "boolean"
            : (code >= CIMDataType.UINT8 && code <= CIMDataType.SINT64) || code == CIMDataType.REAL32
            || code == CIMDataType.REAL64 ? "numeric" : "string";
        // A null value writes an empty KEYVALUE.
        return "<KEYVALUE VALUETYPE=\"" + valueType + "\" TYPE=\"" + CIMDataType.convertTypeEnumToString(code)
            + "\">" + escape(value == null ? "" : value.toString()) + "</KEYVALUE>";
    }

    /**
     * Escapes text for XML content and attribute values.
     */
    public static String escape(String text) {
        // Text must not be null; for example a<b&c becomes a&lt;b&amp;c.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
