/*
 * Shows one ticket as a two-sided card that flips on double tap. The front holds the ticket
 * details, a live clock, a countdown circle and a pattern animation; the back holds the zone list,
 * the Aztec image and the ticket id. Views are built in onCreateView from the ticket in the
 * fragment arguments. TemplateHandler, TimeTicker and the countdown view call back into the
 * fragment, and each callback only posts a message to MyHandler. MyHandler then updates the views
 * on the main thread. The state field moves from ACTIVE to CONSUMED once the valid time runs out,
 * and from then on the countdown stops counting and the pattern is cleared.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketZoneAdapter;
import se.cytatia.bim.animation.AnimationFactory;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.OnTemplateStateChange;
import se.cytatia.bim.service.OnTimerService;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TimeTicker;
import se.cytatia.bim.ticket.AztecImageView;
import se.cytatia.bim.ticket.DestinationTextView;
import se.cytatia.bim.ticket.OnBimTimer;
import se.cytatia.bim.ticket.TextViewStrokeCustom;
import se.cytatia.bim.ticket.TicketTemplateAnimationView;
import se.cytatia.bim.ticket.TicketValidTimerView;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

/**
 * Lint is silenced because of the extra constructor taking the pause flag.
 */
@SuppressLint("ValidFragment")
public class TicketFragment extends SuperFragment implements OnTemplateStateChange, OnTimerService, OnBimTimer {

    private static final boolean DEBUG = false;
    /**
     * Message codes handled by MyHandler.handleMessage; each value only has to be distinct from
     * the others.
     */
    protected static final int ON_ANIMATION_TIMER_ELAPSED = 8471;
    protected static final int ON_TIMER_ELAPSED = 4370;
    protected static final int START_TEMPLATE_ANIMATION = 8468;
    protected static final int SUBSCRIBE_ON_TICK = 4372;
    protected static final int TIMER_TICKET_VALID_TIME_CALC = 513;
    protected static final int UPDATE_TEMPLATE_LOCAL_TIME = 8470;
    protected static final int UPDATE_TIMER_AND_RECALCULATE = 4371;
    /**
     * Static, so it is shared by every TicketFragment; when set, the next valid-time tick
     * refreshes the clock text once the time keeper reports a trusted clock.
     */
    private static boolean mClockNotTrusted;

    private TicketValidTimerView circleView;

    protected TicketTemplateAnimationView ticketTemplateAnimationView = null;
    protected TextViewStrokeCustom textViewStrokeCustom = null;
    private TextView currentSystemTimeTextView;
    private AztecImageView mAztecImageView;

    private Ticket ticket;

    private View expiredTicketLayoutFront;
    private ViewAnimator viewAnimator;

    private LinearLayout ticketTimeLayoutView;
    private OnFragmentActivityListener listener;
    /**
     * Holds the fragment only weakly, so pending delayed messages do not keep a destroyed fragment
     * alive.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Ensures the animationPausedAtStart flag is applied only once, on the first valid-time tick.
     */
    private boolean hasSetInitialAnimationState = false;

    private boolean animationPausedAtStart = false;

    private TicketFragmentState state = TicketFragmentState.ACTIVE;

    public TicketFragment() {
        // Must have a empty constructor
    }

    /**
     * The flag is not stored in the arguments, so a fragment the system rebuilds through the empty
     * constructor starts with it false.
     */
    public TicketFragment(final boolean pause) {
        animationPausedAtStart = pause;
    }

    /**
     * Front and back each get their own detector; flipping from front pauses the animation at
     * once, while flipping back resumes it only after a delay.
     */
    private void addDoubleTapListeners(final View ticketFrontView, final View ticketBackView) {
        final GestureDetector gestureDetectorTicketFront = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down is needed so the view keeps receiving the rest of the
                // gesture; otherwise the second tap of a double tap never arrives.
                @Override
                public boolean onDown(final MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(final MotionEvent ev) {
                    ticketTemplateAnimationView.pauseAnimation(true);
                    AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                    return true;
                }
            });

