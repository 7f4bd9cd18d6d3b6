/*
 * Shows the travel options screen by setting its layout after the base activity's setup, with no
 * other logic.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

public class TravelOptionsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.travel_options_activity);
	}
}
