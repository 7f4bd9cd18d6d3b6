/*
 * Drives the ticket purchase screen: the user picks ticket counts per type, the fragment keeps a
 * running total, and a buy press passes through an agreement check, a payment-token check and
 * either a PIN screen or a countdown before a payment is prepared on the server and then settled
 * with the returned transaction id. Each server call first sets `state`, and `onData` uses that
 * field to decide which response type it received, so a request and its state must stay paired. A
 * user with no token is first registered through a separate activity, and the buy path then
 * re-runs on its own. Outcomes and errors go to the hosting activity through `listener`.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.klarna.ondemand.Context;
import com.klarna.ondemand.OriginProof;
import com.klarna.ondemand.RegistrationSettings;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.MaterialRegistrationActivity;
import se.cytatia.bim.OnBimTicketPurchaseActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.TicketPurchaseCardAuthActivity;
import se.cytatia.bim.adapter.TicketPurchaseTypeListAdapter;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.RegisterActiveUser;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.NetworkUtils;
import se.cytatia.bim.util.PrefUtil;

/**
 * Receives count changes from the list adapter through `onIncrease`/`onDecrease` and server
 * replies through `onData`/`onError`.
 */
public class TicketPurchaseFragment extends SuperFragment implements OnTicketPurchaseListener, OnHttpModelControlListener {

  /**
   * Tag for the customer-information dialog shown from the options menu.
   */
  private static final String CUSTOMER_INFORMATION_FRAGMENT = "info";
  /**
   * Request code for the registration activity started after a successful active-user
   * registration; handled in `onActivityResult`.
   */
  private static final int KLARNA_REGISTRATION_REQ_CODE = 2;
  /**
   * Per-type maximum handed to the adapter when no return trip is chosen; with a return trip the
   * adapter gets 5 instead.
   */
  private static final int MAX_SINGLE_TICKETS = 10;
  /**
   * Request code for the PIN activity; a RESULT_OK for it starts `preparePayment`.
   */
  private static final int PIN_CODE_REQ_CODE = 1;

  // Containers
  private TicketPurchaseTypeListAdapter adapter;
  private ListView ticketTypeListView;
  private TextView nbrTicketView;
  private TextView totalPriceView;
  private TextView returnTicketText;
  private Button buyTicketBtn;
  /**
   * Set in `onCreateView` from the arguments and read on buy presses and menu taps, so those paths
   * need the view to have been created.
   */
  private TicketTypesContainer ttContainer;
  /**
   * Shared with the adapter; the counts the adapter changes live in these objects, and totals are
   * summed from them.
   */
  private ArrayList<TicketType> ticketTypeList = null;
  private CheckBox returnTicketCheckBox;
  /**
   * The host activity, cast in `onAttach`; every method that reports progress or a result assumes
   * it is set.
   */
  private OnBimTicketPurchaseActivityFragmentListener listener;

  // Status
  private boolean returnTicketCheckBoxChecked;
  private PreparePayment preparePayment;
  /**
   * Marks which request is in flight, so `onData` can cast the reply to the matching type;
   * FINISH_STATE, set in `onDestroy`, makes later replies and dialogs be ignored.
   */
  private TicketPurchaseFragmentState state = TicketPurchaseFragmentState.DEFAULT_STATE;
  /**
   * True while the countdown fragment is on the back stack; it decides whether a back-stack pop is
   * needed to remove it.
   */
  private boolean showedCountdownView;
  private String mEmailSetAtPreparePayment;
  /**
   * Recomputed from all ticket types on each count change, not adjusted by one.
   */
  private int nbrOfTickets = 0;
  private int sum = 0;
  /**
   * Whole-number total times 100, set in `preparePayment` and read later by `generateOriginProof`,
   * so it is only meaningful after a payment has been prepared.
   */
  private int price;

