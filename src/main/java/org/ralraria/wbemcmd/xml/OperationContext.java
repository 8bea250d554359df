package org.ralraria.wbemcmd.xml;

import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

/**
 ** This class maintains a  
 ** list of operation context containers
 **
 ** A OperationContext can contain 0 or more 
 ** OperationContextContainer elements.
*/

public class OperationContext {

    /**
     * Containers are kept in insertion order; duplicate names are allowed, and get returns the
     * first match.
     */
    Vector containers = null;

    /**
     ** Constructs an empty OperationContext
     */
    public OperationContext() {
	containers = new Vector();
    }

    /**
     ** Insert an OperationContextContainer into this OperationContext
     ** @param container Container to add
     */

    public void insert(OperationContextContainer container) {
	containers.addElement(container);
    }

    /**
     ** Locate container based on its name 
     ** @param name Container name to locate
     ** @return located container
     ** @exception CIMException if container not present
     */

    public OperationContextContainer get(String name) throws CIMException {
	// Linear search, with a cost proportional to the number of containers.
	int csize = containers.size(); 
	for ( int i = 0 ; i < csize ; i++ ) {
	    OperationContextContainer cont = 
		(OperationContextContainer ) containers.elementAt(i);
	    // Matching is case sensitive, and a container whose getName returns null causes a
	    // NullPointerException.
	    if ( cont.getName().equals(name) )
		return cont;
	}
	
	if (GlobalConfig.DEBUG_XML) Log.println("specfied container not found");
	// A missing name raises an exception rather than returning null.
	throw new CIMException("specfied container not found");
    }

    /**
     * Example: inserts one container and fetches it back by the name "ExampleContextContainer".
     */
    public static void main(String[] args) {
	try {
	    OperationContext myContext = new OperationContext();

	    ExampleContextContainer myContainer = new ExampleContextContainer();
	    myContext.insert(myContainer);
	
	    ExampleContextContainer clCont = (ExampleContextContainer) 
		myContext.get("ExampleContextContainer");
	    System.out.println("Got back :" + clCont.getName());
	} catch (CIMException ce) {
	    System.out.println("Main: Exception - " + ce.toString());
	}
    }    
}
