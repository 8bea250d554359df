package org.ralraria.wbemcmd.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An Enumeration that is filled with addElement and then read in insertion order.
 */
public class SimpleEnum implements Enumeration {
    private Vector elements = new Vector();
    /**
     * Index of the next element; it never goes back, so a SimpleEnum can be read through once
     * only.
     */
    private int position = 0;

    public void addElement(Object o) {
        elements.addElement(o);
    }

    public boolean hasMoreElements() {
        return position < elements.size();
    }

    public Object nextElement() {
        // Past the end it throws NoSuchElementException, as the Enumeration contract requires.
        if (position >= elements.size()) {
            throw new NoSuchElementException("SimpleEnum");
        }
        return elements.elementAt(position++);
    }
}
