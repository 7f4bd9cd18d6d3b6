/*
 * Activity that only inflates the widget configuration layout; everything else comes from its base
 * class and that layout.
 */
package se.mitara.android.reseplaneraren.widget;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

public class TravelAppWidgetConfigureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_widget_configure_activity);
    }
}
