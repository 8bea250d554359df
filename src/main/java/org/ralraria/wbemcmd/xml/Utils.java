package org.ralraria.wbemcmd.xml;

import java.util.StringTokenizer;

/**
 * String helpers for the HTTP code.
 */
public class Utils {

    /**
     * Splits a line into its whitespace-separated words, for example an HTTP request line
     * "POST /cimom HTTP/1.1" into its three parts. Runs of whitespace count as one separator and
     * a blank line gives an empty array.
     */
    public static String[] splitStr(String s) {
        // The default delimiters are space, tab, newline, carriage return and form feed, so a
        // trailing CR from an HTTP line is dropped.
        StringTokenizer st = new StringTokenizer(s);
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }
        return tokens;
    }
}
