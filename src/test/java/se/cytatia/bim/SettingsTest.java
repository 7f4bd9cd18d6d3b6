/*
 * Drives PrefsActivity, opened through the archive's settings menu item, and the screens its
 * entries start. setUp starts the archive through BimTestSupport and waits until the database
 * holds three tickets. openSettings builds PrefsActivity from the intent the menu click produced,
 * and click selects a list row by position and returns whatever activity that row started. The
 * tests cover registering a new number, setting and removing the email, turning a PIN on and off,
 * the three-wrong-tries lockout, deleting consumed tickets, and the terms, guide and payment
 * entries.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TicketServer;

import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.preferences.SetEmailActivity;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.PrefUtil;

/** The settings, opened from the archive's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Row positions in the settings list; click() uses them directly, so a reordered list breaks
     * these tests.
     */
    private static final int NEW_PHONE = 0;
    private static final int EMAIL = 1;
    private static final int DELETE_CONSUMED = 2;
    private static final int PIN = 3;
    private static final int TERMS = 4;
    private static final int GUIDE = 5;
    private static final int PAYMENT = 6;

    private TicketServer server;
    private Application app;
    private TicketArchiveActivity archive;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        archive = BimTestSupport.startArchive(app);
        // The delete-consumed test counts down from these three tickets.
        BimTestSupport.waitFor(() -> DatabaseAdapter.getInstance(app).getTickets().size() == 3);
    }

    private PrefsActivity openSettings() {
        shadowOf(archive).clickMenuItem(R.id.action_settings_id);
        // The click only records the intent; the settings screen is built from it by hand.
        Intent settings = shadowOf(archive).getNextStartedActivity();
        return Robolectric.buildActivity(PrefsActivity.class, settings).setup().get();
    }

    /** Clicks a setting; returns the screen it starts, if any. */
    private static Intent click(PrefsActivity prefs, int position) throws InterruptedException {
        ListView list = prefs.getListView();
        // Rows must be laid out before performItemClick can click one by position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        BimTestSupport.waitFor(() -> true);
        // Null when the row shows a dialog instead of starting a screen, as the delete-consumed
        // row does.
        return shadowOf(prefs).getNextStartedActivity();
    }

    private static AlertDialog dialogShown(String title) throws InterruptedException {
        BimTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        BimTestSupport.waitFor(() -> true);
    }

    @Test
    public void registerNewPhoneNumber() throws Exception {
        PrefsActivity prefs = openSettings();
        Intent start = click(prefs, NEW_PHONE);
        assertEquals("se.cytatia.bim.register_new_phonenumber", start.getAction());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        // Started with this action, the register screen goes straight to number input.
        BimTestSupport.waitFor(() -> register.findViewById(R.id.register_fragment_number_input) != null);

        ((EditText) register.findViewById(R.id.register_fragment_number_input)).setText("46705550000");
        shadowOf(register).clickMenuItem(R.id.ic_register_next);
        // The title changing to the second screen's title means the code screen is up.
        BimTestSupport.waitFor(() -> app.getString(R.string.register_screen_2_title).equals(
                ((TextView) register.findViewById(R.id.register_title)).getText().toString()));
        // The "m=sw28&" request must end with the new number as p3.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("m=sw28&") && r.contains("&p0=1001&p1=0a1b2c3d4e5f&p2=")
                && r.endsWith("&p3=46705550000")));
        ((EditText) register.findViewById(R.id.register_fragment_number_input)).setText(server.codeFromLog("46705550000"));
        shadowOf(register).clickMenuItem(R.id.ic_register_next);
        // Confirming "Nytt nummer" finishes the activity with RESULT_OK, stores the number, and
        // leaves the server's record for it under app id "1001".
        press(dialogShown("Nytt nummer"), DialogInterface.BUTTON_POSITIVE);

        BimTestSupport.waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("46705550000", PrefUtil.getRegistredPhoneNumber(app));
        assertEquals("1001", server.user("46705550000").appId);
    }

    @Test
    public void changeAndRemoveEmail() throws Exception {
        PrefsActivity prefs = openSettings();
        // The email row's intent is passed straight into building SetEmailActivity.
        SetEmailActivity setEmail = Robolectric.buildActivity(SetEmailActivity.class, click(prefs, EMAIL)).setup().get();
        ((EditText) setEmail.findViewById(R.id.set_email_input)).setText("anna@example.org");
        TicketPurchaseTest.clickAction(setEmail, R.id.ic_register_next);
        assertEquals("anna@example.org", PrefUtil.getEmailPref(app));
        assertTrue(setEmail.isFinishing());

        // Opening the email screen again shows the saved address prefilled.
        SetEmailActivity removeEmail = Robolectric.buildActivity(SetEmailActivity.class, click(prefs, EMAIL)).setup().get();
        EditText input = removeEmail.findViewById(R.id.set_email_input);
        assertEquals("anna@example.org", input.getText().toString());
        // Remove then next asks for confirmation, and only the positive button empties the stored
        // email to "".
        removeEmail.findViewById(R.id.remove_email_button).performClick();
        TicketPurchaseTest.clickAction(removeEmail, R.id.ic_register_next);
        press(dialogShown(app.getString(R.string.set_email_remove_email_title)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", PrefUtil.getEmailPref(app));
    }

    /**
     * Maps each digit to its key by digit - '0', e.g. '3' clicks keys[3]; a non-digit character
     * would index outside the array.
     */
    private static void enterPin(Activity pinScreen, String pin) throws InterruptedException {
        int[] keys = {R.id.anti_theft_t9_key_0, R.id.anti_theft_t9_key_1, R.id.anti_theft_t9_key_2, R.id.anti_theft_t9_key_3,
                R.id.anti_theft_t9_key_4, R.id.anti_theft_t9_key_5, R.id.anti_theft_t9_key_6, R.id.anti_theft_t9_key_7,
                R.id.anti_theft_t9_key_8, R.id.anti_theft_t9_key_9};
        for (char digit : pin.toCharArray()) {
            pinScreen.findViewById(keys[digit - '0']).performClick();
        }
        BimTestSupport.waitFor(() -> true);
    }

    @Test
    public void pinOnOffAndThreeTries() throws Exception {
        PrefsActivity prefs = openSettings();
        Intent pinIntent = click(prefs, PIN);
        // The PIN row marks its intent as opened from settings.
        assertTrue(pinIntent.getBooleanExtra("openedFromSettings", false));

        // On: the new PIN twice.
        TicketPurchaseCardAuthActivity setPin = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, pinIntent).setup().get();
        enterPin(setPin, "1234");
        // Moves the main looper's clock two seconds forward, so work posted after the first entry
        // runs before the PIN is entered again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        enterPin(setPin, "1234");
        assertTrue(PrefUtil.hasPinCode(app));
        assertTrue(setPin.isFinishing());
        // Stored encrypted; the app reads it back to check the PIN below.
        assertNotEquals("1234", app.getSharedPreferences("bim_prefs", 0).getString(app.getString(R.string.pref_key_autheticaton_pin_code_key), null));

        // Off: the PIN entered once more.
        TicketPurchaseCardAuthActivity offPin = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, click(prefs, PIN)).setup().get();
        enterPin(offPin, "1234");
        assertFalse(PrefUtil.hasPinCode(app));
        assertTrue(offPin.isFinishing());

        // Three wrong tries reset the PIN and deactivate the user.
        PrefUtil.setAutheticationPinCode(app, "1234");
        PrefUtil.setKlarnaUserToken(app, "token");
        TicketPurchaseCardAuthActivity tries = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, click(prefs, PIN)).setup().get();
        enterPin(tries, "1111");
        // The first wrong PIN shows the error dialog; after the second, the PIN is still stored.
        press(dialogShown(app.getString(R.string.card_outh_dialog_phone_error_title_str)), DialogInterface.BUTTON_POSITIVE);
        enterPin(tries, "2222");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PrefUtil.hasPinCode(app));
        // The third wrong PIN shows the no-retries message, removes the PIN, deactivates the user
        // and empties the token.
        enterPin(tries, "3333");
        AlertDialog noRetries = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.card_outh_dialog_phone_no_retries_left_str), shadowOf(noRetries).getMessage().toString());
        assertFalse(PrefUtil.hasPinCode(app));
        assertTrue(PrefUtil.getIsUserDeactivatedUser(app));
        assertEquals("", PrefUtil.getKlarnaUserToken(app));
        press(noRetries, DialogInterface.BUTTON_POSITIVE);
        assertTrue(tries.isFinishing());
    }

    @Test
    public void deleteConsumedTermsGuideAndPaymentSettings() throws Exception {
        TicketHandler handler = TicketHandler.getInstance(app);
        // Marks one inactive ticket consumed, so deleting consumed tickets takes the count from 3
        // to 2.
        handler.uppdateTicketStatus(handler.getInactiveTicketList().get(0).get_Id(), Ticket.TicketStatus.CONSUMED);
        PrefUtil.setKlarnaUserToken(app, "token-1");
        PrefsActivity prefs = openSettings();

        // This row opens a confirmation dialog, so the returned intent is not used.
        click(prefs, DELETE_CONSUMED);
        press(dialogShown(app.getString(R.string.preference_delete_consumed_tickets)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, DatabaseAdapter.getInstance(app).getTickets().size());
        assertTrue(handler.getConsumedTicketList().isEmpty());

        Intent terms = click(prefs, TERMS);
        assertEquals("se.cytatia.bim.show_last_accepted_user_agreement", terms.getAction());
        // Version 1 is saved before the terms screen is built; the screen then must show the
        // agreement containing "Villkor version 1".
        PrefUtil.saveUserAgreementVersion(app, 1);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, terms).setup().get();
        BimTestSupport.waitFor(() -> register.findViewById(R.id.user_agreement_webview) != null
                && shadowOf((WebView) register.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) register.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL().data
                .contains("Villkor version 1"));

        assertEquals(GuidePagerActivity.class.getName(), click(prefs, GUIDE).getComponent().getClassName());

        Intent payment = click(prefs, PAYMENT);
        assertEquals(MaterialPreferencesActivity.class.getName(), payment.getComponent().getClassName());
        // The payment row passes the stored token as the "userToken" extra.
        assertEquals("token-1", payment.getStringExtra("userToken"));
    }
}
