package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class wraps the plain Socket object to take advantage of the
 * SocketProvider architecture.
 */

public class PlainSocketProvider extends SocketProvider {

    /**
     * Always the plain scheme, matching the unencrypted sockets this provider creates.
     */
    public String getHTTPType() {
	return "http";
    }

    public Socket createSocket(InetAddress addr, int port) 
	throws IOException, CannotCreateSocketException {

	return(new Socket(addr, port));
    }

    /****************************************************************
     * Maker for a server socket, with a backlog
     */
    public ServerSocket createServerSocket(int port, int backlog) 
	throws IOException, CannotCreateSocketException {

	return(new ServerSocket(port, backlog));
    }

    /**
     * Plain sockets cannot wrap an existing connection, so this call always throws.
     */
    public Socket createSocketWrapper(Socket s, String host, int port) 
	throws IOException, CannotCreateSocketException {

	throw (new IOException("Socket Wrapper not supported for plain sockets"));
    }
}
