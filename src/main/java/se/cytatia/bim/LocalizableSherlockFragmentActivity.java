/*
 * Base activity for the app's screens: on creation it registers itself as the BimConstants
 * context, applies the saved language and, on Lollipop and later, colours the status bar. It also
 * maps the action bar's home button to back navigation and offers setUpActionBar to subclasses.
 */
package se.cytatia.bim;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

public class LocalizableSherlockFragmentActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set on every onCreate, so the most recently created activity becomes the context held
        // there.
        BimConstants.getInstance().setContext(this);

        // Runs after super.onCreate but before subclass onCreate bodies continue, so it precedes
        // their setContentView calls.
        Localizer.update(this, PrefUtil.getApplicationLangPref(this));
        // setStatusBarColor exists only from API 21, hence the version guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The home (up) button behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    * Set up the action bar with standard settings.
    * */
    protected ActionBar setUpActionBar(String title)
    {
        ActionBar bar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar; callers get that null
        // back unchanged.
        if(bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            bar.setHomeButtonEnabled(true);

            bar.setTitle(title);

            bar.setIcon(null);
        }
        return bar;
    }
}
