package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

/**
 * A HTTP stream reader
 *
 * This class wraps the input stream and preprocesses the HTTP headers
 * so  that header parameters like amount of data to be read  can be
 * determined.
 *
 */

public class HTTPReader extends InputStream {
    /**
     * No comment.
     */
    private static HTTPCounter globalCount
        = new HTTPCounter(GlobalConfig.maxThreadCounter * 10);

    private static int HTTP_VER_BAD = 0;
    private static int HTTP_VER_10  = 1;
    private static int HTTP_VER_11  = 2;

    private XMLParse xml;
    private InputStream in;

    /**
     * The requested Protocol name
     */
    private String  reqProtocol = null;


    /**
     * The requested URL
     */
    private String  reqURL = null;

    /**
     * Should the connection be dropped for this request?
     */
    private boolean forceClose = false;


    /**
     * Vector of unprocessed headers
     */
    private Vector headers = new Vector();


    /**
     * amount of data in the buffer
     */
    private int bufSize = 0;

    /**
     * position of the next char to be read
     */
    private int bufPos = 0;

    /*
     * True if the request is a HTTP/1.1 request
     */
    private boolean http11Request = true;

    /*
     * True if M-POST request
     */
    private boolean mPostRequest = false;

    /*
     * The received extension header - applicable only for M-POST requests
     */
    private String mPostExtnheader = null;

    private int maxBufSize = 8192;

    /**
     * This buffer has enough room for a single I/O read
     */
    private byte [] inputBuf = new byte[maxBufSize];

    /**
     * Some rapid string processing needs a buffer of this size
     */
    static int copyBufferSize = 8192;

    /**
     * Copy buffer
     */
    byte [] copyBuffer = new byte[copyBufferSize];

    /**
     * Define a valid http version for the request or http type for reply
     */
    int httpVersion = HTTP_VER_BAD;

    /**
     * content-length is max size of input inputStream will handle.
     * this is string separately to handle 'illegal' content length
     * header formats
     */
    String  contentLength = null;

    /**
     * The amount of input remaining
     */
    int length = 0;

    /*
     * HTTP Authorization realm
     */
    String realm = "";

    Authorizer authorizer = null;


    /**
     * Create a new HTTP stream
     *
     * @param socket The socket to read from
     * @param hostName Host name used for the authorization realm
     * @param portNo Port number used for the authorization realm
     */
    public HTTPReader (Socket socket, String hostName, int portNo)
        throws IOException
    {
        in = socket.getInputStream ();
        xml = new XMLParse (this);

        // The realm "host:port" is sent in the WWW-Authenticate challenge.
        realm = hostName + ":" + portNo;
    }

    public HTTPReader (Socket socket)
        throws IOException
    {
        in = socket.getInputStream ();
        xml = new XMLParse (this);
    }

    /**
     * @return true if this request can cause the connection to be closed
     */
    public boolean isForceClose ()
    {
        return forceClose;
    }

    /**
     * @return Vector of unprocessed HTTP headers
     */
    public Vector getHeaders ()
    {
        return headers;
    }

    /**
     * Look for a given HTTP header value
     *
     * @return true if found
     */
    public boolean lookupHeader (String headerName, String headerValue)
    {
        for (int i = 0; i < headers.size (); i++)
            {
                String header = (String) headers.elementAt (i);

                // Only "Name: value" with one colon and a space is matched. The whole value is
                // compared case-insensitively.
                int colonBlank = header.indexOf (": ");
                if (colonBlank != -1)
                    {
                        String name = header.substring (0, colonBlank);
                        // A two-digit "NN-" prefix is ignored, so "73-CIMOperation" matches
                        // "CIMOperation".
                        if (name.equalsIgnoreCase (headerName)
                            || (Character.isDigit (name.charAt (0))
                                && Character.isDigit (name.charAt (1))
                                && (name.charAt (2) == '-')
                                && name.substring(3).equalsIgnoreCase(headerName)))
                            {
                                String value = header.substring (colonBlank+2);
                                if (value.equalsIgnoreCase (headerValue)) {
                                    return true;
                                }
                            }
                    }
            }
        return false;
    }

    public String getRequestURL() {
          return reqURL;
    }

    public boolean isHTTP11Request() {
          return http11Request;
    }

    public boolean isMPostRequest() {
          return mPostRequest;
    }

    public String getMPostExtnHeader() {
          return mPostExtnheader;
    }

