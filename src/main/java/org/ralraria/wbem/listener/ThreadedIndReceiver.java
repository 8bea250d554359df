/*
 * Serves one accepted connection as a loop of CIM-XML export requests. Each request is parsed by
 * HTTPReader and walked from CIM through MESSAGE, SIMPLEEXPREQ, EXPMETHODCALL and EXPPARAMVALUE.
 * The instance found there is wrapped in a CIMIndication, acknowledged through HTTPWriter and then
 * passed to the listener's indicationOccured with the request URL. Malformed documents and most
 * HTTP errors get an error reply, and the loop then waits for the next request on the same
 * connection. The thread ends when reading or writing fails, on a 501 reply, on a CIMExport header
 * mismatch, or when the request asked to close the connection.
 */
package org.ralraria.wbem.listener;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;
import org.ralraria.wbemcmd.xml.HTTPException;
import org.ralraria.wbemcmd.xml.HTTPReader;
import org.ralraria.wbemcmd.xml.HTTPWriter;
import org.ralraria.wbemcmd.xml.OperationContext;
import org.ralraria.wbemcmd.xml.XMLNode;
import org.ralraria.wbemcmd.xml.XMLParse;

class ThreadedIndReceiver extends Thread {
	Socket				insocket;       		/* Socket connection for incoming messages */
	CIMHTTPListener		cl; 					/* CIMHTTPListener being used to listen for packets */
	XMLParse 			xml       = null;
	XMLNode  			node      = null;
    private HTTPReader 	reader;
    private InputStream in;
    private HTTPWriter 	out;




  /**
   * Attribute names read from the CIM and MESSAGE elements, and the values each one is compared
   * against.
   */
  final static String CIMVERSION          = "CIMVERSION";
  final static String DTDVERSION          = "DTDVERSION";
  final static String MSG_ID          = "ID";
  final static String PROTOCOLVERSION          = "PROTOCOLVERSION";
  final static String CIMVERSION_VALUE          = "2.0";
  final static String DTDVERSION_VALUE          = "2.0";
  final static String PROTOCOLVERSION_VALUE      = "1.0";

  final static String INDICATION_TYPE = "TYPE";
  /**
   * Required NAME of the EXPMETHODCALL, compared ignoring case, and also sent as the method name
   * in CIM-XML error replies.
   */
  final static String EXPORT_INDICATION     = "ExportIndication";
  final static String CIMEXPORT_METHOD      = "CIMExportMethod";
  final static String CIM_REQ_NOTVALID      = "request-not-valid";
  final static String NAME      = "NAME";


	static int  hNum           = 0;

	ThreadedIndReceiver(Socket s, CIMHTTPListener clin)
    {
		insocket = s;
		cl       = clin;
    }

