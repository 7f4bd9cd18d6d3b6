/*
 * Callbacks for registration fragments: finished registration, which phone-number screen is shown,
 * and the action bar.
 */
package se.cytatia.bim;

import android.support.v7.app.ActionBar;

public interface OnRegisterActivityFragmentListener extends OnFragmentActivityListener {
    public void onRegistration();

    public void onRegisterPhoneNumberScreenShown(int screenId);

    public ActionBar getBimActionBar();
}
