package org.ralraria.wbem.cim;

/**
 * A CIM error. The ID names the error, for example CIM_ERR_NOT_FOUND of DSP0200; each constant's
 * value is its own name, so the constants and the literal ids written in the code are the same.
 */
public class CIMException extends Exception {
    public static final String CIM_ERR_FAILED = "CIM_ERR_FAILED";
    public static final String CIM_ERR_INVALID_PARAMETER = "CIM_ERR_INVALID_PARAMETER";
    public static final String CIMCLIENT_ERR_CONNECTION_FAILED = "CIMCLIENT_ERR_CONNECTION_FAILED";

    private String id;

    public CIMException(String id) {
        super(id);
        this.id = id;
    }

    public CIMException(String id, String message) {
        super(message);
        this.id = id;
    }

    /**
     * The cause is kept when it is a Throwable; any other object only gives its text.
     */
    public CIMException(String id, Object cause) {
        // A null cause gives the message "null"; a String argument picks the (id, message)
        // constructor instead of this one.
        super(String.valueOf(cause));
        this.id = id;
        if (cause instanceof Throwable)
            initCause((Throwable) cause);
    }

    public CIMException(String id, String where, String message) {
        super(where + ": " + message);
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public String toString() {
        // With the id-only constructor the message is the id, giving "CIM_ERR_FAILED:
        // CIM_ERR_FAILED".
        return id + ": " + getMessage();
    }
}
