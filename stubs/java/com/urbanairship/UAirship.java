/*
 * Stand-in for Urban Airship's UAirship: takeOff(Application) keeps the application for the push
 * manager stand-in.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
    public static Application application;

    public static void takeOff(Application app) {
        application = app;
    }
}
