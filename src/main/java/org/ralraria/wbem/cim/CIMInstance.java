package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * An instance of a class: its class name and its properties. A property that carries the Key
 * qualifier is one of the instance's keys.
 */
public class CIMInstance {
    private String className;
    private Vector properties = new Vector();

    /**
     * Reads an INSTANCE element.
     */
    public CIMInstance(XMLNode node) throws CIMException {
        node.mustElement(XMLNode.XML_ELEMENT_INSTANCE);
        className = node.mustGetAttribute("CLASSNAME");
        for (XMLNode child = node.getChild(); child != null; child = child.getNext()) {
            int token = child.getToken();
            // Qualifiers and other children of INSTANCE are skipped; property order follows the
            // document.
            if (token == XMLNode.XML_ELEMENT_PROPERTY || token == XMLNode.XML_ELEMENT_PROPERTY_ARRAY
                || token == XMLNode.XML_ELEMENT_PROPERTY_REFERENCE)
                properties.addElement(new CIMProperty(child));
        }
    }

    public String getClassName() {
        return className;
    }

    /**
     * @return Vector of CIMProperty, the instance's own: a change to one changes the instance
     */
    public Vector getProperties() {
        return properties;
    }

    /**
     * @return Vector of the key CIMProperty
     */
    public Vector getKeyValuePairs() {
        // A new Vector on each call, but holding the instance's own property objects.
        Vector keys = new Vector();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.isKey())
                keys.addElement(p);
        }
        return keys;
    }

    /**
     * Marks the properties named by the given key properties as keys; a key the instance lacks is
     * added to it.
     */
    public void setKeys(Vector keys) {
        // A null Vector sets no keys.
        for (int i = 0; keys != null && i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            CIMProperty own = null;
            for (int j = 0; j < properties.size() && own == null; j++) {
                CIMProperty p = (CIMProperty) properties.elementAt(j);
                // Matched by name ignoring case; the first match is the one marked.
                if (p.getName().equalsIgnoreCase(key.getName()))
                    own = p;
            }
            if (own == null) {
                // The given object itself is added, not a copy, so later changes to it show in the
                // instance.
                own = key;
                properties.addElement(key);
            }
            own.setKey();
        }
    }

    public String toXml(CIMObjectPath path) throws MalformedURLException {
        // Defaults: all properties, with their qualifiers, without class origin.
        return toXml(path, false, true, false, null);
    }

    /**
     * The INSTANCE element, after an INSTANCEPATH when a path is given.
     */
    public String toXml(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                        boolean includeClassOrigin, String[] propertyList) throws MalformedURLException {
        StringBuffer xml = new StringBuffer();
        // The path supplies the NAMESPACEPATH, which names the host, and the INSTANCENAME with its
        // key bindings.
        if (path != null)
            xml.append("<INSTANCEPATH>" + path.getFullNameSpace().toXml(false) + path.toXml() + "</INSTANCEPATH>");
        xml.append("<INSTANCE CLASSNAME=\"" + CIMValue.escape(className) + "\">");
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.selected(localOnly, propertyList))
                xml.append(p.toXml(includeQualifiers, includeClassOrigin));
        }
        return xml.append("</INSTANCE>").toString();
    }
}
