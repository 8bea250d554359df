package org.ralraria.wbemcmd.xml;

/**
 * A socket provider could not create the requested socket. The id is the error code and is kept
 * at the front of the message, so toString shows both.
 */
public class CannotCreateSocketException extends Exception {

    public CannotCreateSocketException(String id, String message) {
        // For id "E1" and message "refused" the message is "E1: refused".
        super(id + ": " + message);
    }
}
