/*
 * Lets the user email a ticket receipt: a SetEmailFragment supplies the view, and the menu's
 * accept item validates the address and calls ServerCommunicator.sendTicketReceipt with the
 * transaction id. On success the activity sets RESULT_OK and asks whether to store the address; on
 * failure an error dialog ends it with RESULT_SERVER_ERROR. The fragment must report its view
 * through onAttachUI before the accept item is used, since mView is read there.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.InputStream;

import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.SetEmailView;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class SendReceiptActivity extends LocalizableSherlockFragmentActivity implements
  SetEmailFragment.SetEmailFragmentListener
{
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";
    /**
     * Result returned after the user confirms a server error dialog; -5 differs from both
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_SERVER_ERROR = -5;
    public static final String EXTRA_EMAIL = null;

    /**
     * Set only by onAttachUI; null until the fragment attaches.
     */
    private SetEmailView mView;
    private View mProgressBar;
    /**
     * Transaction whose receipt is sent; taken from saved state first, then from the launching
     * intent, and stays null if neither holds it.
     */
    private String mTransactionId;
    private MenuItem mMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_email_activity);
        Bundle bundle = getIntent().getExtras();
        if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TRANSACTION_ID))
            mTransactionId = savedInstanceState.getString(EXTRA_TRANSACTION_ID);
        else if(bundle != null && bundle.containsKey(EXTRA_TRANSACTION_ID))
            mTransactionId = bundle.getString(EXTRA_TRANSACTION_ID);

        setUpActionBar(getString(R.string.send_receipt_title));
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that instance.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
              SetEmailFragment.getInstance()).commit();
        mProgressBar = findViewById(R.id.send_receipt_progress_bar_layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch each time it is prepared, and mMenuItem is refreshed to
        // point at the new accept item.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.register_menu, menu);
        mMenuItem = menu.findItem(R.id.ic_register_next);
        mMenuItem.setTitle(R.string.send_receipt_accept_text);
        // Enabled only when the title resource resolves to non-empty text.
        mMenuItem.setEnabled(!mMenuItem.getTitle().equals(""));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Compared by identity with the item captured in onPrepareOptionsMenu, so it matches only
        // the current menu's accept item.
        if(item == mMenuItem)
        {
            // A blank or whitespace-only address is not sent; instead the user is asked whether to
            // leave without a receipt.
            if(TextUtils.isEmpty(mView.getEnteredEmail().trim()))
            {
                showEmptyEmailDialog();
            }
            else
            {
                // If validate returns false nothing is sent and the accept item stays enabled.
                boolean validEmailFormat = mView.validate();
                if(validEmailFormat)
                {
                    mView.hideSoftInput();
                    String appId = PrefUtil.getApplicationAppidPref(this);
                    String guid = PrefUtil.getApplicationGuidPref(this);
                    String enteredEmail = mView.getEnteredEmail();
                    // Raw keystore resource handed to the request along with the app id and guid.
                    InputStream certificate = getResources().openRawResource(R.raw.keystore);
                    setProgressBarState(true);
                    // Disabled while the request runs so repeated taps cannot send duplicate
                    // receipts; only the error path enables it again.
                    mMenuItem.setEnabled(false);
                    ServerCommunicator.getInstance().sendTicketReceipt(appId, guid, mTransactionId,
                      enteredEmail, new OnHttpModelControlListener()
                    {
                        @Override
                        public void onData(Object output, Object sender)
                        {
                            setProgressBarState(false);
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_EMAIL, mView.getEnteredEmail());
                            // RESULT_OK is set before the save question, so that result stands
                            // whether the user answers yes or no.
                            setResult(RESULT_OK, intent);
                            showSaveEmailQuestion();
                        }

                        @Override
                        public void onError(final SHError error)
                        {
                            setProgressBarState(false);
                            // Enabled again so a retry is possible if the dialog is dismissed
                            // without OK; OK ends the activity with RESULT_SERVER_ERROR.
                            mMenuItem.setEnabled(true);
                            final BimErrorDialogFragment errorDialog;
                            errorDialog = BimErrorDialogFragment.newInstance(error.getLabel(),
                                error.getDetailLabel(), R.string.dialog_default_ok, 0);
                            errorDialog.setCallback(new BimDialogFragmentListener()
                            {
                                @Override
                                public void onDismiss()
                                {

                                }

                                @Override
                                public void onPositiveButton()
                                {
                                    setResult(RESULT_SERVER_ERROR);
                                    finish();
                                }

                                @Override
                                public void onNegativeButton()
                                {

                                }
                            });
                            errorDialog.show(getSupportFragmentManager(), "server error");
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    }, certificate);
                }
            }
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setProgressBarState(boolean isOn)
    {
        // Guarded against a missing progress view, so the call does nothing if findViewById
        // returned null.
        if(mProgressBar != null)
            mProgressBar.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Yes leaves with RESULT_CANCELED and no receipt sent; No only closes the dialog and keeps the
     * user on the form.
     */
    private void showEmptyEmailDialog()
    {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(
          R.string.send_receipt_empty_email_title,
          R.string.send_receipt_empty_email_body,
          android.R.string.yes,
          android.R.string.no);
        dialog.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onDismiss()
            {

            }

            @Override
            public void onPositiveButton()
            {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onNegativeButton()
            {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "save email");
    }

    /**
     * Yes stores the entered address in preferences and reports an analytics event before
     * finishing; No finishes without storing. Either way the RESULT_OK set earlier is returned.
     */
    private void showSaveEmailQuestion()
    {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(
          R.string.send_receipt_save_email_title,
          R.string.send_receipt_save_email_body,
          android.R.string.yes,
          android.R.string.no);
        dialog.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onDismiss()
            {

            }

            @Override
            public void onPositiveButton()
            {
                PrefUtil.setEmailPref(SendReceiptActivity.this, mView.getEnteredEmail());
                AnalyticsTracker.getInstance().reportEvent("Stored data",
                  "Saved",
                  "E-mail");
                finish();
            }

            @Override
            public void onNegativeButton()
            {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "save email");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the transaction id across recreation; onCreate reads it back before looking at the
        // intent.
        outState.putString(EXTRA_TRANSACTION_ID, mTransactionId);
    }

    @Override
    public void onAttachUI(SetEmailView view)
    {
        mView = view;
    }

    @Override
    public void removeEmail()
    {

    }

    @Override
    public void onBackPressed()
    {
        // Set before super so the result is already in place when the default back handling
        // finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
