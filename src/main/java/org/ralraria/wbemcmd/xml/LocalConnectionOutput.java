/*
 * Sends each CIM-XML request to a local helper program instead of over a socket. Callers build the
 * message with makeHeader and println, then sendRequest starts the program, writes the buffered
 * text to its standard input, parses its standard output as the XML reply and checks its exit
 * status. The message buffer, the child process and its pipes are shared fields. They are reset
 * after every send, so each request runs a fresh process.
 */
package org.ralraria.wbemcmd.xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

public class LocalConnectionOutput implements HTTPOutput {
    /**
     * The constructor makes this path the only element of command, so the program runs with no
     * arguments.
     */
    private static final String WBEMEXEC_COMMAND = "/opt/wbem/bin/wbemexec";
    private int port;
    private String hostName;
    private String authToken = null;
    private String lastMethod;
    private String lastObjectPath;
    /**
     * Collects the request text from makeHeader and println until sendRequest, which empties it
     * after every send, whether it succeeds or fails.
     */
    private StringBuffer message = new StringBuffer(1024);
    private BufferedWriter out = null;
    private InputStream reader = null;
    private InputStream stderrStream = null;
    private Process proc = null;
    private String protocol = "http";
    private int timeout = -1;
    private String[] command = new String[1];
    
    public LocalConnectionOutput() {
        command[0] = WBEMEXEC_COMMAND;
    }
    
    public void setHostAndPort(String ihostName, int iport) {
        port = iport;
        hostName = ihostName;
    }
    
    public void setHostURL(String iProtocol, String iHostName, int iPort) {
        protocol = iProtocol;
        port = iPort;
        hostName = iHostName;
    }
    
