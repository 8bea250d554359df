/*
 * Runs the instance and association operations through LocalConnectionOutput, and in one case
 * through a canned connection built by replying. Before the class runs,
 * target/wbemexec-repository.xml is deleted so the operations begin from the seed data. Helpers
 * build key paths, parse instances, read one property value and turn an enumeration into one line
 * of text for comparison. Some tests create or modify instances, and later calls can see those
 * changes, so one assertion on names checks only the end of the list.
 */
package org.ralraria.wbemcmd.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
 * The instance and association operations through LocalConnectionOutput and the wbemexec stand-in.
 */
public class InstanceOperationsTest {

    @BeforeClass
    public static void startFromTheSeedData() {
        // Deleting the file makes the operations start from the seed data. delete just returns
        // false when the file is absent.
        new File("target/wbemexec-repository.xml").delete();
    }

    /**
     * keys holds name and value pairs. A key named Index is typed uint32 and every other key
     * string, e.g. {"DiskID", "disk0", "Index", "2"} gives DiskID="disk0",Index=2.
     */
    static CIMObjectPath path(String className, String[] keys) {
        Vector keyProperties = new Vector();
        for (int i = 0; i < keys.length; i += 2) {
            int type = keys[i].equals("Index") ? CIMDataType.UINT32 : CIMDataType.STRING;
            keyProperties.addElement(new CIMProperty(keys[i], new CIMValue(keys[i + 1], CIMDataType.getPredefinedType(type))));
        }
        return new CIMObjectPath(className, keyProperties);
    }

