/*
 * Builds one TLS client socket factory and one TLS server socket factory in a static initializer,
 * from the standard javax.net.ssl key-store system properties and an optional trust-manager class
 * named in GlobalConfig. Setup failures are not thrown. They are recorded in two static flags.
 * Every socket-creating method first calls assertValidity, which turns a failed setup into
 * CannotCreateSocketException, so the factories are never used unless setup succeeded.
 */
package org.ralraria.wbemcmd.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

/**
 * This class creates server and client SSLs.
 */
public class JSSESocketProvider extends SocketProvider
{
    private static   SSLSocketFactory sf;
    private static   SSLServerSocketFactory ssf;
    /**
     * Set to false when any exception escapes the static initializer; sf and ssf may then be left
     * null, which is why assertValidity must run before either is used.
     */
    private static   boolean isValid = true;
    /**
     * Set to false only when the configured trust class cannot be loaded, instantiated or cast to
     * X509TrustManager; setup still continues, with tm left null so the context falls back to the
     * default trust managers.
     */
    private static   boolean isValidTM = true;

    static
    {
        try
        {
            String  ksName =
                     System.getProperty("javax.net.ssl.keyStore");
            String  ksPw =
                     System.getProperty("javax.net.ssl.keyStorePassword");
            TrustManager[] tm = null;


	    String trustModule = GlobalConfig.TrustManager;
	    boolean isTrustModule = false;
	    // With no trust class configured, tm stays null and isTrustModule stays false, so sc.init
	    // gets null trust managers and JSSE uses its defaults.
	    if (trustModule != null) {
		try
		{
		    Class cp = Class.forName(trustModule);
		    if (cp == null)
		    {
			Log.println("Failed to load class: " + trustModule);
		    }

		    // Get an instance of the TrustManager class
		    X509TrustManager myCertMgr = (X509TrustManager) cp.newInstance ();
		    tm  = new TrustManager[] {myCertMgr};
		    isTrustModule = true;
		} catch (Exception nie) {
		    Log.println("Unable to initialize trust module -"+trustModule);
		    isValidTM = false;
		}
	    } /* TrustManager non-null */

            SSLContext sc = SSLContext.getInstance("TLS");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

            // Key managers are supplied only when the keyStore property is set and non-empty; the
            // store is read as JKS and the same password unlocks both the store and its keys.
            if (ksName != null && ksName.length() != 0)
            {
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(ksName), ksPw.toCharArray());

                KeyManagerFactory kmf =
                        KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, ksPw.toCharArray());
		if (!isTrustModule)
		    sc.init(kmf.getKeyManagers(), null, sr);
		else
		    sc.init(kmf.getKeyManagers(), tm, sr);
            } else {
		if (!isTrustModule)
		    sc.init(null, null, sr);
		else
		    sc.init(null, tm, sr);
	    }

            sf = sc.getSocketFactory();
            ssf = sc.getServerSocketFactory();
        } catch (Exception exc)
        {
            Log.println("");
            exc.printStackTrace();
            isValid = false;
        }
    }

    //This will throw an exception if the JSSE has
    //not been initialize properly or if the specified TrustManager
    //cant be loaded
    void assertValidity() throws IOException, CannotCreateSocketException {
      // The trust-module failure is checked first, so it is the error reported even when the
      // factories themselves were built.
      if (isValidTM == false) {
         if (GlobalConfig.DEBUG_XML)
	    Log.println("JSSESocketProvider: assertValidity()- Unable to Initialize Specified TrustManager");
	    throw new CannotCreateSocketException ("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED", " Unable to Initialize Specified TrustManager.");
      }

      if (isValid == false) {
         if (GlobalConfig.DEBUG_XML)
	    Log.println("JSSESocketProvider: assertValidity()- SSL Socket Factory Initialization Failed");
	 throw new CannotCreateSocketException ("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED",
	         "SSL Socket Factory Initialization Failed:");
      }

    }

    public String getHTTPType() {
        return ("https");
    }

    public Socket createSocket(InetAddress addr, int port)
        throws IOException, CannotCreateSocketException
    {
        assertValidity();
        return sf.createSocket(addr, port);
    }

    public ServerSocket createServerSocket(int port, int backlog)
            throws IOException, CannotCreateSocketException
    {
        assertValidity();
        SSLServerSocket ss = (SSLServerSocket)
            ssf.createServerSocket(port, backlog);
        // Peers connecting to this server socket must present a certificate, or the TLS handshake
        // fails.
        ss.setNeedClientAuth(true);
        return(ss);
    }

    /*
     * In the JSSE implementation - we have to wrap the regular socket with
     * an SSL socket to enable SSL over it. The underlying socket is closed
     * together with the wrapper.
     *
     */
    public Socket createSocketWrapper(Socket s, String host, int port)
        throws IOException, CannotCreateSocketException
    {
        assertValidity();
        // s is already connected, so host and port here only identify the peer for the TLS
        // session.
        return sf.createSocket(s, host, port, true);
    }}
