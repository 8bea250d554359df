package org.ralraria.wbemcmd.xml;

/**
 * Holds the limit on the number of HTTP readers working at the same time.
 */
public class HTTPCounter {
    private int maxCount;

    public HTTPCounter(int maxCount) {
        // The limit is set only here; the class has no way to change it.
        this.maxCount = maxCount;
    }
}
