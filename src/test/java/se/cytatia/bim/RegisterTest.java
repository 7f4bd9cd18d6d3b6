/*
 * Walks RegisterActivity through the whole registration against the stub TicketServer: the info
 * screen, the server-held user agreement, phone number entry, and the confirmation code. The
 * activity is driven by clicks and menu items, and each step waits with waitFor because server
 * replies and fragment changes arrive asynchronously. dialogShown and ok wait for the latest
 * AlertDialog by title and dismiss it through its positive button. The test ends by checking that
 * the activity finishes and starts TicketArchiveActivity with the archive action.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TicketServer;

import se.cytatia.bim.util.PrefUtil;

/** Registering a phone from RegisterActivity as the dashboard's ticket button starts it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Number the server stores the user under; server.user and server.codeFromLog are looked up by
     * it.
     */
    private static final String PHONE = "46709876543";

    private TicketServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Keeps waiting until the latest dialog is both showing and titled exactly as given, so a
     * dialog with another title never satisfies it.
     */
    private static AlertDialog dialogShown(String title) throws InterruptedException {
        BimTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waiting for dismissal keeps the next dialogShown from matching this dialog again.
     */
    private static void ok(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BimTestSupport.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void registerPhoneThenArchiveOpens() throws Exception {
        // The same action and "lang" extra the dashboard's ticket button starts it with.
        Intent start = new Intent("se.cytatia.bim.ticketarchive.START").putExtra("lang", "sv");
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, start).setup();
        RegisterActivity activity = controller.get();
        // The fragment holding the button is added asynchronously, so the test waits for it.
        BimTestSupport.waitFor(() -> activity.findViewById(R.id.register_init_fragment_already_received_send_ok_button) != null);

        // The info screen, then the agreement the server holds.
        activity.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
        BimTestSupport.waitFor(() -> activity.findViewById(R.id.user_agreement_webview) != null
                && shadowOf((WebView) activity.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
        WebView agreement = activity.findViewById(R.id.user_agreement_webview);
        // The agreement text is loaded from the server's reply, and the first request logged must
        // be the "m=ua93&" one.
        assertTrue(shadowOf(agreement).getLastLoadDataWithBaseURL().data.contains("Villkor version 1"));
        assertTrue(server.requests.get(0).startsWith("m=ua93&"));
        // Reports the page as loaded before pressing next; the acceptance flag is checked once the
        // number screen appears.
        shadowOf(agreement).performSuccessfulPageLoadClientCallbacks();
        BimTestSupport.waitFor(() -> true);
        shadowOf(activity).clickMenuItem(R.id.ic_register_next);
        BimTestSupport.waitFor(() -> activity.findViewById(R.id.register_fragment_number_input) != null);
        assertTrue(PrefUtil.isUserUserAgreementAcepted(app));

        // An empty number gets the code's own message.
        shadowOf(activity).clickMenuItem(R.id.ic_register_next);
        // An empty number is rejected locally with the app's own string resource as the dialog
        // title.
        ok(dialogShown(app.getString(R.string.register_screen_dialog_phone_empty_title_str)));

        EditText input = activity.findViewById(R.id.register_fragment_number_input);
        input.setText(PHONE);
        shadowOf(activity).clickMenuItem(R.id.ic_register_next);
        // Waits until the server has logged a code for the number and the app has saved an app id,
        // which must equal the server's record for that user.
        BimTestSupport.waitFor(() -> server.codeFromLog(PHONE) != null && !PrefUtil.getApplicationAppidPref(app).isEmpty());
        assertEquals(server.user(PHONE).appId, PrefUtil.getApplicationAppidPref(app));

        // A code of the wrong length gets the code's own message; the server's code registers.
        input = activity.findViewById(R.id.register_fragment_number_input);
        // "123" is the wrong length, so the app's own code error dialog appears.
        input.setText("123");
        shadowOf(activity).clickMenuItem(R.id.ic_register_next);
        ok(dialogShown(app.getString(R.string.register_screen_dialog_code_error_title_str)));
        input.setText(server.codeFromLog(PHONE));
        shadowOf(activity).clickMenuItem(R.id.ic_register_next);
        // The welcome title and message come from the server's reply, with the registered number
        // inside the message.
        AlertDialog welcome = dialogShown("Välkommen");
        assertEquals("Telefonnummer " + PHONE + " är registrerat.", shadowOf(welcome).getMessage().toString());
        assertTrue(server.user(PHONE).confirmed);
        assertTrue(PrefUtil.getIsApplicationRegistredAndConfirmedPref(app));
        // Confirming the welcome dialog finishes the activity, which then must have started the
        // archive.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BimTestSupport.waitFor(activity::isFinishing);

        Intent archive = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketArchiveActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals("se.cytatia.intent.action.ticketarchive", archive.getAction());
    }
}
