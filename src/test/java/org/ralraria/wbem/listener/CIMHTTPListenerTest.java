/*
 * Tests a running CIMHTTPListener over real sockets. Each test starts it on a free port with one
 * consumer that writes every delivered indication as a line of text into the received queue. It
 * then sends raw HTTP requests through exchange and checks both the replies and what reached the
 * queue. The cases are POST and M-POST on one kept-alive connection, HTTPS with a client
 * certificate, Basic authorization set through GlobalConfig, refused requests, and a receiver
 * whose reply cannot be written. GlobalConfig fields are static, so tearDown puts them back and
 * stops the listener after each test.
 */
package org.ralraria.wbem.listener;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.xml.Authorizer;

public class CIMHTTPListenerTest {
    /**
     * Headers of a plain POST export request. exchange places them after Content-Length.
     */
    static final String EXPORT = "CIMExport: MethodRequest\r\nCIMExportMethod: ExportIndication\r\n";
    /**
     * The line the consumer in start writes for indication(...). The uint16 PerceivedSeverity
     * arrives as an Integer and the Description as a String.
     */
    static final String DELIVERED = "/cimlistener/x CIM_AlertIndication Description=disk full:String"
        + " PerceivedSeverity=6:Integer";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The listener's consumer adds to this queue and the tests take from it with poll, so a
     * timeout decides when nothing has arrived.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    CIMHTTPListener listener;
    int port;

    /** Accepts admin / secret only. */
    public static class TestAuthorizer implements Authorizer {
        public void init() {
        }

        public boolean authenticate(String user, String password) {
            // Both values must match exactly, so Admin or Secret is refused.
            return user.equals("admin") && password.equals("secret");
        }

        public boolean optionsRequireLogin() {
            return true;
        }
    }

    @After
    public void tearDown() throws Exception {
        // These are static settings that the authorization test turns on. Resetting them keeps
        // them from carrying over into later tests.
        GlobalConfig.requireAuthorization = false;
        GlobalConfig.basicAuthModule = null;
        if (listener != null)
            listener.stop();
    }

    @Test
    public void deliversIndicationsOverHttpIncludingKeepAliveAndMPost() throws Exception {
        start(false);
        try (Socket s = connect()) {
            // The Man header declares the extension prefix 73, so the CIMExport headers of the
            // M-POST carry that prefix.
            String mpost = "Man: http://www.dmtf.org/cim/mapping/http/v1.0 ; ns=73\r\n"
                + "73-CIMExport: MethodRequest\r\n73-CIMExportMethod: ExportIndication\r\n";
            // A POST, an M-POST and a POST again on one kept-alive connection
            for (int id = 1001; id <= 1003; id++) {
                // Only the second request, id 1002, is sent as M-POST.
                boolean m = id == 1002;
                String reply = exchange(s, m ? "M-POST /cimlistener/x" : "POST /cimlistener/x", m ? mpost : EXPORT,
                                        indication(id, "ExportIndication"));
                assertTrue(reply, reply.startsWith("HTTP/1.1 200 ") && reply.contains("<MESSAGE ID=\"" + id + "\"")
                           && reply.contains("<EXPMETHODRESPONSE NAME=\"ExportIndication\">"));
                // An empty Ext header appears in the reply exactly when the request was an M-POST.
                assertEquals(reply, m, reply.contains("\r\nExt:\r\n"));
                // The CIMExport header of the reply uses the 73- prefix for M-POST and no prefix
                // for POST.
                assertTrue(reply, reply.contains(m ? "\r\n73-CIMExport: MethodResponse\r\n" : "\r\nCIMExport: MethodResponse\r\n"));
                // Waits up to five seconds for the consumer. If nothing arrives, poll returns null
                // and the comparison fails.
                assertEquals(DELIVERED, received.poll(5, TimeUnit.SECONDS));
            }
        }
        // The listener is stopped here and the field cleared so tearDown skips it. Binding a new
        // ServerSocket on the same port then succeeds only if the listener released it.
        listener.stop();
        listener = null;
        new ServerSocket(port).close();
    }