    /**
     * Parse the HTTP XML.  After this point, valid data can be read from
     * the HTTP.  The return value is null if the XML contains no useful data.
     *
     * @param returnedHeaders headers to be appended to the outgoing request
     * @param isAResponse If true, the XML is a response
     *
     * @return The request
     *
     * @throws IOException If reading from the socket fails
     * @throws HTTPException If the request or response is not acceptable
     */
    public XMLNode parseRequest (Vector returnedHeaders, boolean isAResponse)
        throws java.io.IOException, HTTPException, InstantiationError
    {
        boolean isbody = false;

        // Reset the per-request state
        forceClose = false;
        // Dropping the buffer count means the next readLine starts with a fresh socket read. Body
        // bytes that arrived with the headers are kept in inputBuf and served first by read.
        bufSize = 0;
        bufPos = 0;
        length = 0;
	contentLength = null;
	mPostRequest = false;
	mPostExtnheader = null;

	boolean authenticated = false;

	String requestedRealm  = "";

        if (GlobalConfig.DEBUG_XML) {
           Log.startTransaction();
        }


        /*
         * Step 1: Get all the lines
         */
        {
            headers.removeAllElements ();

	    String line;
            // Skip all blank lines
            while (true) {
                // Blank lines before the request line are skipped. The loop ends on a non-empty
                // line or on the IOException thrown at end of stream.
                line = readLine (in);
                if (GlobalConfig.DEBUG_XML) {
                    Log.printlnTransaction("IN:" + line);
                }
                if ((line != null) && (line.length() > 0)) break;
            }


            // Exactly three tokens are accepted: method, URL and protocol for a request, or
            // version, status code and reason for a response. Any other count falls to the default
            // case.
            String [] tokens  = Utils.splitStr (line);

            switch (tokens.length)
                {
                case 3:

                    // For a response, tokens[1] is the status code and is stored as reqURL.
                    reqURL = tokens[1];
                    reqProtocol = tokens[2];
		    if (!isAResponse) {
			if (tokens[2].equalsIgnoreCase ("HTTP/1.0")) {
			    httpVersion = HTTP_VER_10;
			    http11Request = false;
			    if (GlobalConfig.DEBUG_XML) {
				Log.printlnTransaction("IN: handling a HTTP 1.0 request");
			    }
			} else if (tokens[2].equalsIgnoreCase ("HTTP/1.1")) {
			    httpVersion = HTTP_VER_11;
			    if (GlobalConfig.DEBUG_XML) {
				Log.printlnTransaction("IN: handling a HTTP 1.1 request");
			    }
			    http11Request = true;
			}
                    }

                    // Now process the headers

                    while (true)
                        {
                            line = readLine (in);

                            if ((line == null) || (line.length() == 0)) break;

                            if (GlobalConfig.DEBUG_XML) {
                            Log.printlnTransaction("IN:"+line);
                            }
                            int colonBlank = line.indexOf (": ");
                            if (colonBlank != -1)
                                {
                                    String name = line.substring (0, colonBlank);
                                    // Names are matched by substring after lowercasing, in a fixed
                                    // order. A name containing "content-length", "authorization"
                                    // or "connection" is consumed and never stored in headers, so
                                    // lookupHeader cannot find it.
                                    String kludge = name.toLowerCase ();

				    int index = kludge.indexOf ("content-length");
				    if (index != -1)
					// Process the content length.
					contentLength = line.substring (colonBlank+2);
				    else {
					// Process for other headers here
					index = kludge.indexOf ("authorization");
					if (index != -1) {
					    // Login here.
					    String authorized = line.substring (colonBlank+2);
					    // If we are configured to check permissions....
					    if (GlobalConfig.requireAuthorization) {
						// do it
					        authenticated = performBasicAuthentication(authorized);
					    }
					}
					else {
					    index = kludge.indexOf("connection");
					    if (index != -1) {
						// Shall we force close
						if (line.substring(colonBlank + 2)
						    .indexOf("close") != -1) {
						    forceClose = true;
						}
					    }
					    else {
						//Is this a Man or Opt request
						index = kludge.indexOf("man");
						if (index != -1) {
						    if (line.substring(colonBlank + 2)
							.indexOf("ns=") != -1) {
							mPostExtnheader = line;
						    }
						}
						// Both "man" and "opt" are tested, and the last matching line whose value
						// contains "ns=" wins. That line is also kept in headers.
						index = kludge.indexOf("opt");
						if (index != -1) {
						    if (line.substring(colonBlank + 2)
							.indexOf("ns=") != -1) {
							mPostExtnheader = line;
						    }
						}
						headers.addElement (line);
					    }
					}
				    }
                                }
                        }

		    if (isAResponse) {
			// Never close in an error
			if (tokens[1].equals ("400"))
			    {
				if (GlobalConfig.DEBUG_XML)
				    Log.println ("HTTPException: This is a BAD request(400) ");
				throw new HTTPException ("HTTP_ERR_BAD_REQUEST", 400);
			    }

			// Method Not Implemented?
			if (tokens[1].equals ("501") || tokens[1].equals ("510"))
			    {
				if (GlobalConfig.DEBUG_XML)
				    Log.println ("HTTPException: Method Not Implemented(501) or Not Extended(510)");
				throw new HTTPException ("HTTP_ERR_NOT_IMPLEMENTED", 501);
			    }

			// Login failed?
			if (tokens[1].equals ("401")) {
			    // Flush the input on a 401
 			    while (available() > 0) {
				byte trash[] = new byte[available()];
				read(trash, 0, trash.length);
			    }
			    throw new HTTPException ("HTTP_ERR_AUTHENTICATE", 401);
			}
            // Record the HTTP version used
            if (tokens[0].equalsIgnoreCase ("HTTP/1.0")) {
                httpVersion = HTTP_VER_10;
                http11Request = false;
                if (GlobalConfig.DEBUG_XML) {
                    Log.printlnTransaction("IN: handling a HTTP 1.0 response");
                }
            } else if (tokens[0].equalsIgnoreCase ("HTTP/1.1")) {
                httpVersion = HTTP_VER_11;
                if (GlobalConfig.DEBUG_XML) {
                    Log.printlnTransaction("IN: handling a HTTP 1.1 response");
                }
                http11Request = true;
            }
		    } else { // !isAResponse

			// Check if it is an OPTIONS request
			if (tokens[0].equalsIgnoreCase ("OPTIONS") && contentLength == null) {
			    if (!authenticated && optionsRequireLogin()) {
				returnedHeaders.addElement ("WWW-Authenticate: Basic \"" + realm + "\"");
				throw new HTTPException ("HTTP_ERR_AUTHENTICATE", 401);
			    }

			    throw new HTTPException ("HTTP_ERR_OPTIONSREQUESTED", 202);
			}

                        // Only POST and M-POST go on. Any other method closes the connection with
                        // 501.
                        if (tokens[0].equalsIgnoreCase("M-POST"))
                            mPostRequest = true;
                        else if (!tokens[0].equalsIgnoreCase("POST")) {
                            if (GlobalConfig.DEBUG_XML) {
			        Log.println ("Invalid HTTP request");
                            }

			    forceClose = true;
		            throw new HTTPException ("HTTP_ERR_NOT_IMPLEMENTED", 501);
                        }
		    }

		    // This check comes after the method check, so an unknown method gets 501 even if the
		    // version is also bad.
		    if (httpVersion == HTTP_VER_BAD) {
			throw new HTTPException ("HTTP_ERR_UNKNOWN", 400);
		    }

		    // Requests must be authenticated when authorization is required
                    if (!isAResponse && !authenticated && GlobalConfig.requireAuthorization) {
			returnedHeaders.addElement ("WWW-Authenticate: Basic \"" + realm + "\"");
			throw new HTTPException ("HTTP_ERR_AUTHENTICATE", 401);
                    }

		    if (httpVersion == HTTP_VER_11 || httpVersion == HTTP_VER_10) {
			// Without Content-Length the body runs to end of stream, so the connection cannot be
			// reused.
			if (contentLength == null) {
			    // No size specified: close this connection
			    // after reading all data
			    forceClose = true;
			} else {
			    // parseInt accepts only a plain decimal int, e.g. "120". A zero length means no
			    // body, so null is returned.
			    length = Integer.parseInt (contentLength);
			    if (length == 0) {
                                return null;
			    }
			}
		    }

                    if (GlobalConfig.DEBUG_XML) {
                        Log.printlnTransaction("IN: (fetching body)");
                    }

                    // OPTIONS with a Content-Length still ends here with 202.
                    if (tokens[0].equalsIgnoreCase("OPTIONS")) {
                        throw new HTTPException ("HTTP_ERR_OPTIONSREQUESTED", 202);
                    } else if ((httpVersion == HTTP_VER_11)
                               || (httpVersion == HTTP_VER_10)) {
                        // The parser pulls the body through this stream's read methods.
                        XMLNode node =  xml.parse();

                        return node;

                    } else {
                        throw new HTTPException ("HTTP_ERR_UNKNOWN", 400);
                    }
                default:
                    forceClose = true;
                    if (GlobalConfig.DEBUG_XML)
                        Log.println ("HTTPException: HTTP Method Not Implemented (500) ");
                    throw new HTTPException ("HTTP_ERR_NOT_IMPLEMENTED", 501);
                }
        }


    }

