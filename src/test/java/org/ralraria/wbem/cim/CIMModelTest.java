/*
 * Unit tests that parse short CIM-XML strings through XMLParse and check the model objects built
 * from them. They cover the typed keys of an object path, an instance written to XML and read
 * back, and conversion of a value to a declared type with CIMOMCast. Most checks look both at the
 * rendered text and at the Java type a value holds. The last test also checks that malformed XML
 * comes out as an IOException.
 */
package org.ralraria.wbem.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.ralraria.wbemcmd.cimom.CIMOMCast;
import org.ralraria.wbemcmd.xml.XMLNode;
import org.ralraria.wbemcmd.xml.XMLParse;

/**
 * The rules of the object model that every operation rests on: reading typed values and keys
 * from CIM-XML, writing them back so that they read the same, and converting between types.
 */
public class CIMModelTest {

    /**
     * Encodes the string as UTF-8 bytes for XMLParse and returns the root element.
     */
    private static XMLNode parse(String xml) throws IOException {
        return new XMLParse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).parse();
    }

    @Test
    public void keyValuesAreTypedByTypeElseByValueType() throws Exception {
        // Four keys: a numeric key with no TYPE, a numeric key typed uint8, a boolean written
        // TRUE, and a key with no VALUETYPE whose entities the parser turns into x <y>.
        CIMObjectPath path = new CIMObjectPath(parse("<INSTANCENAME CLASSNAME=\"C\">"
            + "<KEYBINDING NAME=\"a\"><KEYVALUE VALUETYPE=\"numeric\">-7</KEYVALUE></KEYBINDING>"
            + "<KEYBINDING NAME=\"b\"><KEYVALUE VALUETYPE=\"numeric\" TYPE=\"uint8\">7</KEYVALUE></KEYBINDING>"
            + "<KEYBINDING NAME=\"c\"><KEYVALUE VALUETYPE=\"boolean\">TRUE</KEYVALUE></KEYBINDING>"
            + "<KEYBINDING NAME=\"d\"><KEYVALUE>x &lt;y&gt;</KEYVALUE></KEYBINDING></INSTANCENAME>"));
        // The path gets namespace root/cimv2 although the XML names none. TRUE renders as true,
        // and only the string key is quoted.
        assertEquals("root/cimv2:C.a=-7,b=7,c=true,d=\"x <y>\"", path.toString());
        // A uint8 key of 7 is held as a Short.
        assertEquals(Short.valueOf((short) 7), ((CIMProperty) path.getKeys().elementAt(1)).getValue().getValue());
        // Writing the path to XML and reading it again must give the same text, which tests the
        // escaping of < and >.
        assertEquals(path.toString(), new CIMObjectPath(parse(path.toXml())).toString());
    }

    @Test
    public void anInstanceReadsBackWhatItWritesKeysAndEscapesIncluded() throws Exception {
        CIMInstance instance = new CIMInstance(parse("<INSTANCE CLASSNAME=\"C\">"
            + "<PROPERTY NAME=\"Id\" TYPE=\"uint32\"><QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>TRUE</VALUE></QUALIFIER>"
            + "<VALUE>42</VALUE></PROPERTY><PROPERTY NAME=\"Text\" TYPE=\"string\"><VALUE>a&amp;\"b\"</VALUE></PROPERTY>"
            + "<PROPERTY.ARRAY NAME=\"List\" TYPE=\"sint16\"><VALUE.ARRAY><VALUE>1</VALUE><VALUE>2</VALUE></VALUE.ARRAY></PROPERTY.ARRAY>"
            + "<PROPERTY NAME=\"Empty\" TYPE=\"real64\"></PROPERTY></INSTANCE>"));
        // The check compares a second write with the first, not with the input XML.
        String xml = instance.toXml(null);
        CIMInstance copy = new CIMInstance(parse(xml));
        assertEquals(xml, copy.toXml(null));
        // Only Id carries the Key qualifier, so it is the single key pair, and its uint32 value 42
        // reads back as a Long.
        assertEquals(1, copy.getKeyValuePairs().size());
        assertEquals(Long.valueOf(42), ((CIMProperty) copy.getKeyValuePairs().elementAt(0)).getValue().getValue());
        // The ampersand and the double quotes survive writing and reading unchanged.
        assertEquals("a&\"b\"", ((CIMProperty) copy.getProperties().elementAt(1)).getValue().getValue());
        assertEquals("[1, 2]", ((CIMProperty) copy.getProperties().elementAt(2)).getValue().getValue().toString());
        // A PROPERTY with no VALUE child reads back with a null value.
        assertNull(((CIMProperty) copy.getProperties().elementAt(3)).getValue().getValue());
        // With the property list {"text"}, Id is left out of the XML even though it is a key.
        assertEquals(-1, instance.toXml(null, false, false, false, new String[] {"text"}).indexOf("Id"));
    }

    @Test
    public void castConvertsToTheDeclaredTypeOrRefuses() throws Exception {
        // The spaces around 300 are part of the VALUE text. The cast to uint16 still gives Integer
        // 300.
        CIMValue text = new CIMValue(parse("<VALUE> 300 </VALUE>"));
        assertEquals(Integer.valueOf(300), CIMOMCast.castDataType(text, CIMDataType.getPredefinedType(CIMDataType.UINT16)).getValue());
        try {
            // 300 is above the sint8 range of -128 to 127, so the cast throws
            // CIM_ERR_TYPE_MISMATCH.
            CIMOMCast.castDataType(text, CIMDataType.getPredefinedType(CIMDataType.SINT8));
            fail("300 is no sint8");
        } catch (CIMException ce) {
            assertEquals("CIM_ERR_TYPE_MISMATCH", ce.getID());
        }
        try {
            // A missing end tag makes the parser fail, and XMLParse reports that as IOException.
            parse("<VALUE>unclosed");
            fail("malformed XML must throw");
        } catch (IOException expected) {
        }
    }
}