    static CIMInstance instance(String xml) throws Exception {
        return new CIMInstance(new XMLParse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).parse());
    }

    /**
     * Returns the string absent for a missing property, so a property held with a null value can
     * be told apart from one that is not there.
     */
    static Object value(CIMInstance instance, String name) {
        Vector properties = instance.getProperties();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.getName().equals(name))
                return p.getValue().getValue();
        }
        return "absent";
    }

    /** A connection that answers every request with this IRETURNVALUE content. */
    static HTTPOutput replying(String returnValue) throws Exception {
        // The reply is parsed once. Every sendRequest returns the same tree, whatever was sent.
        final XMLNode reply = new XMLParse(new ByteArrayInputStream(("<CIM><MESSAGE><SIMPLERSP><IMETHODRESPONSE><IRETURNVALUE>"
            + returnValue + "</IRETURNVALUE></IMETHODRESPONSE></SIMPLERSP></MESSAGE></CIM>").getBytes("UTF-8"))).parse();
        // setMethod, println and makeHeader do nothing, so only the canned reply matters.
        return new HTTPOutput() {
            public void setMethod(String methodName) {
            }

            public void println(String line) {
            }

            public void makeHeader(String id) {
            }

            public XMLNode sendRequest(String xmlPayload) {
                return reply;
            }
        };
    }

    /**
     * Instances show as ClassName/Caption and anything else through toString, joined by single
     * spaces with none at the end.
     */
    private static String describe(Enumeration e) {
        StringBuffer text = new StringBuffer();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            text.append(o instanceof CIMInstance ? ((CIMInstance) o).getClassName() + "/" + value((CIMInstance) o, "Caption")
                        : o.toString());
            text.append(e.hasMoreElements() ? " " : "");
        }
        return text.toString();
    }

    @Test
    public void enumerateInstanceNamesGivesPathsWithKeysAndNamespace() throws CIMException {
        Enumeration names = XMLEnumerateInstanceNames.enumerateInstanceNames(new LocalConnectionOutput(),
                                                                             new CIMObjectPath("RLR_Partition", "root/cimv2"));
        // All three partitions with their namespace. Index is unquoted because it is typed as a
        // number.
        assertEquals("root/cimv2:RLR_Partition.DiskID=\"disk0\",Index=1 root/cimv2:RLR_Partition.DiskID=\"disk0\",Index=2 "
                     + "root/cimv2:RLR_Partition.DiskID=\"disk1\",Index=1", describe(names));
    }

    @Test
    public void enumerateInstancesWithDeepInheritanceAndAPropertyList() throws Exception {
        // With both flags false, RLR_LogicalDevice gives a single instance, captioned Controller.
        assertEquals("RLR_LogicalDevice/Controller", describe(XMLEnumerateInstances.enumInstances(
            new LocalConnectionOutput(), new CIMObjectPath("RLR_LogicalDevice", "root/cimv2"), false, false)));
        // The property list names BlockSize alone. The first instance has no BlockSize, and the
        // RLR_Disk instance that follows has it but lacks Caption.
        Enumeration all = XMLEnumerateInstances.enumerateInstances(new LocalConnectionOutput(),
            new CIMObjectPath("RLR_LogicalDevice", "root/cimv2"), true, false, false, false, new String[] {"BlockSize"});
        assertEquals("absent", value((CIMInstance) all.nextElement(), "BlockSize"));
        CIMInstance disk = (CIMInstance) all.nextElement();
        assertEquals("RLR_Disk", disk.getClassName());
        assertEquals(Long.valueOf(512), value(disk, "BlockSize"));
        assertEquals("absent", value(disk, "Caption"));
        // The key pair is still there although the property list names only BlockSize.
        assertEquals("disk0", ((CIMProperty) disk.getKeyValuePairs().elementAt(0)).getValue().getValue());
        // The third and last instance, with BlockSize 4096.
        assertEquals(Long.valueOf(4096), value((CIMInstance) all.nextElement(), "BlockSize"));
        assertFalse(all.hasMoreElements());
        // A server may send each instance in a VALUE.OBJECT instead.
        String wrapped = "<VALUE.OBJECT><INSTANCE CLASSNAME=\"RLR_Disk\"><PROPERTY NAME=\"Caption\" TYPE=\"string\">"
            + "<VALUE>Data disk</VALUE></PROPERTY></INSTANCE></VALUE.OBJECT>";
        // Both instances inside VALUE.OBJECT come out as plain instances. The canned reply does
        // not depend on the path.
        assertEquals("RLR_Disk/Data disk RLR_Disk/Data disk", describe(XMLEnumerateInstances.enumInstances(
            replying(wrapped + wrapped), new CIMObjectPath("RLR_LogicalDevice", "root/cimv2"), true, false)));
    }

    @Test
    public void getInstanceByKeysAndAnUnknownKey() throws CIMException {
        CIMInstance partition = XMLGetInstance.getInstance(new LocalConnectionOutput(),
                                                           path("RLR_Partition", new String[] {"DiskID", "disk0", "Index", "2"}), false);
        // Size is held as a BigInteger, not a Long.
        assertEquals(new java.math.BigInteger("524288"), value(partition, "Size"));
        try {
            // disk9 is not in the data, so the operation fails with CIM_ERR_NOT_FOUND.
            XMLGetInstance.getInstance(new LocalConnectionOutput(), path("RLR_Disk", new String[] {"DeviceID", "disk9"}), false);
            fail("an unknown key must throw");
        } catch (CIMException ce) {
            assertEquals("CIM_ERR_NOT_FOUND", ce.getID());
        }
    }

    @Test
    public void createInstanceIsSeenByGetInstanceAndEnumerateInstanceNames() throws Exception {
        // DeviceID carries the Key qualifier, so getKeyValuePairs gives the key for the path
        // below.
        CIMInstance disk = instance("<INSTANCE CLASSNAME=\"RLR_Disk\"><PROPERTY NAME=\"DeviceID\" TYPE=\"string\">"
                                    + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>TRUE</VALUE></QUALIFIER><VALUE>disk7</VALUE>"
                                    + "</PROPERTY><PROPERTY NAME=\"BlockSize\" TYPE=\"uint32\"><VALUE>1024</VALUE></PROPERTY></INSTANCE>");
        CIMObjectPath created = XMLCreateInstance.createInstance(new LocalConnectionOutput(),
            new CIMObjectPath("RLR_Disk", disk.getKeyValuePairs()), disk);
        // The returned path has the root/cimv2 namespace added.
        assertEquals("root/cimv2:RLR_Disk.DeviceID=\"disk7\"", created.toString());
        assertEquals(Long.valueOf(1024), value(XMLGetInstance.getInstance(new LocalConnectionOutput(), created, false), "BlockSize"));
        String names = describe(XMLEnumerateInstanceNames.enumInstances(new LocalConnectionOutput(),
                                                                        new CIMObjectPath("RLR_Disk", "root/cimv2")));
        // Checks only the end of the list, since other RLR_Disk names come before the new one.
        assertTrue(names, names.endsWith("RLR_Disk.DeviceID=\"disk7\""));
    }

    @Test
    public void modifyInstanceIsSeenByGetInstance() throws CIMException {
        CIMObjectPath disk1 = path("RLR_Disk", new String[] {"DeviceID", "disk1"});
        // The instance is fetched, its Caption is changed in place, and the whole instance is sent
        // back.
        CIMInstance disk = XMLGetInstance.getInstance(new LocalConnectionOutput(), disk1, false);
        Vector properties = disk.getProperties();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.getName().equals("Caption"))
                p.setValue(new CIMValue("Backup disk", p.getType()));
        }
        XMLModifyInstance.modifyInstance(new LocalConnectionOutput(), disk1, disk);
        assertEquals("Backup disk", value(XMLGetInstance.getInstance(new LocalConnectionOutput(), disk1, false), "Caption"));
    }

    @Test
    public void createInstanceErrorPaths() throws Exception {
        // DeviceID is marked as a key but has no VALUE.
        CIMInstance noKey = instance("<INSTANCE CLASSNAME=\"RLR_Disk\"><PROPERTY NAME=\"DeviceID\" TYPE=\"string\">"
                                     + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>TRUE</VALUE></QUALIFIER></PROPERTY></INSTANCE>");
        try {
            // A path with only a namespace and no keys is refused with CIM_ERR_INVALID_PARAMETER.
            XMLCreateInstance.createInstance(new LocalConnectionOutput(), new CIMObjectPath("RLR_Disk", "root/cimv2"), noKey);
            fail("a path without keys must be refused");
        } catch (CIMException ce) {
            assertEquals("CIM_ERR_INVALID_PARAMETER", ce.getID());
        }
        try {
            // The key pair is present but its value is missing. This case is checked through the
            // message prefix, not getID.
            XMLCreateInstance.createInstance(new LocalConnectionOutput(), new CIMObjectPath("RLR_Disk", noKey.getKeyValuePairs()), noKey);
            fail("a key without a value must be refused");
        } catch (CIMException ce) {
            assertTrue(ce.getMessage(), ce.getMessage().startsWith("CIM_ERR_MISSING_KEY"));
        }
    }

    @Test
    public void associatorNamesAndTheirFilters() throws CIMException {
        String[] disk0 = {"DeviceID", "disk0"};
        // With all four filters set to match, disk0 leads to both of its partitions.
        assertEquals("root/cimv2:RLR_Partition.DiskID=\"disk0\",Index=1 root/cimv2:RLR_Partition.DiskID=\"disk0\",Index=2",
                     describe(XMLAssociatorNames.getNames(new LocalConnectionOutput(), path("RLR_Disk", disk0),
                                                          "RLR_DiskPartition", "RLR_ManagedElement", "Antecedent", "Dependent")));
        // Each row changes one of the four filters away from the matching call above and leaves
        // the others null. Every row must give no names.
        String[][] misses = {{"RLR_Disk", null, null, null}, {null, "RLR_Disk", null, null},
                             {null, null, "Dependent", null}, {null, null, null, "Antecedent"}};
        for (int i = 0; i < misses.length; i++) {
            assertFalse(XMLAssociatorNames.getNames(new LocalConnectionOutput(), path("RLR_Disk", disk0),
                                                    misses[i][0], misses[i][1], misses[i][2], misses[i][3]).hasMoreElements());
        }
    }

    @Test
    public void associatorsGiveTheInstancesAtTheOtherEnd() throws CIMException {
        // From the partition disk0 / Index 1, with null filters and both flags false, the only
        // associated instance is the disk captioned System disk.
        assertEquals("RLR_Disk/System disk", describe(XMLAssociators.getNames(new LocalConnectionOutput(),
            path("RLR_Partition", new String[] {"DiskID", "disk0", "Index", "1"}), null, null, null, null, false, false, null)));
    }
}