    public void setTimeout(int iTimeout) {
        this.timeout = iTimeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void authenticate(String userName, String password) {
    }

    /**
     * Closes the stdin writer and the stdout and stderr streams, then kills the child. An
     * IOException from any close becomes CIM_ERR_FAILED and skips the remaining steps.
     */
    public void close() throws CIMException {
        try {
            if (out != null) {
                out.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (stderrStream != null) {
                stderrStream.close();
            }
            if (proc != null) {
                proc.destroy();
            }
        } catch (IOException ioe) {
            Log.println("Failed to close the connection: " + ioe);
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   ioe.getMessage());
        } finally {
            out = null;
            reader = null;
            proc = null;
        }
    }

    /**
     * Launches the child only while no writer is open and binds its three pipes to the fields. Any
     * launch failure, such as a program that cannot run, is reported as
     * CIMCLIENT_ERR_CONNECTION_FAILED.
     */
    private Writer getWriter() throws CIMException {
        try {
            if (out == null) {
                if (GlobalConfig.DEBUG_XML) {
                    StringBuffer strbuf = new StringBuffer();
                    for (int i = 0; i < command.length; i++) {
                        strbuf.append(command[i]);
                        strbuf.append(" ");
                    }
                    Log.printlnTransaction(
                        "LocalConnectionOutput::getWriter - command=" +
                        strbuf.toString());
                }
                proc = Runtime.getRuntime().exec(command);
                reader = new BufferedInputStream(proc.getInputStream());
                out = new BufferedWriter(
                    new OutputStreamWriter(proc.getOutputStream()));
                stderrStream = new BufferedInputStream(proc.getErrorStream());
            }
            return out;
        } catch(IOException ioe) {
            if (GlobalConfig.DEBUG_XML) {
                Log.println("IO exception: " + ioe.getMessage());
            }
            throw new CIMException(
                CIMException.CIMCLIENT_ERR_CONNECTION_FAILED, ioe.getMessage());
        } catch(Exception e) {
            if (GlobalConfig.DEBUG_XML) {
                Log.println("Exception: " + e.getMessage());
            }
            throw new CIMException(
                CIMException.CIMCLIENT_ERR_CONNECTION_FAILED, e.getMessage());
        }
    }

    public void setMethod(String iMethodName) throws CIMException {
        lastMethod = iMethodName;
    }

    public void setObjectPath(String iObjPath) throws CIMException {
        lastObjectPath = iObjPath;
    }

    public XMLNode sendRequest(String xmlPayload) throws CIMException {
        return sendRequest(xmlPayload, false);
    }
    
    /**
     * Synchronized so that only one send at a time uses the shared buffer and child process.
     */
    private synchronized XMLNode sendRequest(String xmlPayload,
                                             boolean isFeatures)
        throws CIMException {
        getWriter();
        if (xmlPayload != null)
            println(xmlPayload);
        // Adds the closing tags that pair with the header from makeHeader, so callers append only
        // the body.
        println("</MESSAGE></CIM>");
        try {
            if (GlobalConfig.DEBUG_XML) {
                Log.printlnTransaction("Sending request...wbemexec "
                                       + "will add headers");
                Log.printlnTransaction(message.toString());
            }            
            out.write(message.toString());
            out.flush();
            // Closing stdin gives the child end of input, which it needs before it answers.
            out.close();
            out = null;
            if (GlobalConfig.forceYield) {
                Thread.yield();
            }
            // Parsing stdout before waitFor keeps the child from stalling on a full output pipe
            // while this thread waits for it to exit.
            XMLNode ret = parseRequest(reader);
            message.delete(0, message.length());
            reader.close();
            proc.waitFor();
            int exitValue = proc.exitValue();
            // A non-zero exit raises CIMCLIENT_ERR_CONNECTION_FAILED even after a reply was
            // parsed. The message is the child's stderr text, or, for exit code 3 with empty
            // stderr, "wbemexec returned 3".
            if (exitValue != 0) {
                String stderrText = convertStreamToString(stderrStream);
                String msg;
                if (stderrText != null && stderrText.length() > 0) {
                    msg = stderrText;
                } else {
                    msg = "wbemexec returned " + exitValue;
                }
                if (GlobalConfig.DEBUG_XML) {
                    Log.printlnTransaction("IN: Response...");
                    Log.printlnTransaction(msg);
                }
                out = null;
                reader = null;
                stderrStream = null;
                throw new CIMException(
                    CIMException.CIMCLIENT_ERR_CONNECTION_FAILED, msg);
            }
            stderrStream.close();
            return ret;
        } catch (InterruptedException ie) {
            Log.println("Failed to read the response, exception: " + ie);
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   ie.getMessage());
        } catch (IOException ioe) {
            Log.println("Failed to read the response, exception: " + ioe);
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                                   ioe.getMessage());
        } finally {
            // This runs after success and after every failure, so the next request starts with a
            // new process and an empty buffer.
            out = null;
            reader = null;
            stderrStream = null;
            proc = null;
            message.delete(0, message.length());
        }
    }

    public synchronized void println(String s) throws CIMException {
        message.append(s);
        message.append("\n");
    }

    /**
     * Must come first, because sendRequest only appends the closing tags and never writes this
     * opening.
     */
    public void makeHeader(String id) throws CIMException {
        println(HTTPWriter.XML_CIM_HEADER1);
        println(HTTPWriter.XML_CIM_HEADER2);
	println("<MESSAGE ID=\"" + id + "\" PROTOCOLVERSION=\"1.0\">");
    }

    public String getFeatures() throws CIMException {
        return "";
    }
    
    private XMLNode parseRequest(InputStream is) throws IOException {
        return new XMLParse(is).parse();
    }

    /**
     * Appends a newline after each line, so lines "a" and "b" give "a\nb\n" and an empty stream
     * gives "". The stream is closed afterwards.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        BufferedReader in = null;
        StringBuffer buffer = new StringBuffer(256);
 
        try {
            in = new BufferedReader(new InputStreamReader(is));
            String line = in.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append("\n");
                line = in.readLine();
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return buffer.toString();
    }
}
