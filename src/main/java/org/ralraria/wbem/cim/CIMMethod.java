/*
 * Reads a METHOD element by letting the CIMProperty constructor take its name, return type, origin
 * and qualifiers, then collects the parameter children as CIMParameter in document order. Writing
 * it back reuses the inherited start tag and qualifier writer and appends each parameter.
 */
package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A method of a class: a name, a return type, qualifiers and its parameters in their declared
 * order.
 */
public class CIMMethod extends CIMProperty {
    private Vector parameters = new Vector();

    CIMMethod(XMLNode node) throws CIMException {
        super(node);
        for (XMLNode child = node.getChild(); child != null; child = child.getNext()) {
            int token = child.getToken();
            // Only the four parameter kinds are taken here; QUALIFIER children were already added
            // to qualifiers by the superclass constructor.
            if (token == XMLNode.XML_ELEMENT_PARAMETER || token == XMLNode.XML_ELEMENT_PARAMETER_ARRAY
                || token == XMLNode.XML_ELEMENT_PARAMETER_REFERENCE || token == XMLNode.XML_ELEMENT_PARAMETER_REFARRAY)
                parameters.addElement(new CIMParameter(child));
        }
    }

    /**
     * @return Vector of CIMParameter
     */
    public Vector getParameters() {
        // Returns the method's own Vector, so a change to it changes the method.
        return parameters;
    }

    /**
     * No value is written, unlike CIMProperty.toXml, and parameters are always written without
     * their class origin.
     */
    String toXml(boolean includeQualifiers, boolean includeClassOrigin) throws MalformedURLException {
        StringBuffer xml = new StringBuffer(startTag("METHOD", includeClassOrigin));
        if (includeQualifiers)
            xml.append(qualifiersXml(qualifiers));
        for (int i = 0; i < parameters.size(); i++)
            xml.append(((CIMParameter) parameters.elementAt(i)).toXml(includeQualifiers, false));
        return xml.append("</METHOD>").toString();
    }
}
