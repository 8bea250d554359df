package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/** This implements the GetClass command.
* execute writes the requested class as XML; getClass requests
* a class from the CIMOM and builds a CIMClass from the response.
*/
public class XMLGetClass
	extends XMLClass
{
	static String commandName = "GetClass";
	
	public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws CIMException, MalformedURLException
	{
		String className = null;
		// A missing class name is reported as CIM_ERR_INVALID_CLASS here, unlike the not-found
		// error EnumerateInstances uses.
		className = node.extractParameterValueAttr(XMLP_CLASSNAME, XMLNode.XML_ELEMENT_CLASSNAME, paramName);
		if (className == null) throw new CIMException("CIM_ERR_INVALID_CLASS");
		String[] propertyList = node.extractParameterStringArray(XMLP_PROPERTYLIST);
		// Defaults when omitted: localOnly and includeQualifiers true, includeClassOrigin false.
		boolean localOnly           = node.extractParameterValue(XMLP_LOCAL, true);
		boolean includeQualifiers   = node.extractParameterValue(XMLP_QUAL, true);
		boolean includeClassOrigin  = node.extractParameterValue(XMLP_ORIGIN, false);
		path.setObjectName(className);
		CIMClass cimClass = hdl.getClass(path, localOnly, includeQualifiers, includeClassOrigin, propertyList);
		if (cimClass == null) throw new CIMException("CIM_ERR_NOT_FOUND", "Path="+path);
		
		pw.println(cimClass.toXml(localOnly, includeQualifiers, includeClassOrigin, propertyList));
		
	}

   /** Implements the XML GetClass command, including qualifiers
   *  and excluding the class origin
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path naming the class
   *  @param localOnly return only the local elements of the class
   *  @exception CIMException
   *  @return the CIMClass (null if the response was empty)
   */
	public static CIMClass getClass(HTTPOutput output, CIMObjectPath path, boolean localOnly)
	throws CIMException
	{
		// Short form that includes qualifiers, leaves out class origin and returns all properties.
		return getClass(output, path, localOnly, true, false, null);
	}
	
	/**
	 * Sends GetClass and builds a CIMClass; null only for an empty response, CIM_ERR_FAILED when
	 * the body has no CLASS.
	 */
	public static CIMClass getClass(HTTPOutput output, CIMObjectPath path, boolean localOnly,
			boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
	throws CIMException
	{
		Vector params = new Vector();
   	String className = path.getObjectName();
		String extra = "";
		output.setMethod(commandName);
		if (className != null)
		{
			params.addElement(new Param(XMLP_CLASSNAME, Param.XML,
			                            "<CLASSNAME NAME=\"" + className + "\"/>"));
			params.addElement(new Param(XMLP_LOCAL, localOnly));
			params.addElement(new Param(XMLP_QUAL, includeQualifiers));
			params.addElement(new Param(XMLP_ORIGIN, includeClassOrigin));
			// Property names are placed into XML without escaping.
			if (propertyList != null)
			{
				extra = "<IPARAMVALUE NAME=\"" + XMLP_PROPERTYLIST + "\">" + "<VALUE.ARRAY>";
				for (int i = 0; i < propertyList.length; i++)
				{
					extra = extra.concat("<VALUE>" + propertyList[i] +"</VALUE>");
				}
				extra = extra.concat("</VALUE.ARRAY></IPARAMVALUE>");
			}
		
			XMLNode result = intrinsicMethod(output, path, commandName, params, extra);
			if (result == null) return null;
			// A wrapped response is unwrapped one level before the CLASS search; a bare CLASS is
			// searched directly.
			if (result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDOBJECT)
				result = result.getChild();
			else if (result.getToken() == XMLNode.XML_ELEMENT_VALUE_OBJECT)
				result = result.getChild();
			if (result != null) result = result.findElement(XMLNode.XML_ELEMENT_CLASS);
			if (result == null)
				throw new CIMException("CIM_ERR_FAILED");
			return new CIMClass(result);
		}
		throw new CIMException("CIM_ERR_INVALID_CLASS");
	}
}
