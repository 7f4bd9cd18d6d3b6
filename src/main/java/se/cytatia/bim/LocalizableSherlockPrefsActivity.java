/*
 * Gives a PreferenceActivity the AppCompat action bar by forwarding its lifecycle callbacks,
 * content-view calls, title changes and menu invalidation to one AppCompatDelegate made on first
 * use. onCreate first stores the application context in BimConstants and applies the saved
 * language. It then installs the delegate's view factory and creates the delegate, and only after
 * that calls super.onCreate. The Up button acts as Back.
 */
package se.cytatia.bim;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

/**
 * Base of the settings screen: a PreferenceActivity with the support action bar, which applies the
 * saved language before the preferences are built, like LocalizableSherlockFragmentActivity.
 */
public class LocalizableSherlockPrefsActivity extends PreferenceActivity
{
    private AppCompatDelegate mDelegate;

    /**
     * Made lazily because the earliest caller, onCreate, needs it before super.onCreate runs; the
     * null argument means no AppCompatCallback is given.
     */
    private AppCompatDelegate getDelegate()
    {
        if(mDelegate == null)
        {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        BimConstants.getInstance().setContext(this);
        Localizer.update(this, PrefUtil.getApplicationLangPref(this));
        // installViewFactory must run before super.onCreate inflates anything, or AppCompat
        // widgets are not substituted in inflated layouts.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The content-view methods don't call super: the delegate puts the view under its own
        // decor, which holds the action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up arrow behaves like back rather than navigating to a parent.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Keeps the action bar's title in step with the activity's title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }
}
