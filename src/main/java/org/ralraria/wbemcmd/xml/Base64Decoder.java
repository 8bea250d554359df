package org.ralraria.wbemcmd.xml;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes a Base64 string, such as the credentials of an HTTP Basic Authorization header.
 */
public class Base64Decoder {
    private String encoded;

    public Base64Decoder(String encoded) {
        this.encoded = encoded;
    }

    /**
     * @return the decoded text, read as UTF-8
     * @exception Base64FormatException if the text is not valid Base64
     */
    public String processString() throws Base64FormatException {
        try {
            // Whitespace at either end is trimmed; the basic decoder still rejects whitespace or
            // line breaks inside the text.
            return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException iae) {
            throw new Base64FormatException(iae.getMessage());
        }
    }
}
