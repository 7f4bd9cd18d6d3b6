package se.cytatia.bim.views;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The on/off preference of the settings screen (the PIN code).
 */
public class SwitchPreferenceCompat extends SwitchPreference {

	public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
