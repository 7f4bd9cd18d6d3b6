/*
 * Shows the settings screen and sends taps on its entries to other screens or dialogs. These cover
 * phone registration, e-mail, PIN code, terms, guide, payment settings and deleting consumed
 * tickets. onCreate looks up header-loading methods by reflection, and that decides whether the
 * preferences XML is loaded as headers or added directly; it then attaches this activity as click
 * or change listener. onResume re-reads the PIN switch and the payment entry from stored state,
 * which is how the switch shows what the PIN screen did.
 */
package se.cytatia.bim.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import se.cytatia.bim.LocalizableSherlockPrefsActivity;
import se.cytatia.bim.MaterialPreferencesActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.TicketPurchaseCardAuthActivity;
import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.util.NetworkUtils;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.views.SwitchPreferenceCompat;

public class PrefsActivity extends LocalizableSherlockPrefsActivity implements OnSharedPreferenceChangeListener, OnPreferenceChangeListener, OnPreferenceClickListener {

  /**
   * Both are set only when getMethod finds them in onCreate, and isNewV11Prefs needs both to be
   * non-null.
   */
  protected Method mLoadHeaders = null;
  protected Method mHasHeaders = null;

  private void changeEmail() {
    Intent intent = new Intent(this, SetEmailActivity.class);
    startActivity(intent);
  }

