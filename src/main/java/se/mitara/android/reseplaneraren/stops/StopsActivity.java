/*
 * Hosts the stops screen by inflating the stops_activity layout after BaseActivity's setup.
 */
package se.mitara.android.reseplaneraren.stops;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

public class StopsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stops_activity);
    }

}
