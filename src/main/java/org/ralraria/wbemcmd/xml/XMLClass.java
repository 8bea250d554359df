/*
 * Provides static helpers, shared by the class and instance operation handlers, that turn CIM-XML
 * nodes into namespaces, paths, classes and instances, and that turn a path back into request XML.
 * getObjectWithPath builds a path from the first child of an object-with-path element. It then
 * passes the CLASS or INSTANCE element that follows to readClass or readInstance and adds the
 * parsed object to the caller's vector. getInstanceName fills a caller-supplied path in place from
 * an INSTANCENAME element, and instanceNameToKey serialises a path, optionally wrapped as a named
 * IPARAMVALUE. All members are static and keep no state between calls.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
   Implements the common class related operation fields
 */

public abstract class XMLClass extends XMLOperationGeneric {

    /**
	When getting CLASSPATH, there may be a series of NAMESPACE tags; join
	them into a single string for creating a CIMObjectPath
    */

    public static String getNameSpace(XMLNode localNameNode) {
        // Starts empty, so input with no usable NAMESPACE element yields an empty string rather
        // than null.
        String nameSpace = "";
        String pname;
        boolean firstTime;

        firstTime = true;

        // Walks only the sibling chain through getNext, not into children, and skips elements
        // other than NAMESPACE; for example, NAMESPACE siblings named root and cimv2 give
        // root/cimv2.
        while (localNameNode != null) {
            if (localNameNode.getToken() == XMLNode.XML_ELEMENT_NAMESPACE) {
                pname = localNameNode.getAttribute(XMLEnumerateClassNames.paramName);
                // Null or empty names are dropped without adding a separator, so no leading or
                // doubled slash appears.
                if (pname != null && !pname.equals("")) {
                    if (firstTime) {
                        firstTime = false;
                        nameSpace = nameSpace.concat(pname);
                    } else
                        nameSpace = nameSpace.concat("/" + pname);
                }
            }

            localNameNode = localNameNode.getNext();
        }

        return nameSpace;
    }

    /**
	Reads a VALUE.OBJECTWITHPATH or VALUE.OBJECTWITHLOCALPATH element,
	adds the contained class or instance to v and returns its path.
	Returns null for any other element.
     */

    public static CIMObjectPath getObjectWithPath(XMLNode node, Vector v) throws CIMException {
        XMLNode nextNode;
        CIMObjectPath tmpcop;
        int token = node.getToken();

        // The first child must be the path element; the class or instance is looked up after it.
        nextNode = node.getChild();
        if (nextNode == null)
            throw new CIMException("CIM_ERR_FAILED", "Missing element in object with path declaration");

        if (token == XMLNode.XML_ELEMENT_VALUE_OBJECTWITHPATH) {
            // The path is parsed from the path element, and for a class readClass then overwrites
            // its object name with the class's own name.
            tmpcop = new CIMObjectPath(nextNode);

            token = nextNode.getToken();
            if (token == XMLNode.XML_ELEMENT_CLASSPATH) {
                // mustNextElement moves past the path element to the CLASS element that follows
                // it.
                nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_CLASS);
                v.addElement(readClass(nextNode, tmpcop));
            } else if (token == XMLNode.XML_ELEMENT_INSTANCEPATH) {
                nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_INSTANCE);
                v.addElement(readInstance(nextNode, tmpcop));
            } else {
                throw new CIMException("CIM_ERR_FAILED", "Require instance or class in object with path declaration");
            }

