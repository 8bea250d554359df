/*
 * Holds one element of a parsed CIM-XML tree: its token, taken from the element name, its
 * attributes, its text, a link to its first child and one to its next sibling. The constructor and
 * fields are package-private, so nodes are built and linked only from within this package. The
 * find and must methods walk a sibling chain and throw CIMException CIM_ERR_FAILED naming the
 * expected element, which lets callers chain them down a reply, as readResponse does from CIM to
 * the response element. The extract methods scan sibling IPARAMVALUEs by their NAME attribute and
 * read the VALUE, VALUE.ARRAY or attribute found in the first child.
 */
package org.ralraria.wbemcmd.xml;

import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;

/**
 * One element of a parsed CIM-XML document. Only elements are kept as nodes; the text directly
 * inside an element is kept for getUnescapeText. Children are linked through childNode and each
 * child's next sibling.
 */
public class XMLNode {

    /**
     * Element names of DSP0201, indexed by their token; index 0 stands for any other element.
     */
    static final String[] ELEMENT_NAMES = {
        "", "CIM", "MESSAGE", "SIMPLEREQ", "SIMPLERSP", "SIMPLEEXPREQ", "SIMPLEEXPRSP",
        "IMETHODCALL", "METHODCALL", "IMETHODRESPONSE", "METHODRESPONSE", "EXPMETHODCALL",
        "EXPMETHODRESPONSE", "EXPPARAMVALUE", "IPARAMVALUE", "PARAMVALUE", "IRETURNVALUE",
        "RETURNVALUE", "ERROR", "VALUE", "VALUE.ARRAY", "VALUE.REFERENCE", "VALUE.OBJECT",
        "VALUE.NAMEDOBJECT", "VALUE.NAMEDINSTANCE", "VALUE.OBJECTWITHPATH",
        "VALUE.OBJECTWITHLOCALPATH", "NAMESPACEPATH", "LOCALNAMESPACEPATH", "HOST", "NAMESPACE",
        "CLASSPATH", "LOCALCLASSPATH", "INSTANCEPATH", "LOCALINSTANCEPATH", "OBJECTPATH",
        "INSTANCENAME", "KEYBINDING", "KEYVALUE", "CLASSNAME", "CLASS", "INSTANCE", "QUALIFIER",
        "QUALIFIER.DECLARATION", "SCOPE", "PROPERTY", "PROPERTY.ARRAY", "PROPERTY.REFERENCE",
        "METHOD", "PARAMETER", "PARAMETER.REFERENCE", "PARAMETER.ARRAY", "PARAMETER.REFARRAY",
        "DECLARATION", "DECLGROUP"
    };

