package se.mitara.android.reseplaneraren;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A screen that shows a loading indicator over its content while it waits for the server.
 */
public class LoadingActivity extends BaseActivity {
    private ProgressBar loadingIndicator;

    /**
     * Hook for subclasses, called once their views are found.
     */
    protected void initViews() {
    }

    public void showLoading() {
        if (loadingIndicator == null) {
            loadingIndicator = new ProgressBar(this);
            loadingIndicator.setIndeterminate(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            ((ViewGroup) findViewById(android.R.id.content)).addView(loadingIndicator, params);
        }
        loadingIndicator.bringToFront();
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }
}