            return tmpcop;
        }
        // Same handling for the local variant, which pairs LOCALCLASSPATH with CLASS and
        // LOCALINSTANCEPATH with INSTANCE.
        if (token == XMLNode.XML_ELEMENT_VALUE_OBJECTWITHLOCALPATH) {
            tmpcop = new CIMObjectPath(nextNode);
            token = nextNode.getToken();

            if (token == XMLNode.XML_ELEMENT_LOCALCLASSPATH) {
                nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_CLASS);
                v.addElement(readClass(nextNode, tmpcop));
            } else if (token == XMLNode.XML_ELEMENT_LOCALINSTANCEPATH) {
                nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_INSTANCE);
                v.addElement(readInstance(nextNode, tmpcop));
            } else {
                throw new CIMException("CIM_ERR_FAILED", "Require instance or class in object with path declaration");
            }
            return tmpcop;
        }
        // Any other element is not treated as an error here, so callers must check for null.
        return null;
    }

    /**
    Read class returns the CIMClass built from a CLASS node
    and puts the class name into path. The caller is responsible for
    adding the namespace, etc to the path
     */

    static CIMClass readClass(XMLNode childNode, CIMObjectPath path) throws CIMException {

        if (childNode.getToken() == XMLNode.XML_ELEMENT_CLASS) {
            CIMClass cimClass = new CIMClass(childNode);
            // Only the object name is set; namespace and host stay as the caller left them.
            path.setObjectName(cimClass.getName());
            return cimClass;
            // Namespace to be added at a higher level
        } else {
            // The message holds the numeric token of the element found, not its tag name.
            throw new CIMException("CIM_ERR_FAILED", "Needed <CLASS>, found " + childNode.getToken());
        }
    }

    /**
    readInstance() returns the CIMInstance built from an INSTANCE node.
    Caller responsible for filling in the path
     */

    static CIMInstance readInstance(XMLNode childNode, CIMObjectPath path) throws CIMException {
        if (childNode.getToken() == XMLNode.XML_ELEMENT_INSTANCE) {
            // The path argument is not modified here, so the caller's path keeps what was parsed
            // from the instance path.
            return new CIMInstance(childNode);
        } else {
            throw new CIMException("CIM_ERR_FAILED", "Needed <INSTANCE>, found " + childNode.getToken());
        }
    }


    /**
	convert <INSTANCENAME> to a CIMObjectPath returned in cimPath

     */

    public static void getInstanceName(XMLNode result, CIMObjectPath cimPath) throws CIMException {
        XMLNode sub;
        int token;
        String name;
        Vector keyVect = new Vector();

        try {
            // Locates the INSTANCENAME element from the given node; its CLASSNAME attribute
            // becomes the path's object name.
            result = result.mustFindElement(XMLNode.XML_ELEMENT_INSTANCENAME);

            String thisClassName = result.getAttribute(XMLP_CLASSNAME);
            cimPath.setObjectName(thisClassName);

            sub = result.getChild();

            // The first child decides the form: either a sequence of KEYBINDING elements or a
            // single bare KEYVALUE or VALUE.REFERENCE.
            token = sub.getToken();
            if (token == XMLNode.XML_ELEMENT_KEYBINDING) {
                while (sub != null) {
                    // Every sibling after the first must also be a KEYBINDING; each yields a key
                    // property named from its attribute and typed from its parsed value.
                    sub.mustElement(XMLNode.XML_ELEMENT_KEYBINDING);
                    name = sub.getAttribute(paramName);

                    XMLNode keyval = sub.getChild();

                    token = keyval.getToken();
                    // Each binding's child must be KEYVALUE or VALUE.REFERENCE; anything else
                    // rejects the whole instance name.
                    if (token != XMLNode.XML_ELEMENT_KEYVALUE && token != XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
                        throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Not a valid instance declaration");
                    }

                    CIMValue val = new CIMValue(keyval);
                    CIMProperty cp = new CIMProperty();
                    cp.setName(name);
                    cp.setType(val.getType());
                    cp.setValue(val);
                    keyVect.addElement(cp);

                    sub = sub.getNext();
                }
            } else if ((token == XMLNode.XML_ELEMENT_KEYVALUE) ||
                    (token == XMLNode.XML_ELEMENT_VALUE_REFERENCE)) {
                String value;

                // A reference is parsed as a CIMValue and kept only as its text form, so both
                // single-key forms end up as a string.
                if (token == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
                    CIMValue val = new CIMValue(sub);
                    value = val.getValue().toString();
                } else
                    value = sub.getUnescapeText();


                // Try to set it always as a string....

                CIMProperty cp = new CIMProperty();

                // The single key is always typed STRING whatever its text holds; for example, a
                // numeric key 42 is stored as the string 42.
                cp.setType(CIMDataType.getPredefinedType(CIMDataType.STRING));
                cp.setValue(new CIMValue(value, CIMDataType.getPredefinedType(CIMDataType.STRING)));
                keyVect.addElement(cp);
            } else {
                throw new CIMException("CIM_ERR_FAILED", "not a valid instance declaration");
            }

            // Keys are set only after all were read, so a failure partway leaves the keys
            // unchanged, although the object name is already set.
            cimPath.setKeys(keyVect);

        } catch (Exception gie) {
            // Every failure inside, including the CIMExceptions thrown above and a null child
            // reached through getToken, is rethrown as CIM_ERR_FAILED with the cause's text
            // appended.
            throw new CIMException("CIM_ERR_FAILED", "not a valid instance declaration" + gie.toString());
        }
    }


    /**
     * Returns the path's XML, wrapped in an IPARAMVALUE element when parameterName is non-null;
     * with InstanceName the result is the path XML inside an IPARAMVALUE whose NAME is
     * InstanceName, and with null it is the bare path XML. A MalformedURLException from toXml
     * becomes CIM_ERR_FAILED.
     */
    protected static String instanceNameToKey(CIMObjectPath path, String parameterName) throws CIMException {
        String text;

        if (parameterName != null)
            text = "<IPARAMVALUE NAME=\"" + parameterName + "\">";
        else
            text = "";

        try {
            text = text.concat(path.toXml());
        }
        catch(java.net.MalformedURLException me) {
            throw new CIMException ("CIM_ERR_FAILED", me);
        }

        if (parameterName != null)
            text = text.concat("</IPARAMVALUE>");

        return text;
    }

}
