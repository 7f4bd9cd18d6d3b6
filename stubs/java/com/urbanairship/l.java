/*
 * Stand-in for Urban Airship's take-off entry point, called under its obfuscated name:
 * a(Application) is takeOff. It keeps the application for the push manager stand-in.
 */
package com.urbanairship;

import android.app.Application;

public class l {
    public static Application application;

    public static void a(Application app) {
        application = app;
    }
}
