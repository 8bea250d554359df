package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
  <code>EnumerateClassNames</code>
  handler, this is derived from XMLClass for the
  extract methods for getting classes, etc.
*/

public class XMLEnumerateClassNames extends XMLClass {

    static String commandName = "EnumerateClassNames";


    /**
    Execute the enumerate classNames command.
    path has namespace
    */


    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) throws
            CIMException, MalformedURLException {

        String className;

        // className may be null. It is still stored as the path's object name.
        className = node.extractParameterValueAttr(XMLP_CLASSNAME, XMLNode.XML_ELEMENT_CLASSNAME,
                paramName);

        // DeepInheritance defaults to false when the request omits it.
        boolean deepInheritance = node.extractParameterValue(XMLP_DEEP, false);

        // Send the request, get the results

        path.setObjectName(className);

        Enumeration enumeration = hdl.enumerateClassNames(path, deepInheritance);

        // Only the object name of each result is written. The name goes into the attribute without
        // escaping.
        while (enumeration.hasMoreElements()) {
            String obj = ((CIMObjectPath) enumeration.nextElement()).getObjectName();
            pw.println("<CLASSNAME NAME=\"" + obj + "\"/>");
        }

    }


    /**
    Executes the EnumerateClassNames command, sending
    a request to the server and returning the class paths
    parsed from the xml response
    @param output The connection the request is sent over
    @param path The existing CimObjectPath with the name of the class
    and the namespace
    @param deep Set to true, the server will return the entire subclass heirarchy
    */

    public static Enumeration enumClass(HTTPOutput output, CIMObjectPath path, boolean deep) throws CIMException {
        return enumerateClassNames(output, path, deep);
    }


    /**
	called by enumClass() to extract the class names
     */
    public static Enumeration enumerateClassNames(HTTPOutput output, CIMObjectPath path, boolean deepInheritance) throws
            CIMException {

        Vector params = new Vector();


        // The object name "NotSet" counts as no class. In that case the ClassName parameter is
        // left out of the request.
        String className = null;
        if (path != null) {
            className = path.getObjectName();
            if (className.equals("NotSet"))
                className = null;
        }

        output.setMethod(commandName);

        if (className != null)
            params.addElement(new Param(XMLP_CLASSNAME, Param.XML,
                    "<CLASSNAME NAME=\"" + className + "\"/>"));

        params.addElement(new Param(XMLP_DEEP, deepInheritance));

        XMLNode result = intrinsicMethod(output, path, commandName, params);

        SimpleEnum se = new SimpleEnum();

        // An empty reply gives an empty enumeration, not null.
        if (result == null)
            return se;

        // Every reply element must be a CLASSNAME. Any other element makes the whole call return
        // null, and the names already collected are discarded.
        while (result != null) {
            if (result.getToken() == XMLNode.XML_ELEMENT_CLASSNAME) {
                className = result.getAttribute(paramName);
                // A CLASSNAME with no NAME attribute is skipped.
                if (className != null) {
                    // Each result takes its namespace and host from the request path.
                    CIMObjectPath cop = new CIMObjectPath(className, path.getNameSpace());
                    cop.setHost(path.getHost());
                    se.addElement(cop);
                }
            } else
                return null;

            result = result.getNext();
        }

        return se;

    }
}
