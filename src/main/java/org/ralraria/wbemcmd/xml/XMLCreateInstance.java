/*
 * Handles the CreateInstance operation in both directions. execute parses the instance from a
 * request's IPARAMVALUE and rejects it if any key lacks a value. It then creates the instance
 * through the CIMOMHandle and writes the new instance path as XML. createInstance serialises an
 * instance into a NewInstance request, sends it and turns the INSTANCENAME reply into a path,
 * taking the namespace from the path passed in.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMInstanceException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.client.CIMOMHandle;

/**

   CreateInstance operation.

*/


public class XMLCreateInstance extends XMLClass {
    static String commandName = "CreateInstance";


    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) throws
            CIMException, MalformedURLException {

        // Only checks that the attribute is present; its value is not used further.
        node.mustGetAttribute(paramName);

        node = node.getChild();
        if (node == null)
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Could not find child on <IPARAMVALUE> element");

        CIMInstance cimInstance = new CIMInstance(node);

        // Make sure all the keys have values

        Vector keys = cimInstance.getKeyValuePairs();
        // Checked before the handle is called, so an instance with a valueless key is never
        // created; only a null inner value counts as missing.
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);

            if (key.getValue().getValue() == null) {
                throw new CIMInstanceException("CIM_ERR_MISSING_KEY", "Key must be provided!");
            }
        }

        // The path is built from the instance's class name and key values, with the namespace
        // taken from the request path.
        CIMObjectPath realPath = new CIMObjectPath(cimInstance.getClassName(), cimInstance.getKeyValuePairs());
        realPath.setNameSpace(path.getNameSpace());

        hdl.createInstance(realPath, cimInstance);

        CIMObjectPath newpath = new CIMObjectPath(cimInstance.getClassName(), cimInstance.getKeyValuePairs());
        newpath.setNameSpace(path.getNameSpace());

        pw.println(newpath.toXml());

    }

    /**
	Sends a CreateInstance request for cimInstance and returns the
	path of the created instance
     */


    public static CIMObjectPath createInstance(HTTPOutput output, CIMObjectPath path, CIMInstance cimInstance)
            throws CIMException {
        String instanceDefn;

        output.setMethod(commandName);

        Vector validKeys = path.getKeys();

        // The caller's path must carry at least one key; a null or empty key list stops before
        // anything is sent.
        if (validKeys == null || validKeys.size() == 0)
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "The path (" + path +
                    ") for the instance does not specify any keys");

        try {
            instanceDefn = cimInstance.toXml(null);
        }
        catch(MalformedURLException url) {
            throw new CIMException ("CIM_ERR_FAILED", url);
        }

        XMLNode result = intrinsicMethod(output, path, commandName,
                "<IPARAMVALUE NAME=\"NewInstance\">" + instanceDefn + "</IPARAMVALUE>");

        // A null result means the response held nothing to parse, which falls through to the
        // empty-response exception below.
        if (result != null) {
            CIMObjectPath cimPath = new CIMObjectPath();
            try {
                getInstanceName(result, cimPath);
                // The reply's INSTANCENAME carries no namespace, so the request path's namespace
                // is copied onto the result.
                cimPath.setNameSpace(path.getNameSpace());
                return cimPath;
            }
            catch(NullPointerException npe) {
                cimPath.setNameSpace(path.getNameSpace());
                return cimPath;
            }
            catch(Exception e) {
                throw new CIMException("CIM_ERR_FAILED", "Failed to create instance.");
            }
        }

        throw new CIMException("CIM_ERR_FAILED", "Failed to create instance -  Empty response.");
    }
}
