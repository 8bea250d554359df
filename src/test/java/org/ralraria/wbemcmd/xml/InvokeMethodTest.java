/*
 * Checks extrinsic calls made with XMLInvokeMethod.invokeMethod over a LocalConnectionOutput. The
 * return value arrives typed as uint64, and the OUT parameters are appended in order to the Vector
 * the caller passes in. The first test reuses one inParams Vector: it sends both inputs on a class
 * path, then drops BlockSize so that instance paths supply the block size. The second test expects
 * a method the class does not have to fail with the CIM_ERR_METHOD_NOT_FOUND id.
 */
package org.ralraria.wbemcmd.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
 * InvokeMethod through LocalConnectionOutput and the wbemexec stand-in, whose RLR_Disk.ComputeSize
 * returns Blocks times BlockSize, BlockSize defaulting to the disk's own.
 */
public class InvokeMethodTest {

    /**
     * Builds an input parameter from its string form, tagged with the predefined CIMDataType for
     * the given type code.
     */
    private static CIMProperty in(String name, String value, int type) {
        return new CIMProperty(name, new CIMValue(value, CIMDataType.getPredefinedType(type)));
    }

    /**
     * Unwraps the value of the i-th OUT parameter; the cast expects invokeMethod to have filled
     * the Vector with CIMProperty entries.
     */
    private static Object out(Vector outParams, int i) {
        return ((CIMProperty) outParams.elementAt(i)).getValue().getValue();
    }

    @Test
    public void onAClassAndOnAnInstanceTheResultsComeBackAsTheDeclaredTypes() throws CIMException {
        Vector inParams = new Vector();
        inParams.addElement(in("Blocks", "10", CIMDataType.UINT64));
        inParams.addElement(in("BlockSize", "512", CIMDataType.UINT32));
        Vector outParams = new Vector();
        CIMValue result = XMLInvokeMethod.invokeMethod(new LocalConnectionOutput(), new CIMObjectPath("RLR_Disk", "root/cimv2"),
                                                       "ComputeSize", inParams, outParams);
        assertEquals(CIMDataType.UINT64, result.getType().getType());
        // 10 blocks × 512 = 5120, compared as a BigInteger because the return type is uint64.
        assertEquals(new BigInteger("5120"), result.getValue());
        // The OUT parameters keep the method's order: first the block size used, a uint32 that
        // compares as a Long, then the formula text.
        assertEquals(Long.valueOf(512), out(outParams, 0));
        assertEquals("10*512", out(outParams, 1));

        // Removes BlockSize and keeps only Blocks, so the size must come from the instance the
        // path names.
        inParams.removeElementAt(1);
        outParams = new Vector();
        CIMObjectPath disk1 = InstanceOperationsTest.path("RLR_Disk", new String[] {"DeviceID", "disk1"});
        result = XMLInvokeMethod.invokeMethod(new LocalConnectionOutput(), disk1, "ComputeSize", inParams, outParams);
        // disk1 has its own block size of 4096, as the next line shows, so the result is 10 × 4096
        // = 40960.
        assertEquals(new BigInteger("40960"), result.getValue());
        assertEquals(Long.valueOf(4096), out(outParams, 0));

        // An instance path may name a base class; the method is the one of the instance's own class.
        CIMObjectPath device = InstanceOperationsTest.path("RLR_LogicalDevice", new String[] {"DeviceID", "disk1"});
        result = XMLInvokeMethod.invokeMethod(new LocalConnectionOutput(), device, "ComputeSize", inParams, new Vector());
        assertEquals(new BigInteger("40960"), result.getValue());
    }

    @Test
    public void aMethodTheClassDoesNotDeclareIsRefused() {
        try {
            XMLInvokeMethod.invokeMethod(new LocalConnectionOutput(), new CIMObjectPath("RLR_Disk", "root/cimv2"),
                                         "Format", new Vector(), new Vector());
            fail("an undeclared method must throw");
        } catch (CIMException ce) {
            assertEquals("CIM_ERR_METHOD_NOT_FOUND", ce.getID());
        }
    }
}
