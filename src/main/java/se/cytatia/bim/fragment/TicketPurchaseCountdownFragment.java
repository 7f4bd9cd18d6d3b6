/*
 * Runs a short countdown before a ticket purchase and starts the purchase at zero unless the user
 * cancels first. onCreateView sets up a circle animation, a counting label and a red cancel
 * button, each fading in after its own delay. A background Timer ticks every second and posts each
 * tick to the view, where it lowers the shared countdown field. At the end it calls
 * Callback.onMakePurchase and shows a progress bar. onDetach stops the timer and reports the
 * dismissal, however the fragment leaves.
 */
package se.cytatia.bim.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.cytatia.bim.R;
import se.cytatia.bim.ticket.TicketPurchaseCountdownTimerView;
import se.cytatia.bim.util.GUIUtils;

/**
 * This fragment displays a countdown view, which is shown right before a ticket purchase in order to give the user a chance to back out before the payment is sent
 */
public class TicketPurchaseCountdownFragment extends SuperFragment {

    private static final long SHOW_ANIMATION_DURATION = 250;

    private View mRoot;

    private Callback callback;
    private Timer timer;


    private int countdown = 4;

    public interface Callback {
        void onCountdownViewDismissed();
        void onMakePurchase();
    }

    public static TicketPurchaseCountdownFragment newInstance(Callback callback) {
        TicketPurchaseCountdownFragment f = new TicketPurchaseCountdownFragment();
        f.setCallback(callback);
        return f;
    }

    /**
     * Fades the view in from transparent while sliding it up 30 dp to its current position over
     * 250 ms, starting after the given delay. The activity check skips the animation if the
     * fragment lost its activity meanwhile, since the dp conversion needs it.
     */
    private void playShowAnimation(final View view, long delay) {
        // Delay the animation to give time for fragment to setup
        mRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                    ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY() + GUIUtils.convertDpToPixel(30, getActivity()), view.getTranslationY());
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(alphaAnimation, translationAnimation);
                    animatorSet.setDuration(SHOW_ANIMATION_DURATION);
                    animatorSet.start();
                }
            }
        }, delay);
    }

    @SuppressWarnings("deprecation")
    private void setupCancelButton() {
        final Button cancelButton = (Button) mRoot.findViewById(R.id.countdown_cancel_button);
        // The button starts transparent so it stays hidden until its animation fades it in, 250 ms
        // after the circle's and 125 ms after the label's.
        cancelButton.setAlpha(0);

        playShowAnimation(cancelButton, SHOW_ANIMATION_DURATION);

        // MULTIPLY tints the existing background drawable red instead of replacing it.
        cancelButton.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack may remove this fragment; if it does, onDetach cancels
                // the timer so a purchase that has not fired yet never does.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setupCountDownTextView() {
        final TextView textView = (TextView) mRoot.findViewById(R.id.countdown_textView);
        textView.setAlpha(0);
        textView.setText(getString(R.string.ticket_purchase_confirm_countdown, countdown));

        playShowAnimation(textView, SHOW_ANIMATION_DURATION / 2);

        // Decrease countdown for next time timer is triggered
        countdown--;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so each tick is posted to mRoot to
                // change views on the UI thread. The isAdded check stops getString and view
                // updates once the fragment is gone.
                mRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TicketPurchaseCountdownFragment.this.isAdded()) {
                            textView.setText(getString(R.string.ticket_purchase_confirm_countdown, countdown));

                            countdown--;

                            // Trace from the default 4: the label first shows 4, then ticks at 1 s
                            // to 4 s show 3, 2, 1 and 0. After 0 is shown, countdown is -1, so the
                            // purchase starts about 4 s in, when the circle finishes.
                            if (countdown < 0) {
                                timer.cancel();
                                callback.onMakePurchase();
                                showProgressBar();

                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void setupCountDownView() {
        TicketPurchaseCountdownTimerView countdownView = (TicketPurchaseCountdownTimerView) mRoot.findViewById(R.id.countdown_view);
        countdownView.setAlpha(0);

        playShowAnimation(countdownView, 0);

        TicketPurchaseCountdownTimerView.CircleAngleAnimation animation = new TicketPurchaseCountdownTimerView.CircleAngleAnimation(countdownView, 360);
        animation.setDuration(countdown * 1000);
        countdownView.startAnimation(animation);
    }

    private void showProgressBar() {
        mRoot.findViewById(R.id.countdown_layout).setVisibility(View.GONE);
        mRoot.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         mRoot = inflater.inflate(R.layout.ticket_purchase_countdown_fragment, container, false);
        // Order matters: the circle reads countdown while it is still 4, giving a 4 × 1000 = 4000
        // ms sweep, before setupCountDownTextView lowers it.
        setupCountDownView();
        setupCountDownTextView();
        setupCancelButton();

        return mRoot;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every detach stops further ticks and notifies the callback if one is set, whether the
        // fragment left through cancel or after the purchase started.
        timer.cancel();
        if (callback != null) {
            callback.onCountdownViewDismissed();
        }
    }

    /**
     * The callback is held only in this field, not in the arguments, so it comes from newInstance
     * or from a call here.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
