/*
 * Checks the class and qualifier-declaration queries against the repository behind
 * LocalConnectionOutput. The names helper joins class names into one comma-separated string, so
 * each expectation fixes the set and the order the server returns. One test reads the same class
 * under two flag settings and searches its CIM-XML for properties and qualifiers. Another inspects
 * one class's method and parameters, along with the error for an unknown class. The last lists
 * every qualifier declaration with its type and default.
 */
package org.ralraria.wbemcmd.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;
import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMParameter;
import org.ralraria.wbem.cim.CIMQualifierType;

/**
 * The schema operations, each through LocalConnectionOutput and the wbemexec stand-in of stubs/,
 * which answers with the server side's execute over its seed data.
 */
public class SchemaOperationsTest {

    /**
     * A class path in root/cimv2; the tests pass a null class name to ask for the classes at the
     * top of the hierarchy.
     */
    static CIMObjectPath path(String className) {
        return new CIMObjectPath(className, "root/cimv2");
    }

    /**
     * Accepts both CIMClass and CIMObjectPath elements, so it serves class enumerations and
     * class-name enumerations alike.
     */
    private static String names(Enumeration e) {
        StringBuffer names = new StringBuffer();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            names.append(o instanceof CIMClass ? ((CIMClass) o).getName() : ((CIMObjectPath) o).getObjectName());
            // A comma goes in only while elements remain, so two names give "a,b" with no trailing
            // comma.
            names.append(e.hasMoreElements() ? "," : "");
        }
        return names.toString();
    }

    @Test
    public void enumerateClassNamesDeepAndShallowFromTheTopAndUnderAClass() throws CIMException {
        // Deep from the top gives all five classes; shallow from the top gives only the two root
        // classes, RLR_ManagedElement and RLR_DiskPartition.
        assertEquals("RLR_ManagedElement,RLR_LogicalDevice,RLR_Disk,RLR_Partition,RLR_DiskPartition",
                     names(XMLEnumerateClassNames.enumerateClassNames(new LocalConnectionOutput(), path(null), true)));
        assertEquals("RLR_ManagedElement,RLR_DiskPartition",
                     names(XMLEnumerateClassNames.enumerateClassNames(new LocalConnectionOutput(), path(null), false)));
        // With false, enumClass gives only the direct subclasses of RLR_ManagedElement.
        assertEquals("RLR_LogicalDevice,RLR_Partition",
                     names(XMLEnumerateClassNames.enumClass(new LocalConnectionOutput(), path("RLR_ManagedElement"), false)));
        // A deep listing under a class leaves out the class itself, so RLR_LogicalDevice comes
        // first, followed by RLR_Disk and RLR_Partition.
        Enumeration deep = XMLEnumerateClassNames.enumerateClassNames(new LocalConnectionOutput(), path("RLR_ManagedElement"), true);
        // The first name is read on its own to check that it carries the request's namespace;
        // names() then reads the rest.
        assertEquals("root/cimv2", ((CIMObjectPath) deep.nextElement()).getNameSpace());
        assertEquals("RLR_Disk,RLR_Partition", names(deep));
    }

    @Test
    public void enumerateClassesRespectsLocalOnlyAndIncludeQualifiers() throws Exception {
        // Flags as the test name reads them: with the second false and the third true, the class
        // keeps Caption, which RLR_Disk does not declare itself, and keeps its Key qualifier.
        Enumeration classes = XMLEnumerateClasses.enumerateClasses(new LocalConnectionOutput(), path("RLR_LogicalDevice"),
                                                                   true, false, true, false);
        CIMClass disk = (CIMClass) classes.nextElement();
        // RLR_Disk is the only class under RLR_LogicalDevice.
        assertFalse(classes.hasMoreElements());
        String xml = disk.toXml(false, true, true, null);
        // The XML is passed as the assertion message so that a failure prints it; > 0 suffices
        // because the text cannot start with a property.
        assertTrue(xml, xml.indexOf("NAME=\"Caption\" TYPE=\"string\"") > 0);
        assertTrue(xml, xml.indexOf("<QUALIFIER NAME=\"Key\"") > 0);

        // Now the second flag is true and the third false: Caption drops out while the class's own
        // BlockSize stays, and no QUALIFIER element is left.
        disk = (CIMClass) XMLEnumerateClasses.enumerateClasses(new LocalConnectionOutput(), path("RLR_LogicalDevice"),
                                                               false, true, false, false).nextElement();
        xml = disk.toXml(false, true, true, null);
        assertEquals("RLR_Disk", disk.getName());
        assertTrue(xml, xml.indexOf("NAME=\"BlockSize\" TYPE=\"uint32\"") > 0);
        assertEquals(xml, -1, xml.indexOf("Caption"));
        assertEquals(xml, -1, xml.indexOf("QUALIFIER"));
    }

    @Test
    public void getClassBringsPropertiesQualifiersAndMethodsWithParameters() throws Exception {
        CIMClass disk = XMLGetClass.getClass(new LocalConnectionOutput(), path("RLR_Disk"), false);
        // The returned class carries BlockSize with its class default of 512.
        assertTrue(disk.toXml(false, true, false, null).indexOf("<PROPERTY NAME=\"BlockSize\" TYPE=\"uint32\"><VALUE>512</VALUE>") > 0);
        CIMMethod method = disk.getMethod("ComputeSize");
        assertEquals(CIMDataType.UINT64, method.getType().getType());
        assertNotNull(method.getQualifier("Description"));
        Vector parameters = method.getParameters();
        // Parameters are checked by position: Formula is the fourth of four.
        assertEquals(4, parameters.size());
        CIMParameter formula = (CIMParameter) parameters.elementAt(3);
        assertEquals("Formula", formula.getName());
        assertEquals(CIMDataType.STRING, formula.getType().getType());
        // Formula is an output only: it has the OUT qualifier and lacks IN.
        assertNotNull(formula.getQualifier("OUT"));
        assertNull(formula.getQualifier("IN"));
        // An unknown method gives null from getMethod, whereas an unknown class makes getClass
        // throw CIM_ERR_NOT_FOUND.
        assertNull(disk.getMethod("NoSuchMethod"));
        try {
            XMLGetClass.getClass(new LocalConnectionOutput(), path("RLR_NoSuchClass"), false);
            fail("an unknown class must throw");
        } catch (CIMException ce) {
            assertEquals("CIM_ERR_NOT_FOUND", ce.getID());
        }
    }

    @Test
    public void enumerateQualifiersGivesEveryDeclarationWithTypeAndDefault() throws CIMException {
        // Each declaration is written as name:type=default followed by a space, in the order
        // returned, so the expected string ends with a space.
        Enumeration e = XMLEnumerateQualifiers.enumerateQualifiers(new LocalConnectionOutput(), path(null));
        StringBuffer seen = new StringBuffer();
        while (e.hasMoreElements()) {
            CIMQualifierType q = (CIMQualifierType) e.nextElement();
            seen.append(q.getName() + ":" + CIMDataType.convertTypeEnumToString(q.getType().getType()) + "="
                        + q.getDefaultValue().getValue() + " ");
        }
        assertEquals("Key:boolean=false Description:string= Association:boolean=false IN:boolean=true OUT:boolean=false ",
                     seen.toString());
    }
}
