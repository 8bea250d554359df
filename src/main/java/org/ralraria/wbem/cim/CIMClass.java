package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A class: its name, superclass, qualifiers, properties and methods. Inherited properties and
 * methods are marked propagated.
 */
public class CIMClass {
    private String name;
    private String superClass;
    private Vector qualifiers = new Vector();
    private Vector properties = new Vector();
    private Vector methods = new Vector();

    /**
     * Reads a CLASS element.
     */
    public CIMClass(XMLNode node) throws CIMException {
        // QUALIFIER children are read as CIMProperty, which marks them as qualifiers; children of
        // any other kind are skipped.
        node.mustElement(XMLNode.XML_ELEMENT_CLASS);
        name = node.mustGetAttribute("NAME");
        // An absent SUPERCLASS leaves null, which toXml treats as a top class and writes no
        // attribute.
        superClass = node.getAttribute("SUPERCLASS");
        for (XMLNode child = node.getChild(); child != null; child = child.getNext()) {
            int token = child.getToken();
            if (token == XMLNode.XML_ELEMENT_QUALIFIER)
                qualifiers.addElement(new CIMProperty(child));
            else if (token == XMLNode.XML_ELEMENT_METHOD)
                methods.addElement(new CIMMethod(child));
            else if (token == XMLNode.XML_ELEMENT_PROPERTY || token == XMLNode.XML_ELEMENT_PROPERTY_ARRAY
                     || token == XMLNode.XML_ELEMENT_PROPERTY_REFERENCE)
                properties.addElement(new CIMProperty(child));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * @return the superclass name, null for a class at the top
     */
    public String getSuperClass() {
        return superClass;
    }

    /**
     * The method of that name, ignoring case; null when the class has none.
     */
    public CIMMethod getMethod(String methodName) {
        // Searches in declaration order, so with two methods of the same name the first wins; a
        // null name matches none.
        for (int i = 0; i < methods.size(); i++) {
            CIMMethod m = (CIMMethod) methods.elementAt(i);
            if (m.getName().equalsIgnoreCase(methodName))
                return m;
        }
        return null;
    }

    /**
     * The CLASS element. LocalOnly leaves out the inherited properties and methods, the property
     * list (null for all) the properties it does not name.
     */
    public String toXml(boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
                        String[] propertyList) throws MalformedURLException {
        StringBuffer xml = new StringBuffer("<CLASS NAME=\"" + CIMValue.escape(name) + "\"");
        if (superClass != null)
            xml.append(" SUPERCLASS=\"" + CIMValue.escape(superClass) + "\"");
        xml.append(">");
        // Qualifiers, then properties, then methods: the order the CLASS element's content takes
        // in CIM-XML.
        if (includeQualifiers)
            xml.append(CIMProperty.qualifiersXml(qualifiers));
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.selected(localOnly, propertyList))
                xml.append(p.toXml(includeQualifiers, includeClassOrigin));
        }
        for (int i = 0; i < methods.size(); i++) {
            CIMMethod m = (CIMMethod) methods.elementAt(i);
            // Methods are filtered by LocalOnly alone; the property list never drops one.
            if (m.selected(localOnly, null))
                xml.append(m.toXml(includeQualifiers, includeClassOrigin));
        }
        return xml.append("</CLASS>").toString();
    }
}
