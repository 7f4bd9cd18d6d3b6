package com.klarna.ondemand;

/**
 * Stand-in for the Klarna on-demand SDK (its services can't be reached here): holds the API key
 * the app sets.
 */
public class Context {

    private static String sApiKey;

    public static void setApiKey(String apiKey) {
        sApiKey = apiKey;
    }
}
