package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

/**
 * Writes the HTTP responses of a CIM-XML connection. Each response is written as bytes with CRLF
 * line ends: the status line, the headers, a blank line and the body.
 *
 * For an M-POST request (DSP0200) the response carries an Ext: header, and the CIM headers are
 * prefixed with the ns number taken from the request's Man header, e.g. "73-CIMExport".
 */
public class HTTPWriter {
    /**
     * The first two lines of every CIM-XML body written here, each followed by a newline.
     */
    public static String XML_CIM_HEADER1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    public static String XML_CIM_HEADER2 = "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">";

    /**
     * The status line and headers must end in CRLF; body lines from println end in a bare newline.
     */
    private static final String CRLF = "\r\n";
    /**
     * Sent only when there is a body.
     */
    private static final String CONTENT_TYPE = "Content-Type: application/xml; charset=\"utf-8\"";

    private OutputStream out;
    private String hostName;

    /** Extra header lines for the next response only */
    private Vector options = new Vector();

    /**
     * Stays in force for the following responses until setUseMPostForResponse is called again.
     */
    private boolean useMPost = false;

    /** "73-" for an M-POST request whose Man header has ns=73, otherwise empty */
    private String nsPrefix = "";

    /**
     * Picks the version in the status line of every later response.
     */
    private boolean useHTTP11 = true;

    public HTTPWriter(OutputStream out, String hostName) {
        this.out = out;
        this.hostName = hostName;
    }

    /**
     * Writes one line of body text, UTF-8 encoded and ended with a newline, and flushes it.
     * A failed write is logged, not thrown, since the operation handlers that call this cannot
     * pass an IOException on.
     */
    public void println(String s) {
        try {
            // Goes straight to the stream, not through sendResponse, and each line is flushed at
            // once.
            out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ioe) {
            Log.println("HTTPWriter: write to " + hostName + " failed: " + ioe);
        }
    }

    /**
     * Adds a header line, such as "WWW-Authenticate: Basic \"realm\"", to the next response.
     */
    public void addOption(String header) {
        // Kept until the next response is written; sendResponse clears the list afterwards.
        options.addElement(header);
    }

    /**
     * Chooses the M-POST form for the following responses.
     *
     * @param mpost true if the request was an M-POST
     * @param manHeader the request's Man (or Opt) header line, which holds "ns=NN"
     */
    public void setUseMPostForResponse(boolean mpost, String manHeader) {
        useMPost = mpost;
        // Reset first, so a POST, or a Man header without a number, keeps no prefix from an
        // earlier request.
        nsPrefix = "";
        if (mpost && manHeader != null) {
            // The search starts after the colon so the header name is skipped; with no colon,
            // indexOf gives -1 and the search starts at 0.
            int colon = manHeader.indexOf(':');
            int ns = manHeader.indexOf("ns=", colon + 1);
            if (ns != -1) {
                int start = ns + 3;
                int end = start;
                // Only the digits right after "ns=" count: "Man: ...; ns=73; x" gives the prefix
                // "73-".
                while (end < manHeader.length() && Character.isDigit(manHeader.charAt(end))) {
                    end++;
                }
                // An "ns=" with no digits gives no prefix rather than a bare "-".
                if (end > start) {
                    nsPrefix = manHeader.substring(start, end) + "-";
                }
            }
        }
    }

    public void setUseHTTP11ForResponse(boolean http11) {
        useHTTP11 = http11;
    }

    /**
     * Answers a request that had no body: 200 with no content.
     */
    public void sendEmptyCIMHTTPIndicationResponse() throws IOException {
        // Goes through sendResponse, so the reply has no Content-Type and carries Content-Length:
        // 0.
        sendResponse(200, null, "");
    }

