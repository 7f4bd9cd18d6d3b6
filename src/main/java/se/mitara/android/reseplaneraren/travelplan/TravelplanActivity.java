/*
 * Shows the travel plan screen by placing one BaseTravelFragment, tagged "travelplan", into the
 * fragment container of its layout.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

/**
 * Activity hosting the travel plan fragment.
 */

public class TravelplanActivity extends BaseActivity {

    
    /**
     * Master fragment.
     */
    private BaseTravelFragment traveplanFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travelplan_activity);

        FragmentManager fm = getSupportFragmentManager();

        // Looking up the tag first reuses the fragment that the FragmentManager restores after the
        // activity is recreated, such as on rotation. A new fragment is added only when none
        // exists, so copies never stack.
        traveplanFragment = (BaseTravelFragment) fm.findFragmentByTag("travelplan");

        if (traveplanFragment == null) {
            traveplanFragment = new BaseTravelFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, traveplanFragment, "travelplan");
            fragmentTransaction.commit();
        }
    }
}