    /**
     * Each constant must equal the index of its name in ELEMENT_NAMES, since messages print
     * ELEMENT_NAMES[token]; for example XML_ELEMENT_CLASSNAME is 39 and ELEMENT_NAMES[39] is
     * "CLASSNAME". A new element has to be appended to both lists so the numbers stay aligned.
     */
    public static final int XML_ELEMENT_UNKNOWN = 0;
    public static final int XML_ELEMENT_CIM = 1;
    public static final int XML_ELEMENT_MESSAGE = 2;
    public static final int XML_ELEMENT_SIMPLEREQ = 3;
    public static final int XML_ELEMENT_SIMPLERSP = 4;
    public static final int XML_ELEMENT_SIMPLEEXPREQ = 5;
    public static final int XML_ELEMENT_SIMPLEEXPRSP = 6;
    public static final int XML_ELEMENT_IMETHODCALL = 7;
    public static final int XML_ELEMENT_METHODCALL = 8;
    public static final int XML_ELEMENT_IMETHODRESPONSE = 9;
    public static final int XML_ELEMENT_METHODRESPONSE = 10;
    public static final int XML_ELEMENT_EXPMETHODCALL = 11;
    public static final int XML_ELEMENT_EXPMETHODRESPONSE = 12;
    public static final int XML_ELEMENT_EXPPARAMVALUE = 13;
    public static final int XML_ELEMENT_IPARAMVALUE = 14;
    public static final int XML_ELEMENT_PARAMVALUE = 15;
    public static final int XML_ELEMENT_IRETURNVALUE = 16;
    public static final int XML_ELEMENT_RETURNVALUE = 17;
    public static final int XML_ELEMENT_ERROR = 18;
    public static final int XML_ELEMENT_VALUE = 19;
    public static final int XML_ELEMENT_VALUE_ARRAY = 20;
    public static final int XML_ELEMENT_VALUE_REFERENCE = 21;
    public static final int XML_ELEMENT_VALUE_OBJECT = 22;
    public static final int XML_ELEMENT_VALUE_NAMEDOBJECT = 23;
    public static final int XML_ELEMENT_VALUE_NAMEDINSTANCE = 24;
    public static final int XML_ELEMENT_VALUE_OBJECTWITHPATH = 25;
    public static final int XML_ELEMENT_VALUE_OBJECTWITHLOCALPATH = 26;
    public static final int XML_ELEMENT_NAMESPACEPATH = 27;
    public static final int XML_ELEMENT_LOCALNAMESPACEPATH = 28;
    public static final int XML_ELEMENT_HOST = 29;
    public static final int XML_ELEMENT_NAMESPACE = 30;
    public static final int XML_ELEMENT_CLASSPATH = 31;
    public static final int XML_ELEMENT_LOCALCLASSPATH = 32;
    public static final int XML_ELEMENT_INSTANCEPATH = 33;
    public static final int XML_ELEMENT_LOCALINSTANCEPATH = 34;
    public static final int XML_ELEMENT_OBJECTPATH = 35;
    public static final int XML_ELEMENT_INSTANCENAME = 36;
    public static final int XML_ELEMENT_KEYBINDING = 37;
    public static final int XML_ELEMENT_KEYVALUE = 38;
    public static final int XML_ELEMENT_CLASSNAME = 39;
    public static final int XML_ELEMENT_CLASS = 40;
    public static final int XML_ELEMENT_INSTANCE = 41;
    public static final int XML_ELEMENT_QUALIFIER = 42;
    public static final int XML_ELEMENT_QUALIFIER_DECLARATION = 43;
    public static final int XML_ELEMENT_SCOPE = 44;
    public static final int XML_ELEMENT_PROPERTY = 45;
    public static final int XML_ELEMENT_PROPERTY_ARRAY = 46;
    public static final int XML_ELEMENT_PROPERTY_REFERENCE = 47;
    public static final int XML_ELEMENT_METHOD = 48;
    public static final int XML_ELEMENT_PARAMETER = 49;
    public static final int XML_ELEMENT_PARAMETER_REFERENCE = 50;
    public static final int XML_ELEMENT_PARAMETER_ARRAY = 51;
    public static final int XML_ELEMENT_PARAMETER_REFARRAY = 52;
    public static final int XML_ELEMENT_DECLARATION = 53;
    public static final int XML_ELEMENT_DECLGROUP = 54;

    /**
     * Index into ELEMENT_NAMES; 0 for an element not in that table.
     */
    int token;
    /** Attribute values keyed by the upper-cased attribute name */
    Hashtable attributes = new Hashtable();
    /**
     * Text found directly inside the element, returned as it is by getUnescapeText.
     */
    StringBuffer text = new StringBuffer();
    /**
     * First child and next sibling; null ends a chain, so a node with no children has a null
     * childNode.
     */
    XMLNode childNode = null;
    XMLNode nextNode = null;

    /**
     * Linear, case-sensitive search starting at index 1, so "IPARAMVALUE" gives 14 while
     * "iparamvalue" or any unlisted name stays 0, and its error messages then show it as "<>".
     */
    XMLNode(String elementName) {
        token = XML_ELEMENT_UNKNOWN;
        for (int i = 1; i < ELEMENT_NAMES.length; i++) {
            if (ELEMENT_NAMES[i].equals(elementName)) {
                token = i;
                break;
            }
        }
    }

    public int getToken() {
        return token;
    }

    public XMLNode getChild() {
        return childNode;
    }

    public XMLNode getNext() {
        return nextNode;
    }

    /**
     * Attribute names are matched ignoring case; null when the attribute is absent.
     */
    public String getAttribute(String name) {
        // The name is upper-cased before the lookup, so this finds an attribute only if it was
        // stored under the upper-cased key; "Name" and "NAME" both find the key NAME.
        return (String) attributes.get(name.toUpperCase());
    }