        ticketFrontView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetectorTicketFront.onTouchEvent(event);
            }
        });

        final GestureDetector gestureDetectorTicketBack = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(final MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(final MotionEvent ev) {
                    AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                    // Roughly 900 ms pass in total (400 ms here plus 500 ms below) before
                    // START_TEMPLATE_ANIMATION unpauses the animation; removing any pending
                    // message first means repeated flips leave only one pending resume.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.removeMessages(START_TEMPLATE_ANIMATION);
                            mHandler.sendEmptyMessageDelayed(START_TEMPLATE_ANIMATION, 500);
                        }
                    }, 400);
                    return true;
                }
            });

        ticketBackView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetectorTicketBack.onTouchEvent(event);
            }
        });
        // The zone list would otherwise consume touches itself, so it shares the back detector to
        // make double tap work over the list too.
        ticketBackView.findViewById(R.id.ticket_back_zon_list).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetectorTicketBack.onTouchEvent(event);
            }
        });
    }

    /**
     * Returns the number of tickets text passed in the arguments.
     *
     * @return String
     */
    private String getNbrOfTickets() {
        // The key must match the one written in newInstance.
        return getArguments().getString("TicketFragment-nbr-of-tickets");
    }

    /**
     * Get the ticket passed in the arguments.
     */
    private Ticket getTicket() {
        return (Ticket) getArguments().getSerializable("TicketFragment-Ticket");
    }

    /**
     * Map ticket front side.
     */
    private void mapTicketFrontView(final View frontView) {
        // The OCR-B face is used for ticket data and the Arial face further down for labels and
        // times.
        final Typeface orcbFont = Typeface
                .createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");

        ((ImageView) frontView.findViewById(R.id.ticket_front_ticket_type_ticket_icon))
            .setImageResource(BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId()));

        final TextView ticketType = (TextView) frontView.findViewById(R.id.ticket_front_ticket_type_ticket_type);
        ticketType.setTypeface(orcbFont);
        ticketType.setText(ticket.getType().toUpperCase(Locale.getDefault()));

        final TextView ticketTravelType = (TextView)frontView.findViewById(R.id.ticket_front_ticket_type_ticket_travel_type);
        ticketTravelType.setTypeface(orcbFont);

        // Ticket item and price
        final TextView itemNr = (TextView) frontView.findViewById(R.id.ticket_front_ticket_type_ticket_item_number);
        itemNr.setTypeface(orcbFont);
        itemNr.setText(getNbrOfTickets());

        final TextView price = (TextView) frontView.findViewById(R.id.ticket_front_ticket_type_ticket_price);
        price.setTypeface(orcbFont);
        // Commas become dots and a currency suffix is added, e.g. "12,50" becomes "12.50 KR".
        final String fixedPrice = ticket.getPrice().replace(',', '.') + " KR";
        price.setText(fixedPrice);

        // Ticket details
        final DestinationTextView from = (DestinationTextView) frontView.findViewById(R.id.ticket_front_ticket_from_txt);
        from.setTypeface(orcbFont);
        from.setDestinationText(ticket.getFrom(), ticket.getFromBigZone());

        final DestinationTextView to = (DestinationTextView) frontView.findViewById(R.id.ticket_front_ticket_to_txt);
        to.setTypeface(orcbFont);
        to.setDestinationText(ticket.getTo(), ticket.getToBigZone());

        final View ferryIcon = frontView.findViewById(R.id.ticket_front_ferry_icon);
        // The layout may lack a ferry icon, so it is only toggled when found; INVISIBLE keeps its
        // space in the layout.
        if (ferryIcon != null) {
            ferryIcon.setVisibility(ticket.getIsFerry() ? View.VISIBLE : View.INVISIBLE);
        }

        final Typeface arialFont = Typeface
                .createFromAsset(getResources().getAssets(), "fonts/arial.ttf");
        // currentSystemTimeTextView must already be looked up, which is why onCreateView finds it
        // before calling this method.
        currentSystemTimeTextView.setTypeface(arialFont);

        final TextView fromBimLabel = (TextView) frontView.findViewById(R.id.ticket_front_ticket_from_label);
        fromBimLabel.setTypeface(arialFont);

        final TextView fromLabel = (TextView) frontView.findViewById(R.id.ticket_front_ticket_to_label);
        fromLabel.setTypeface(arialFont);

        final TextView validLabel = (TextView) frontView.findViewById(R.id.ticket_front_valid_label);
        validLabel.setTypeface(arialFont);

        final String startTime;
        final String endTime;
        // Old-format tickets keep timestamps with no zone and are shown as they are; new tickets
        // hold UTC and are converted to server local time for display.
        if (ticket.isOldTimeFormat()) {
            final long startTimeStamp = ticket.getOldFormatActivationTimeStamp();
            final long endTimeStamp = ticket.getOldFormatActivationEndTimeStamp();
            startTime = DateTimeUtil.getUnspecifiedTimeZoneDateTime(startTimeStamp);
            endTime = DateTimeUtil.getUnspecifiedTimeZoneDateTime(endTimeStamp);
        } else {
            final long startTimeStamp = ticket.getActivationTimeStampUtc();
            final long endTimeStamp = ticket.getActivationEndTimeStampUtc();
            startTime = DateTimeUtil.getServerLocalDateTimeFromUtc(startTimeStamp);
            endTime = DateTimeUtil.getServerLocalDateTimeFromUtc(endTimeStamp);
        }

        final TextView fromTime = (TextView) frontView.findViewById(R.id.ticket_front_ticket_from_valid_time);
        final TextView validBimLabel = (TextView) frontView.findViewById(R.id.ticket_front_ticket_from_valid_time);
        validBimLabel.setTypeface(arialFont);
        fromTime.setTypeface(arialFont);
        fromTime.setText(startTime);

        final TextView toTime = (TextView) frontView.findViewById(R.id.ticket_front_ticket_to_valid_time);
        final TextView validLabelTime = (TextView) frontView.findViewById(R.id.ticket_front_ticket_from_valid_time);
        validLabelTime.setTypeface(arialFont);
        toTime.setTypeface(arialFont);
        toTime.setText(endTime);

        final TextView phoneView = (TextView) frontView.findViewById(R.id.ticket_front_ticket_cal_center_phonenumber);
        phoneView.setTypeface(arialFont);
        // Tapping the number opens the dialer prefilled with the shown text; the user still has to
        // start the call.
        phoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {
                    final Intent dial = new Intent(Intent.ACTION_DIAL);
                    dial.setData(Uri.parse("tel:" + ((TextView) v).getText().toString()));
                    startActivity(dial);
                } catch (final Exception e) {

                }
            }
        });
    }

    /**
     * Stores the ticket and count text under the keys read back by getTicket and getNbrOfTickets;
     * the pause flag goes through the constructor instead.
     */
    public static TicketFragment newInstance(final Ticket ticket, final String nbrOfTickets,
            final boolean animationPaused) {
        final TicketFragment f = new TicketFragment(animationPaused);
        final Bundle extras = new Bundle();
        extras.putSerializable("TicketFragment-Ticket", ticket);
        extras.putString("TicketFragment-nbr-of-tickets", nbrOfTickets);
        f.setArguments(extras);
        return f;
    }

    @SuppressLint("SimpleDateFormat")
    private void sendWhitePatternAlarm() {
        // Elapsed milliseconds since UTC activation, shown below as minutes and seconds.
        final long timeSinceActivation = System.currentTimeMillis() - ticket.getActivationTimeStampUtc();

        String alarmMsg = getActivity().getString(R.string.white_ticket_pattern_detected_message);
        alarmMsg += "\nTime since activation (Minutes:seconds): " + String.format(Locale.US, "%02d:%02d",
                timeSinceActivation / 60000, (timeSinceActivation / 1000) % 60);

        final String digest = PrefUtil.getApplicationAppidPref(getActivity());
        final String guid = PrefUtil.getApplicationGuidPref(getActivity());
        // The raw keystore stream is handed to ServerCommunicator together with the stored app id
        // and guid; the Ignore listener discards the result.
        final InputStream keyStore = getActivity().getResources().openRawResource(R.raw.keystore);

        ServerCommunicator.getInstance().logAlarmWarning(digest, guid, ticket.getTicketId(), alarmMsg, keyStore,
            new OnHttpModelControlListener.Ignore());
    }

    /**
     * Set back side data.
     */
    private void setBackViewData(final View ticketBackView) {
        final ListView zoneListView = (ListView) ticketBackView.findViewById(R.id.ticket_back_zon_list);

        // Reads the ticket from the arguments again rather than the ticket field, so this does not
        // depend on the field being set first.
        final Ticket argumentTicket = getTicket();
        final TicketZoneAdapter zoneAdapter = new TicketZoneAdapter(getActivity(), R.layout.ticket_back_zone_row,
            argumentTicket.getZoneList());

        zoneListView.setAdapter(zoneAdapter);

        mAztecImageView = (AztecImageView) ticketBackView.findViewById(R.id.ticket_back_aztec_image);

        final byte[] aztecImageData = argumentTicket.getAztecImage();

        // With no Aztec data the image is hidden and 14 dp of top padding is added to the list's
        // parent to make up for it.
        if (aztecImageData == null || aztecImageData.length == 0) {
            mAztecImageView.setVisibility(View.GONE);
            final View parent = (View) zoneListView.getParent();
            parent.setPadding(0, (int) GUIUtils.convertDpToPixel(14.0F, getContext()), 0, 0);

        } else {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decoding without density scaling keeps the code at its native pixel size; scaling
            // could blur the modules.
            opt.inScaled = false;
            opt.inDither = false;

            final Bitmap aztecImage = BitmapFactory.decodeByteArray(aztecImageData, 0, aztecImageData.length, opt);
            mAztecImageView.setImageBitmap(aztecImage);
        }

        final Typeface orcbFont = Typeface
                .createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");

        final TextView ticketIDView = (TextView) ticketBackView.findViewById(R.id.ticket_back_ticket_id);
        ticketIDView.setTypeface(orcbFont);
        ticketIDView.setText(argumentTicket.getTicketId());
    }

    /**
     * Handler clearing all things that needs to be removed because ticket is consumed.
     */
    private void ticketNotValid() {
        // Stops template updates before marking the ticket consumed, so no later pattern
        // overwrites the cleared template set here.
        TemplateHandler.getInstance(getActivity()).removeForTemplateStatusChange(this);
        ticket.ticketConsumed(getActivity());
        expiredTicketLayoutFront.setVisibility(View.VISIBLE);
        ticketTimeLayoutView.setBackgroundResource(R.drawable.ticket_template_remaining_time_expired_bg);
        ticketTemplateAnimationView.setNoTemplate();
        state = TicketFragmentState.CONSUMED;
    }

    @Override
    public void OnTemplateStateChanged(final TicketPattern ticketPattern) {
        if (ticketPattern == null) {
            sendWhitePatternAlarm();
        }
        if (ticket.getStatus() == Ticket.TicketStatus.ACTIVE) {
            ticketTemplateAnimationView.setTemplate(ticketPattern);
        } else if (ticket.getStatus() == Ticket.TicketStatus.CONSUMED) {
            mHandler.removeMessages(ON_TIMER_ELAPSED);
            mHandler.sendEmptyMessage(ON_TIMER_ELAPSED);
        }

        listener.enableProgressBar(false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentActivityListener; a mismatch is rethrown
            // with the activity named in the message.
            listener = (OnFragmentActivityListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Paired with the removal in onDestroy and ticketNotValid; a failure is reported to
            // analytics instead of crashing the screen.
            TemplateHandler.getInstance(getActivity()).registerForTemplateStatusChange(this);
        } catch (final Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.ticket_main, container, false);

        // The ticket must be set before the background choice and mapTicketFrontView below, which
        // both read the field.
        ticket = getTicket();

        viewAnimator = (ViewAnimator) root.findViewById(R.id.viewFlipper);

        final View viewInfoTicketFront = inflater.inflate(R.layout.ticket_front_view, null, false);

        final View v = viewInfoTicketFront.findViewById(R.id.ticket_front_view_main_layout);

        if (v != null) {
            // Icon id 2 selects the child ticket background; any other id uses the normal one.
            if (ticket.getTypeIconId() == 2) {

                v.setBackgroundResource(R.drawable.child_ticket_bg);
            } else {
            v.setBackgroundResource(R.drawable.ticket_bg);
            }
        }

        ticketTimeLayoutView = (LinearLayout) viewInfoTicketFront
                .findViewById(R.id.ticket_front_ticket_time_layout);
        expiredTicketLayoutFront = viewInfoTicketFront
                .findViewById(R.id.ticket_front_view_expired);

        circleView = (TicketValidTimerView) viewInfoTicketFront
                .findViewById(R.id.ticket_front_remaining_circle_clock);
        // Makes this fragment receive onElapsedTime and onElapsedAnimationTime from the countdown
        // view.
        circleView.setCalbackListener(this);

        final View ticketBackView = inflater.inflate(R.layout.ticket_back_view, null, false);

        setBackViewData(ticketBackView);
        addDoubleTapListeners(viewInfoTicketFront, ticketBackView);
        // The front is added first, so it is the child shown at start and the back is the one a
        // flip reveals.
        viewAnimator.addView(viewInfoTicketFront);
        viewAnimator.addView(ticketBackView);

        ticketTemplateAnimationView = (TicketTemplateAnimationView) root
                .findViewById(R.id.ticket_front_ticket_template_animation_view);
        textViewStrokeCustom = (TextViewStrokeCustom) root
                .findViewById(R.id.ticket_front_ticket_animation_textviewstrokecustom);
        textViewStrokeCustom.setTicketId(ticket.getTicketId());

        // Must be found before mapTicketFrontView and onTick, which both use it.
        currentSystemTimeTextView = (TextView) root
                .findViewById(R.id.ticket_front_ticket_animation_curent_time);

        mapTicketFrontView(viewInfoTicketFront);
        // Fills in the clock at once and schedules the next update for the start of the next
        // minute.
        onTick();

        // Phones with low density hide labels to save room. At density 0.75 both blocks run; at
        // 1.0 only the second one hides the valid label and footnote; at 1.5 or more nothing is
        // hidden. Tablets never hide these labels.
        if (!GUIUtils.isTablet(getActivity())) {
            final float density = getActivity().getResources().getDisplayMetrics().density;
            if (density < 1) {
                viewInfoTicketFront.findViewById(R.id.ticket_front_ticket_from_label).setVisibility(View.GONE);
                viewInfoTicketFront.findViewById(R.id.ticket_front_ticket_to_label).setVisibility(View.GONE);
                viewInfoTicketFront.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
                viewInfoTicketFront.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
                viewInfoTicketFront.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
            }
            if (density < 1.5) {
                viewInfoTicketFront.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
                viewInfoTicketFront.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
            }
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns the progress bar off here too, in case no template state change ever arrived.
        listener.enableProgressBar(false);

        try {
            TimeTicker.getInstance(getActivity()).remove(this);
            TemplateHandler.getInstance(getActivity()).removeForTemplateStatusChange(this);
        } catch (final Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @Override
    public void onElapsedAnimationTime() {
        // The Aztec image is marked disabled at once, while the animation stop and tick
        // unsubscription run later through the handler.
        if (mAztecImageView != null) {
            mAztecImageView.setDisabled(true);
            mAztecImageView.invalidate();
        }

        mHandler.removeMessages(ON_ANIMATION_TIMER_ELAPSED);
        mHandler.sendEmptyMessage(ON_ANIMATION_TIMER_ELAPSED);
    }

    @Override
    public void onElapsedTime() {
        // Removing first keeps at most one expiry message pending, even if the callback fires more
        // than once.
        mHandler.removeMessages(ON_TIMER_ELAPSED);
        mHandler.sendEmptyMessage(ON_TIMER_ELAPSED);
    }

    /**
     * These only pause or resume the pattern animation; timers and subscriptions keep running.
     */
    public void onMadeActive() {
        ticketTemplateAnimationView.pauseAnimation(false);
    }

    public void onMadeInactive() {
        ticketTemplateAnimationView.pauseAnimation(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tells the time keeper about the resume, then refreshes the clock text and reschedules
        // the minute update.
        BimConstants.getInstance().getTimeKeeper(getActivity()).onEventReceived();
        onTick();
    }

    @Override
    public void onSecondTick(final long timestamp) {
        // Each tick replaces any pending valid-time message, so a slow main thread handles at most
        // one backlog update.
        mHandler.removeMessages(TIMER_TICKET_VALID_TIME_CALC);
        mHandler.sendEmptyMessage(TIMER_TICKET_VALID_TIME_CALC);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with enableProgressBar(false) in OnTemplateStateChanged and onDestroy.
        listener.enableProgressBar(true);
        mHandler.removeMessages(UPDATE_TIMER_AND_RECALCULATE);
        mHandler.sendEmptyMessage(UPDATE_TIMER_AND_RECALCULATE);
    }

    public void onTick() {
        // getSeconds turns the current server time into a second value, and the next update is
        // scheduled that many seconds short of a full minute. If it returns 45, the delay is 15 s
        // (15000 ms); if it returns 0, a full 60 s.
        final long now = updateTimeText();
        final int seconds = DateTimeUtil.getSeconds(now);
        final int delay = 60 - seconds;

        mHandler.removeMessages(UPDATE_TEMPLATE_LOCAL_TIME);
        // Replacing any pending message keeps a single minute-update chain alive even though
        // onResume and onCreateView both call this.
        mHandler.sendEmptyMessageDelayed(UPDATE_TEMPLATE_LOCAL_TIME, delay * 1000);
    }

    long updateTimeText() {
        // Always shows server time, not the device clock, converted from UTC to server local time.
        final long now = BimConstants.getInstance().getTimeKeeper(getActivity()).getCurrentServerUtcTime();
        currentSystemTimeTextView.setText(DateTimeUtil.getServerLocalTimeFromUtc(now));

        return now;
    }

    /**
     * ACTIVE while the countdown runs; CONSUMED after expiry, when the circle only runs
     * updatePhysics.
     */
    protected enum TicketFragmentState {
        ACTIVE,
        CONSUMED

    }

    private static class MyHandler extends Handler {

        private final WeakReference<TicketFragment> weakRef;

        public MyHandler(final TicketFragment fragment) {
            weakRef = new WeakReference<TicketFragment>(fragment);
        }

        Long getCurrentServerTimeInCorrectTimeZone(final TicketFragment fragment) {

            // Old-format tickets use server local time and new ones UTC, matching the time base
            // chosen for their timestamps in mapTicketFrontView.
            return fragment.ticket.isOldTimeFormat() ? BimConstants.getInstance().getTimeKeeper(fragment.getActivity())
                    .getCurrentServerLocalTime() : BimConstants.getInstance().getTimeKeeper(fragment.getActivity())
                    .getCurrentServerUtcTime();

        }

        @Override
        public void handleMessage(final Message msg) {

            TicketFragment activity = null;
            // If the fragment has been collected, the message is dropped and only the base handler
            // runs.
            if ((activity = weakRef.get()) != null) {

                switch (msg.what) {
                case ON_TIMER_ELAPSED:
                    // ticketNotValid also sets CONSUMED, so the state is consumed whichever path
                    // reaches it.
                    activity.state = TicketFragmentState.CONSUMED;
                    activity.ticketNotValid();
                    break;

                case TIMER_TICKET_VALID_TIME_CALC:

                    final Long now = getCurrentServerTimeInCorrectTimeZone(activity);
                    if (activity.state == TicketFragmentState.ACTIVE) {
                        activity.circleView.updateCountDownTime(activity.ticket.getActivationValidTime(), activity.ticket.getRemainingActivationTime(now));
                    } else {
                        activity.circleView.updatePhysics();
                    }
                    activity.circleView.invalidate();

                    // Applies the pause flag from the constructor on the first tick, after the
                    // views exist.
                    if (!activity.hasSetInitialAnimationState) {
                        activity.hasSetInitialAnimationState = true;
                        activity.ticketTemplateAnimationView.pauseAnimation(activity.animationPausedAtStart);
                    }

                    if (mClockNotTrusted && BimConstants.getInstance().getTimeKeeper(activity.getActivity()).canClockBeTrusted()) {
                        mClockNotTrusted = false;
                        activity.updateTimeText();
                    }

                    break;

                case UPDATE_TEMPLATE_LOCAL_TIME:
                    activity.onTick();
                    break;

                case ON_ANIMATION_TIMER_ELAPSED:
                    // After stopping the animation the fragment stops listening to the second
                    // ticker, so no more valid-time messages are produced by it.
                    activity.ticketTemplateAnimationView.stopAnimation();
                    TimeTicker.getInstance(activity.getActivity()).remove(activity);
                    break;

                case START_TEMPLATE_ANIMATION:
                    activity.ticketTemplateAnimationView.pauseAnimation(false);
                    break;

                case UPDATE_TIMER_AND_RECALCULATE:
                    final Long theNow = getCurrentServerTimeInCorrectTimeZone(activity);
                    // Syncs the circle with the current remaining time before the per-second ticks
                    // begin.
                    activity.circleView.updateCountDownTime(activity.ticket.getActivationValidTime(),
                            activity.ticket.getRemainingActivationTime(theNow));
                    removeMessages(SUBSCRIBE_ON_TICK);
                    // The 1 ms delay moves the TimeTicker registration into a later message, after
                    // this recalculation has finished.
                    sendEmptyMessageDelayed(SUBSCRIBE_ON_TICK, 1);
                    break;

                case SUBSCRIBE_ON_TICK:
                    try {
                        // Registration errors are reported to analytics rather than thrown from
                        // the handler.
                        TimeTicker.getInstance(activity.getActivity()).register(activity);
                    } catch (final Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
                    }
                    break;

                default:
                    break;
                }
            }
            // Runs for every message, including those dropped because the fragment is gone.
            super.handleMessage(msg);
        }
    }
}
