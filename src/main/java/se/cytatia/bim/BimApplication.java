/*
 * Application subclass whose onCreate only hands off to the platform, adding no startup work.
 */
package se.cytatia.bim;

import android.app.Application;

public class BimApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