    /**
     * Used where a reply cannot be read without the attribute, such as the CODE of an ERROR.
     */
    public String mustGetAttribute(String name) throws CIMException {
        String value = getAttribute(name);
        if (value == null)
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   "Missing attribute " + name + " on <" + ELEMENT_NAMES[token] + ">");
        return value;
    }

    /**
     * The text inside this element, with the XML escapes already resolved by the parser.
     */
    public String getUnescapeText() {
        return text.toString();
    }

    /**
     * This node, or the first of its following siblings, with the given token; null when none.
     */
    public XMLNode findElement(int wanted) {
        // The search starts with this node itself and follows only nextNode, never descending into
        // children.
        XMLNode node = this;
        while (node != null && node.token != wanted)
            node = node.nextNode;
        return node;
    }

    public XMLNode mustFindElement(int wanted) throws CIMException {
        XMLNode node = findElement(wanted);
        if (node == null)
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   "Needed <" + ELEMENT_NAMES[wanted] + ">");
        return node;
    }

    /**
     * Looks among the children only: the first child and its following siblings. An empty element
     * fails with an "inside" message; a missing match fails with mustFindElement's message.
     */
    public XMLNode mustChildFindElement(int wanted) throws CIMException {
        if (childNode == null)
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   "Needed <" + ELEMENT_NAMES[wanted] + "> inside <" + ELEMENT_NAMES[token] + ">");
        return childNode.mustFindElement(wanted);
    }

    /**
     * The next sibling, which must be the given element.
     */
    public XMLNode mustNextElement(int wanted) throws CIMException {
        // Checks only the immediate sibling; it does not skip over other elements to find the
        // wanted one.
        if (nextNode == null)
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   "Needed <" + ELEMENT_NAMES[wanted] + "> after <" + ELEMENT_NAMES[token] + ">");
        return nextNode.mustElement(wanted);
    }

    /**
     * Returns this so checks can be chained, as in readResponse's IRETURNVALUE check.
     */
    public XMLNode mustElement(int wanted) throws CIMException {
        if (token != wanted)
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   "Needed <" + ELEMENT_NAMES[wanted] + ">, found <" + ELEMENT_NAMES[token] + ">");
        return this;
    }

    /**
     * The child must be the given element; returns that element's own child.
     */
    public XMLNode mustChildElementChild(int wanted) throws CIMException {
        // Only the first child is checked. The grandchild returned may be null when that child is
        // empty; for example an IPARAMVALUE whose first child is an empty VALUE gives null.
        if (childNode == null)
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   "Needed <" + ELEMENT_NAMES[wanted] + "> inside <" + ELEMENT_NAMES[token] + ">");
        return childNode.mustElement(wanted).childNode;
    }

    /**
     * The IPARAMVALUE, from this node and its following siblings, whose NAME matches ignoring case.
     */
    private XMLNode findParameter(String name) {
        // Nodes that are not IPARAMVALUE are passed over even if they have a NAME attribute, and
        // when two parameters share a name the first one wins.
        for (XMLNode node = this; node != null; node = node.nextNode) {
            String pname = node.getAttribute(XMLOperationGeneric.paramName);
            if (node.token == XML_ELEMENT_IPARAMVALUE && name.equalsIgnoreCase(pname))
                return node;
        }
        return null;
    }

    /**
     * The text of the named parameter's VALUE, or defaultValue when the parameter or its value is
     * absent.
     */
    public String extractParameterValue(String name, String defaultValue) {
        XMLNode param = findParameter(name);
        // Only the first child is examined, so a parameter holding a VALUE.ARRAY or a CLASSNAME
        // yields defaultValue here.
        if (param == null || param.childNode == null || param.childNode.token != XML_ELEMENT_VALUE)
            return defaultValue;
        return param.childNode.getUnescapeText();
    }

    /**
     * Absent gives defaultValue; otherwise only the text TRUE, ignoring case and surrounding
     * whitespace, gives true: " true " gives true, while "yes" or "1" gives false.
     */
    public boolean extractParameterValue(String name, boolean defaultValue) {
        String value = extractParameterValue(name, null);
        if (value == null)
            return defaultValue;
        return value.trim().equalsIgnoreCase("TRUE");
    }

    /**
     * The attribute of the named parameter's child element, when that child has the given token;
     * null otherwise.
     */
    public String extractParameterValueAttr(String name, int wanted, String attribute) {
        // For example, a ClassName parameter holding CLASSNAME with NAME="X", asked for
        // XML_ELEMENT_CLASSNAME and "NAME", gives "X"; if the parameter holds a VALUE instead, the
        // result is null.
        XMLNode param = findParameter(name);
        if (param == null || param.childNode == null || param.childNode.token != wanted)
            return null;
        return param.childNode.getAttribute(attribute);
    }

    /**
     * The VALUEs of the named parameter's VALUE.ARRAY; null when the parameter is absent.
     */
    public String[] extractParameterStringArray(String name) {
        // An empty VALUE.ARRAY gives an empty array, not null, so callers can tell an empty list
        // from a missing one.
        XMLNode param = findParameter(name);
        if (param == null || param.childNode == null || param.childNode.token != XML_ELEMENT_VALUE_ARRAY)
            return null;
        Vector values = new Vector();
        // The text of every child is taken whatever its token, in document order.
        for (XMLNode node = param.childNode.childNode; node != null; node = node.nextNode)
            values.addElement(node.getUnescapeText());
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }
}
