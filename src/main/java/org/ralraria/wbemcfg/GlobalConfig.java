package org.ralraria.wbemcfg;

/**
 * Process-wide settings. Every field is public and static so an application can change it before
 * the classes that read it are used; the socket providers and HTTPReader read some of them once,
 * when they are first loaded.
 */
public class GlobalConfig {

    /** Enables the diagnostic output written through Log. */
    public static boolean DEBUG_XML = false;

    /** Class name of the SocketProvider used for plain http connections. */
    public static String httpSocketProvider = "org.ralraria.wbemcmd.xml.PlainSocketProvider";

    /** Class name of the SocketProvider used for https connections. */
    public static String httpsSocketProvider = "org.ralraria.wbemcmd.xml.JSSESocketProvider";

    /** Maximum number of concurrent handler threads; HTTPReader allows ten times this many readers. */
    public static int maxThreadCounter = 10;

    /** When true, every request must carry valid Basic credentials. */
    public static boolean requireAuthorization = false;

    /** Class name of the Authorizer that checks Basic credentials; null when none is configured. */
    public static String basicAuthModule = null;

    /** Class name of an X509TrustManager for the JSSE provider; null uses the default one. */
    public static String TrustManager = null;

    /** When true, the local connection yields the thread after handing a request to wbemexec. */
    public static boolean forceYield = false;
}
