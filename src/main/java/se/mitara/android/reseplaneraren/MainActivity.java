/*
 * Sets up the start screen: a dashboard of menu entries whose count depends on feature flags, an
 * optional traffic message dialog and a first-launch guide. Each entry's handler builds an Intent
 * and passes it to the overridden startActivity, which sets launchingActivity; onResume clears it
 * again. onUserLeaveHint reads that flag, so stored login credentials are dropped when the user
 * leaves the app itself without auto-login, but not when one of these menu screens opens.
 */
package se.mitara.android.reseplaneraren;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.apps.iosched.ui.widget.DashboardLayout;

import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.LoginPreferences;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.timetables.TimetablesActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.bimguide.BimGuide;

public class MainActivity extends BaseActivity {
    private View travelPlanText;
    private View timetablesText;
    private View stopsText;
    private View ticketsText;
    private View trafficInfoText;

    private DashboardLayout dashboard;
    private boolean launchingActivity = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A landscape or portrait configuration invalidates the dashboard so it redraws for
            // the new dimensions.
            dashboard.invalidate();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        net.hockeyapp.android.CrashManager.register(this, AppConfig.hockeyAppId);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display height in pixels goes into the shared Utils.iconSize field, so code that
        // reads it gets this value only after this activity has been created.
        Utils.iconSize = metrics.heightPixels;

        travelPlanText = this.findViewById(R.id.main_travelplan_text);
        timetablesText = this.findViewById(R.id.main_timetables_text);
        stopsText = this.findViewById(R.id.main_stops_text);
        ticketsText = this.findViewById(R.id.main_tickets_text);
        trafficInfoText = this.findViewById(R.id.main_traffic_info_text);

        dashboard = (DashboardLayout)findViewById(R.id.dashboard);

        // Start from all five entries and subtract one for each entry hidden by a disabled feature
        // flag.
        int numItems = 5;
        if (!AppConfig.timetablesEnabled) {
            timetablesText.setVisibility(View.GONE);
            numItems--;
        }
        if (!AppConfig.ticketsEnabled) {
            ticketsText.setVisibility(View.GONE);
            numItems--;
        }
        if (!AppConfig.trafficInfoEnabled) {
            trafficInfoText.setVisibility(View.GONE);
            numItems--;
        }

        // Pad an odd number of dashboard items with an empty cell
        if (numItems % 2 > 0) {
            // With tickets and traffic info disabled, for example, numItems is 3, so a blank view
            // with no background is appended as a fourth cell; with only tickets disabled it is 4
            // and nothing is added.
            View emptyView = new View(this);
            emptyView.setBackgroundDrawable(null);
            dashboard.addView(emptyView);
        }

        String message = getIntent().getStringExtra("message");
        if (message != null) {
            DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.traffic_information), message, 999, false);
            // Replacing the intent with a plain one means later getIntent calls in this instance
            // no longer return the message, so the dialog is shown once.
            this.setIntent(new Intent(this, MainActivity.class));
        }
        BimGuide.showIfFirstLaunch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        launchingActivity = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Credentials are cleared only when auto-login is off and the leave hint did not come from
        // one of this activity's own startActivity calls.
        if (!LoginPreferences.getInstance(this).getAutoLogin() && !launchingActivity) {
            LoginPreferences.getInstance(this).clearCredentials();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        launchingActivity = true;
        super.startActivity(intent);
    }

    public void stops (View view) {
        Log.i("MAINMENU", "stops Selected");
        Intent intent = new Intent();
        intent.setClass(this, StopsActivity.class);
        startActivity(intent);
    }

    public void tickets (View view) {
        Log.i("MAINMENU", "tickets Selected");
        Intent i = new Intent(this , RegisterActivity.class);
        // The tickets screen is started through this action, with the current language passed in
        // the extras under AppConfig.langParam.
        i.setAction("se.cytatia.bim.ticketarchive.START");
        Bundle bundle = new Bundle();
        bundle.putString(AppConfig.langParam, AppConfig.getLanguage());
        i.putExtras(bundle);
        startActivity(i);
    }

    public void timetables (View view) {
        Log.i("MAINMENU", "timetables Selected");
        Intent intent = new Intent();
        intent.setClass(this, TimetablesActivity.class);
        startActivity(intent);
    }

    public void traffinInfo (View view) {
        String url;
        // For any language other than Swedish, the traffic page is wrapped in a translation
        // service URL whose %@ placeholder is replaced by the current language code as the target;
        // Swedish opens the page directly.
        if (!AppConfig.getLanguage().equals("sv")) {
            url = "https://translate.google.com/translate?sl=sv&tl=%@&u=http://transit.example/kundservice/trafikinformation/#CurrentTrafficInfoPages"
                    .replace("%@", AppConfig.getLanguage());
        }
        else {
            url = "http://www.transit.example/kundservice/trafikinformation/#CurrentTrafficInfoPages";
        }
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        intent.putExtra(WebActivity.EXTRA_TITLE, getString(R.string.traffic_information_title));
        startActivity(intent);
    }

    public void travelPlan (View view) {
        Log.i("MAINMENU", "travelPlan Selected");
        Intent intent = new Intent();
        intent.setClass(this, TravelplanActivity.class);
        startActivity(intent);
    }
}