	public void run() {
		XMLNode	node        = null;
		String reqURL = null;
		int reqCount = 0;
	 	Vector returnHeaders = new Vector();
	 	// Keeps this placeholder until the MESSAGE ID attribute has been read, so a document that
	 	// fails earlier gets an error reply carrying "not set".
	 	String id = "not set";

	 	// Holds only the last version mismatch found; it does not reject the request and is
	 	// printed only in the debug log when the document later fails with a CIMException.
	 	String nodeError = null;
	 	try
	 	{
			// If the reader or writer cannot be set up, the thread ends without sending any reply.
			reader = new HTTPReader(insocket);
			in = insocket.getInputStream();
			String hostName = "localhost";
			out = new HTTPWriter(insocket.getOutputStream(), hostName);
	 	} catch(Exception e) {
	 		if (GlobalConfig.DEBUG_XML) {
	 			Log.println("read Indication request failed. ");
	 			Log.printlnTransaction("CIMHTTPIndicationReceiver -Exception: "+e);
	 		}
	 		return;
	 	}

		try {
		mainloop:
		while(true) {
			if (GlobalConfig.DEBUG_XML) {
				reqCount++;
				Log.printlnTransaction("CIMHTTPIndicationReceiver Request Counter=" + reqCount);
			}
			try {
				// A fresh vector for each request keeps headers collected for an earlier request
				// out of this request's error reply.
				returnHeaders = new Vector();
				node = reader.parseRequest(returnHeaders, false);
				//check if it is a indication with 0 length content
				if(node == null) {
					// A null node stands for a request with an empty body; it gets an empty
					// success response and the connection stays open.
					out.sendEmptyCIMHTTPIndicationResponse();
					if (GlobalConfig.DEBUG_XML) {
						Log.println("received a packet with Content-Length: 0.  Returned HTTP 200 OK" );
					}
					continue mainloop;
				}
				if (GlobalConfig.DEBUG_XML) {
					Log.printlnTransaction("request parsed");
				}
				//must set this before calling out.sendReponse
				out.setUseMPostForResponse(reader.isMPostRequest(), reader.getMPostExtnHeader());
				out.setUseHTTP11ForResponse(reader.isHTTP11Request());
			} catch (IOException ioe) {
				if (GlobalConfig.DEBUG_XML) {
		 			Log.printlnTransaction("CIMHTTPIndicationReceiver -Exception: "+ioe);
		 			Log.printlnTransaction("This may be due to Client did not send the indication request or client closed the connection. No action needed. CIMHTTPListener will close the connection. ");
				}
				try {
					if(out != null) { 
						out.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (Exception ee) {
					if (GlobalConfig.DEBUG_XML) {
						Log.printlnTransaction("failed close the connection" + ee.getMessage());
					}
				}
			return;
			} catch (HTTPException httpe) {
				if (GlobalConfig.DEBUG_XML) {
					Log.println("HTTPException occurred."	 );
		 			Log.printlnTransaction("CIMHTTPIndicationReceiver -Exception: "+httpe);
		 		}
		 		boolean doflush = false;

		 		// Headers that the reader gathered before it failed are added to the error reply.
		 		for(int i = 0; i < returnHeaders.size(); i++) {
		 			String hdr = (String)returnHeaders.elementAt(i);
		 			out.addOption(hdr);
		 		}

		 		//send an error code based on the exception
		 		//we may have to add the option headers from the HTTPException
		 		if (httpe.getId().equals("HTTP_ERR_AUTHENTICATE")) {
		 			//authenticate failed
		 			out.sendError(401);
		 			continue mainloop;
		 		} else if (httpe.getId().equals("HTTP_ERR_NOT_IMPLEMENTED")) {
		 			// 501 is the only HTTP error that also ends the connection; 401 and every
		 			// other id answered with 400 keep the loop going.
		 			out.sendError(501);
		 			if(out != null) {
		 				out.close();
		 			}
		 			out = null;
		 			reader = null;
		 			return;
		 		} else {
		 			//all other errors return HTTP bad request
		 			out.sendError(400);
		 			continue mainloop;
		 		}
	 		} //end catch (HTTPException httpe) - error from reader.parseRequest(returnHeaders, false);
		 	// This URL becomes the destination argument handed to the consumer.
		 	reqURL = reader.getRequestURL();
			try {
				// A CIMException from any lookup below or from building the instance is answered
				// with a request-not-valid error, and the loop continues.
				node = node.mustFindElement(XMLNode.XML_ELEMENT_CIM);
				String cimattr = node.mustGetAttribute(CIMVERSION);
				if(!cimattr.equals(CIMVERSION_VALUE)) {
					nodeError = "Missing CIMVERSION "+cimattr;
				}
				cimattr = node.mustGetAttribute(DTDVERSION);
				if(!cimattr.equals(DTDVERSION_VALUE)) {
					nodeError = "Missing DTDVERSION "+cimattr;
				}

				node   = node.mustChildFindElement(XMLNode.XML_ELEMENT_MESSAGE);
				id = node.mustGetAttribute(MSG_ID);
				cimattr = node.mustGetAttribute(PROTOCOLVERSION);
				if(!cimattr.equals(PROTOCOLVERSION_VALUE)) {
					nodeError = "Missing PROTOCOLVERSION "+cimattr;
				}


				node   = node.mustChildFindElement(XMLNode.XML_ELEMENT_SIMPLEEXPREQ);
				node   = node.mustChildFindElement(XMLNode.XML_ELEMENT_EXPMETHODCALL);
				String expIndName = node.mustGetAttribute(NAME);
				
				// Because the comparison ignores case, a name such as "exportindication" is
				// accepted.
				if(!expIndName.equalsIgnoreCase(EXPORT_INDICATION))
				{
					out.sendCIMXMLError(CIM_REQ_NOTVALID, id,
							"not a valid indication method", EXPORT_INDICATION);
					continue mainloop;
				}

				node   = node.mustChildFindElement(XMLNode.XML_ELEMENT_EXPPARAMVALUE);
				// The parameter's NAME must be present, but its value is not used.
				node.mustGetAttribute(NAME);



				// The first child of EXPPARAMVALUE is taken as the indication instance; with no
				// child, an error naming IRETURNVALUE is sent instead.
				node = node.getChild();
				if (node == null) {
					out.sendCIMXMLError(CIM_REQ_NOTVALID, id, "IRETURNVALUE tag missing", EXPORT_INDICATION);
					continue mainloop;
				}
				CIMInstance ci = new CIMInstance(node);
				CIMIndication ev = new CIMIndication(ci);
				
				//check the CIMExport method header against the method name
				boolean isMethodMatch = reader.lookupHeader(CIMEXPORT_METHOD,expIndName);
				if (!isMethodMatch) {
					//this is an an error
					out.sendCIMXMLError(CIM_REQ_NOTVALID, id, "is not a valid CIMExport request", EXPORT_INDICATION);
					if(out != null) {
						out.close();
					}
					out = null;
					reader = null;
					return;
				}

	            // The sender is acknowledged before the consumer runs, so a slow consumer does not
	            // delay this reply, but it does delay reading the next request on this connection.
	            out.sendCIMHTTPIndicationResponse(id, expIndName);

	            // HERE IS WHERE WE SEND THE INDICATION OFF TO THE APPLICATION FOR PROCESSING
				OperationContext context = new OperationContext();
	            synchronized(ci)
	            {
					cl.indicationOccured(context, reqURL, ev);
	            }
			} catch (CIMException ce) {
				if (GlobalConfig.DEBUG_XML) {
					Log.println("Invalid Indication document: ");
		 			Log.println("CIMHTTPIndicationReceiver -Exception Id="+ce.getID() + ", Message="+ce.getMessage());
		 			Log.println("CIMHTTPIndicationReceiver -Missing Node is: "+nodeError );
		 		}
		 		out.sendCIMXMLError(CIM_REQ_NOTVALID, id, "Invalid Indication document, " + ce.getMessage(), EXPORT_INDICATION);
		 		continue mainloop;
			}
			//check if we got a request to close the connection i.e. Connection: close header
		 	if (reader.isForceClose()) {
		 		if(out != null) {
		 			out.close();
		 		}
	 			out = null;
	 			reader = null;
	 			return;
			}

		} //end mainloop
		} catch (IOException ioe) {
			if (GlobalConfig.DEBUG_XML) {
				Log.println("This thread failed - lost connection");
			}
			try {
				insocket.close();
			} catch (IOException ee) {
				if (GlobalConfig.DEBUG_XML) {
					Log.printlnTransaction("failed close the connection" + ee.getMessage());
				}
			}
			return;
		}


 	}



 }
