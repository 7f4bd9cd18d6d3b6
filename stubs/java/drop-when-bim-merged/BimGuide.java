/*
 * Placeholder in the travel branch only, while the ticket module's BimGuide is still kept out of
 * the build there: it lets MainActivity compile. Delete this file when the ticket branch brings
 * the real class in.
 */
package se.cytatia.bim.bimguide;

import android.content.Context;

public class BimGuide {
    public static void showIfFirstLaunch(Context context) {
    }
}
