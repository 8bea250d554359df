package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
  <code>EnumerateClasses, EnumerateClass</code>
  handler, this is derived from XMLClass for the
  extract methods for getting classes, etc.

  enumclasses return full class objects
*/

public class XMLEnumerateClasses extends XMLClass {

    static String commandName = "EnumerateClasses";

    /**
    Execute the enumerate classes command.
    path has namespace
    */


    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) throws
            CIMException, MalformedURLException {

        String className;

        className = node.extractParameterValueAttr(XMLP_CLASSNAME, XMLNode.XML_ELEMENT_CLASSNAME,
                paramName);

        // The property list is applied only when writing each class, and is not passed to the
        // handler.
        String[] propertyList = node.extractParameterStringArray(XMLP_PROPERTYLIST);

        // Defaults when the request omits them: LocalOnly true, DeepInheritance false,
        // IncludeQualifiers true, IncludeClassOrigin false.
        boolean localOnly = node.extractParameterValue(XMLP_LOCAL, true);
        boolean deep = node.extractParameterValue(XMLP_DEEP, false);
        boolean qual = node.extractParameterValue(XMLP_QUAL, true);
        boolean origin = node.extractParameterValue(XMLP_ORIGIN, false);

        // Send the request, get the results

        path.setObjectName(className);

        Enumeration enumeration = hdl.enumerateClasses(path, deep, localOnly, qual, origin);

        // A null enumeration is reported as not found. An empty one writes nothing.
        if (enumeration == null)
            throw new CIMException("CIM_ERR_NOT_FOUND", "Path=" + path);

        while (enumeration.hasMoreElements()) {
            CIMClass cimClass = (CIMClass) enumeration.nextElement();
            pw.println(cimClass.toXml(localOnly, qual, origin, propertyList));
        }

    }

    /**
	enumerates a class
    This sends the request to the CIMOM
    and returns the classes parsed from the response.
    @param output The connection the request is sent over
    @param path The existing CimObjectPath with the name of the class
    and the namespace
    @param deep Set to true, the server will return the entire subclass heirarchy
    @param localOnly Set to true, only local elements are returned

    The other attributes are defaulted:
    -# IncludeQualifiers=true
    -# IncludeClassOrigin=false

    */

    public static Enumeration enumClass(HTTPOutput output, CIMObjectPath path, boolean deep, boolean localOnly) throws
            CIMException {
        // IncludeQualifiers is fixed at true and IncludeClassOrigin at false.
        return enumerateClasses(output, path, deep, localOnly, true, false);
    }

    /**
	Enumerate the classes given the CIM object path (and modifiers)
     */

    public static Enumeration enumerateClasses(HTTPOutput output, CIMObjectPath path, boolean deepInheritance, boolean localOnly,
                                               boolean includeQualifiers, boolean includeClassOrigin) throws CIMException {

        Vector params = new Vector();

        String className = null;

        // The object name "NotSet" counts as no class, and the ClassName parameter is then
        // omitted.
        if (path != null) {
            className = path.getObjectName();
            if (className.equals("NotSet"))
                className = null;
        }

        SimpleEnum se = new SimpleEnum();

        output.setMethod(commandName);

        if (className != null)
            params.addElement(new Param(XMLP_CLASSNAME, Param.XML,
                    "<CLASSNAME NAME=\"" + className + "\"/>"));

        // These parameters are always sent, whatever their values: LocalOnly, DeepInheritance,
        // IncludeQualifiers, IncludeClassOrigin.
        params.addElement(new Param(XMLP_LOCAL, localOnly));
        params.addElement(new Param(XMLP_DEEP, deepInheritance));
        params.addElement(new Param(XMLP_QUAL, includeQualifiers));
        params.addElement(new Param(XMLP_ORIGIN, includeClassOrigin));

        XMLNode result = intrinsicMethod(output, path, commandName, params);

        // An empty reply gives an empty enumeration.
        if (result == null)
            return se;

        // Collect classes until an element without a CLASS is met

        while (result != null) {

            // Three reply shapes are accepted: VALUE.NAMEDOBJECT, VALUE.OBJECT, or a CLASS found
            // from the element itself. The first element where no CLASS is found ends the loop.
            // The classes collected up to that point are still returned, not an error.
            if (result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDOBJECT) {
                XMLNode lresult = result.getChild();
                lresult = lresult.findElement(XMLNode.XML_ELEMENT_CLASS);
                if (lresult != null) {
                    se.addElement(new CIMClass(lresult));
                    result = result.getNext();
                } else
                    break;
            } else if (result.getToken() == XMLNode.XML_ELEMENT_VALUE_OBJECT) {
                XMLNode lresult = result.getChild();
                lresult = lresult.findElement(XMLNode.XML_ELEMENT_CLASS);
                if (lresult != null) {
                    se.addElement(new CIMClass(lresult));
                    result = result.getNext();
                } else
                    break;
            } else {
                // result itself is searched here. The next step then continues from the CLASS that
                // was found, not from the original element.
                result = result.findElement(XMLNode.XML_ELEMENT_CLASS);
                if (result != null) {
                    se.addElement(new CIMClass(result));
                    result = result.getNext();
                } else
                    break;
            }
        }

        return se;

    }

}