  /**
   * The consumed tickets are read once, before the dialog opens. Confirming deletes exactly that
   * list by id, and choosing no does nothing. When there are none, an information dialog with only
   * a positive button is shown instead.
   */
  private void deleteConsumedTickets() {
    final DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(this);
    final List<Ticket> consumedTickets = dbAdapter.getTicketsByStatus(Ticket.TicketStatus.CONSUMED);
    if (consumedTickets.size() > 0) {
      showDialog(getString(R.string.preference_delete_consumed_tickets), getString(R.string.preference_delete_consumed_tickets_confirmation), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          for (Ticket ticket : consumedTickets) {
            dbAdapter.deleteTicket(ticket.get_Id());
          }
        }
      }, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
    } else {
      showDialog(getString(R.string.preference_delete_consumed_tickets), getString(R.string.preference_delete_consumed_tickets_no_tickets), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      }, null);
    }
  }

  /**
   * Cookies are cleared before the payment settings screen opens, and the stored user token is
   * passed to it as the "userToken" extra.
   */
  private void openKlarnaPaymentSettings() {
    NetworkUtils.clearCookies(this);
    final Intent intent = new Intent(this, MaterialPreferencesActivity.class);
    final String userToken = PrefUtil.getKlarnaUserToken(this);
    intent.putExtra("userToken", userToken);
    // A negative request code means no result is delivered to onActivityResult.
    startActivityForResult(intent, -1);
  }

  private void setPinCode() {
    Intent intent = new Intent(this, TicketPurchaseCardAuthActivity.class);
    intent.putExtra("openedFromSettings", true);
    startActivity(intent);
  }

  /**
   * Passing null as noListener leaves out the negative button.
   */
  private void showDialog(String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.yes, yesListener);
    if (noListener != null) {
      builder.setNegativeButton(android.R.string.no, noListener);
    }
    builder.show();
  }

  private void showTerms() {
    Intent intent = new Intent(this, RegisterActivity.class);
    intent.setAction("se.cytatia.bim.show_last_accepted_user_agreement");
    startActivity(intent);
  }

  /**
   * Returns true only when both reflected methods were found and hasHeaders reports headers. Any
   * reflection failure is swallowed and gives false, which makes onCreate add the preferences
   * directly.
   */
  public boolean isNewV11Prefs() {
    if (mHasHeaders != null && mLoadHeaders != null) {
      try {
        return (Boolean) mHasHeaders.invoke(this);
      } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
      }
    }
    return false;
  }

  @Override
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    try {
      // Loads the same preferences XML as the direct path, but as headers into target.
      mLoadHeaders.invoke(this, R.xml.preferences, target);
    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Looked up before super.onCreate so the fields are already set if the superclass's creation
    // builds headers through onBuildHeaders. getMethod finds public methods inherited from
    // PreferenceActivity, and a method that isn't found leaves its field null.
    try {
      mLoadHeaders = getClass().getMethod("loadHeadersFromResource", Integer.TYPE, List.class);
      mHasHeaders = getClass().getMethod("hasHeaders");
    } catch (NoSuchMethodException e) {
    }

    super.onCreate(savedInstanceState);

    if (!isNewV11Prefs()) {
      addPreferencesFromResource(R.xml.preferences);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayUseLogoEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(getString(R.string.ticket_list_menu_preferences));
      actionBar.setIcon(null);
    }
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Each of these keys must be present in the preferences XML, because the lookup result is used
    // directly. The payment entry gets its listener in onResume instead.
    findPreference(getString(R.string.pref_key_register_new_phone_key)).setOnPreferenceClickListener(this);
    findPreference(getString(R.string.pref_key_change_email_key)).setOnPreferenceClickListener(this);
    findPreference(getString(R.string.pref_key_delete_consumed_tickets)).setOnPreferenceClickListener(this);
    findPreference(getString(R.string.pref_key_pin_code)).setOnPreferenceChangeListener(this);
    findPreference(getString(R.string.pref_key_show_terms)).setOnPreferenceClickListener(this);
    findPreference(getString(R.string.pref_key_show_guide)).setOnPreferenceClickListener(this);
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    SwitchPreferenceCompat pinPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_pin_code));
    // The switch shows whether a PIN is stored, not the switch's own saved value.
    pinPref.setChecked(PrefUtil.hasPinCode(this));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object o) {
    setPinCode();
    // Returning false stops the switch from toggling itself. The PIN screen opens instead, and
    // onResume sets the switch from the stored PIN state on return.
    return false;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {

    final String key = getString(R.string.pref_key_register_new_phone_key);
    final String prefKey = preference.getKey();

    if (prefKey.equals(key)) {
      registerNewPhoneNumber();
      return true;
    } else if (prefKey.equals(getString(R.string.pref_key_change_email_key))) {
      changeEmail();
      return true;
    } else if (prefKey.equals(getString(R.string.pref_key_delete_consumed_tickets))) {
      deleteConsumedTickets();
      return true;
    } else if (prefKey.equals(getString(R.string.pref_key_open_payment_settings))) {
      openKlarnaPaymentSettings();
      // Reports the click as handled only when a user token is stored.
      return !TextUtils.isEmpty(PrefUtil.getKlarnaUserToken(this));
    } else if (prefKey.equals(getString(R.string.pref_key_show_terms))) {
      showTerms();
      return true;
    } else if (prefKey.equals(getString(R.string.pref_key_show_guide))) { // Show the bimGuide
      Intent intent = new Intent(getApplicationContext(), GuidePagerActivity.class);
      startActivity(intent);
      return true;
    }
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    SwitchPreferenceCompat pinPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_pin_code));
    pinPref.setChecked(PrefUtil.hasPinCode(this));

    Preference paymentPreference = findPreference(getString(R.string.pref_key_open_payment_settings));
    // Without a stored token the entry is disabled and gets no listener, so the payment branch of
    // onPreferenceClick runs only when a token exists.
    if (!TextUtils.isEmpty(PrefUtil.getKlarnaUserToken(this))) {
      paymentPreference.setOnPreferenceClickListener(this);
    } else {
      paymentPreference.setEnabled(false);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }

  /**
   * Finishes this activity after starting registration, so going back does not return to the
   * settings screen.
   */
  public void registerNewPhoneNumber() {
    Intent intent = new Intent(this, RegisterActivity.class);
    intent.setAction("se.cytatia.bim.register_new_phonenumber");
    startActivity(intent);
    finish();
  }
}