    /**
     * Buffered bytes are served first. Without Content-Length, reads pass through to the socket
     * until end of stream. With it, reads stop at length; e.g. with Content-Length 100 and 30
     * bytes buffered, the first call returns 30, leaving length 70 for the socket.
     */
    public int read (byte[] b, int off, int len)
        throws IOException
    {
        if (GlobalConfig.DEBUG_XML)
            Log.printlnTransaction("IN: message body reads: bufPos=" + bufPos + " bufSize=" + bufSize + " Want=" + len);

	// Special case if no content length was given
	if (contentLength == null) {
	    if (bufSize > 0) {
		int i, j;
		int newlen = len;
		if (newlen > bufSize) newlen = bufSize;

		for (j = 0, i = bufPos; j < newlen; j++, i++) {
		    b[off + j] = inputBuf[i];
		}
		bufSize -= j;
		bufPos = i;

		if (GlobalConfig.DEBUG_XML)
		    Log.printlnTransaction("IN (BODY CACHE with no content len):" + new String (b, off, j));

		return j;
	    }

	    int cnt = in.read (b, off, len);
	    if (GlobalConfig.DEBUG_XML) {
		Log.printlnTransaction("IN with no content len read length=" + cnt);
                if (cnt >= 0) {
                    Log.printlnTransaction("IN with no content len :" + new String (b, off, cnt));
                }
            }
	    return cnt;

	}
        if (bufSize > 0) {
            int i, j;
            int newlen = len;
            if (newlen > bufSize) newlen = bufSize;

            for (j = 0, i = bufPos; j < newlen; j++, i++) {
                b[off + j] = inputBuf[i];
            }
            bufSize -= j;
            bufPos = i;

            // Buffered body bytes count against Content-Length too.
            length -= j;

            if (GlobalConfig.DEBUG_XML)
                Log.printlnTransaction("IN (BODY CACHE):" + new String (b, off, j));

            return j;
	}
        if (GlobalConfig.DEBUG_XML)
            Log.printlnTransaction("remaining characters to read :"+length);

        if (len > length)
            len = length;

        // Returning -1 once Content-Length bytes are consumed keeps the parser from reading into
        // the next request on the same connection.
        if (len == 0) {
            return -1;
        }

        int cnt = in.read (b, off, len);
        if (cnt < 0)
            return cnt;

        length -= cnt;
        if (GlobalConfig.DEBUG_XML)
            Log.printlnTransaction("IN :"+new String (b, off, cnt));
        return cnt;
    }

