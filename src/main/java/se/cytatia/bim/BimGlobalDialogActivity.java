/*
 * Shows one error-style dialog built from the title and message extras of an ACTION_SHOW_DIALOG
 * intent, then finishes when that dialog is dismissed or confirmed. onCreate checks the action and
 * passes the intent to handleDialogIntent, which builds the dialog and wires its callbacks to
 * finish the activity.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;

public class BimGlobalDialogActivity extends LocalizableSherlockFragmentActivity
{
    /**
     * Only an intent carrying exactly this action leads to a dialog; any other or missing action
     * leaves the activity open and empty.
     */
    public static final String ACTION_SHOW_DIALOG = "se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG";
    public static final String EXTRA_DIALOG_TITLE = "title";
    public static final String EXTRA_DIALOG_MESSAGE = "message";
    private static final String TAG = "BimGlobalDialogActivity";
    private static final boolean DEBUG = true;

    private void handleDialogIntent(final Intent intent)
    {
        String title = intent.getStringExtra(EXTRA_DIALOG_TITLE);
        String message = intent.getStringExtra(EXTRA_DIALOG_MESSAGE);
        // Both extras must be non-null and non-empty; if either fails, nothing is shown and the
        // activity is not finished.
        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message))
        {
            final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(
              title,
              message,
              R.string.dialog_default_ok,
              0);
            // Both dismiss and OK end the activity, so it stays open only as long as the dialog.
            dialog.setCallback(new BimDialogFragmentListener()
            {
                @Override
                public void onDismiss()
                {
                    finish();
                }

                @Override
                public void onPositiveButton()
                {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onNegativeButton()
                {

                }
            });

            try
            {
                // show commits a fragment transaction, which throws IllegalStateException once the
                // activity state is saved; the exception is caught and logged, leaving no dialog
                // and no finish call.
                dialog.show(getSupportFragmentManager(), "Global dialog ");
            }
            catch(IllegalStateException e)
            {
                if(DEBUG) Log.d(TAG, "Can't show global dialog - IllegalStateException");
                e.printStackTrace();
            }

        }
        else
        {
            if(DEBUG)
                Log.i(TAG, "Empty or null parameters in dialog - title: \"" + title + "\" message: \"" + message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(DEBUG) Log.d(TAG, "BimGlobalDialogActivity onCreate - intent: " + getIntent());

        Intent intent = getIntent();
        if(intent.getAction() != null)
        {
            if(intent.getAction().equals(ACTION_SHOW_DIALOG))
            {
                handleDialogIntent(intent);
            }
        }
    }
}
