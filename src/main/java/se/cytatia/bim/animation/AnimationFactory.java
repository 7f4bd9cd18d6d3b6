/*
 * Shows a ViewAnimator's next child as a card flip: the shown child narrows to nothing about its
 * vertical centre line, then the next one widens back out.
 */
package se.cytatia.bim.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Card flip between the children of a ViewAnimator: the shown side folds away and the next one
 * unfolds.
 */
public class AnimationFactory {

	private static final long HALF_FLIP_MILLIS = 150;

	public enum FlipDirection {
		LEFT_RIGHT
	}

	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
		// Only the x scale changes, 1 to 0; the pivot at half the view's own width keeps the
		// narrowing centred.
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(HALF_FLIP_MILLIS);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(HALF_FLIP_MILLIS);
		// Starts after the 150 ms out-half, so the halves run one after the other, 300 ms in all.
		in.setStartOffset(HALF_FLIP_MILLIS);
		in.setInterpolator(new DecelerateInterpolator());
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}
}
