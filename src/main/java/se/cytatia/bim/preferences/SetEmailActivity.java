/*
 * Hosts the e-mail fragment and saves or removes the stored e-mail address when the accept menu
 * item is tapped. The fragment hands back its view through onAttachUI, and onPrepareOptionsMenu
 * keeps the accept item. Both must have run before onOptionsItemSelected compares the item and
 * validates the view. A blank entry asks for confirmation before the stored address is cleared.
 */
package se.cytatia.bim.preferences;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import se.cytatia.bim.LocalizableSherlockFragmentActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.SetEmailView;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class SetEmailActivity extends LocalizableSherlockFragmentActivity implements SetEmailFragment.SetEmailFragmentListener {

  private MenuItem mMenuItem;
  private SetEmailView mView;

  private void showRemoveEmailConfirmationDialog() {
    final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.set_email_remove_email_title, R.string.set_email_remove_email_body, android.R.string.yes, android.R.string.no);
    // Yes clears the stored address and closes the screen; no only closes the dialog, so the user
    // stays on the form.
    dialog.setCallback(new BimDialogFragmentListener() {

      @Override
      public void onDismiss() {
        // Nothing to do here
      }

      @Override
      public void onNegativeButton() {
        dialog.dismiss();
      }

      @Override
      public void onPositiveButton() {
        SetEmailActivity.this.removeEmail();
        SetEmailActivity.this.finish();
      }
    });
    dialog.show(getSupportFragmentManager(), "remove email");
  }

  @Override
  public void onAttachUI(SetEmailView view) {
    mView = view;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.set_email_activity);

    setUpActionBar(getString(R.string.preference_change_email_title));

    // The fragment is added only on a fresh start. After recreation the fragment manager restores
    // the existing one, and adding it again would create a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, new SetEmailFragment())
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item == mMenuItem) {
      if (mView.validate()) {
        String enteredEmail = mView.getEnteredEmail();
        // Once validation passes, null or whitespace-only input such as "  " is treated as a
        // request to remove the address, not saved.
        if (enteredEmail == null || TextUtils.isEmpty(enteredEmail.trim())) {
          showRemoveEmailConfirmationDialog();
        } else {
          PrefUtil.setEmailPref(this, enteredEmail);
          AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved", "E-mail");
          SetEmailActivity.this.finish();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Clearing first stops repeated calls from adding the inflated items again.
    menu.clear();
    getMenuInflater().inflate(R.menu.register_menu, menu);
    mMenuItem = menu.findItem(R.id.ic_register_next);
    mMenuItem.setTitle(R.string.set_email_accept_text);
    // The item is enabled only when its title resource resolves to non-empty text.
    mMenuItem.setEnabled(!mMenuItem.getTitle().equals(""));
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void removeEmail() {
    // Removal stores an empty string rather than deleting the preference.
    PrefUtil.setEmailPref(this, "");
  }
}
