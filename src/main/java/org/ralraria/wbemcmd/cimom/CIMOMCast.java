package org.ralraria.wbemcmd.cimom;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMValue;

/**
 * Converts values between CIM data types.
 */
public class CIMOMCast {
    /**
     * @return the value converted to the type
     * @exception CIMException CIM_ERR_TYPE_MISMATCH when the type cannot take the value
     */
    public static CIMValue castDataType(CIMValue value, CIMDataType type) throws CIMException {
        // Any RuntimeException while building the typed value means the type cannot hold it, and
        // it is reported as CIM_ERR_TYPE_MISMATCH naming both value and type.
        try {
            return new CIMValue(value.getValue(), type);
        } catch (RuntimeException re) {
            throw new CIMException("CIM_ERR_TYPE_MISMATCH", "Cannot convert " + value.getValue() + " to "
                                   + CIMDataType.convertTypeEnumToString(type.getType()));
        }
    }
}
