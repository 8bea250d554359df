package org.ralraria.wbem.cim;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A method parameter: a name, a type and qualifiers such as IN and OUT, with no value.
 */
public class CIMParameter extends CIMProperty {
    CIMParameter(XMLNode node) throws CIMException {
        super(node);
    }

    /**
     * Makes toXml write PARAMETER, PARAMETER.ARRAY, PARAMETER.REFERENCE or PARAMETER.REFARRAY.
     */
    String elementName() {
        return "PARAMETER";
    }
}
