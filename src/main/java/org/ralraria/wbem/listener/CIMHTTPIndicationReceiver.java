/*
 * Runs the listener's accept loop on its own thread and hands each accepted connection, with the
 * owning listener, to a new ThreadedIndReceiver thread, so connections are served in parallel.
 */
package org.ralraria.wbem.listener;

import java.net.ServerSocket;
import java.net.Socket;

import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

class CIMHTTPIndicationReceiver extends Thread 	{
	  CIMHTTPListener cl = null;
	  ServerSocket ss = null;
	  
	  public CIMHTTPIndicationReceiver(ServerSocket sock, CIMHTTPListener ccl) 	{
		  ss = sock;
		  cl = ccl;
	  }
	  
	  public void run() {
	    try {
	    	while(true) {
	    		Socket s = ss.accept();
	    		if (GlobalConfig.DEBUG_XML) {
	    			Log.println("CIMHTTPIndicationReceiver:  Accepted Connection from IP:port="+s.getInetAddress().getHostAddress() + ":" +  s.getPort());
	    		}
	    		new ThreadedIndReceiver(s,cl).start();
	    	}
	    } catch (Exception e) {
	    	if (GlobalConfig.DEBUG_XML) {
	    		Log.println("CIMHTTPIndicationReceiver -Exception: "+e);
	    	}
	    }
	  }

}//class CIMHTTPIndicationReceiver