  /**
   * Kept in `state`; each value except DEFAULT_STATE and FINISH_STATE matches one kind of server
   * reply in `onData`.
   */
  protected enum TicketPurchaseFragmentState {
    DEFAULT_STATE, PAYMENT_IN_PROGRESS_STATE, BUY_TICKET_STATE, REGISTER_ACTIVE_USER, FINISH_STATE
  }

  /**
   * Packs the ticket container, a card flag and the journey key into the arguments; the container
   * must be present, since `onCreateView` reads from it without a null check.
   */
  public static TicketPurchaseFragment newInstance(final TicketTypesContainer ttContainer, boolean registeredCard, String journeyTicketKey) {
    TicketPurchaseFragment fragment = new TicketPurchaseFragment();
    Bundle args = new Bundle();
    args.putSerializable("TicketPurchaseFragment-TicketTypesContainer", ttContainer);
    args.putBoolean("TicketPurchaseFragment-registred-card", registeredCard);
    args.putString("TicketPurchaseFragment-journey-ticket-key", journeyTicketKey);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Second server step after `preparePayment`; setting BUY_TICKET_STATE first makes `onData` read
   * the reply as a `PaymentStatus`.
   */
  private void buyTicketsWithKlarna(final String transactionID) {
    String apiKey = PrefUtil.getApplicationGuidPref(getActivity());
    String klarnaUserToken = PrefUtil.getKlarnaUserToken(getActivity());
    // A transaction id of "0" sends nothing and leaves `state` unchanged.
    if (!transactionID.equals("0")) {
      state = TicketPurchaseFragmentState.BUY_TICKET_STATE;
      String ticketTypeId = "";
      ServerCommunicator.getInstance().buyTicketsWithKlarna(apiKey, klarnaUserToken, generateOriginProof(), ticketTypeId, transactionID,
          getResources().openRawResource(R.raw.keystore), this);
    }
  }

  /**
   * Pops the countdown off the back stack only if it is marked as shown; any exception is printed
   * and swallowed.
   */
  private void dismissCountdownView() {
    try {
      if (showedCountdownView) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the proof from `getPrice()`, so it depends on `preparePayment` having set `price`
   * first, plus the stored user token and the "SEK" currency code.
   */
  private String generateOriginProof() {
      int amount = getPrice();
      OriginProof proof = new OriginProof(amount, "SEK",PrefUtil.getKlarnaUserToken(getActivity()),getActivity() );
      return proof.toString();
  }

    /**
     * Returns the journey key from the arguments, or an empty string instead of null when none was
     * passed.
     */
    private String getJtk() {
        String bundleString = getArguments().getString("TicketPurchaseFragment-journey-ticket-key");
        if (bundleString == null) {
            return "";
        }
        return bundleString;
    }

  /**
   * Above this many tickets, `setButtonStatus` disables the return-trip option.
   */
  private int getMaxTicketsWithReturn() {
    return 5;
  }

  private TicketTypesContainer getTicketTypeContainer() {
    return (TicketTypesContainer) getArguments().getSerializable("TicketPurchaseFragment-TicketTypesContainer");
  }

  /**
   * Entry point of the buy flow, also re-entered by `onRegisteredWithKlarna` once a token has been
   * stored.
   */
  private void onBuyButtonClicked() {
    // Purchase only continues when the server's agreement version equals the last accepted one;
    // otherwise the host is asked to show the new agreement.
    if (ttContainer.getUserAgreementVersion() == PrefUtil.getLastAcceptedUserAgreementVersion(getActivity())) {
      // Check if we have a token
      if (!TextUtils.isEmpty(PrefUtil.getKlarnaUserToken(getActivity()))) {
        // With a token stored, a PIN leads to the auth activity, whose result starts payment in
        // `onActivityResult`; without a PIN the countdown is shown, and its `onMakePurchase`
        // starts payment.
        if (PrefUtil.hasPinCode(getActivity())) {
          // Show log in to pin activity
          Intent authIntent = new Intent(getActivity(), TicketPurchaseCardAuthActivity.class);
          authIntent.putExtra("openedFromSettings", false);
          startActivityForResult(authIntent, PIN_CODE_REQ_CODE);
        } else {
          // Show countdown before the purchase
          showCountdownView();
        }
      } else {
        // Get token from Klarna, check if we are registered and a user
        if (PrefUtil.getIsApplicationRegistredAndConfirmedPref(getActivity()) && !PrefUtil.getIsUserDeactivatedUser(getActivity())) {
          listener.enableProgressBar(true);
          String apiKey = PrefUtil.getApplicationGuidPref(getActivity());
          String phoneNumber = PrefUtil.getRegistredPhoneNumber(getActivity());
          // Set before the request so `onData` treats the reply as a `RegisterActiveUser`; a
          // status 0 reply then opens the registration activity.
          state = TicketPurchaseFragmentState.REGISTER_ACTIVE_USER;
          ServerCommunicator.getInstance().registerActiveUser(apiKey, phoneNumber, this, getResources().openRawResource(R.raw.keystore));
        } else {
          // Application not registered and confirmed, or user deactivated
          listener.onPurchaseWithUnregisteredUser(null, null);
        }
      }
    } else {
      // Passes the server's version so the host can record what the user accepts; the buy button
      // must then be pressed again.
      listener.onPurchaseNewCurrentAgreement(getString(R.string.new_agreement_title), getString(R.string.new_agreement_body),
          ttContainer.getUserAgreementVersion());
    }
  }

  /**
   * Saves the new token and re-runs the buy flow 300 ms later; that second pass finds the token
   * and goes on to the PIN or countdown step.
   */
  private void onRegisteredWithKlarna(final String klarnaUserToken) {
    // Store token
    PrefUtil.setKlarnaUserToken(getActivity(), klarnaUserToken);
    // Call purchase again after delay of 300 ms
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        onBuyButtonClicked();

      }
    }, 300);
  }