    @Test
    public void deliversAnIndicationOverHttps() throws Exception {
        // A secure listener whose provider cannot be loaded must not serve plain HTTP instead.
        String provider = GlobalConfig.httpsSocketProvider;
        // A class name that cannot be loaded.
        GlobalConfig.httpsSocketProvider = "no.such.SocketProvider";
        try {
            // A secure listener on port 0 must throw CIMException instead of starting.
            new CIMHTTPListener(0, true).start();
            fail("a secure listener without its provider must not start");
        } catch (CIMException expected) {
        } finally {
            // The real provider is put back even when the assertion fails, so the HTTPS part below
            // can load it.
            GlobalConfig.httpsSocketProvider = provider;
        }
        String ks = new File(tmp.getRoot(), "ks.jks").getPath();
        // keytool from the running JDK makes a self-signed RSA key pair for CN=localhost. The same
        // file serves as both key store and trust store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-alias", "listener", "-keystore", ks, "-storepass", "changeit", "-keypass",
            "changeit", "-dname", "CN=localhost", "-validity", "2")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits at most 60 seconds. A timeout or a non-zero exit fails the test.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        // JSSESocketProvider reads these when it is first loaded, by the start() below.
        System.setProperty("javax.net.ssl.keyStore", ks);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", ks);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            start(true);
        } finally {
            // The properties are cleared even if start throws, so later tests do not see them.
            for (String p : new String[] {"keyStore", "keyStorePassword", "trustStore", "trustStorePassword"})
                System.clearProperty("javax.net.ssl." + p);
        }
        // The listener asks for a client certificate: the sender presents the same one.
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        // The client sends the key from the same keystore and trusts the same self-signed
        // certificate, so each side accepts the other.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        try (Socket s = context.getSocketFactory().createSocket("127.0.0.1", port)) {
            // A five second read timeout makes a stuck handshake or reply fail instead of hang.
            s.setSoTimeout(5000);
            String reply = exchange(s, "POST /cimlistener/x", EXPORT, indication(1001, "ExportIndication"));
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 ") && reply.contains("<MESSAGE ID=\"1001\""));
        }
        assertEquals(DELIVERED, received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void deliversOnlyWithTheRightBasicCredentials() throws Exception {
        // Turns on authorization with TestAuthorizer, loaded by its class name.
        GlobalConfig.requireAuthorization = true;
        GlobalConfig.basicAuthModule = TestAuthorizer.class.getName();
        start(false);
        // Three tries, each on a new connection: no header, a wrong password, and the right one.
        for (String credentials : new String[] {null, "admin:wrong", "admin:secret"}) {
            String headers = EXPORT;
            if (credentials != null)
                headers += "Authorization: Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)) + "\r\n";
            try (Socket s = connect()) {
                String reply = exchange(s, "POST /cimlistener/x", headers, indication(1001, "ExportIndication"));
                // Only the right pair gets 200. The others get 401 with a Basic challenge.
                if ("admin:secret".equals(credentials))
                    assertTrue(reply, reply.startsWith("HTTP/1.1 200 "));
                else
                    assertTrue(reply, reply.startsWith("HTTP/1.1 401 ")
                               && reply.contains("\r\nWWW-Authenticate: Basic"));
            }
        }
        // Header names in lower case are as good: the credentials count and the connection closes.
        try (Socket s = connect()) {
            // Lower-case authorization and connection headers, with the right credentials.
            String reply = exchange(s, "POST /cimlistener/x", EXPORT + "authorization: Basic "
                                    + Base64.getEncoder().encodeToString("admin:secret".getBytes(UTF_8))
                                    + "\r\nconnection: close\r\n", indication(1002, "ExportIndication"));
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 "));
            // read returning -1 shows that the listener closed the connection after replying, as
            // connection: close asked.
            assertEquals(-1, s.getInputStream().read());
        }
        // Only the third and the fourth request are delivered.
        assertEquals(DELIVERED, received.poll(5, TimeUnit.SECONDS));
        assertEquals(DELIVERED, received.poll(5, TimeUnit.SECONDS));
        // 200 ms of silence shows that no refused request was delivered late.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rejectsBadRequestsWithoutDeliveringThem() throws Exception {
        start(false);
        try {
            // start already added a consumer, and the listener refuses a second one.
            listener.addConsumer((context, destination, indication) -> received.add("second"));
            fail("a second consumer must be refused");
        } catch (CIMException expected) {
        }
        // The exact reply for an invalid export request: 400, an empty body and the CIMError
        // header.
        String notValid = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nCIMError: request-not-valid\r\n\r\n";
        try (Socket s = connect()) {
            // The method named in the body is not ExportIndication.
            assertEquals(notValid, exchange(s, "POST /bad", EXPORT, indication(1001, "ExportSomething")));
            // Well-formed XML whose root element is not CIM.
            assertEquals(notValid, exchange(s, "POST /bad", EXPORT, "<?xml version=\"1.0\"?><NOTCIM/>"));
            // An empty body gets 200, and the connection stays open for the next request.
            assertTrue(exchange(s, "POST /bad", EXPORT, "").startsWith("HTTP/1.1 200 "));
            // The body is valid, but the CIMExportMethod header names another method.
            assertEquals(notValid, exchange(s, "POST /bad", "CIMExport: MethodRequest\r\nCIMExportMethod: Other\r\n",
                                            indication(1002, "ExportIndication")));
            // The next request on this socket worked after each earlier 400, but after this
            // refusal the listener closes the connection.
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = connect()) {
            // GET gets 501, and the connection is then closed.
            assertTrue(exchange(s, "GET /bad", "", "").startsWith("HTTP/1.1 501 "));
            assertEquals(-1, s.getInputStream().read());
        }
        // None of the refused requests reached the consumer.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closesTheConnectionWhenTheReplyCannotBeWritten() throws Exception {
        final byte[] body = indication(1001, "ExportIndication").getBytes(UTF_8);
        final byte[] request = ("POST /cimlistener/x HTTP/1.1\r\nContent-Length: " + body.length + "\r\n" + EXPORT + "\r\n"
                                + new String(body, UTF_8)).getBytes(UTF_8);
        // A socket that is never connected. Its input is one complete request held in memory, and
        // every write to its output throws, as when the peer has gone.
        Socket peerGone = new Socket() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(request);
            }

            public OutputStream getOutputStream() {
                return new OutputStream() {
                    public void write(int b) throws IOException {
                        throw new IOException("Broken pipe");
                    }
                };
            }
        };
        // run is called on the test thread, so the receiver has finished when it returns. The
        // listener passed to it is never started.
        new ThreadedIndReceiver(peerGone, new CIMHTTPListener(0)).run();
        // After the failed write, the receiver must have closed the socket.
        assertTrue(peerGone.isClosed());
    }

    private void start(boolean https) throws Exception {
        // Asks the system for a free port and closes it again so the listener can bind that port
        // number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        listener = new CIMHTTPListener(port, https);
        // The consumer renders the destination, the class name and each property as
        // name=value:JavaType, then queues the line.
        listener.addConsumer((context, destination, indication) -> {
            CIMInstance instance = (CIMInstance) indication.getSource();
            StringBuilder text = new StringBuilder(destination + " " + instance.getClassName());
            for (Object o : instance.getProperties()) {
                Object value = ((CIMProperty) o).getValue().getValue();
                text.append(' ').append(((CIMProperty) o).getName()).append('=').append(value)
                    .append(':').append(value.getClass().getSimpleName());
            }
            received.add(text.toString());
        });
        listener.start();
    }

    private Socket connect() throws IOException {
        // A five second read timeout makes a missing reply fail the test instead of hanging it.
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        return s;
    }

    static String indication(int id, String method) {
        // An export request body: one SIMPLEEXPREQ whose EXPMETHODCALL is named by method and
        // carries one CIM_AlertIndication. The message ID lets a reply be matched to its request.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
            + "<MESSAGE ID=\"" + id + "\" PROTOCOLVERSION=\"1.0\"><SIMPLEEXPREQ>\n<EXPMETHODCALL NAME=\""
            + method + "\"><EXPPARAMVALUE NAME=\"NewIndication\">\n<INSTANCE CLASSNAME=\"CIM_AlertIndication\">\n"
            + "<PROPERTY NAME=\"Description\" TYPE=\"string\"><VALUE>disk full</VALUE></PROPERTY>\n"
            + "<PROPERTY NAME=\"PerceivedSeverity\" TYPE=\"uint16\"><VALUE>6</VALUE></PROPERTY>\n"
            + "</INSTANCE></EXPPARAMVALUE></EXPMETHODCALL></SIMPLEEXPREQ></MESSAGE></CIM>";
    }

    /** Sends one request and returns the whole response: status line, headers and body. */
    static String exchange(Socket s, String requestLine, String headers, String body) throws IOException {
        byte[] content = body.getBytes(UTF_8);
        OutputStream out = s.getOutputStream();
        // Content-Length counts the UTF-8 bytes of the body, not its characters. The headers end
        // with an empty line.
        out.write((requestLine + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/xml; charset=\"utf-8\"\r\n"
                   + "Content-Length: " + content.length + "\r\n" + headers + "\r\n").getBytes(UTF_8));
        out.write(content);
        out.flush();
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time until the blank line, so no body byte is taken with the head.
        // Each byte becomes one char, which suits ASCII headers.
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            // If the connection closes early, this throws with the text read so far instead of
            // looping.
            if (c < 0)
                throw new EOFException("connection closed after: " + head);
            head.append((char) c);
        }
        // The match is case-sensitive. Without the header, the body is read as empty.
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
        byte[] reply = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
        // readFully blocks until exactly the announced number of bytes has arrived or the socket
        // read times out.
        new DataInputStream(in).readFully(reply);
        return head + new String(reply, UTF_8);
    }
}
