/*
 * Handles EnumerateInstanceNames. execute checks through the CIMOMHandle that the requested class
 * exists, enumerates its instances and writes each one's class-and-keys path as XML.
 * enumerateInstanceNames sends the request to a server and collects the INSTANCENAME elements of
 * the reply as paths. A null class name gives CIM_ERR_NOT_FOUND in both methods.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
  EnumerateInstanceNames
  handler, this is derived from XMLClass.
  just returns instance names, given a path including
  classname
*/

public class XMLEnumerateInstanceNames extends XMLClass {

    static String commandName = "EnumerateInstanceNames";


    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) throws
            CIMException, MalformedURLException {

        String className;

        className = node.extractParameterValueAttr(XMLP_CLASSNAME, XMLNode.XML_ELEMENT_CLASSNAME,
                paramName);

        if (className == null)
            throw new CIMException("CIM_ERR_NOT_FOUND", "Class was null");

        path.setObjectName(className);


        // Send the request, get the results

        hdl.getClass(path, false);      // Check for valid class
        // The class name is set again after the getClass check so the enumeration uses the
        // requested class.
        path.setObjectName(className);

        Enumeration enumeration = hdl.enumInstances(path, true, false);

        while (enumeration.hasMoreElements()) {

            CIMInstance ci = (CIMInstance) enumeration.nextElement();
            // The written path holds only the class name and keys, with no namespace or host.
            CIMObjectPath cop = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());

            pw.println(cop.toXml());
        }

    }


    /**
	returns the names of the instances
     */

    public static Enumeration enumInstances(HTTPOutput output, CIMObjectPath path) throws CIMException {
        return enumerateInstanceNames(output, path);
    }

    /**
    This method use the intrinsic handler to do the work.

	@param path This is the CimObjectPath with the namespace and classname
     */

    public static Enumeration enumerateInstanceNames(HTTPOutput output, CIMObjectPath path) throws CIMException {
        String className = null;

        className = path.getObjectName();

        SimpleEnum se = new SimpleEnum();

        Vector params = new Vector();
        output.setMethod(commandName);

        // With a null class name nothing is sent and CIM_ERR_NOT_FOUND is thrown below, although
        // the method name has already been set on output.
        if (className != null) {
            params.addElement(new Param(XMLP_CLASSNAME, Param.XML,
                    "<CLASSNAME NAME=\"" + className + "\"/>"));

            XMLNode result = intrinsicMethod(output, path, commandName, params);

            if (result == null)
                return se;

            while (result != null) {
                // findElement searches onward from the current node; when no further INSTANCENAME
                // is found, the names collected so far are returned.
                result = result.findElement(XMLNode.XML_ELEMENT_INSTANCENAME);
                if (result != null) {
                    CIMObjectPath newpath = new CIMObjectPath();
                    // The namespace comes from the request path because the reply's names carry
                    // none. getInstanceName then sets the class name and keys, and any parse
                    // failure aborts the whole enumeration with CIM_ERR_FAILED.
                    newpath.setNameSpace(path.getNameSpace());
                    getInstanceName(result, newpath);
                    se.addElement(newpath);
                } else
                    return se;

                result = result.getNext();
            }
            return se;
        }

        throw new CIMException("CIM_ERR_NOT_FOUND", "Class was null");
    }

}