  /**
   * Sends ticket counts and a rounded total to the server; a status 0 reply carries the
   * transaction id that `buyTicketsWithKlarna` then uses.
   */
  private void preparePayment() {
    state = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE;
    listener.enableProgressBar(true);
    // Send request to server with all ticket data, get back a transaction id if successful
    int nbrOfTicketTypes = ticketTypeList.size();
    String appid = PrefUtil.getApplicationAppidPref(getActivity());
    String guid = PrefUtil.getApplicationGuidPref(getActivity());
    mEmailSetAtPreparePayment = PrefUtil.getEmailPref(getActivity());
    // Keystore used for the server connection
    InputStream keyStoreCharset = getActivity().getResources().openRawResource(R.raw.keystore);
    // Check total price
    double priceSum = 0.0;
    // Sums each type's total price; the request is sent only when this sum is non-zero.
    for (int i = 0; i < nbrOfTicketTypes; i++) {
      priceSum = priceSum + ticketTypeList.get(i).getTotalPrice();
    }
    if (priceSum != 0.0) {
      if (returnTicketCheckBoxChecked) {
        priceSum = priceSum * 2;
      }
      // Cut the price to zero decimals.
      String priceRoundedToZeroDecimals = Double.toString(priceSum);
      // Drops the decimals by cutting the string at the first dot: with a sum of 51.5 doubled for
      // a return trip, "103.0" becomes "103".
      priceRoundedToZeroDecimals = priceRoundedToZeroDecimals.replace(',', '.');
      String[] priceTemp = priceRoundedToZeroDecimals.split("\\.");
      priceRoundedToZeroDecimals = priceTemp[0];
      // Compile the number of tickets for each ticket type
      String[] ticketTypeIDs = new String[nbrOfTicketTypes];
      // Holds, in list order, the ticket count for each type, not a type identifier.
      for (int i = 0; i < nbrOfTicketTypes; i++) {
        ticketTypeIDs[i] = Integer.toString(ticketTypeList.get(i).getNumberOfTickets());
      }
      // Example: "103" gives `price` 10300, which `generateOriginProof` later passes as the
      // amount.
      price = Integer.parseInt(priceRoundedToZeroDecimals) * 100;
      ServerCommunicator.getInstance().preparePayment(appid, guid, mEmailSetAtPreparePayment, getJtk(),
          priceRoundedToZeroDecimals, ticketTypeIDs,
          ""+ PrefUtil.getLastAcceptedUserAgreementVersion(getActivity()), PrefUtil.getKlarnaUserToken(getActivity()),
          keyStoreCharset, returnTicketCheckBoxChecked, this);
    }
  }

