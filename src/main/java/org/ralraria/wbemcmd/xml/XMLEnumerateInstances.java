package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/** Implements the EnumerateInstances command
*/

public class XMLEnumerateInstances 
	extends XMLClass
{
	static String commandName = "EnumerateInstances";
	
	/**
	 * Server side of EnumerateInstances: each instance is written as a VALUE.NAMEDINSTANCE holding
	 * its instance path and then the instance body.
	 */
	public  void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) 
	throws CIMException, MalformedURLException
	{
		String className = node.extractParameterValueAttr(XMLP_CLASSNAME, XMLNode.XML_ELEMENT_CLASSNAME, paramName);
		// A request without a class name is rejected before any lookup, so the handle never sees a
		// null object name.
		if (className == null) throw new CIMException("CIM_ERR_NOT_FOUND", "Class was null");
		
		String[] propertyList = node.extractParameterStringArray(XMLP_PROPERTYLIST);
		// Flags the request omits fall back to these defaults: localOnly and deep true,
		// includeQualifiers and includeClassOrigin false.
		boolean localOnly           = node.extractParameterValue(XMLP_LOCAL, true);
		boolean deep                = node.extractParameterValue(XMLP_DEEP, true);
		boolean includeQualifiers   = node.extractParameterValue(XMLP_QUAL, false);
		boolean includeClassOrigin  = node.extractParameterValue(XMLP_ORIGIN, false);
		
		path.setObjectName(className); // Redo the path
		// The returned class is discarded; the call only makes a missing class fail here, before
		// any enumeration starts.
		hdl.getClass(path, false);
		// The object name is set again after getClass, so the enumeration uses the requested class
		// name even if getClass changed the path.
		path.setObjectName(className);
		Enumeration enumeration = hdl.enumerateInstances(path, deep, localOnly, includeQualifiers, includeClassOrigin, propertyList);
		while (enumeration.hasMoreElements())
		{
			CIMInstance ci = (CIMInstance)enumeration.nextElement();
			// Each instance path is rebuilt from the instance's own class and keys, so a subclass
			// instance reports its subclass name rather than the requested class.
			CIMObjectPath cop = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
			// The request namespace is copied onto every instance path.
			cop.setNameSpace(path.getNameSpace());
			pw.println("<VALUE.NAMEDINSTANCE>");
			pw.println(cop.toXml());
			pw.println(ci.toXml(null, localOnly, includeQualifiers, includeClassOrigin, propertyList));
			pw.println("</VALUE.NAMEDINSTANCE>");
		}
	}
	
   /** Enumerate instances in an object path 
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path
   *  @param deep return all instances in and under an object path
   *  @param localOnly return instance name not the full instance
   *  @return The Enumeration of CIMInstance
   *  @exception CIMException
   */
	public static Enumeration enumInstances(HTTPOutput output, CIMObjectPath path,
                      boolean deep, boolean localOnly)
	throws CIMException
	{
		// Short form with qualifiers and class origin off and all properties.
		return enumerateInstances(output, path, deep, localOnly,
				false, false, null);
	}
   /** Enumerate instances in an object path 
   *  @param output the HTTPOutput type that provides the output stream and ip address
   *  @param path the object path
   *  @param deepInheritance return all instances in and under an object path
   *  @param localOnly return instance name not the full instance
   *  @param includeQualifiers includes Qualifiers
   *  @param includeClassOrigin includes the class origin
   *  @param propertyList the properties to return, or null for all
   *  @return The Enumeration of CIMInstance
   *  @exception CIMException
   */
	public static Enumeration enumerateInstances(HTTPOutput output, CIMObjectPath path,
                        boolean deepInheritance, boolean localOnly, 
                        boolean includeQualifiers, boolean includeClassOrigin,
                        String[] propertyList)
	throws CIMException
	{
		// Client side; returns a SimpleEnum of CIMInstance, empty when the response has no body.
		String className = path.getObjectName();
		SimpleEnum se = new SimpleEnum();
		Vector params = new Vector();
		output.setMethod(commandName);
		if (className != null)
		{
			params.addElement(new Param(XMLP_CLASSNAME, Param.XML,
			                            "<CLASSNAME NAME=\"" + className + "\"/>"));
			 params.addElement(new Param(XMLP_DEEP, deepInheritance));
			 params.addElement(new Param(XMLP_LOCAL, localOnly));
			 params.addElement(new Param(XMLP_QUAL, includeQualifiers));
			 params.addElement(new Param(XMLP_ORIGIN, includeClassOrigin));
			 
			 // PROPERTYLIST is sent as raw XML; names go in unescaped. With {"A","B"} it becomes
			 // <VALUE>A</VALUE><VALUE>B</VALUE> inside one VALUE.ARRAY.
			 String extra = "";
			 if (propertyList != null)
			 {
				 extra = "<IPARAMVALUE NAME=\"" + XMLP_PROPERTYLIST + "\">" + "<VALUE.ARRAY>";
				 for (int i = 0; i < propertyList.length; i++)
				 {
					 extra = extra.concat("<VALUE>" + propertyList[i] +"</VALUE>");
				 }
				 extra = extra.concat("</VALUE.ARRAY></IPARAMVALUE>");
			 }
			 try
			 {
				 XMLNode result = intrinsicMethod(output, path, commandName, params, extra);
				 // A null response means no instances, not an error.
				 if (result == null) return se;
			
				 // Get each instance and put it in the enumeration
				 // Note that something other than VALUE.NAMEDSOMETHING may come back
				 // from the command.
				 while (result != null)
				 {
					// Named elements must hold INSTANCENAME followed by INSTANCE; any other layout
					// throws XMLERROR.
					if ((result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDOBJECT)
					||  (result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDINSTANCE))
					{
						// VALUE.NAMEDINSTANCE (Yes there could be derivations)
						XMLNode lresult = result.getChild();
						if ((lresult != null) && (lresult.getToken() == XMLNode.XML_ELEMENT_INSTANCENAME))
						{
							// getInstanceName copies the returned keys into the shared path; a
							// failure is ignored and the path keeps its earlier keys.
							try { getInstanceName(lresult, path); } catch (Exception ce) {}
							lresult = lresult.getNext();
							if (lresult == null)
								throw new CIMException("XMLERROR","XMLEnumerationInstances.enumerateInstances","Need <INSTANCE> - no node");
							lresult = lresult.findElement(XMLNode.XML_ELEMENT_INSTANCE);
							if (lresult == null)
								throw new CIMException("XMLERROR","XMLEnumerationInstances.enumerateInstances","Need <INSTANCE> - no node found");
							CIMInstance cimInstance = new CIMInstance(lresult);
							// There may only be a subset of keys returned
							// But for services of this type they will have
							// All keys.
							cimInstance.setKeys(path.getKeys());
							se.addElement(cimInstance);
							result = result.getNext();
						}
						else
							throw new CIMException("XMLERROR","XMLEnumerationInstances.enumerateInstances","Need <INSTANCENAME>");
					}
					else if ((result.getToken() == XMLNode.XML_ELEMENT_VALUE_OBJECT))
					{
						XMLNode lresult = result.getChild();
						// Scans from the first child for an INSTANCE; when none is found,
						// enumeration stops and what was gathered so far is returned.
						lresult = lresult.findElement(XMLNode.XML_ELEMENT_INSTANCE);
						if (lresult == null) return se;
						se.addElement(new CIMInstance(lresult));
						result = result.getNext();
					}
					else
					{
						// For any other element this moves forward to the next INSTANCE; reaching
						// the end stops the loop normally.
						result = result.findElement(XMLNode.XML_ELEMENT_INSTANCE);
						if (result == null) return se;
						
						se.addElement(new CIMInstance(result));
						result = result.getNext();
					}
				}
			}
			catch (CIMException ce)
			{
				// Rethrow what we got
				throw ce;
			}
			catch (Exception ce)
			{
				// Any non-CIM failure during parsing comes out as a single XMLERROR, so callers
				// only ever see CIMException.
				throw new CIMException("XMLERROR", "XMLEnumerationInstances.enumerateInstances", "invalid instance");
			}
			return se;
		}
		// Reached only when the path has no object name.
		throw new CIMException("CIM_ERR_NOT_FOUND", "Class was null");
	}
}
