package org.ralraria.wbem.listener;

import java.util.EventObject;

import org.ralraria.wbem.cim.CIMInstance;

/**
 * An indication received by a CIMHTTPListener. getSource() returns the indication's CIMInstance.
 */
public class CIMIndication extends EventObject {

	/**
	 * EventObject keeps the instance as the source, and it rejects a null indication with
	 * IllegalArgumentException.
	 */
	public CIMIndication(CIMInstance indication) {
		super(indication);
	}
}
