/*
 * Robolectric tests for the first-launch guide and the stored card list. The guide test calls
 * BimGuide.showIfFirstLaunch twice on a bare activity to check that only the first call starts
 * GuidePagerActivity. It then builds that activity from the captured intent and pages to the end.
 * A second test does the same for the two-page mini guide, which the "showMiniGuide" extra
 * selects. The card test seeds CreditCardHandler with two cards, opens CardListActivity and drives
 * the delete context-menu item through its confirmation dialog.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import se.cytatia.bim.bimguide.BimGuide;
import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.fragment.CardListFragment;
import se.cytatia.bim.service.CreditCardHandler;

/** The guide (first launch, pages, indicator) and the stored cards list. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndCardsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from BimTestSupport.reset(); the first-launch check below expects the
        // guide not to be marked as shown after it.
        BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void guideShowsOnceAtFirstLaunchWithPagesAndIndicator() throws Exception {
        // As the dashboard calls it from its onCreate.
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        BimGuide.showIfFirstLaunch(dashboard);
        // getNextStartedActivity removes the intent from the shadow's queue, so the null check
        // after the second call sees only starts made by that call.
        Intent guide = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(GuidePagerActivity.class.getName(), guide.getComponent().getClassName());
        // The second call must start nothing, which shows the first call recorded that the guide
        // was shown.
        BimGuide.showIfFirstLaunch(dashboard);
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // Built from the captured intent, so whatever extras BimGuide put on it reach the
        // activity.
        GuidePagerActivity activity = Robolectric.buildActivity(GuidePagerActivity.class, guide).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        Button skip = activity.findViewById(R.id.skipButton);
        // The full guide has six pages, indices 0 to 5; the button keeps the skip label until the
        // last index.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.button_text_skip), skip.getText().toString());
        // Index 5 is the last page, so the button switches to the close label, and clicking it
        // finishes the activity.
        pager.setCurrentItem(5);
        assertEquals(app.getString(R.string.button_text_close), skip.getText().toString());
        skip.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miniGuideHasTwoPages() {
        // With showMiniGuide true the pager holds two pages, so index 1 is already the last one
        // and shows the close label.
        GuidePagerActivity activity = Robolectric.buildActivity(GuidePagerActivity.class,
                new Intent(app, GuidePagerActivity.class).putExtra("showMiniGuide", true)).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(app.getString(R.string.button_text_close), ((TextView) activity.findViewById(R.id.skipButton)).getText().toString());
    }

    /**
     * Derives the other fields from the hash, e.g. card("Anna", "1111") gets masked number "****
     * 1111" and transaction id "TX1111"; the row text check below relies on that masked form.
     */
    private static CreditCardInfo card(String name, String hash) {
        CreditCardInfo card = new CreditCardInfo();
        card.setName(name);
        card.setPanHash(hash);
        card.setCreditCardMaskedNumber("**** " + hash);
        card.setCreditCardType("VISA");
        card.setCreditCardValidDate("12/29");
        card.setTransactionId("TX" + hash);
        return card;
    }

    @Test
    public void cardListDeletesACardOnLongPress() throws Exception {
        // Both cards are added before the activity is built so the list loads them on creation.
        CreditCardHandler cards = CreditCardHandler.getInstance(app);
        cards.addPanHash(card("Anna", "1111"));
        cards.addPanHash(card("Bo", "2222"));
        CardListActivity activity = Robolectric.buildActivity(CardListActivity.class).setup().get();
        // Index 0 must be the CardListFragment, or the cast fails.
        CardListFragment fragment = (CardListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // populateItems lays out the child rows, so getChildAt(0) is non-null for the row and
        // context-menu steps.
        shadowOf(list).populateItems();
        // The first card is read from the adapter, so the assertions hold whichever order the
        // handler returns.
        CreditCardInfo first = (CreditCardInfo) list.getAdapter().getItem(0);
        assertEquals("**** " + first.getPanHash(),
                ((TextView) list.getChildAt(0).findViewById(R.id.ticket_purchase_credit_card_row_number)).getText().toString());

        // The long press's context menu item "delete", on the first row.
        ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
        // The fragment learns which card to delete only from getMenuInfo, so the override hands it
        // the first row's AdapterContextMenuInfo (position 0, id 0).
        fragment.onContextItemSelected(new RoboMenuItem(R.id.action_delete_credit_card_id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        });
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getName(), shadowOf(confirm).getTitle().toString());
        // Deletion may finish after the click returns, so waitFor polls until the adapter shows
        // one row before the handler is checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BimTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, cards.getPanHash().size());
        // The card left must not be the one that was confirmed for deletion.
        assertTrue(!cards.getPanHash().get(0).getPanHash().equals(first.getPanHash()));
    }
}