    /**
     * Pass through to socket
     */
    public int available ()
        throws IOException
    {
        // Buffered bytes count as available.
        return in.available () + bufSize;
    }


    /**
     * No-op
     */
    public void close ()
        throws IOException
    {
        /*
          The socket input is not closed here
        */
    }

    /**
     * No-op
     */
    public synchronized void mark(int readlimit)
    {
    }

    /**
     * Mark is not supported
     */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Read a single byte
     */
    public int read ()
        throws IOException
    {
        if (GlobalConfig.DEBUG_XML)
            Log.printlnTransaction("IN: read single byte, bufsize = "+bufSize);
        if (bufSize > 0) {
            bufSize--;
            length--;
            return inputBuf[bufPos++] & 0xFF;
        } else {
            // When the buffer is empty it is refilled from the socket. End of stream throws, so -1
            // follows only a 0-byte read.
            readIntoBuffer (in);

            if (bufSize == 0)
                return -1;

            bufSize--;
            length--;
            return inputBuf[bufPos++] & 0xFF;
        }
    }

    /**
     * noop
     */
    public synchronized void reset()  throws IOException
    {
    }

    public long skip(long n)  throws IOException
    {
	/* Nothing is consumed; n is reported as skipped */
	return n;
    }

    /*
     * Return the Authorizer if it has been set
     */
    public Authorizer getAuthorizer() {
        return(authorizer);
    }


    /**
     * A read at end of stream throws instead of returning -1. A header read therefore never yields
     * a partial request silently.
     */
    private void readIntoBuffer (InputStream in)
        throws IOException
    {
        // Use the buffer, do not update thread count
        bufPos = 0;
        bufSize = in.read (inputBuf, 0, maxBufSize);
        if (bufSize < 0) {
            if (GlobalConfig.DEBUG_XML)
                Log.printlnTransaction ("HTTPReader:socket read failed, no data");

            bufSize = 0;
            throw new IOException ("IO terminated in HTTP headers");
        }
    }

