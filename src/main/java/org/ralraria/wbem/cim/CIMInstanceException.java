package org.ralraria.wbem.cim;

/**
 * A CIMException about an instance, such as a key without a value.
 */
public class CIMInstanceException extends CIMException {
    public CIMInstanceException(String id, String message) {
        // Keeps the id for getID and the message as text.
        super(id, message);
    }
}
