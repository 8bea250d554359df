/*
 * Handles the CIM ModifyInstance operation in both directions. execute reads an incoming request
 * node and checks its parameter name. It then fills the object path, builds a CIMInstance from the
 * named-instance element and passes both to the CIMOM handle. The static modifyInstance methods
 * write the matching request XML to an HTTPOutput between an intrinsic method header and tail.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

public class XMLModifyInstance extends XMLClass {
	
	static String commandName = "ModifyInstance";
	static String XMLP_MODIFIED_INSTANCE = "ModifiedInstance";
	
	public void execute(HTTPWriter pw, XMLNode node, 
			CIMObjectPath path, CIMOMHandle hdl) 
			throws CIMException, MalformedURLException {
		String[] propertyList = node.extractParameterStringArray(XMLP_PROPERTYLIST);
		boolean includeQualifiers = node.extractParameterValue(XMLP_QUAL, true);
		String name = node.getAttribute(paramName);
		// The name is compared case-insensitively, and any other parameter name is rejected before
		// the node is read further.
		if (!name.equalsIgnoreCase(XMLP_MODIFIED_INSTANCE))
			throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Parameter name was " + name);
		node = node.mustChildElementChild(XMLNode.XML_ELEMENT_VALUE_NAMEDINSTANCE);
		// The instance name is read into path first, and the instance itself is taken from the
		// sibling that follows it.
		getInstanceName(node, path);
		node = node.getNext();
		CIMInstance cimInstance = new CIMInstance(node);
		hdl.modifyInstance(path, cimInstance, includeQualifiers, propertyList);
	}

	public static void modifyInstance(HTTPOutput output, CIMObjectPath path, CIMInstance cimInstance) throws CIMException {
		// Sends the request with qualifiers included and no property list.
		modifyInstance(output, path, cimInstance, true, null);
	}
	
	public static void modifyInstance(HTTPOutput output, CIMObjectPath path, CIMInstance modifiedInstance, 
			boolean includeQualifiers, String[] propertyList) 
			throws CIMException {
		path.getNameSpace();
		path.getObjectName();
		output.setMethod(commandName);
		try {
			// The message id from the header is handed to the tail so both ends of the request
			// match.
			String msgid = intrinsicMethodHeader(output, path, commandName);
			output.println("<IPARAMVALUE NAME=\"" + XMLP_MODIFIED_INSTANCE + "\">");
			output.println("<VALUE.NAMEDINSTANCE>");
			output.println(path.toXml());
			output.println(modifiedInstance.toXml(null));
			output.println("</VALUE.NAMEDINSTANCE>");
			output.println("</IPARAMVALUE>");
			Param p = new Param(XMLP_QUAL, includeQualifiers);
			output.println("<IPARAMVALUE NAME=\"" + p.getArgName() + "\">" + p.getArgValue() + "</IPARAMVALUE>");
			// A null list leaves PROPERTYLIST out entirely, while an empty array still writes an
			// empty VALUE.ARRAY.
			if (propertyList != null) {
				output.println("<IPARAMVALUE NAME=\"" + XMLP_PROPERTYLIST +
						"\"><VALUE.ARRAY>");
				for (int i = 0; i < propertyList.length; i++) 
					output.println("<VALUE>" + propertyList[i] + "</VALUE>");
				output.println("</VALUE.ARRAY></IPARAMVALUE>");
			}
			intrinsicMethodTail(output, commandName, msgid);
		} catch (MalformedURLException mue) {
			throw new CIMException("CIM_ERR_FAILED");
		}
	}

}
