/*
 * Hosts a CardListFragment in its main container and serves as that fragment's activity listener,
 * with a titled action bar and analytics start and stop tied to onStart and onStop. Most listener
 * callbacks do nothing here; only getBimActionBar returns a value.
 */
package se.cytatia.bim;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.google.analytics.tracking.android.EasyTracker;

import se.cytatia.bim.fragment.CardListFragment;

public class CardListActivity extends LocalizableSherlockFragmentActivity implements
  OnBimActivityFragmentListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_list_activity);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CardListFragment cardListFragment = new CardListFragment();
        // replace runs on every onCreate, so after recreation any restored fragment in the
        // container is swapped for a new one.
        ft.replace(R.id.card_list_main, cardListFragment);
        ft.commit();

        setUpActionBar(getString(R.string.card_list_title_str));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        finish();
    }

    @Override
    public void enableProgressBar(boolean isActivated)
    {
        /* Not do anything, there is no progress for this activity */
    }

    @Override
    public void onFinish(int resultCode)
    {

    }

    @Override
    public void onMessage(int messageId)
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the menu be displayed, but nothing is inflated into it.
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);  // Connect to Google Analytics
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);  // Disconnect from Google Analytics
    }

    /**
     * Gives fragments the support action bar, which may be null when the theme provides none.
     */
    @Override
    public ActionBar getBimActionBar()
    {
        return getSupportActionBar();
    }
}
