package org.ralraria.wbemcmd.utils;

import java.util.Date;

/**
 * Diagnostic output. Everything goes to standard error: the standard output of a wbemexec child
 * carries its reply and must not be mixed with log lines.
 */
public class Log {

    /**
     * Untagged, for lines that belong to no single request.
     */
    public static void println(String s) {
        System.err.println(s);
    }

    /**
     * Logs a line of the current request, tagged with the thread that handles it so the lines of
     * concurrent connections can be told apart.
     */
    public static void printlnTransaction(String s) {
        System.err.println("[" + Thread.currentThread().getName() + "] " + s);
    }

    /**
     * Marks the start of a new request in the log.
     */
    public static void startTransaction() {
        // Only the start line carries a timestamp; the lines that follow carry just the thread
        // name, which ties them back to it.
        System.err.println("---------- [" + Thread.currentThread().getName() + "] transaction start "
                           + new Date() + " ----------");
    }
}
