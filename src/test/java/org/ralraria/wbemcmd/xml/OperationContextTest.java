/*
 * Checks that an OperationContext gives back the very container inserted, under the name
 * ExampleContextContainer, and throws CIMException for a name nothing was inserted under.
 */
package org.ralraria.wbemcmd.xml;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.ralraria.wbem.cim.CIMException;

public class OperationContextTest {
    @Test
    public void findsAnInsertedContainerByNameAndRefusesAnUnknownName() throws CIMException {
        OperationContext context = new OperationContext();
        ExampleContextContainer container = new ExampleContextContainer();
        context.insert(container);
        assertSame(container, context.get("ExampleContextContainer"));
        try {
            context.get("NoSuchContainer");
            fail("an unknown name must throw");
        } catch (CIMException expected) {
        }
    }
}