    /**
     * Read a line of the HTTP header.  HTTP uses \r\n as a field delimiter
     *
     * @param in The input stream
     *
     * @return A String of the line or NULL if no data
     *
     * @exception java.io.IOException Something bad happened
     */
    private String readLine (InputStream in)
        throws IOException
    {
        int i = 0;
        char buf;

        while (true)
            {
                // Only a 0-byte read can leave bufSize 0 here, because end of stream throws inside
                // readIntoBuffer.
                if (bufSize == 0)
                    {
                        // Use the buffer, do not update thread count
                        readIntoBuffer (in);

                        if (bufSize == 0)
                            break;
                    }

                buf = (char) inputBuf[bufPos++];
                bufSize--;

                // A line ends at \n alone. Any \r in the line is dropped wherever it appears.
                if (buf == '\n')
                    break;

                // Carriage returns are dropped; \n ends the line
                if (buf == '\r')
                    continue;

                // Lines longer than copyBuffer (8192 bytes, not counting \r) are rejected.
                if (i >= copyBuffer.length) {
                    if (GlobalConfig.DEBUG_XML)
                        Log.printlnTransaction ("HTTPReader:header line exceeds " + copyBuffer.length + " bytes");
                    throw new IOException ("HTTP header line too long");
                }

                copyBuffer[i++] = (byte) buf;
            }

        // An empty line returns null, which both callers treat as blank, i.e. the end of headers.
        if (i == 0)
            return null;

        return new String (copyBuffer, 0, i);
    }

    /*
     * Load the WBEM Authorization class
     *
     */
    private void loadAuthorizer()
    {
        // The authorizer is loaded once. On failure it stays null and the next call tries again.
        if (authorizer == null) {
            // The class must implement Authorizer and have an accessible no-argument constructor.
            // init runs once, after construction.
            String authenticationModule = GlobalConfig.basicAuthModule;
            try
            {
                // Get the class object
                Class cp = Class.forName(authenticationModule);
                if (cp == null) {
                    Log.println("Failed to load class:" + authenticationModule);
                }

                // Get an instance of the authenticator class
                authorizer = (Authorizer) cp.newInstance ();

                authorizer.init();

                return;
            }
            catch (InstantiationException ie)
            {
                Log.println ("failed to instantiate " + ie);
            }
            catch (IllegalAccessException ie)
            {
                Log.println ("failed to instantiate (IllegalAccessException) " + ie);
            }
            catch (ClassNotFoundException cfe)
            {
                Log.println ("failed to load provider for " + authenticationModule);
            }

        } // end if authorizer
    }

    /**
     * Use a very simple Base 64 decoder for this
     *
     * @param info HTTP Headers
     *
     * @return true if authorized
     */
    private boolean performBasicAuthentication (String info)
    {
        // "Basic" is searched anywhere in the value. The credentials start 6 characters later,
        // after "Basic" and one space.
        int index = info.indexOf ("Basic");
        if (index == -1)
            {
                return false;
            }

        String cookie = info.substring (index+6);

        // Decode!
        Base64Decoder b;
        String decoded;
        try {
            b = new Base64Decoder(cookie);
            decoded = b.processString();
        }
        catch (Base64FormatException e) {
            Log.println ("Invalid BASE64 encoding of credentials");
            return false;
        }

        // The credentials are split at the first colon, and both parts must be non-empty. "a:b:c"
        // gives name "a" and password "b:c"; ":x" and "a:" are rejected.
        int icolon = decoded.indexOf (':');
        if (icolon <= 0 || (icolon+1) >= decoded.length())
            {
                Log.println ("Invalid credentials syntax");
                return false;
            }

        String name = decoded.substring (0, icolon);
        String password = decoded.substring (icolon+1);

        // ----------------------------- Authorizer Logic --------

        // Load it if we havent before
        if (authorizer == null) {
            loadAuthorizer();
        }

        // Loading failed, no module to authenticate with
        if (authorizer == null) {
            Log.println ("Authorization module not found");
            return false;
        }

        return authorizer.authenticate(name, password);
    }

    private boolean optionsRequireLogin()
    {
        // Load it if we havent before
        if (authorizer == null) {
            loadAuthorizer();
        }

        // Loading failed, no module to ask
        if (authorizer == null) {
            Log.println ("Authorization module not found");
            return false;
        }

        return authorizer.optionsRequireLogin();
    }
}
