/*
 * Keeps a per-class timestamp in shared preferences. onCreate stamps it, and each onResume asks
 * the subclass to refreshData when the stamp is older than five minutes. Nothing shown here stamps
 * the time again after a refresh.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.SharedPreferences;
import android.os.Bundle;

import se.mitara.android.reseplaneraren.LoadingActivity;

/**
 * Base class for activities that keep their data fresh by reloading it when
 * it gets old.
 */
public abstract class TravelBaseActivity extends LoadingActivity {

    private SharedPreferences qPreference;

    public abstract void refreshData();

    /**
     * Used to determine if more than 5 min. have passed since the data was
     * last marked as updated, in which case it needs to be reloaded.
     */
    protected boolean isStale() {
        // 300000 ms is 5 × 60 × 1000; a difference of exactly 300000 does not yet count as stale.
        return (System.currentTimeMillis() - getLastUpdated()) > 300000;
    }

    protected long getLastUpdated() {
        // The preference file is named after the runtime class, so each subclass keeps its own
        // timestamp. A missing value reads as 0, which counts as stale.
        qPreference = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        return qPreference.getLong("last_updated", 0);
    }

    protected void markUpdated() {
        qPreference = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = qPreference.edit();
        editor.putLong("last_updated", System.currentTimeMillis());
        // commit writes synchronously, so the new time is stored before this method returns.
        editor.commit();
    }

    /**
     * Records the creation time as the last update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because creation stamps the time, the onResume that follows onCreate finds the data
        // fresh and does not call refreshData.
        markUpdated();
    }

    /**
     * Reloads the data through refreshData() when isStale() is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isStale()) {
            refreshData();
        }
    }

}
