/*
 * Shows the splash layout and opens MainActivity after one second, or sooner when dissmissSplash
 * is called, and finishes itself in either case.
 */
package se.mitara.android.reseplaneraren;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

public class SplashActivity extends BaseActivity {

    private void openMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    AsyncTask<Void, Void, Void> splashTimer = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            SystemClock.sleep(1000);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                // Skipped when the task was cancelled by a manual dismiss or by onDestroy, so
                // MainActivity is not opened twice.
                dissmissSplash(null);
            }
        }
    };

    public void dissmissSplash(View view) {
        splashTimer.cancel(true);
        openMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        splashTimer.execute();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps the pending timer from opening MainActivity after this activity is
        // destroyed.
        splashTimer.cancel(true);
        super.onDestroy();
    }
}
