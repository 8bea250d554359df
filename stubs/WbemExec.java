/*
 * Stand-in for wbemexec and the CIMOM behind it, for the tests of this library: not the real
 * program. Run by stubs/wbemexec with the JDK's source launcher against target/classes.
 *
 * It reads one CIM-XML request from standard input and writes the reply to standard output. An
 * IMETHODCALL is handed to the server side of this library: the handler class XML<NAME> of
 * org.ralraria.wbemcmd.xml, whose execute calls back this class as its CIMOMHandle. A METHODCALL
 * is answered here, for the one method of the seed data, RLR_Disk.ComputeSize. The repository is
 * the CIM-XML file named by -Dwbemexec.seed; a call that changes it writes it to the working copy
 * -Dwbemexec.store, which later calls read instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMParameter;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.cimom.CIMOMCast;
import org.ralraria.wbemcmd.xml.HTTPWriter;
import org.ralraria.wbemcmd.xml.XMLNode;
import org.ralraria.wbemcmd.xml.XMLOperationGeneric;
import org.ralraria.wbemcmd.xml.XMLParse;
import org.ralraria.wbemcmd.xml.XMLQualifier;

public class WbemExec implements CIMOMHandle {
    /**
     * One set of qualifier types, classes and instances serves every namespace, and no lookup here
     * uses the request's namespace; a CIMOM keeps each namespace's classes and instances apart.
     */
    private Vector qualifierTypes = new Vector();
    private Vector classes = new Vector();
    private Vector instances = new Vector();
    private boolean changed = false;

    public static void main(String[] args) throws Exception {
        File store = new File(System.getProperty("wbemexec.store"));
        WbemExec cimom = new WbemExec();
        cimom.load(store.exists() ? store : new File(System.getProperty("wbemexec.seed")));

        XMLNode message = new XMLParse(System.in).parse().mustFindElement(XMLNode.XML_ELEMENT_CIM)
            .mustChildFindElement(XMLNode.XML_ELEMENT_MESSAGE);
        XMLNode call = message.mustChildFindElement(XMLNode.XML_ELEMENT_SIMPLEREQ).getChild();
        boolean intrinsic = call.getToken() == XMLNode.XML_ELEMENT_IMETHODCALL;
        String name = call.mustGetAttribute("NAME");
        String body;
        try {
            body = intrinsic ? cimom.intrinsic(name, call) : cimom.extrinsic(name, call.mustElement(XMLNode.XML_ELEMENT_METHODCALL));
        } catch (CIMException ce) {
            int code = 1;
            String description = ce.getID() + ": " + ce.getMessage();
            for (int i = 1; i < XMLOperationGeneric.ERROR_NAMES.length; i++) {
                if (XMLOperationGeneric.ERROR_NAMES[i].equals(ce.getID())) {
                    code = i;
                    description = ce.getMessage();
                }
            }
            body = "<ERROR CODE=\"" + code + "\" DESCRIPTION=\"" + CIMValue.escape(description) + "\"/>";
        }
        String response = intrinsic ? "IMETHODRESPONSE" : "METHODRESPONSE";
        Writer out = new OutputStreamWriter(System.out, "UTF-8");
        out.write(HTTPWriter.XML_CIM_HEADER1 + "\n" + HTTPWriter.XML_CIM_HEADER2 + "<MESSAGE ID=\""
                  + message.getAttribute("ID") + "\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP><" + response + " NAME=\""
                  + name + "\">" + body + "</" + response + "></SIMPLERSP></MESSAGE></CIM>\n");
        out.flush();
        if (cimom.changed)
            cimom.save(store);
    }

    private void load(File file) throws Exception {
        XMLNode node = new XMLParse(new FileInputStream(file)).parse()
            .mustChildFindElement(XMLNode.XML_ELEMENT_DECLARATION)
            .mustChildFindElement(XMLNode.XML_ELEMENT_DECLGROUP).getChild();
        while (node != null) {
            if (node.getToken() == XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION) {
                CIMQualifierType qualifierType = new CIMQualifierType();
                node = XMLQualifier.processQualifierDecl(node, qualifierType);
                qualifierTypes.addElement(qualifierType);
                continue;
            }
            XMLNode object = node.mustElement(XMLNode.XML_ELEMENT_VALUE_OBJECT).getChild();
            if (object.getToken() == XMLNode.XML_ELEMENT_CLASS)
                classes.addElement(new CIMClass(object));
            else
                instances.addElement(new CIMInstance(object));
            node = node.getNext();
        }
    }

    private void save(File file) throws Exception {
        StringBuffer xml = new StringBuffer(HTTPWriter.XML_CIM_HEADER1 + "\n" + HTTPWriter.XML_CIM_HEADER2
                                            + "<DECLARATION><DECLGROUP>\n");
        for (int i = 0; i < qualifierTypes.size(); i++)
            xml.append(((CIMQualifierType) qualifierTypes.elementAt(i)).toXml() + "\n");
        for (int i = 0; i < classes.size(); i++)
            xml.append("<VALUE.OBJECT>" + ((CIMClass) classes.elementAt(i)).toXml(false, true, true, null)
                       + "</VALUE.OBJECT>\n");
        for (int i = 0; i < instances.size(); i++)
            xml.append("<VALUE.OBJECT>" + ((CIMInstance) instances.elementAt(i)).toXml(null, false, true, true, null)
                       + "</VALUE.OBJECT>\n");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(xml.append("</DECLGROUP></DECLARATION></CIM>\n").toString());
        out.close();
    }

    /**
     * Runs the library's handler for the operation; returns its IRETURNVALUE.
     */
    private String intrinsic(String name, XMLNode call) throws Exception {
        XMLNode nameSpace = call.mustChildFindElement(XMLNode.XML_ELEMENT_LOCALNAMESPACEPATH);
        XMLOperationGeneric handler;
        try {
            handler = (XMLOperationGeneric) Class.forName("org.ralraria.wbemcmd.xml.XML" + name).newInstance();
        } catch (ReflectiveOperationException roe) {
            throw new CIMException("CIM_ERR_NOT_SUPPORTED", "No operation " + name);
        }
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        handler.execute(new HTTPWriter(written, "localhost"), nameSpace.getNext(), new CIMObjectPath(nameSpace), this);
        return "<IRETURNVALUE>" + written.toString("UTF-8") + "</IRETURNVALUE>";
    }

    /**
     * RLR_Disk.ComputeSize: returns Blocks times BlockSize, where BlockSize defaults to the disk's
     * own on an instance path; the OUT parameters are the block size used and the formula.
     */
    private String extrinsic(String name, XMLNode call) throws Exception {
        XMLNode pathNode = call.getChild();
        CIMObjectPath path = new CIMObjectPath(pathNode);
        CIMInstance disk = null;
        if (path.getKeys().size() > 0) {
            disk = getInstance(path, false, false, false, null);
            if (disk == null)
                throw new CIMException("CIM_ERR_NOT_FOUND", path.toString());
            path.setObjectName(disk.getClassName());
        }
        CIMClass cimClass = getClass(path, false);
        CIMMethod method = cimClass.getMethod(name);
        if (method == null || !method.getName().equals("ComputeSize"))
            throw new CIMException("CIM_ERR_METHOD_NOT_FOUND", name + " of " + cimClass.getName());
        Object blocks = null;
        Object blockSize = disk == null ? null : property(disk, "BlockSize").getValue().getValue();
        for (XMLNode node = pathNode.getNext(); node != null; node = node.getNext()) {
            CIMParameter parameter = parameter(method, node.mustGetAttribute("NAME"));
            if (parameter == null || parameter.getQualifier("IN") == null || node.getChild() == null)
                throw new CIMException("CIM_ERR_INVALID_PARAMETER", node.getAttribute("NAME"));
            Object value = CIMOMCast.castDataType(new CIMValue(node.getChild()), parameter.getType()).getValue();
            if (parameter.getName().equals("Blocks"))
                blocks = value;
            else
                blockSize = value;
        }
        if (blocks == null || blockSize == null)
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Blocks and BlockSize are needed");
        BigInteger size = new BigInteger(blocks.toString()).multiply(new BigInteger(blockSize.toString()));
        return "<RETURNVALUE PARAMTYPE=\"uint64\">" + new CIMValue(size.toString(), method.getType()).toXml()
            + "</RETURNVALUE>" + outParameter(method, "UsedBlockSize", blockSize)
            + outParameter(method, "Formula", blocks + "*" + blockSize);
    }

    private static CIMParameter parameter(CIMMethod method, String name) {
        Vector parameters = method.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            CIMParameter parameter = (CIMParameter) parameters.elementAt(i);
            if (parameter.getName().equalsIgnoreCase(name))
                return parameter;
        }
        return null;
    }

    private static String outParameter(CIMMethod method, String name, Object value) throws Exception {
        CIMParameter parameter = parameter(method, name);
        CIMValue typed = new CIMValue(value, parameter.getType());
        return "<PARAMVALUE NAME=\"" + name + "\" PARAMTYPE=\""
            + CIMDataType.convertTypeEnumToString(parameter.getType().getType()) + "\">"
            + typed.toXml() + "</PARAMVALUE>";
    }

    private static CIMProperty property(CIMInstance instance, String name) {
        Vector properties = instance.getProperties();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty property = (CIMProperty) properties.elementAt(i);
            if (property.getName().equalsIgnoreCase(name))
                return property;
        }
        return null;
    }

    private CIMClass findClass(String name) {
        for (int i = 0; i < classes.size(); i++) {
            CIMClass cimClass = (CIMClass) classes.elementAt(i);
            if (cimClass.getName().equalsIgnoreCase(name))
                return cimClass;
        }
        return null;
    }

    /**
     * Whether the class is the ancestor or one of its subclasses.
     */
    private boolean isA(String className, String ancestor) {
        for (CIMClass c = findClass(className); c != null; c = findClass(c.getSuperClass())) {
            if (c.getName().equalsIgnoreCase(ancestor))
                return true;
        }
        return false;
    }

    /**
     * Whether two paths name the same class and keys; reference keys are compared the same way.
     */
    private static boolean samePath(CIMObjectPath a, CIMObjectPath b) {
        Vector aKeys = a.getKeys();
        Vector bKeys = b.getKeys();
        if (!a.getObjectName().equalsIgnoreCase(b.getObjectName()) || aKeys.size() != bKeys.size())
            return false;
        for (int i = 0; i < aKeys.size(); i++) {
            CIMProperty aKey = (CIMProperty) aKeys.elementAt(i);
            boolean found = false;
            for (int j = 0; j < bKeys.size() && !found; j++) {
                CIMProperty bKey = (CIMProperty) bKeys.elementAt(j);
                Object aValue = aKey.getValue().getValue();
                Object bValue = bKey.getValue().getValue();
                found = aKey.getName().equalsIgnoreCase(bKey.getName())
                    && (aValue instanceof CIMObjectPath && bValue instanceof CIMObjectPath
                        ? samePath((CIMObjectPath) aValue, (CIMObjectPath) bValue)
                        : String.valueOf(aValue).equals(String.valueOf(bValue)));
            }
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * The instance with the path's keys, of the path's class or one of its subclasses.
     */
    private CIMInstance findInstance(CIMObjectPath path) {
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance instance = (CIMInstance) instances.elementAt(i);
            if (isA(instance.getClassName(), path.getObjectName())
                && samePath(new CIMObjectPath(path.getObjectName(), instance.getKeyValuePairs()), path))
                return instance;
        }
        return null;
    }

    /**
     * The classes right under the path's class, or all below it when deep; "NotSet" is the top.
     */
    private Vector subclasses(CIMObjectPath path, boolean deep) throws CIMException {
        String parent = path.getObjectName().equals("NotSet") ? null : path.getObjectName();
        if (parent != null && findClass(parent) == null)
            throw new CIMException("CIM_ERR_INVALID_CLASS", parent);
        Vector result = new Vector();
        for (int i = 0; i < classes.size(); i++) {
            CIMClass c = (CIMClass) classes.elementAt(i);
            if (deep ? parent == null || !c.getName().equalsIgnoreCase(parent) && isA(c.getName(), parent)
                : parent == null ? c.getSuperClass() == null : parent.equalsIgnoreCase(c.getSuperClass()))
                result.addElement(c);
        }
        return result;
    }

    /**
     * The instances that an association instance joins to the path's instance.
     */
    private Vector associated(CIMObjectPath path, String assocClass, String resultClass, String role,
                              String resultRole) {
        Vector result = new Vector();
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance association = (CIMInstance) instances.elementAt(i);
            if (assocClass != null && !isA(association.getClassName(), assocClass))
                continue;
            Vector properties = association.getProperties();
            for (int j = 0; j < properties.size(); j++) {
                CIMProperty from = (CIMProperty) properties.elementAt(j);
                if (!(from.getValue().getValue() instanceof CIMObjectPath)
                    || !samePath((CIMObjectPath) from.getValue().getValue(), path)
                    || role != null && !role.equalsIgnoreCase(from.getName()))
                    continue;
                for (int k = 0; k < properties.size(); k++) {
                    CIMProperty to = (CIMProperty) properties.elementAt(k);
                    if (k == j || !(to.getValue().getValue() instanceof CIMObjectPath)
                        || resultRole != null && !resultRole.equalsIgnoreCase(to.getName()))
                        continue;
                    CIMInstance target = findInstance((CIMObjectPath) to.getValue().getValue());
                    if (target != null && !result.contains(target)
                        && (resultClass == null || isA(target.getClassName(), resultClass)))
                        result.addElement(target);
                }
            }
        }
        return result;
    }

    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass, String role,
                                       String resultRole) {
        Vector names = new Vector();
        Vector targets = associated(path, assocClass, resultClass, role, resultRole);
        for (int i = 0; i < targets.size(); i++) {
            CIMInstance target = (CIMInstance) targets.elementAt(i);
            CIMObjectPath name = new CIMObjectPath(target.getClassName(), target.getKeyValuePairs());
            name.setNameSpace(path.getNameSpace());
            names.addElement(name);
        }
        return names.elements();
    }

    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass, String role,
                                   String resultRole, boolean includeQualifiers, boolean includeClassOrigin,
                                   String[] propertyList) {
        return associated(path, assocClass, resultClass, role, resultRole).elements();
    }

    public void createInstance(CIMObjectPath path, CIMInstance instance) throws CIMException {
        if (findClass(instance.getClassName()) == null)
            throw new CIMException("CIM_ERR_INVALID_CLASS", instance.getClassName());
        if (findInstance(path) != null)
            throw new CIMException("CIM_ERR_ALREADY_EXISTS", path.toString());
        instances.addElement(instance);
        changed = true;
    }

    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
        Vector subclasses = subclasses(path, deep);
        Vector names = new Vector();
        for (int i = 0; i < subclasses.size(); i++)
            names.addElement(new CIMObjectPath(((CIMClass) subclasses.elementAt(i)).getName(), path.getNameSpace()));
        return names.elements();
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
                                        boolean includeQualifiers, boolean includeClassOrigin) throws CIMException {
        return subclasses(path, deep).elements();
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        return getClass(path, localOnly, true, false, null);
    }

    /**
     * localOnly, includeQualifiers, includeClassOrigin and propertyList are ignored, and the
     * stored class is returned whole; a CIMOM answering GetClass applies them to the class it
     * sends.
     */
    public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                             boolean includeClassOrigin, String[] propertyList) throws CIMException {
        CIMClass cimClass = findClass(path.getObjectName());
        if (cimClass == null)
            throw new CIMException("CIM_ERR_NOT_FOUND", "No class " + path.getObjectName());
        return cimClass;
    }

    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) {
        return enumerateInstances(path, deep, localOnly, true, false, null);
    }

    /**
     * The instances of the path's class, and with deep those of its subclasses too.
     */
    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
                                          boolean includeQualifiers, boolean includeClassOrigin,
                                          String[] propertyList) {
        Vector result = new Vector();
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance instance = (CIMInstance) instances.elementAt(i);
            if (deep ? isA(instance.getClassName(), path.getObjectName())
                : instance.getClassName().equalsIgnoreCase(path.getObjectName()))
                result.addElement(instance);
        }
        return result.elements();
    }

    /**
     * An unknown instance gives null here, whereas a CIMOM answers GetInstance for an instance
     * that does not exist with CIM_ERR_NOT_FOUND.
     */
    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList) {
        return findInstance(path);
    }

    /**
     * Sets the stored instance's properties to the given ones: all of them, or those the property
     * list names.
     */
    public void modifyInstance(CIMObjectPath path, CIMInstance instance, boolean includeQualifiers,
                               String[] propertyList) throws CIMException {
        CIMInstance stored = findInstance(path);
        if (stored == null)
            throw new CIMException("CIM_ERR_NOT_FOUND", path.toString());
        Vector properties = instance.getProperties();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty property = (CIMProperty) properties.elementAt(i);
            if (propertyList != null && !java.util.Arrays.asList(propertyList).contains(property.getName()))
                continue;
            CIMProperty own = property(stored, property.getName());
            if (own == null)
                stored.getProperties().addElement(property);
            else
                own.setValue(property.getValue());
        }
        changed = true;
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) {
        return qualifierTypes.elements();
    }
}
