package se.cytatia.bim.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size and unit helpers for the ticket screens.
 */
public class GUIUtils {

	/** A tablet is a screen of the large size class or bigger. */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Density-independent pixels scale by dpi/160, e.g. 2 dp at 320 dpi gives 4 px. */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public static int getPixels(int unit, float size) {
		return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
	}

	/** The drawable, tinted with the colour. */
	public static Drawable getColoredDrawable(Drawable drawable, int color) {
		Drawable colored = drawable.mutate();
		colored.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return colored;
	}
}