  /**
   * Enables buying for one or more tickets, and enables the return option only up to
   * `getMaxTicketsWithReturn()` tickets, so with 6 tickets it is greyed out.
   */
  private void setButtonStatus(int nbrOfTickets) {
    if (nbrOfTickets > 0) {
      buyTicketBtn.setEnabled(true);
    } else {
      buyTicketBtn.setEnabled(false);
    }
    // Disable return trip if amount is too large for it
    int maxTicketNbr = getMaxTicketsWithReturn();
    // The checkbox and its label are toggled together because tapping the label also toggles the
    // box.
    returnTicketCheckBox.setEnabled(nbrOfTickets <= maxTicketNbr);
    returnTicketText.setEnabled(nbrOfTickets <= maxTicketNbr);
    if (nbrOfTickets > 1) {
      returnTicketText.setText(R.string.ticket_purchase_return_trip_text_plural);
    } else {
      returnTicketText.setText(R.string.ticket_purchase_return_trip_text_singular);
    }
  }

  /**
   * Shows the ticket count and total, doubled for a return trip: 3 tickets summing to 75 show "6"
   * with the plural label and "150" plus the currency string.
   */
  private void setPriceText() {
    int numberOfTimes = returnTicketCheckBoxChecked ? 2 : 1;
    int amountOfTickets = nbrOfTickets * numberOfTimes;
    nbrTicketView.setText(String.valueOf(amountOfTickets) + " "
        + getString(amountOfTickets == 1 ? R.string.number_of_singular : R.string.number_of_plural));
    // This local `price` string shadows the field and leaves it untouched.
    String price = String.valueOf(sum * (returnTicketCheckBoxChecked ? 2 : 1));
    totalPriceView.setText(price + " " + getString(R.string.swedish_curency));
  }

  /**
   * Overlays the countdown over the whole content area and adds it to the back stack, so
   * `dismissCountdownView` and the error dialog can remove it with a pop.
   */
  private void showCountdownView() {
    showedCountdownView = true;
    listener.enableActionBar(false);
    getActivity()
        .getSupportFragmentManager()
        .beginTransaction()
        .add(android.R.id.content, TicketPurchaseCountdownFragment.newInstance(new TicketPurchaseCountdownFragment.Callback() {

          // Dismissal without purchase only clears the flag and re-enables buying; the action bar
          // is re-enabled only in `onMakePurchase`.
          @Override
          public void onCountdownViewDismissed() {
            showedCountdownView = false;
            buyTicketBtn.setEnabled(true);
          }

          // The button is disabled before `preparePayment` so a second press cannot start a
          // parallel payment.
          @Override
          public void onMakePurchase() {
            listener.enableActionBar(true);
            buyTicketBtn.setEnabled(false);
            preparePayment();
          }
        })).addToBackStack(null).commit();
  }