    /**
     * Acknowledges an export request with an EXPMETHODRESPONSE for the given message id and
     * method name.
     */
    public void sendCIMHTTPIndicationResponse(String id, String method) throws IOException {
        // The body is built in full first so that Content-Length can be its exact UTF-8 byte
        // count.
        StringBuffer body = new StringBuffer(256);
        body.append(XML_CIM_HEADER1).append("\n");
        body.append(XML_CIM_HEADER2).append("\n");
        body.append("<MESSAGE ID=\"").append(id).append("\" PROTOCOLVERSION=\"1.0\">");
        body.append("<SIMPLEEXPRSP><EXPMETHODRESPONSE NAME=\"").append(method).append("\">");
        body.append("</EXPMETHODRESPONSE></SIMPLEEXPRSP></MESSAGE></CIM>\n");
        Vector cimHeaders = new Vector();
        // After an M-POST with ns=73 this goes out as "73-CIMExport: MethodResponse", following an
        // Ext: header.
        cimHeaders.addElement("CIMExport: MethodResponse");
        sendResponse(200, cimHeaders, body.toString());
    }

    /**
     * Sends a response with the given status, the added option headers and no body.
     */
    public void sendError(int status) throws IOException {
        // Headers added earlier through addOption, such as WWW-Authenticate with a 401, go out
        // with this response.
        sendResponse(status, null, "");
    }

    /**
     * Rejects a CIM-XML request with 400 and a CIMError header. The description is logged.
     */
    public void sendCIMXMLError(String cimError, String id, String description, String method)
        throws IOException {
        // The description only reaches the log, and only with DEBUG_XML; the peer sees the status
        // and the CIMError header alone.
        if (GlobalConfig.DEBUG_XML) {
            Log.printlnTransaction("OUT: CIMError " + cimError + " for message " + id
                                   + " (" + method + "): " + description);
        }
        Vector cimHeaders = new Vector();
        cimHeaders.addElement("CIMError: " + cimError);
        sendResponse(400, cimHeaders, "");
    }

    public void close() throws IOException {
        // The flush sits inside try so that the stream is closed even when the flush fails.
        try {
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Writes one complete response. The option headers are cleared afterwards, also when the
     * write fails.
     *
     * @param cimHeaders CIM header lines, prefixed here for M-POST; null for none
     */
    private void sendResponse(int status, Vector cimHeaders, String body) throws IOException {
        try {
            // Content-Length counts UTF-8 bytes, not characters: a body of "é" gives
            // Content-Length: 2.
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            StringBuffer head = new StringBuffer(256);
            head.append(useHTTP11 ? "HTTP/1.1 " : "HTTP/1.0 ");
            head.append(status).append(' ').append(reasonPhrase(status)).append(CRLF);
            // Empty responses leave out Content-Type but still carry Content-Length: 0.
            if (bodyBytes.length > 0) {
                head.append(CONTENT_TYPE).append(CRLF);
            }
            head.append("Content-Length: ").append(bodyBytes.length).append(CRLF);
            // Ext: goes out only for an M-POST that also has CIM headers to prefix.
            if (cimHeaders != null && cimHeaders.size() > 0) {
                if (useMPost) {
                    head.append("Ext:").append(CRLF);
                }
                for (int i = 0; i < cimHeaders.size(); i++) {
                    // Every CIM header gets the ns prefix; for a POST the prefix is empty.
                    head.append(nsPrefix).append((String) cimHeaders.elementAt(i)).append(CRLF);
                }
            }
            // Option headers come after the CIM headers and are never prefixed.
            for (int i = 0; i < options.size(); i++) {
                head.append((String) options.elementAt(i)).append(CRLF);
            }
            // The blank line ends the headers, and the body follows it directly.
            head.append(CRLF);

            // Logged before the write, so the log shows the response even when the write then
            // fails.
            if (GlobalConfig.DEBUG_XML) {
                Log.printlnTransaction("OUT:" + head + body);
            }
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bodyBytes);
            out.flush();
        } finally {
            // Cleared in finally so that headers meant for a failed response cannot go out with
            // the next one.
            options.removeAllElements();
        }
    }

    private static String reasonPhrase(int status) {
        switch (status) {
        case 200: return "OK";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 501: return "Not Implemented";
        // Codes not listed get a generic phrase: 404 gives "Status 404".
        default:  return "Status " + status;
        }
    }
}
