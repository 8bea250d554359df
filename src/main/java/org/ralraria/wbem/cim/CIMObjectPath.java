/*
 * Holds a path that is either built through the constructors and setters or read from a CIM-XML
 * path element. read walks container elements recursively and fills host, namespace, class name
 * and keys from the leaf elements it meets. INSTANCENAME is handed to XMLClass.getInstanceName
 * together with this object. toXml(boolean) writes only the host and namespace, and toXml() writes
 * only the class name and key bindings. CIMInstance joins getFullNameSpace().toXml(false) with
 * toXml() to form an INSTANCEPATH.
 */
package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLClass;
import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * The path of a class or an instance: host, namespace ("root/cimv2"), class name and, for an
 * instance, its keys (Vector of CIMProperty). A path made without a class name answers "NotSet".
 */
public class CIMObjectPath {
    private String objectName;
    /**
     * This default stays unless a LOCALNAMESPACEPATH is read or a constructor or setter replaces
     * it; the two-argument constructor may set it to null.
     */
    private String nameSpace = "root/cimv2";
    private String host;
    /**
     * This can become null through the constructor or setKeys, so toXml and toString check for
     * null before looping.
     */
    private Vector keys = new Vector();

    public CIMObjectPath() {
    }

    /**
     * Reads a CLASSPATH, LOCALCLASSPATH, INSTANCEPATH, LOCALINSTANCEPATH, NAMESPACEPATH,
     * LOCALNAMESPACEPATH, CLASSNAME or INSTANCENAME element.
     */
    public CIMObjectPath(XMLNode node) throws CIMException {
        read(node);
    }

    public CIMObjectPath(String className, String nameSpace) {
        this.objectName = className;
        this.nameSpace = nameSpace;
    }

    public CIMObjectPath(String className, Vector keys) {
        this.objectName = className;
        // The caller's Vector is stored as it is, not copied, so later changes to it show in the
        // path.
        this.keys = keys;
    }

    /**
     * Recursion follows the nesting; INSTANCEPATH goes to NAMESPACEPATH, which goes to HOST and
     * LOCALNAMESPACEPATH, and then to INSTANCENAME. A later leaf of the same kind overwrites an
     * earlier one.
     */
    private void read(XMLNode node) throws CIMException {
        switch (node.getToken()) {
        case XMLNode.XML_ELEMENT_HOST:
            host = node.getUnescapeText().trim();
            break;
        case XMLNode.XML_ELEMENT_LOCALNAMESPACEPATH:
            // Only the first NAMESPACE child is passed, and XMLClass builds the namespace from
            // there.
            nameSpace = XMLClass.getNameSpace(node.getChild());
            break;
        case XMLNode.XML_ELEMENT_CLASSNAME:
            objectName = node.mustGetAttribute("NAME");
            break;
        case XMLNode.XML_ELEMENT_INSTANCENAME:
            XMLClass.getInstanceName(node, this);
            break;
        case XMLNode.XML_ELEMENT_CLASSPATH:
        case XMLNode.XML_ELEMENT_LOCALCLASSPATH:
        case XMLNode.XML_ELEMENT_INSTANCEPATH:
        case XMLNode.XML_ELEMENT_LOCALINSTANCEPATH:
        case XMLNode.XML_ELEMENT_NAMESPACEPATH:
            for (XMLNode child = node.getChild(); child != null; child = child.getNext())
                read(child);
            break;
        // Any other element fails the whole read, even one nested inside a container.
        default:
            throw new CIMException(CIMException.CIM_ERR_FAILED, "Not a path element: " + node.getToken());
        }
    }

    public String getObjectName() {
        // The field itself stays null, so "NotSet" is what toXml writes as CLASSNAME and what
        // toString shows.
        return objectName == null ? "NotSet" : objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Vector getKeys() {
        return keys;
    }

    public void setKeys(Vector keys) {
        this.keys = keys;
    }

    /**
     * A path holding only this path's host and namespace.
     */
    public CIMObjectPath getFullNameSpace() {
        // The class name is null and keys keep the new empty Vector, so toXml() on this copy gives
        // an INSTANCENAME with no bindings.
        CIMObjectPath path = new CIMObjectPath(null, nameSpace);
        path.host = host;
        return path;
    }

    /**
     * The namespace as a LOCALNAMESPACEPATH, or with local false as a NAMESPACEPATH that names the
     * host too ("localhost" when none is set).
     */
    public String toXml(boolean local) throws MalformedURLException {
        StringBuffer xml = new StringBuffer("<LOCALNAMESPACEPATH>");
        // StringTokenizer skips empty segments; "root/cimv2" gives two NAMESPACE elements, and a
        // null namespace gives an empty LOCALNAMESPACEPATH.
        StringTokenizer names = new StringTokenizer(nameSpace == null ? "" : nameSpace, "/");
        while (names.hasMoreTokens())
            xml.append("<NAMESPACE NAME=\"" + CIMValue.escape(names.nextToken()) + "\"/>");
        xml.append("</LOCALNAMESPACEPATH>");
        if (local)
            return xml.toString();
        return "<NAMESPACEPATH><HOST>" + CIMValue.escape(host == null ? "localhost" : host) + "</HOST>"
            + xml + "</NAMESPACEPATH>";
    }

    /**
     * The INSTANCENAME element: the class name and one KEYBINDING per key.
     */
    public String toXml() throws MalformedURLException {
        StringBuffer xml = new StringBuffer("<INSTANCENAME CLASSNAME=\"" + CIMValue.escape(getObjectName()) + "\">");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            // toKeyXml gives a KEYVALUE, or a VALUE.REFERENCE when the key holds a CIMObjectPath.
            xml.append("<KEYBINDING NAME=\"" + CIMValue.escape(key.getName()) + "\">"
                       + key.getValue().toKeyXml() + "</KEYBINDING>");
        }
        return xml.append("</INSTANCENAME>").toString();
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        // The host prefix is added only when a host is set; there is no "localhost" default here,
        // unlike toXml(false).
        if (host != null)
            text.append("//" + host + "/");
        text.append(nameSpace + ":" + getObjectName());
        for (int i = 0; keys != null && i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            Object value = key.getValue().getValue();
            // Numbers and booleans appear bare and everything else is quoted; for example, keys
            // Name "disk" and Index 3 give root/cimv2:Disk.Name="disk",Index=3. A uint8 key is a
            // Short and so appears bare, while a char16 key is quoted.
            text.append((i == 0 ? "." : ",") + key.getName() + "="
                        + (value instanceof Number || value instanceof Boolean ? value : "\"" + value + "\""));
        }
        return text.toString();
    }
}
