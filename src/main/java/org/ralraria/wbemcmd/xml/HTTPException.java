package org.ralraria.wbemcmd.xml;

/**
 * An HTTP request or response that cannot be accepted. The id names the failure
 * (for example HTTP_ERR_AUTHENTICATE) and the status is the HTTP status code that goes with it.
 */
public class HTTPException extends Exception {
    private String id;

    public HTTPException(String id, int status) {
        // Only the id is kept as a field; new HTTPException("HTTP_ERR_AUTHENTICATE", 401) has the
        // message "HTTP_ERR_AUTHENTICATE (HTTP status 401)".
        super(id + " (HTTP status " + status + ")");
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
