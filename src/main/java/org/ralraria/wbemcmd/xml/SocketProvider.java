/*
 * Declares the factory contract that HTTP connection code uses to obtain client sockets, listening
 * server sockets, and sockets layered over an existing connection; concrete subclasses decide how
 * each is built.
 */
package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Abstract factory for the client, server and wrapper sockets
 * used by the HTTP connections.
 */

public abstract class SocketProvider {
    private static SocketProvider sp = null;
	
    public static SocketProvider getProvider() {
	return(sp);
    }

    public abstract String getHTTPType();

    public abstract Socket createSocket(InetAddress addr, int port) 
	throws IOException, CannotCreateSocketException;

    public abstract ServerSocket createServerSocket(int port, int backlog) 
	throws IOException, CannotCreateSocketException;

    /**
     * Layers a new socket over an already connected one for the given host and port; the plain
     * provider rejects this with an IOException.
     */
    public abstract Socket createSocketWrapper(Socket s, String host, 
						  int port) 
	throws IOException, CannotCreateSocketException;
}
