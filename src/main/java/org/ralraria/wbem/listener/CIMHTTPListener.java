package org.ralraria.wbem.listener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.EventListener;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;
import org.ralraria.wbemcmd.xml.CannotCreateSocketException;
import org.ralraria.wbemcmd.xml.OperationContext;
import org.ralraria.wbemcmd.xml.PlainSocketProvider;
import org.ralraria.wbemcmd.xml.SocketProvider;

/** 
 * <code>CIMHTTPListener</code> listens on a port for CIM-XML indications
 * sent over HTTP(S) and passes them to the registered consumer.
 */

public class CIMHTTPListener implements EventListener 		{
	CIMHTTPIndicationReceiver rcv = null;                  /* This is the http(s) receiver thread	*/
	String name    = null;                         				/* listener name - not implemented */
	String creationName = "_";                      			/* listener creationName - not implemented */
	int port 	   = -1; 	//This is the http(s) listener port
	boolean enableSSL = false;
	ServerSocket serverSocket = null;
	CIMIndicationConsumer consumer = null;


	public CIMHTTPListener(int portNo)           	{
		port = portNo;
    }

	public CIMHTTPListener(int portNo, boolean sslEnabled)           	{
		port = portNo;
		enableSSL = sslEnabled;
    }

	/**
	 * Called from the per-connection threads. With no consumer registered, the indication is
	 * dropped and only logged under DEBUG_XML.
	 */
	void indicationOccured(OperationContext context, String destination, CIMIndication indication){
		if(consumer != null){
			consumer.consumeIndication(context, destination, indication);
		}
		else{
			if(GlobalConfig.DEBUG_XML){
				Log.println(" No consumer registered " );
			}
		}
	}

	/**
	 * Registers the consumer for this listener; only one is allowed.
	 */
	public boolean addConsumer(CIMIndicationConsumer inConsumer)	throws CIMException {
		// A second registration throws, even with the same consumer. Passing null leaves the slot
		// empty, so a later call still succeeds.
		if(consumer != null){
			throw new CIMException("You can only set one consumer per listener");
		}
		consumer = inConsumer;
		return(true);
	}
	
	/** 
	 * Returns the reference to the highest level factory for creating sockets.
	 * Do this via reflection so we can hook up whatever we want
	 * @return the reference to the highest level factory for creating a socket.
	 * @throws CIMException
	 */
	private SocketProvider getSocketProvider() throws CIMException {
		// The provider class is named in GlobalConfig and chosen by enableSSL. A missing name or a
		// load failure falls back to PlainSocketProvider, unless SSL was requested: then it fails.
		SocketProvider sp = null;
		if(!enableSSL){
			if(GlobalConfig.httpSocketProvider!= null){
				try 	{
					Class spClass = Class.forName(GlobalConfig.httpSocketProvider);
					sp = (SocketProvider)spClass.newInstance();

				} catch (Exception exhttp) {
					Log.println("HTTPOutputSimple: Error loading httpSocketProvider \"" +GlobalConfig.httpSocketProvider + "\", message : " + exhttp.getLocalizedMessage());
				}

			}
			
		} else {
			if(GlobalConfig.httpsSocketProvider != null){
				try 	{
					Class spClass = Class.forName(GlobalConfig.httpsSocketProvider);
					sp = (SocketProvider)spClass.newInstance();

				} catch (Exception exhttps) {
					Log.println("HTTPOutputSimple: Error loading httpsSocketProvider \"" +GlobalConfig.httpsSocketProvider + "\", message : " + exhttps.getLocalizedMessage());
				}
			}
		}
		if(sp == null){
			if(enableSSL){
				throw new CIMException(CIMException.CIM_ERR_FAILED, "No httpsSocketProvider could be loaded");
			}
			Log.println("HTTPOutputSimple: No http(s)SocketProvider specified - Will use the the plainSocketProvider");
			sp = new PlainSocketProvider();
		}
		
		return(sp);
	}
	
  /**
   * The server socket is created before the accept thread starts, so bind errors reach the caller.
   * Each failure type is rethrown as a CIMException carrying the original exception's text.
   */
  public void start() throws CIMException {
	  try {
	         SocketProvider sockSP = getSocketProvider();
	         serverSocket = sockSP.createServerSocket(port, 1000);

	         rcv = new CIMHTTPIndicationReceiver(serverSocket, this);
	         rcv.start();
  	    } catch (java.lang.RuntimeException rune) {
    	    if (GlobalConfig.DEBUG_XML) {
        		Log.println("RunTimeException, exception="+rune);
    	    }
	        throw new CIMException(rune.toString());
    	    
    	} catch (CannotCreateSocketException cce) {
	    	if (GlobalConfig.DEBUG_XML) {
      		Log.println("socket create failed, exception="+cce);
	    	}
	        throw new CIMException(cce.toString());
		} catch (UnknownHostException unhe) {
			if (GlobalConfig.DEBUG_XML) {		
				Log.println("Unknown host exception="+unhe);
			}
	        throw new CIMException(unhe.toString());
		} catch (IOException ioe) {
			if (GlobalConfig.DEBUG_XML) {		
				Log.println("IO exception="+ioe);
			}
	        throw new CIMException(ioe.toString());
		}	  
  }
    
  /**
   * Must follow a successful start(), which is the only place serverSocket is set. Closing it ends
   * the accept loop; connections already accepted keep their threads running. The port is free
   * only once the loop's accept() has returned, so stop() waits for that thread.
   */
  public void stop() throws CIMException {
	  try {
		  serverSocket.close();
		  rcv.join();
	  } catch (IOException | InterruptedException ioe)	{
		  if (GlobalConfig.DEBUG_XML) {		
			  Log.println("IO exception="+ioe);
		  }
	      throw new CIMException(ioe.toString());
	  }
  }
    
}
