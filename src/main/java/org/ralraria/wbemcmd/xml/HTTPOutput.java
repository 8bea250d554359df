package org.ralraria.wbemcmd.xml;

import org.ralraria.wbem.cim.CIMException;

/**
 * A connection that a client-side operation writes its request to and gets the parsed reply from.
 */
public interface HTTPOutput {
    /**
     * A request is written as makeHeader, then println lines, then sendRequest, in the order
     * XMLOperationGeneric uses.
     */
    void setMethod(String methodName) throws CIMException;

    /**
     * Appends a line to the request body.
     */
    void println(String line) throws CIMException;

    /**
     * Starts the request: the XML declaration, the CIM element and the MESSAGE with this id.
     */
    void makeHeader(String id) throws CIMException;

    /**
     * Appends the payload, closes the MESSAGE and CIM elements, sends the request.
     * @return the reply's root element
     */
    XMLNode sendRequest(String xmlPayload) throws CIMException;
}