  /**
   * Shows an error with one OK button unless the fragment is finished; failures while showing it
   * are reported to analytics instead of being thrown.
   */
  private void showDialog(final int status, String title, String body) {
    try {
      listener.enableProgressBar(false);
      if (state != TicketPurchaseFragmentState.FINISH_STATE) {
        final BimErrorDialogFragment dialogFragment = BimErrorDialogFragment.newInstance(title, body, R.string.dialog_default_ok, 0);
        dialogFragment.setCallback(new BimDialogFragmentListener() {

          @Override
          public void onNegativeButton() {

          }

          @Override
          public void onPositiveButton() {
            dialogFragment.dismiss();
            buyTicketBtn.setEnabled(true);
            // The countdown is popped only if it is still shown and a payment or purchase was
            // underway.
            if (showedCountdownView
                && (state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE || state == TicketPurchaseFragmentState.BUY_TICKET_STATE)) {
              getActivity().getSupportFragmentManager().popBackStack();
            }
            // Status 5 ends the flow with code 22; every other status, including the -1 passed by
            // `onError`, ends with 21.
            if (status == 5) {
              listener.onFinish(22);
            } else {
              listener.onFinish(21);
            }
          }

          @Override
          public void onDismiss() {

          }
        });
        dialogFragment.show(getActivity().getSupportFragmentManager(), "");
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().reportException(e);
    }
  }

    /**
     * Displays the container's customer text, whose only action is to close the dialog.
     */
    private void showInfoDialog(final String customerInformation) {
      final BimDialogFragment dialogFragment = BimDialogFragment.newInstance(R.string.ticket_purchase_info_dialog_title, customerInformation, android.R.string.ok, 0);
      dialogFragment.setCallback(new BimDialogFragmentListener() {

          @Override
          public void onNegativeButton() {

          }

          @Override
          public void onPositiveButton() {
            dialogFragment.dismiss();
          }

          @Override
          public void onDismiss() {

          }
      });
      dialogFragment.show(getFragmentManager(), CUSTOMER_INFORMATION_FRAGMENT);
    }

    /**
     * Returns the last prepare-payment reply, which is null until one has arrived.
     */
    @Override
  public Object getData() {
    return preparePayment;
  }

  public String getEmailAtPreparePayment() {
    return mEmailSetAtPreparePayment;
  }

  /**
   * The value set by `preparePayment`, or 0 before any payment was prepared.
   */
  public int getPrice() {
      return price;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Create adapter
    ticketTypeList = getTicketTypeContainer().getTicketTypeList();
    // A container without a list gets an empty one so the adapter and the count loops can still
    // run.
    if (ticketTypeList == null) {
      ticketTypeList = new ArrayList<TicketType>();
    }
    adapter = new TicketPurchaseTypeListAdapter(getActivity(), R.layout.ticket_purchase_ticket_type_row, ticketTypeList,
            this);
    ticketTypeListView.setAdapter(adapter);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PIN_CODE_REQ_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        // Pin code accepted, start the payment
        preparePayment();
      }
    } else if (requestCode == KLARNA_REGISTRATION_REQ_CODE) {
      // A token from registration restarts the buy flow; result code 1 shows the default error,
      // and any other result does nothing.
      if (resultCode == Activity.RESULT_OK && data != null) {
        String klarnaUserToken = data.getStringExtra("userToken");
        onRegisteredWithKlarna(klarnaUserToken);
      } else if (resultCode == 1) {
        onError(new SHError("", getString(R.string.default_internal_error_title), getString(R.string.default_error_body)));
      }
    }
  }

  /**
   * Fails fast with a ClassCastException when the host activity does not implement the listener,
   * since all later callbacks go through it.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (OnBimTicketPurchaseActivityFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
    }
  }

  @Override
  public void onCancel() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Reads the container from the arguments, fills the from/to labels and keeps handles to the
    // views that later methods update.
    View v = inflater.inflate(R.layout.ticket_purchase_fragment, container, false);

    // Get ticket type container
    ttContainer = getTicketTypeContainer();

    // Set from and to
    ((TextView) v.findViewById(R.id.ticket_purchase_from_txt)).setText(ttContainer.getTicketInfo().getFrom());
    ((TextView) v.findViewById(R.id.ticket_purchase_to_txt)).setText(ttContainer.getTicketInfo().getTo());

    // Get handles to views
    nbrTicketView = (TextView) v.findViewById(R.id.ticket_purchase_number_of_tickets);
    totalPriceView = (TextView) v.findViewById(R.id.ticket_purchase_total_price);
    ticketTypeListView = (ListView) v.findViewById(R.id.ticket_purchase_ticket_type_list);
    buyTicketBtn = (Button) v.findViewById(R.id.ticket_purchase_buy_button);
    buyTicketBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBuyButtonClicked();
      }
    });
    View returnTicketLayout = v.findViewById(R.id.ticket_purchase_return_ticket_layout);
    returnTicketCheckBox = (CheckBox) v.findViewById(R.id.ticket_purchase_return_ticket_checkbox);
    returnTicketText = (TextView) v.findViewById(R.id.ticket_purchase_return_ticket_checkbox_text);

    // Hide / show return trip
    if (ttContainer.getReturnTicketEnabled()) {
      // When return trips are not offered, the layout is hidden and no listeners are attached, so
      // `returnTicketCheckBoxChecked` stays false and nothing is doubled.
      returnTicketLayout.setVisibility(View.VISIBLE);
    } else {
      returnTicketLayout.setVisibility(View.GONE);
    }
    if (ttContainer.getReturnTicketEnabled()) {
      returnTicketCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          returnTicketCheckBoxChecked = isChecked;
          // Refreshes the shown total and limits the per-type maximum in the adapter to 5 for a
          // return trip or `MAX_SINGLE_TICKETS` otherwise.
          setPriceText();
          // Change list
          adapter.setMaxAmountOfTickets(returnTicketCheckBoxChecked ? 5
              : MAX_SINGLE_TICKETS);
        }
      });
      returnTicketText.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          returnTicketCheckBox.toggle();
        }
      });
    }
    return v;
  }

  /**
   * Reserves one ticket of the tapped type, then recomputes sum and count over all types before
   * refreshing text, button state and the list.
   */
  @Override
  public void onIncrease(int position) {
    ticketTypeList.get(position).reservTicketForPurchase();
    // Both totals are reset and rebuilt from every type so they always match the list, whichever
    // row changed.
    sum = 0;
    this.nbrOfTickets = 0;
    for (int i = 0; i < ticketTypeList.size(); i++) {
      sum += ticketTypeList.get(i).getTotalPrice();
      this.nbrOfTickets += ticketTypeList.get(i).getNumberOfTickets();
    }
    setPriceText();
    setButtonStatus(nbrOfTickets);
    adapter.notifyDataSetChanged();
  }

  /**
   * Mirror of `onIncrease` for removing a reserved ticket.
   */
  @Override
  public void onDecrease(int position) {
    ticketTypeList.get(position).removeReservedTicket();
    sum = 0;
    this.nbrOfTickets = 0;
    for (int i = 0; i < ticketTypeList.size(); i++) {
      sum += ticketTypeList.get(i).getTotalPrice();
      this.nbrOfTickets += ticketTypeList.get(i).getNumberOfTickets();
    }
    setPriceText();
    setButtonStatus(nbrOfTickets);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onMessage(int type) {

  }

  /**
   * Dispatches a server reply by `state`; a null reply or a finished fragment only hides the
   * progress bar, and exceptions are reported to analytics.
   */
  @Override
  public void onData(Object data, Object extra) {
    try {
      listener.enableProgressBar(false);
      if (state != TicketPurchaseFragmentState.FINISH_STATE) {
        if (data != null) {
          // A prepare reply with status 0 moves on to the purchase; other statuses remove the
          // countdown and go to the host: 1, 2 and 3 have their own callbacks, and the rest go to
          // `onPurchaseError`.
          if (state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE) {
            // Check information
            preparePayment = (PreparePayment) data;

            if (preparePayment.getStatus() == 0) {
              // Buy the tickets with the received transaction id
              if (PrefUtil.hasPinCode(getActivity())) {
                // The progress bar is turned on again here only when a PIN exists.
                listener.enableProgressBar(true);
              }
              String tempTransactionID = ((PreparePayment) data).getTransactionId();
              // The transaction id is saved in preferences and in the fetched-tickets store before
              // the purchase call is sent.
              PrefUtil.setTempTransactionId(getActivity(), tempTransactionID);
              FetchedTicketsHandler.getInstance(getActivity()).addTransactionIdToDB(((PreparePayment) data).getTransactionId());
              buyTicketsWithKlarna(tempTransactionID);

            } else {
              dismissCountdownView();

              if (preparePayment.getStatus() == 1) {
                listener.onPurchaseWithUnregisteredUser(preparePayment.getErrorTitle(), preparePayment.getErrorBody());
              } else if (preparePayment.getStatus() == 2) {
                listener.onPurchaseNewCurrentAgreement(preparePayment.getErrorTitle(), preparePayment.getErrorBody(),
                    preparePayment.getNewUserAgreementVersion());
              } else if (preparePayment.getStatus() == 3) {
                listener.onPurchasePricesHaveChanged(preparePayment.getErrorTitle(), preparePayment.getErrorBody());
              } else {
                listener.onPurchaseError(preparePayment.getStatus(), preparePayment.getErrorTitle(), preparePayment.getErrorBody());
              }
            }
          } else if (state == TicketPurchaseFragmentState.BUY_TICKET_STATE) {
            // Notify listener about the purchase result
            dismissCountdownView();

            // Status 2 goes to the success callback, and status 0 triggers nothing; any other
            // status calls the failure callback and shows a dialog only when both title and body
            // are present.
            PaymentStatus status = (PaymentStatus) data;
            if (status.getStatus() == 2) {
              listener.onBuyTicketWithKlarnaSuccess(status);
            } else if (status.getStatus() != 0) {
              listener.onBuyTicketWithKlarnaFailure();

              if (!TextUtils.isEmpty(status.getTitle()) && !TextUtils.isEmpty(status.getBody())) {
                showDialog(status.getStatus(), status.getTitle(), status.getBody());
              }
            }

          } else if (state == TicketPurchaseFragmentState.REGISTER_ACTIVE_USER) {

            RegisterActiveUser result = (RegisterActiveUser) data;
            // On status 0, the returned API key is stored, set on the SDK context and cookies are
            // cleared before the registration activity starts with the phone number and
            // confirmed-user id.
            if (result.getStatus() == 0) {
              PrefUtil.setKlarnaAPIKey(getActivity(), result.getKlarnaApiKey());
              Context.setApiKey(result.getKlarnaApiKey());
              NetworkUtils.clearCookies(getActivity());
              String phonenumber = PrefUtil.getRegistredPhoneNumber(getActivity());
              Intent registerIntent = new Intent(getActivity(), MaterialRegistrationActivity.class);

              registerIntent.putExtra("settings",
                  new RegistrationSettings(phonenumber, result.getConfirmedUserDataId()));
              // Its result comes back in `onActivityResult` under `KLARNA_REGISTRATION_REQ_CODE`.
              startActivityForResult(registerIntent, KLARNA_REGISTRATION_REQ_CODE);

            } else {
              listener.onPurchaseWithUnregisteredUser(result.getErrorTitle(), result.getErrorBody());
            }
          }
        }
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().reportException(e);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // From here on `onData` and `showDialog` do nothing, so replies arriving after destruction
    // touch no views.
    state = TicketPurchaseFragmentState.FINISH_STATE;
  }

  @Override
  public void onError(SHError e) {
    // Uses -1 as the status, so closing this dialog always finishes with code 21.
    showDialog(-1, e.getLabel(), e.getDetailLabel());
  }

  public void onUserReregistered() {

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.ic_information) {
      // Show pop up with info
      showInfoDialog(ttContainer.getCustomerInformation());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared and inflated again on each prepare, so items are not duplicated.
    menu.clear();
    MenuInflater inflater = new MenuInflater(getActivity());
    inflater.inflate(R.menu.purchase_ticket_types_menu, menu);
    MenuItemCompat.setShowAsAction(menu.getItem(0), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restores the totals and button state from the fields, then pops any countdown still marked
    // as shown.
    setPriceText();

    // Set button status when returning to the fragment
    setButtonStatus(nbrOfTickets);

    dismissCountdownView();
  }

}
