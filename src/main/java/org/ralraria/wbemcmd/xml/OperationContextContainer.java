package org.ralraria.wbemcmd.xml;

/**
 * An element of an OperationContext, found there by its name.
 */
public interface OperationContextContainer {

    String getName();
}
