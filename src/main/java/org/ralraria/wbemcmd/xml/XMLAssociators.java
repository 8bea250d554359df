/*
 * Handles the Associators operation in both directions. execute serves a parsed request by finding
 * the target object, calling the CIMOM handle and writing each instance inside a
 * VALUE.OBJECTWITHPATH element. getNames builds the client request, including property list and
 * flags, sends it through intrinsicMethod and keeps only the instances found in the reply.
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

public class XMLAssociators extends XMLClass {
    
    static String commandName = "Associators";
    
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path,
			CIMOMHandle hdl) throws CIMException, MalformedURLException {
	String role = node.extractParameterValue(XMLP_ROLE, null);
	String resultRole = node.extractParameterValue(XMLP_RESULTROLE, null);
	String[] propertyList = node.extractParameterStringArray(XMLP_PROPERTYLIST);
	boolean includeQualifiers = node.extractParameterValue(XMLP_QUAL, false);
	boolean includeClassOrigin = node.extractParameterValue(XMLP_ORIGIN, false);
	// Locates the target object exactly as AssociatorNames does; only the first matching
	// IPARAMVALUE counts.
	for (XMLNode tmpNode = node; tmpNode != null; tmpNode = tmpNode.getNext()) {
	    if (tmpNode.getToken() == XMLNode.XML_ELEMENT_IPARAMVALUE) {
		String attr = tmpNode.getAttribute(paramName);
		if (attr != null && attr.equalsIgnoreCase(XMLP_OBJECTNAME)) {
		    tmpNode = tmpNode.getChild();
		    if (tmpNode == null) {
			throw new CIMException(CIMException.CIM_ERR_FAILED,
					"Needed a child for <IPARAMVALUE> when handling AssociatorNames");
		    }
		    int token = tmpNode.getToken();
		    if (token == XMLNode.XML_ELEMENT_CLASSNAME) {
			path = new CIMObjectPath(tmpNode.mustGetAttribute(paramName),
						 path.getNameSpace());
		    } else if (token == XMLNode.XML_ELEMENT_INSTANCENAME) {
			getInstanceName(tmpNode, path);
		    } 
		    break;
		}
	    }
	}
	String resultClass =
	    node.extractParameterValueAttr(XMLP_RESULTCLASS, 
					   XMLNode.XML_ELEMENT_CLASSNAME,
					   paramName);
	String assocClass =
	    node.extractParameterValueAttr(XMLP_ASSOCCLASS, 
					   XMLNode.XML_ELEMENT_CLASSNAME,
					   paramName);
	Enumeration enumeration  = hdl.associators(path, assocClass, resultClass, 
						   role, resultRole, true,
						   includeClassOrigin, propertyList);
	if (enumeration != null) {
	    while (enumeration.hasMoreElements()) {
		CIMInstance ci = (CIMInstance) enumeration.nextElement();
		// Each instance gets a path built from its class name and key values in the request's
		// namespace, so the reply pairs every object with a locatable path.
		pw.println("<VALUE.OBJECTWITHPATH>");		
		CIMObjectPath cop = new CIMObjectPath(ci.getClassName(),
						      ci.getKeyValuePairs());
		cop.setNameSpace(path.getNameSpace());
		pw.println(ci.toXml(cop, false, includeQualifiers, 
				    includeClassOrigin, propertyList));
		pw.println("</VALUE.OBJECTWITHPATH>");
	    }
	}
    }

    public static Enumeration getNames(HTTPOutput output, 
				       CIMObjectPath path, 
				       String assocClass,
				       String resultClass,
				       String role, 
				       String resultRole,
				       boolean includeQualifiers,
				       boolean includeClassOrigin,
				       String[] propertyList) throws CIMException {

	Vector params = new Vector();
	output.setMethod(commandName);
	if (role != null)
	    params.addElement(new Param(XMLP_ROLE, role));
	if (resultRole != null)
	    params.addElement(new Param(XMLP_RESULTROLE, resultRole));
	// Both flags are always sent, even when false, unlike role and resultRole, which are omitted
	// when null.
	params.addElement(new Param(XMLP_QUAL, includeQualifiers));
	params.addElement(new Param(XMLP_ORIGIN, includeClassOrigin));
	String extra = "";
	// For ["Name","Size"] this yields a VALUE.ARRAY holding
	// <VALUE>Name</VALUE><VALUE>Size</VALUE>. An empty array sends an empty VALUE.ARRAY, and null
	// sends no property list.
	if (propertyList != null) {
	    extra = "<IPARAMVALUE NAME=\"" + XMLP_PROPERTYLIST + "\">" +
		"<VALUE.ARRAY>";
	    for (int i = 0; i < propertyList.length; i++) {
		extra = extra.concat("<VALUE>" + propertyList[i] + "</VALUE>");
	    }
	    extra = extra.concat("</VALUE.ARRAY></IPARAMVALUE>");
	}

	if (path.getKeys() != null && path.getKeys().size() > 0) {
	    try {
		extra = extra + "<IPARAMVALUE NAME=\"" + XMLP_OBJECTNAME + "\">" + 
		    path.toXml() + "</IPARAMVALUE>";
	    } catch (MalformedURLException mue) {
		throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, mue);
	    }
	} else {
	    extra = extra + "<IPARAMVALUE NAME=\"" + XMLP_OBJECTNAME + "\">" 
		+ "<CLASSNAME NAME=\""  + path.getObjectName() + "\"/>"
		+ "</IPARAMVALUE>";
	}

	if (assocClass != null) {
	    extra = extra.concat("<IPARAMVALUE NAME=\"" + XMLP_ASSOCCLASS + "\">" 
				 +  "<CLASSNAME NAME=\""  + assocClass + "\"/>"
				 + "</IPARAMVALUE>");
	}
	if (resultClass != null) {
	    extra = extra.concat("<IPARAMVALUE NAME=\"" + XMLP_RESULTCLASS + "\">" 
				 +  "<CLASSNAME NAME=\""  + resultClass + "\"/>"
				 + "</IPARAMVALUE>");
	}
	XMLNode result = intrinsicMethod(output, path, commandName, params,
					 extra);
	SimpleEnum se = new SimpleEnum();
	if (result == null) return(se);
	Vector v = new Vector();
	// v is cleared on each pass because getObjectWithPath adds to it. A reply element that
	// produces more than one value aborts, elements with no path or value are skipped, and a value
	// that is not a CIMInstance is dropped.
	for (;result != null; result = result.getNext()) {
	    v.removeAllElements();
	    CIMObjectPath cop = getObjectWithPath(result, v);
	    if (cop != null && v.size() > 0) {
		if (v.size() > 1)
		    throw new CIMException(CIMException.CIM_ERR_FAILED,
				       "getObjectWithPath returned multiple values");
		Object obj = v.elementAt(0);
		if (obj instanceof CIMInstance) {
		    se.addElement(obj);
		}
	    }
	}
	return se;
    }
}
