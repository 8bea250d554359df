/*
 * Reads a QUALIFIER.DECLARATION element into a CIMQualifierType for the qualifier operations that
 * extend this class. processQualifierDecl checks the element, takes its name and TYPE, and copies
 * each flavor attribute that is present. It then walks the children once, taking scopes from SCOPE
 * elements and a default value from VALUE or VALUE.ARRAY. It returns the next sibling, so a caller
 * can step through a run of declarations.
 */
package org.ralraria.wbemcmd.xml;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;

/**
 * Base of the qualifier operations: reads qualifier declarations.
 */
public abstract class XMLQualifier extends XMLOperationGeneric {

    /**
     * A flavor is added only when its attribute is present. It is added as true only when the text
     * is "true" in any case, so FALSE or yes adds it as false.
     */
    private static final String[] FLAVORS = {"OVERRIDABLE", "TOSUBCLASS", "TOINSTANCE", "TRANSLATABLE"};
    private static final String[] SCOPES = {"CLASS", "ASSOCIATION", "REFERENCE", "PROPERTY", "METHOD",
                                            "PARAMETER", "INDICATION"};

    /**
     * Fills qualifierType from a QUALIFIER.DECLARATION element: name, type, flavors, scopes and
     * default value.
     * @return the next sibling, where the next search starts
     */
    public static XMLNode processQualifierDecl(XMLNode node, CIMQualifierType qualifierType) throws CIMException {
        node.mustElement(XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION);
        qualifierType.setName(node.mustGetAttribute(paramName));
        CIMDataType type = CIMDataType.getPredefinedType(node.mustGetAttribute("TYPE"));
        qualifierType.setType(type);
        for (int i = 0; i < FLAVORS.length; i++) {
            String flavor = node.getAttribute(FLAVORS[i]);
            if (flavor != null)
                qualifierType.addFlavor(FLAVORS[i], flavor.equalsIgnoreCase("true"));
        }
        for (XMLNode child = node.getChild(); child != null; child = child.getNext()) {
            if (child.getToken() == XMLNode.XML_ELEMENT_SCOPE) {
                for (int i = 0; i < SCOPES.length; i++) {
                    // A scope is added only for an attribute that reads "true". An absent
                    // attribute or any other text leaves it out, e.g. CLASS="true" METHOD="false"
                    // adds CLASS alone.
                    if ("true".equalsIgnoreCase(child.getAttribute(SCOPES[i])))
                        qualifierType.addScope(SCOPES[i]);
                }
            } else if (child.getToken() == XMLNode.XML_ELEMENT_VALUE
                       || child.getToken() == XMLNode.XML_ELEMENT_VALUE_ARRAY) {
                // Each VALUE or VALUE.ARRAY child overwrites the default, so with several the last
                // one stands.
                try {
                    // The value is read as the element gives it and then converted to the declared
                    // TYPE. After that, the qualifier's type is set again from the converted
                    // value.
                    CIMValue value = new CIMValue(new CIMValue(child).getValue(), type);
                    qualifierType.setDefaultValue(value);
                    qualifierType.setType(value.getType());
                } catch (RuntimeException re) {
                    // Any runtime exception while reading or converting the value becomes
                    // CIM_ERR_FAILED naming the qualifier.
                    throw new CIMException(CIMException.CIM_ERR_FAILED, "Bad default value of "
                                           + qualifierType.getName());
                }
            }
        }
        return node.getNext();
    }
}
