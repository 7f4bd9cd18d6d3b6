/*
 * Placeholder in the travel branch only, while the ticket module's RegisterActivity is still kept
 * out of the build there: it lets MainActivity compile. Delete this file when the ticket branch
 * brings the real class in.
 */
package se.cytatia.bim;

import android.app.Activity;

public class RegisterActivity extends Activity {
}
