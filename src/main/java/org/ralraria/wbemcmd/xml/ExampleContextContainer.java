package org.ralraria.wbemcmd.xml;

/**
 * A sample OperationContextContainer, used by OperationContext.main.
 */
public class ExampleContextContainer implements OperationContextContainer {

    public String getName() {
        // This fixed name is the key an OperationContext uses to find it.
        return "ExampleContextContainer";
    }
}
