/*
 * Shows the result of a ticket purchase, described by a PaymentStatus taken from saved instance
 * state or, failing that, from the launching intent. On first creation onCreate shows the progress
 * bar and adds TicketPurchaseConfirmFragment, which calls back onAttachUI with its view. Status 2
 * takes the success path: tickets and templates are stored on a background thread before success
 * is shown. Any other status shows failure and removes the transaction id from the database.
 * Receipt and archive buttons come back through the fragment listener, and both paymentStatus and
 * mView are shared by every callback, so mView must be attached before onActivityResult or
 * onPostExecute run.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.TicketPurchaseConfirmFragment;
import se.cytatia.bim.fragment.TicketPurchaseConfirmView;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseConfirmActivity extends LocalizableSherlockFragmentActivity implements TicketPurchaseConfirmFragment.OnBimTicketPurchaseConfirmFragmentListener {

  /**
   * Key used both for the launching intent's extra and for the saved instance state, so one lookup
   * name serves both sources in onCreate.
   */
  public static final String EXTRA_PAYMENT_STATUS = "paymentStatus";

  public static final String EXTRA_PRICE = "price";
  public static final String EXTRA_EMAIL_AT_PREPARE_PAYMENT = "email_prepare_payment";
  /**
   * Identifies the SendReceiptActivity launch so onActivityResult can route its result.
   */
  private static final int REQUEST_CODE_SEND_RECEIPT = 10;
  /**
   * Stays null if neither saved state nor extras hold the key; onAttachUI dereferences it without
   * a check.
   */
  private PaymentStatus paymentStatus;

  private TicketPurchaseConfirmView mView;
  private View progressBar;

  /**
   * findViewById may return null for a layout without this view, so every toggle is guarded.
   */
  private void enableProgressBar(boolean enable) {
    if (progressBar != null) {
      if (enable) {
        progressBar.setVisibility(View.VISIBLE);
      } else {
        progressBar.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Result code 90 is sent on back press and on destroy; the archive button sends 80 instead, so
   * the caller can tell the two exits apart.
   */
  private void exitAndSendResult() {
    setResult(90);
    finish();
  }

  /**
   * Returns "" when the intent has no extras, but Bundle.getString gives null when extras exist
   * without this key.
   */
  private String getEmailAtPreparePayment() {

    String email = "";
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      email = extras.getString(EXTRA_EMAIL_AT_PREPARE_PAYMENT);
    }

    return email;
  }

  /**
   * The ticket and template writes share one database transaction. Registering the transaction id
   * sits inside the same try, so a failure there is reported too. Any Throwable is sent to the
   * server as an alarm warning rather than rethrown. endTransaction runs in finally so the
   * transaction begun here is always closed. onPostExecute then runs on the UI thread and shows
   * success even if saving failed.
   */
  private void paymentSuccess(final PaymentStatus paymentStatus) {
    final Context context = this;
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {

        DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(context);

        databaseAdapter.beginTransaction();
        try {
          TicketHandler.getInstance(context.getApplicationContext()).addTicketListToDb(paymentStatus.getTicketList());

          TemplateHandler templateHandler = TemplateHandler.getInstance(context.getApplicationContext());

          ArrayList<TicketPattern> newTemplateList = paymentStatus.getTemplateList();
          // Templates are replaced only when the server sent at least one; with an empty list both
          // blocks are skipped and the cached and stored templates are kept.
          if (newTemplateList.size() > 0) {
            templateHandler.flushTemplatesCache();
            databaseAdapter.deleteAllRowsTicketTemplateTable();
          }

          if (newTemplateList.size() > 0) {
            templateHandler.addToTemplatesCache(newTemplateList);
            databaseAdapter.bulkInsertTicketTemplate(newTemplateList);
          }

          databaseAdapter.setTransactionSuccessful();

          FetchedTicketsHandler.getInstance(context).registerFetchedTickets(paymentStatus.getTransactionId());

        } catch (Throwable t) {

          // The alarm text carries the transaction id and the throwable's message so the failed
          // save can be traced server side.
          String xtraMessage = "R 6.0.5 | Kan inte spara biljett med transactionId " + paymentStatus.getTransactionId()
              + " | " + "TicketPurchaseConfirmFragment, " + t.getMessage();
          String appid = PrefUtil.getApplicationAppidPref(context);
          String guid = PrefUtil.getApplicationGuidPref(context);
          String phonenumber = "";
          InputStream keyStoreStream = context.getResources().openRawResource(R.raw.keystore);
          ServerCommunicator.getInstance().logAlarmWarning(appid, guid, phonenumber, xtraMessage, keyStoreStream,
              new OnHttpModelControlListener.Ignore());

        } finally {
          databaseAdapter.endTransaction();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        enableProgressBar(false);
        mView.showPaymentSuccess(paymentStatus.getTitle(), paymentStatus.getBody(), getEmailAtPreparePayment());
      }

    }.execute();

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // RESULT_SERVER_ERROR means the receipt could not be sent; any other non-OK result is ignored.
    case REQUEST_CODE_SEND_RECEIPT:
      if (resultCode == RESULT_OK) {
        // Both branches read the email the receipt was meant for, falling back to "" when no
        // result intent came back.
        String email = "";
        if (data != null) {
          email = data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL);
        }
        mView.updateReceiptInformation(email);
      } else if (resultCode == SendReceiptActivity.RESULT_SERVER_ERROR) {

        String email = "";
        if (data != null) {
          email = data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL);
        }

        mView.showCouldntSendReceiptError(email);

      }
      break;
    }

  }

  /**
   * Called by the fragment once its view exists. A null savedInstanceState marks first creation,
   * so the database work is done only once. On recreation the success path only redisplays the
   * stored title, body and email.
   */
  @Override
  public void onAttachUI(TicketPurchaseConfirmView view, Bundle savedInstanceState) {
    mView = view;
    if (paymentStatus.getStatus() == 2) {
      if (savedInstanceState == null) {
        paymentSuccess(paymentStatus);
      } else {
        mView.showPaymentSuccess(paymentStatus.getTitle(), paymentStatus.getBody(), getEmailAtPreparePayment());
      }
    } else {
      mView.showPaymentFailure(paymentStatus.getTitle(), paymentStatus.getBody());

      // Remove the transactionID from database
      if (savedInstanceState == null)
        FetchedTicketsHandler.getInstance(this).removeTransactionIdFromDB(paymentStatus.getTransactionId());

    }
  }

  @Override
  public void onBackPressed() {
    exitAndSendResult();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();

    // Saved state is checked first so a recreated activity uses the status it saved rather than
    // the original extra.
    if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PAYMENT_STATUS)) {
      paymentStatus = (PaymentStatus) savedInstanceState.getSerializable(EXTRA_PAYMENT_STATUS);

    } else if (extras != null && extras.containsKey(EXTRA_PAYMENT_STATUS)) {

      paymentStatus = (PaymentStatus) extras.getSerializable(EXTRA_PAYMENT_STATUS);

    }

    setContentView(R.layout.ticket_purchase_confirm_activity);

    progressBar = findViewById(R.id.ticket_purchase_confirm_activity_bim_fragment_progressBarLayout);

    setUpActionBar(getString(R.string.ticket_purchase_confirm_title_str));

    // On recreation the FragmentManager restores the fragment itself, so it is added only once.
    if (savedInstanceState == null) {
      enableProgressBar(true);

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      Fragment f = TicketPurchaseConfirmFragment.newInstance();
      fragmentTransaction.replace(R.id.ticket_purchase_confirm_activity_bim_fragment_content, f);
      fragmentTransaction.commit();
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    exitAndSendResult();
  }

  @Override
  public void onGoToArchiveButtonClicked() {
    setResult(80);
    finish();

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets onCreate restore the same status after a configuration change or process restart.
    outState.putSerializable(EXTRA_PAYMENT_STATUS, paymentStatus);
  }

  @Override
  public void onSendReceiptButtonClicked() {

    Intent activityIntent = new Intent(this, SendReceiptActivity.class);
    // The receiving activity reads the id under the key "transaction_id".
    activityIntent.putExtra("transaction_id", paymentStatus.getTransactionId());
    startActivityForResult(activityIntent, REQUEST_CODE_SEND_RECEIPT);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Analytics start and stop are paired in onStart and onStop.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
}
