/*
 * Collects a four-digit PIN from an on-screen keypad and either registers it (typed twice and
 * compared) or checks it against the stored PIN with a limited number of attempts. Key taps reach
 * onClick, which edits the entry of whichever panel is visible, repaints the digit indicators, and
 * calls validatePin once that entry holds four digits. Panel visibility is the shared state that
 * routes every step: the first panel means first entry, otherwise the repeat entry is active.
 * Slide animations swap panels and raise isAnimating, which blocks input until the incoming panel
 * has arrived. The host activity must implement OnBimActivityFragmentListener, which receives
 * numeric finish codes.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

public class PinCodeFragment extends SuperFragment implements View.OnClickListener {

    private OnBimActivityFragmentListener listener;
    /**
     * Digits typed on the first panel; appendToPinCode keeps it between zero and four characters.
     */
    private String firstPinCode = "";
    /**
     * Repeat entry, filled only on the second panel during registration.
     */
    private String secondPinCode = "";

    private View secondPinView;
    private View firstPinView;
    private View mRoot;
    private TextView tvOne;
    private TextView tvTwo;
    private TextView tvThree;
    private TextView tvFour;
    private TextView tvOneRepeat;
    private TextView tvTwoRepeat;
    private TextView tvThreeRepeat;
    private TextView tvFourRepeat;
    private int grayTextColor;
    /**
     * Hint color marking a filled slot, loaded from the red color resource.
     */
    private int greenTextColor;
    /**
     * Set true when an outgoing slide starts and false only when the incoming slide ends, so taps
     * are ignored for the whole chained transition of about 500 ms.
     */
    private boolean isAnimating;

    /**
     * True when the stored PIN is not exactly four characters long; it selects registration over
     * verification in validatePin.
     */
    private boolean isNewCard;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail at attach time rather than at
            // its first callback.
            listener = (OnBimActivityFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    public static PinCodeFragment newInstance() {
        final PinCodeFragment fragment = new PinCodeFragment();
        return fragment;
    }

    @Override
    public void onClick(final View view) {
        // Taps during a panel slide are dropped entirely, so no digit can land in a panel that is
        // leaving.
        if (!isAnimating) {
            switch (view.getId()) {
            case R.id.anti_theft_t9_key_0:
                appendToPinCode("0");
                break;
            case R.id.anti_theft_t9_key_1:
                appendToPinCode("1");
                break;
            case R.id.anti_theft_t9_key_2:
                appendToPinCode("2");
                break;
            case R.id.anti_theft_t9_key_3:
                appendToPinCode("3");
                break;
            case R.id.anti_theft_t9_key_4:
                appendToPinCode("4");
                break;
            case R.id.anti_theft_t9_key_5:
                appendToPinCode("5");
                break;
            case R.id.anti_theft_t9_key_6:
                appendToPinCode("6");
                break;
            case R.id.anti_theft_t9_key_7:
                appendToPinCode("7");
                break;
            case R.id.anti_theft_t9_key_8:
                appendToPinCode("8");
                break;
            case R.id.anti_theft_t9_key_9:
                appendToPinCode("9");
                break;
            case R.id.anti_theft_t9_key_backspace:
                backspaceClicked();
                break;
            case R.id.anti_theft_t9_key_clear:
                backClicked();
                // Returns early, skipping repaint and validation, because backClicked either
                // leaves the screen or starts the slide that resets both entries.
                return;
            default:
                break;
            }

            setupPinCodeText();

            // Validation runs whenever the active entry holds four digits after the key is
            // handled, including a digit tap that appendToPinCode refused because the entry was
            // already full.
            if (firstPinView.getVisibility() == View.VISIBLE) {
                if (firstPinCode.length() == 4) {
                    validatePin();
                }
            } else {
                if (secondPinCode.length() == 4) {
                    validatePin();
                }
            }
        }
    }

    /**
     * Removes the last digit of the active entry; an empty entry is left unchanged.
     */
    private void backspaceClicked() {
        if (firstPinView.getVisibility() == View.VISIBLE) {
            if (firstPinCode.length() > 0) {
                firstPinCode = new StringBuilder(firstPinCode).deleteCharAt(firstPinCode.length() - 1).toString();
            }
        } else {
            if (secondPinCode.length() > 0) {
                secondPinCode = new StringBuilder(secondPinCode).deleteCharAt(secondPinCode.length() - 1).toString();
            }
        }
    }

    /**
     * On the first panel this defers to the activity's back handling; on the repeat panel the
     * outgoing slide clears both entries and brings the first panel back.
     */
    private void backClicked() {
        if (firstPinView.getVisibility() == View.VISIBLE) {
            getActivity().onBackPressed();
        } else {
            final Animation outToRightAnimation = outToRightAnimation();
            secondPinView.startAnimation(outToRightAnimation);
        }
    }

    /**
     * Resets all eight indicator slots to gray without touching the stored digit strings; callers
     * repaint afterwards if digits remain.
     */
    protected void clearTextFields() {

        tvOne.setHintTextColor(grayTextColor);
        tvTwo.setHintTextColor(grayTextColor);
        tvThree.setHintTextColor(grayTextColor);
        tvFour.setHintTextColor(grayTextColor);

        tvOneRepeat.setHintTextColor(grayTextColor);
        tvTwoRepeat.setHintTextColor(grayTextColor);
        tvThreeRepeat.setHintTextColor(grayTextColor);
        tvFourRepeat.setHintTextColor(grayTextColor);
    }

    /**
     * Digits beyond the fourth are dropped, so an entry can never exceed four characters.
     */
    private void appendToPinCode(final String string) {

        if (firstPinView.getVisibility() == View.VISIBLE) {
            if (firstPinCode.length() < 4) {
                firstPinCode += string;
            }
        } else {
            if (secondPinCode.length() < 4) {
                secondPinCode += string;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.card_manager_security_pin_view, container, false);

        tvOne = (TextView)mRoot.findViewById(R.id.authTvOne);
        tvTwo = (TextView)mRoot.findViewById(R.id.authTvTwo);
        tvThree = (TextView)mRoot.findViewById(R.id.authTvThree);
        tvFour = (TextView)mRoot.findViewById(R.id.authTvFour);

        tvOneRepeat = (TextView)mRoot.findViewById(R.id.authTvOneRepeat);
        tvTwoRepeat = (TextView)mRoot.findViewById(R.id.authTvTwoRepeat);
        tvThreeRepeat = (TextView)mRoot.findViewById(R.id.authTvThreeRepeat);
        tvFourRepeat = (TextView)mRoot.findViewById(R.id.authTvFourRepeat);

        grayTextColor = getResources().getColor(R.color.gray);
        greenTextColor = getResources().getColor(R.color.red);

        firstPinView = mRoot.findViewById(R.id.card_aut_layout);
        secondPinView = mRoot.findViewById(R.id.card_aut_layout_repeat);

        // The placeholder status bar view is shown only from API level 19 upward and removed from
        // layout below it.
        if (Build.VERSION.SDK_INT >= 19) {
            (mRoot.findViewById(R.id.mockedStatusbar)).setVisibility(View.VISIBLE);
        } else {
            (mRoot.findViewById(R.id.mockedStatusbar)).setVisibility(View.GONE);
        }

        // if phone already have pin and service,enforse user to enter.
        isNewCard = (PrefUtil.getAutheticationPinCode(getActivity()).length() != 4);
        // With a PIN already stored, the description text is swapped to the saved-card wording.
        if (!isNewCard) {
            final TextView authDesc = (TextView)mRoot.findViewById(R.id.enterPinDescrition);
            authDesc.setText(getString(R.string.card_manager_fragment_enter_pin_register_desc_saved_card));
        }

        setKeyboardClickListeners();
        return mRoot;
    }

    /**
     * Every direct child of every TableRow in the grid gets this fragment as click listener, so
     * keys are wired by layout position and routed by id in onClick; non-row children of the grid
     * are skipped.
     */
    private void setKeyboardClickListeners() {
        final TableLayout grid = (TableLayout)mRoot.findViewById(R.id.anti_theft_t9_grid);

        for (int i = 0; i < grid.getChildCount(); ++i) {
            final View child = grid.getChildAt(i);
            if (child instanceof TableRow) {
                final TableRow row = (TableRow)child;
                for (int k = 0; k < row.getChildCount(); ++k) {
                    row.getChildAt(k).setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Indicators show how many digits are typed, not which: an entry of "73" colors the first two
     * slots of the visible panel and leaves the rest gray.
     */
    private void setupPinCodeText() {
        clearTextFields();

        if (firstPinView.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < firstPinCode.length(); i++) {
                if (i == 0) {
                    tvOne.setHintTextColor(greenTextColor);
                } else if (i == 1) {
                    tvTwo.setHintTextColor(greenTextColor);
                } else if (i == 2) {
                    tvThree.setHintTextColor(greenTextColor);
                } else if (i == 3) {
                    tvFour.setHintTextColor(greenTextColor);
                }
            }

        } else {
            for (int i = 0; i < secondPinCode.length(); i++) {
                if (i == 0) {
                    tvOneRepeat.setHintTextColor(greenTextColor);
                } else if (i == 1) {
                    tvTwoRepeat.setHintTextColor(greenTextColor);
                } else if (i == 2) {
                    tvThreeRepeat.setHintTextColor(greenTextColor);
                } else if (i == 3) {
                    tvFourRepeat.setHintTextColor(greenTextColor);
                }
            }
        }
    }

    /**
     * First call, with the first panel visible, only slides to the repeat panel; the second call
     * compares both entries. A match stores the PIN and reports finish code 23; a mismatch shows
     * an error dialog and slides back, which clears both entries so the user starts over.
     */
    private void onNextSaveNewCard() {
        if (firstPinView.getVisibility() == View.VISIBLE) {
            final Animation outToLeftAnimation = outToLeftAnimation();
            firstPinView.startAnimation(outToLeftAnimation);

        } else {
            // all info colleted lets lock.
            if (firstPinCode.compareTo(secondPinCode) == 0) {

                PrefUtil.setAutheticationPinCode(getActivity(), firstPinCode);
                listener.onFinish(23);
            } else {
                showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_not_identical_str, false);
                backClicked();
            }
        }
    }

    /**
     * The failure count is kept through PrefUtil, not in the fragment. Example: a stored count of
     * 2 and a wrong entry give 3, which reaches the limit and takes the lockout branch; a stored
     * count of 0 gives 1 and only clears the entry.
     */
    private void onNextHasSavedCard() {

        // Guards against running with a partial entry; validatePin is only reached at four digits,
        // so this holds on every current path.
        if (firstPinCode.length() == 4) {

            final String savedPin = PrefUtil.getAutheticationPinCode(getActivity());
            final String enteredPin = firstPinCode;

            int noOfRetires = PrefUtil.getAutheticationPinCodeRetries(getActivity());

            // compareTo returning zero means the two strings are equal character by character.
            if (enteredPin.compareTo(savedPin) == 0) {
                // A correct PIN shows progress, resets the failure count to zero and reports
                // finish code 8.
                listener.enableProgressBar(true);
                PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
                listener.onFinish(8);
            } else {
                noOfRetires += 1;
                if (noOfRetires >= 3) {
                    // no retries left, start new log on
                    PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
                    showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_no_retries_left_str, true);

                    firstPinCode = "";
                    clearTextFields();
                    PrefUtil.setAutheticationPinCode(getActivity(), getString(R.string.default_pref_string));
                    PrefUtil.setIsUserDeactivatedUser(getActivity(), true);
                    PrefUtil.setKlarnaUserToken(getActivity(), "");
                    final CreditCardHandler creditCardHandler = CreditCardHandler.getInstance(getActivity());
                    creditCardHandler.deleteAllCreditCardInfoTable();

                } else {
                    // Below the limit the incremented count is saved and the entry cleared so the
                    // user can retry on the same panel.
                    firstPinCode = "";
                    PrefUtil.setAutheticationPinCodeRetries(getActivity(), noOfRetires);
                    showDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_wrong_boody_str, false);
                    clearTextFields();
                }
            }
        }

    }

    /**
     * Shows a one-button dialog; only when anActionRequired is true does the positive button also
     * report finish code 18 to the host, otherwise both buttons merely dismiss it.
     */
    private void showDialog(final int title, final int info, final boolean anActionRequired) {

        final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(title, info, R.string.dialog_ok_label);
        dialog.setCallback(new BimDialogFragmentListener() {

            @Override
            public void onPositiveButton() {
                dialog.dismiss();
                if (anActionRequired) {
                    listener.onFinish(18);
                }
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
            }

        });
        dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
    }

    private Animation outToLeftAnimation() {
        // Slides the first panel left by the full parent width over 250 ms, with the accelerate
        // interpolator set below.
        final Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(250);
        // On end the first panel is hidden and the repeat panel's slide-in starts, chaining the
        // two halves of the transition; isAnimating stays true across the hand-off.
        outtoLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                firstPinView.setVisibility(View.GONE);
                secondPinView.startAnimation(inFromRightAnimation());
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationStart(final Animation animation) {
                isAnimating = true;
            }
        });
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private Animation outToRightAnimation() {
        // Mirror of outToLeftAnimation: the repeat panel leaves to the right by the full parent
        // width.
        final Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(250);
        outtoRight.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {

                // Both entries and all indicators are cleared before the first panel returns, so a
                // cancelled or mismatched registration restarts from empty.
                secondPinView.setVisibility(View.GONE);
                firstPinCode = "";
                secondPinCode = "";

                clearTextFields();

                firstPinView.startAnimation(inFromLeftAnimation());
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationStart(final Animation animation) {
                isAnimating = true;
            }
        });
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    private Animation inFromLeftAnimation() {
        // Brings the first panel in from a full width to the left, ending at its normal position.
        final Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(250);
        inFromLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                ((ImageView)mRoot.findViewById(R.id.anti_theft_t9_key_clear)).setImageResource(R.drawable.pin_code_close_btn_selector);
                // The clear key gets the close image, since on the first panel it leaves the
                // screen, and input is re-enabled only now.
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationStart(final Animation animation) {
                // Visibility is set at the start so the panel is drawn while sliding and so
                // onClick already routes keys to the first entry.
                firstPinView.setVisibility(View.VISIBLE);
            }
        });
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation inFromRightAnimation() {

        // Brings the repeat panel in from a full width to the right.
        final Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(250);
        inFromRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                ((ImageView)mRoot.findViewById(R.id.anti_theft_t9_key_clear)).setImageResource(R.drawable.pin_code_back_btn_selector);
                // The clear key gets the back image, since on the repeat panel it returns to the
                // first panel, and input is re-enabled.
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationStart(final Animation animation) {
                secondPinView.setVisibility(View.VISIBLE);
            }
        });
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Dispatches a complete entry to registration or verification according to isNewCard, fixed
     * when the view was created.
     */
    private void validatePin() {
        if (isNewCard) {
            onNextSaveNewCard();
        } else {
            onNextHasSavedCard();
        }
    }

}
