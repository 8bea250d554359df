/*
 * Handles the AssociatorNames operation in both directions. execute serves a parsed request by
 * finding the target object, calling the CIMOM handle and writing each returned path as XML.
 * getNames builds the client request from the arguments, sends it through intrinsicMethod and
 * turns each reply element into a CIMObjectPath.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

public class XMLAssociatorNames extends XMLClass {
    
    static String commandName = "AssociatorNames";
    
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path,
			CIMOMHandle hdl) throws CIMException, MalformedURLException {
	String role = node.extractParameterValue(XMLP_ROLE, null);
	String resultRole = 
	    node.extractParameterValue(XMLP_RESULTROLE, null);
	// Walks the request's sibling nodes for the first IPARAMVALUE whose NAME matches the
	// object-name parameter, ignoring case. A CLASSNAME child replaces path but keeps its
	// namespace, and an INSTANCENAME child is passed to getInstanceName with path. Any other child
	// leaves path as it was.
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
	Enumeration enumeration  = 
	    hdl.associatorNames(path, assocClass, resultClass, role, resultRole);
	if (enumeration != null) {
	    while (enumeration.hasMoreElements()) {
		CIMObjectPath cop = (CIMObjectPath) enumeration.nextElement();
		pw.println(cop.toXml());
	    }
	}
    }

    public static Enumeration getNames(HTTPOutput output, 
				       CIMObjectPath path, 
				       String assocClass,
				       String resultClass,
				       String role, 
				       String resultRole) throws CIMException {

	Vector params = new Vector();
	output.setMethod(commandName);
	if (role != null)
	    params.addElement(new Param(XMLP_ROLE, role));
	if (resultRole != null)
	    params.addElement(new Param(XMLP_RESULTROLE, resultRole));

	String extra;
	// A path with keys is sent whole as instance XML; a keyless path sends only a CLASSNAME
	// element with its object name. Class-valued options go in as raw IPARAMVALUE markup, while
	// role strings travel as Param entries.
	if (path.getKeys() != null && path.getKeys().size() > 0) {
	    try {
		extra = "<IPARAMVALUE NAME=\"" + XMLP_OBJECTNAME + "\">" + 
		    path.toXml() + "</IPARAMVALUE>";
	    } catch (MalformedURLException mue) {
		throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, mue);
	    }
	} else {
	    extra = "<IPARAMVALUE NAME=\"" + XMLP_OBJECTNAME + "\">" 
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
	// An empty reply yields an empty enumeration, not null.
	if (result == null) return(se);

	// Each reply sibling becomes a path. OBJECTPATH is unwrapped to its child and skipped when it
	// has none, INSTANCEPATH is converted directly, and CLASSNAME and INSTANCENAME take the
	// request's namespace. Any other element aborts the whole call.
	for (;result != null; result = result.getNext()) {
	    int token = result.getToken();
	    CIMObjectPath cop;
	    if (token == XMLNode.XML_ELEMENT_OBJECTPATH) {
		XMLNode tmp = result.getChild();
		if (tmp == null) continue;
		cop = new CIMObjectPath(tmp);
	    } else if (token == XMLNode.XML_ELEMENT_INSTANCEPATH) {
		cop =new CIMObjectPath(result);
	    } else if (token == XMLNode.XML_ELEMENT_CLASSNAME) {
		cop = new CIMObjectPath(result.mustGetAttribute(paramName),
					path.getNameSpace());
	    } else if (token == XMLNode.XML_ELEMENT_INSTANCENAME) {
		cop = new CIMObjectPath();
		cop.setNameSpace(path.getNameSpace());
		getInstanceName(result, cop);
	    } else {
		throw new CIMException("XMLERROR",
				       "XMLReferenceNames.getNames", 
				       "Element cannot be used to extract a path");
	    }
	    se.addElement(cop);
	}
	return se;
    }
}
