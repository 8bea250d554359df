package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMParameter;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.cimom.CIMOMCast;

/** Implements the InvokeMethod method of the CIM Client
 */
public class XMLInvokeMethod
	extends XMLClass
{
	// This routine will obtain the input parameters from the input XML stream
	private static XMLNode getParameters(XMLNode node, Vector paramlist, Vector params)
	throws CIMException
	{
		// Fills params by position. A matching parameter's slot is the count of IN-qualified
		// parameters declared before it. With declared (a IN, b OUT, c IN), c goes to slot 1.
		while (node != null)
		{
			if (node.getToken() == XMLNode.XML_ELEMENT_PARAMVALUE)
			{
				String parameterName = node.getAttribute(paramName);
				if (parameterName == null)
				{
					throw new CIMException("can't find parameterName Name");
				}
				XMLNode childNode = node.getChild();
				if (childNode != null)
				{
					CIMValue value = new CIMValue(childNode);
					int cnt = 0;
					for (int i = 0; i < paramlist.size(); i++)
					{
						CIMParameter cpa = (CIMParameter)paramlist.elementAt(i);
						if (cpa.getName().equalsIgnoreCase(parameterName))
						{
							//cnt is a modified parameter that only counts in/out
							while (cnt >= params.size()) params.addElement(null);
							// The wire value is cast to the declared type; names that match no
							// declared parameter are dropped.
							CIMValue castValue = CIMOMCast.castDataType(value, cpa.getType());
							params.setElementAt(new CIMProperty(parameterName, castValue), cnt);
							break;
						}
						if (cpa.getQualifier("IN") != null)
						{
							cnt++;
						}
					}
				}
			}
			node = node.getNext();
		}
		return node;
	}
	
	public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) 
	throws CIMException, MalformedURLException
	{
		// The server side does not support InvokeMethod.
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}
   /**
    * Invoke a method in the repository
    *  @param output the parent output type that contains the output stream and ip address
    *  @param path the object path
    *  @param methodName the method name to invoke
    *  @param inParams - the input parameters
    *  @param outParams - the output parameters
    *  @return iValue for return value
    *  @return outParams will contain the output parameters (they are located in the Vector
    *          that is passed in)
    */
	public static CIMValue invokeMethod(HTTPOutput output, CIMObjectPath path,
	                                    String methodName, Vector inParams, Vector outParams)
			throws CIMException
	{
		String pathText;
		CIMClass cl = null;
		try
		{
			// Without keys the call targets the class, so a class path is sent; with keys the
			// instance is fetched first to check that it exists.
			if ((path.getKeys() == null) || (path.getKeys().size() == 0))
			{
				// May be InstanceName, but need to get className if hkey is not given
				cl = XMLGetClass.getClass(output, path, false);
				pathText = "<LOCALCLASSPATH>"
            	+ path.getFullNameSpace().toXml(true)
		          + "<CLASSNAME NAME=\"" + path.getObjectName() + "\"/>"
               + "</LOCALCLASSPATH>";
      	}
      	else
      	{
         	// Verify hkey exists
         	CIMInstance ci = XMLGetInstance.getInstance(output, path, false);
         	if (ci == null)
				{
					throw new CIMException("CIM_ERR_NOT_FOUND",
                                   "Looking for instance " + path);
				}
				pathText = "<LOCALINSTANCEPATH>"
               + path.getFullNameSpace().toXml(true)
               + instanceNameToKey(path, null)
               + "</LOCALINSTANCEPATH>";
				// The class is fetched after the object name is replaced with the instance's
				// class, which may be a subclass of the one the path names.
				path.setObjectName(ci.getClassName());
				cl = XMLGetClass.getClass(output, path, false);
       }
     }
     catch (MalformedURLException me)
	  {
     	  throw new CIMException("Failed to build request for execution");
     }
	 output.setMethod(methodName);
	 if (inParams != null)
	 {
		 for (int i = 0; i < inParams.size(); i++)
		 {
			 CIMProperty cimProperty = (CIMProperty) inParams.elementAt (i);
			 pathText = pathText.concat(inputParameterXml(cimProperty));
		 }
	 }
	 XMLNode result = extrinsicMethod(output, path, methodName, pathText);
	 // The method must be declared on the fetched class; its declared type decides how the return
	 // text is parsed.
	 CIMMethod method = cl.getMethod(methodName);
	 // Find the returnValue
	 XMLNode retValueNode = getReturnValue(result);
	 // A response without RETURNVALUE holding a VALUE is CIM_ERR_FAILED.
	 if ((retValueNode == null)
	 ||  (retValueNode.getToken() != XMLNode.XML_ELEMENT_VALUE))
	 {
		 throw new CIMException("CIM_ERR_FAILED");
	 }
	 CIMValue retVal = new CIMValue(retValueNode.getUnescapeText(), method.getType());
	 Vector parameters = method.getParameters();
	 // outParams is filled in place at slots counted over OUT-qualified parameters, the same way
	 // getParameters counts IN.
	 getOutParameters(result, parameters, outParams);
	 return retVal;
	}
	// This routine will obtain the output parameters from the response XML
	private static XMLNode getOutParameters(XMLNode node, Vector paramlist, Vector params)
	throws CIMException
	{
		while (node != null)
		{
			if (node.getToken() == XMLNode.XML_ELEMENT_PARAMVALUE)
			{
				String parameterName = node.getAttribute(paramName);
				if (parameterName == null)
				{
					throw new CIMException("can't find parameterName Name");
				}
				XMLNode childNode = node.getChild();
				if (childNode != null)
				{
					CIMValue value = new CIMValue(childNode);
					int cnt = 0;
					for (int i = 0; i < paramlist.size(); i++)
					{
						CIMParameter cpa = (CIMParameter)paramlist.elementAt(i);
						if (cpa.getName().equalsIgnoreCase(parameterName))
						{
							//cnt is a modified parameter that only counts in/out
							while (cnt >= params.size()) params.addElement(null);
							CIMValue castValue = CIMOMCast.castDataType(value, cpa.getType());
							params.setElementAt(new CIMProperty(parameterName, castValue), cnt);
							break;
						}
						if (cpa.getQualifier("OUT") != null)
						{
							cnt++;
						}
					}
				}
			}
			node = node.getNext();
		}
		return node;
	}
	// This routine will find the child of the RETURNVALUE element in the response XML
	private static XMLNode getReturnValue(XMLNode node)
	throws CIMException
	{
		while (node != null)
		{
			if (node.getToken() == XMLNode.XML_ELEMENT_RETURNVALUE)
			{
				// Returns the first child only; later children are ignored.
				return node.childNode;
			}
			node = node.getNext();
		}
		return null;
	}
	
   	private static String inputParameterXml(CIMProperty cp)
			throws CIMException
	{
		try
		{
			// The name is inserted unescaped; the value and its type come from the property.
			return "<PARAMVALUE NAME=\"" + cp.getName()
						+ "\" PARAMTYPE=\"" + CIMDataType.convertTypeEnumToString(cp.getType().getType())
						+ "\">"
						+ cp.getValue().toXml()
						+ "</PARAMVALUE>";
		}
		catch (MalformedURLException e)
		{
			throw new CIMException("CIM_ERR_FAILED");
		}
	}
}
