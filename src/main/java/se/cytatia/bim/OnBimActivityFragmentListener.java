/*
 * Activity callbacks for fragments: messages by id, the hosting action bar and a progress toggle.
 */
package se.cytatia.bim;

import android.support.v7.app.ActionBar;

public interface OnBimActivityFragmentListener extends OnFragmentActivityListener
{
    void onMessage(int messageId);
    ActionBar getBimActionBar();
    void enableProgressBar(boolean isActivated);
}
