package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/** This implements the GetInstance method of the CIMOMHandle Interface
*/
public class XMLGetInstance
	extends XMLClass
{
   static String commandName = "GetInstance";
	
	public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws CIMException, MalformedURLException
	{
		String[] propertyList = node.extractParameterStringArray(XMLP_PROPERTYLIST);
		boolean localOnly           = node.extractParameterValue(XMLP_LOCAL, true);
		boolean includeQualifiers   = node.extractParameterValue(XMLP_QUAL, false);
		boolean includeClassOrigin  = node.extractParameterValue(XMLP_ORIGIN, false);
		// Walks the IPARAMVALUE siblings until the one named InstanceName; names are compared
		// ignoring case.
		while (true)
		{
			if (node == null)
				throw new CIMException("CIM_ERR_INVALID_PARAMETER",
			                       "Could not find a parameter named "+XMLP_INSTANCENAME);
			// mustFindElement is relied on to fail when no further IPARAMVALUE exists, so the loop
			// cannot run forever.
			node = node.mustFindElement(XMLNode.XML_ELEMENT_IPARAMVALUE);
			String name = node.getAttribute(paramName);

			if ((name != null) && (name.equalsIgnoreCase(XMLP_INSTANCENAME)))
			{
				node = node.getChild();
				if (node == null)
					throw new CIMException("CIM_ERR_INVALID_PARAMETER",
				     "Could not find an element with <IPARAMVALUE>");
				// Fills the shared path with the class and keys taken from the request before the
				// lookup.
				getInstanceName(node, path);
				CIMInstance cimInstance = hdl.getInstance(path, localOnly, includeQualifiers, includeClassOrigin, propertyList);
				if (cimInstance == null) throw new CIMException("CIM_ERR_NOT_FOUND", "Path="+path);
				pw.println(cimInstance.toXml(null, localOnly, includeQualifiers, includeClassOrigin, propertyList));
				return;
			}
			node = node.getNext();
		}
	}
	
   /** Get an instance from an object path 
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path
   *  @param localOnly return instance name not the full instance
   *  @exception CIMException
   *  @return The CIMInstance
   */
	public static CIMInstance getInstance(HTTPOutput output, CIMObjectPath path,
	                     boolean localOnly)
	throws CIMException
	{
		// Short form with qualifiers and class origin off and all properties.
		return getInstance(output, path, localOnly, false, false, null);
	}
	
   /** Get an instance from an object path 
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path
   *  @param localOnly return instance name not the full instance
   *  @param includeQualifiers includes Qualifiers
   *  @param includeClassOrigin includes the class origin
   *  @param propertyList the properties to return, or null for all
   *  @return The CIMInstance
   *  @exception CIMException
   */
    public static CIMInstance getInstance(HTTPOutput output, CIMObjectPath path,
            boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, 
            String[] propertyList)
	throws CIMException
	{
		Vector params = new Vector();
		String extra = "";
 		output.setMethod(commandName);
		
		// The instance name is not a Param; it is sent as raw XML built from the path keys.
		params.addElement(new Param(XMLP_LOCAL, localOnly));
		params.addElement(new Param(XMLP_QUAL, includeQualifiers));
		params.addElement(new Param(XMLP_ORIGIN, includeClassOrigin));
		if (propertyList != null)
		{
			extra = "<IPARAMVALUE NAME=\"" + XMLP_PROPERTYLIST + "\">" + "<VALUE.ARRAY>";
			for (int i = 0; i < propertyList.length; i++)
			{
				extra = extra.concat("<VALUE>" + propertyList[i] +"</VALUE>");
			}
			extra = extra.concat("</VALUE.ARRAY></IPARAMVALUE>");
		}
		
		// The instance key XML goes before the property list in the request.
		XMLNode result = intrinsicMethod(output, path, commandName, params, instanceNameToKey(path, XMLP_INSTANCENAME) + extra);
		if (result == null) return null;
		// Note that something other than VALUE.NAMEDSOMETHING may come back
		// from the command.
		if ((result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDOBJECT)
		||  (result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDINSTANCE))
		{
			// VALUE.NAMEDINSTANCE (Yes there could be derivations)
			XMLNode lresult = result.getChild();
			// A named response must hold INSTANCENAME and then INSTANCE; the returned name is
			// ignored and the caller's path keeps its keys.
			if ((lresult != null) && (lresult.getToken() == XMLNode.XML_ELEMENT_INSTANCENAME))
			{
				lresult = lresult.getNext();
				if (lresult == null)
					throw new CIMException("XMLERROR","XMLGetInstance.getInstance","Need <INSTANCE> - no node");
				lresult = lresult.findElement(XMLNode.XML_ELEMENT_INSTANCE);
				if (lresult == null)
					throw new CIMException("XMLERROR","XMLGetInstance.getInstance","Need <INSTANCE> - no node found");
				return new CIMInstance(lresult);
			}
			else
				throw new CIMException("XMLERROR","XMLGetInstance.getInstance","Need <INSTANCENAME>");
		}
		
		if (result == null) return null;
		// A VALUE.OBJECT wrapper is stripped; otherwise the search starts at the result itself and
		// must find an INSTANCE.
		if (result.getToken() == XMLNode.XML_ELEMENT_VALUE_OBJECT)
			result = result.getChild();
		result = result.mustFindElement(XMLNode.XML_ELEMENT_INSTANCE);
		return new CIMInstance(result);
	}
}
