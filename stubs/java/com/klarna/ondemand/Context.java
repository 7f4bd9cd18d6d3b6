/*
 * Stand-in for the Klarna on-demand SDK (its services can't be reached here): takes the API key
 * the app sets and keeps nothing.
 */
package com.klarna.ondemand;

public class Context {

    public static void setApiKey(String apiKey) {
    }
}
