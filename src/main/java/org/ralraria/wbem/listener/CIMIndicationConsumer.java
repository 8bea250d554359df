package org.ralraria.wbem.listener;

import org.ralraria.wbemcmd.xml.OperationContext;

/**
 * Receives the indications delivered to a CIMHTTPListener.
 */
public interface CIMIndicationConsumer {

	/**
	 * Called on the connection's thread after the sender has been acknowledged.
	 * @param context context of the delivery
	 * @param destination the request URL the indication was posted to
	 * @param indication the indication; its source is the CIMInstance received
	 */
	void consumeIndication(OperationContext context, String destination, CIMIndication indication);
}
