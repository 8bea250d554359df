package org.ralraria.wbemcmd.xml;

/**
 * The text given to Base64Decoder is not valid Base64.
 */
public class Base64FormatException extends Exception {

    /**
     * The message is the decoder's own description of the bad input.
     */
    public Base64FormatException(String message) {
        super(message);
    }
}
