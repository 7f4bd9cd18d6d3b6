/*
 * Tests for a route opened from the journey alternatives. They cover its links and prices, reload,
 * the stops of a link, the map, the calendar entry, ticket buying, and a cancelled journey.
 * openRoute searches from Malmö Västra Hamnen to Lund C on the test server and builds the route
 * screen from the intent that the tapped alternative starts. Each test then drives that screen's
 * menu, buttons or list.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.TicketPurchaseActivity;
import se.cytatia.bim.TicketPurchaseTest;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** Searches from Malmö Västra Hamnen to Lund C tomorrow at 08:00 and opens the first alternative. */
    static RouteActivity openRoute() {
        Server.start();
        Intent search = new Intent().putExtra("from_name", "Malmö Västra Hamnen").putExtra("to_name", "Lund C")
                .putExtra("selpointfr", "|80050|0").putExtra("selpointto", "|81216|0").putExtra("selDirection", 0)
                .putExtra("inpDate", JourneyPlannerTest.TOMORROW.format(DateTimeFormatter.ofPattern("yyMMdd")))
                .putExtra("inpTime", "0800");
        TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
        ListView list = (ListView) alternatives.findViewById(R.id.travel_alternatives_listview);
        Server.until(() -> list.getAdapter().getCount() > 2);
        list.performItemClick(null, 1, 1);
        Intent route = shadowOf(alternatives).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        return Robolectric.buildActivity(RouteActivity.class, route).setup().get();
    }

    /**
     * Throws if the view with the id is missing or is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aRouteShowsItsLinksAndPricesAndReloads() {
        RouteActivity route = openRoute();
        ListView links = (ListView) route.findViewById(R.id.route_listview);
        // The route has two links: Västra Hamnen to Malmö C, then on to Lund C.
        assertEquals(2, links.getAdapter().getCount());
        View first = links.getAdapter().getView(0, null, links);
        assertEquals("Malmö Västra Hamnen", text(first, R.id.route_row_name_from));
        assertEquals("Malmö C", text(first, R.id.route_row_name_to));
        assertEquals("Lund C", text(links.getAdapter().getView(1, null, links), R.id.route_row_name_to));
        assertTrue(text(route.getWindow().getDecorView(), R.id.route_price_priceinfo), text(route.getWindow().getDecorView(), R.id.route_price_priceinfo).endsWith("kr - Vuxen"));

        // The price menu's dialog is shown through the main looper. It lists three price types,
        // and row 1 is the "Ungdom" price with two decimals and the kr string.
        shadowOf(route).clickMenuItem(R.id.menu_price);
        shadowOf(Looper.getMainLooper()).idle();
        ListView prices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, prices.getAdapter().getCount());
        View youth = prices.getAdapter().getView(1, null, prices);
        assertEquals("Ungdom", text(youth, android.R.id.text1));
        assertEquals("29.00 " + route.getString(R.string.kr), text(youth, android.R.id.text2));

        // The current adapter is kept so the wait can tell when reloading installs a new one.
        Object shown = links.getAdapter();
        shadowOf(route).clickMenuItem(R.id.menu_reload);
        Server.until(() -> links.getAdapter() != shown);
        assertEquals(2, links.getAdapter().getCount());
        ViewGroup content = (ViewGroup) route.findViewById(android.R.id.content);
        // The last child of the content view is the loading indicator, and it must be hidden again
        // once reloading is done.
        View indicator = content.getChildAt(content.getChildCount() - 1);
        assertTrue(indicator instanceof ProgressBar && indicator.getVisibility() == View.GONE);
        // Request 1 is the reload. It asks for one journey from the same start with a time set.
        String reload = Server.requests("/resultspage.asp").get(1);
        assertTrue(reload, reload.contains("NoOf=1") && reload.contains("inpTime=") && reload.contains("selpointfr=%7C80050%7C0"));
    }

    @Test
    public void aRouteLinkShowsItsStops() {
        RouteActivity route = openRoute();
        ListView links = (ListView) route.findViewById(R.id.route_listview);
        // Tapping the second link opens its details with the link's key, and the stops request
        // carries that key.
        links.performItemClick(null, 1, 1);
        Intent details = shadowOf(route).getNextStartedActivity();
        assertEquals(RouteLinkDetailsActivity.class.getName(), details.getComponent().getClassName());
        RouteLinkDetailsActivity screen = Robolectric.buildActivity(RouteLinkDetailsActivity.class, details).setup().get();
        ListView stops = (ListView) screen.findViewById(R.id.list);
        Server.until(() -> stops.getAdapter() != null && stops.getAdapter().getCount() > 0);
        String request = Server.requests("/lineresults.asp").get(0);
        assertTrue(request, request.contains("key=" + details.getStringExtra("route_link_key")));
        assertEquals(2, stops.getAdapter().getCount());
        assertEquals("Malmö C", text(stops.getAdapter().getView(0, null, stops), R.id.stop));
        assertEquals("Lund C", text(stops.getAdapter().getView(1, null, stops), R.id.stop));
    }

    @Test
    public void theRouteIsDrawnOnTheMap() {
        RouteActivity route = openRoute();
        shadowOf(route).clickMenuItem(R.id.menu_map);
        Intent mapIntent = shadowOf(route).getNextStartedActivity();
        RouteMapActivity screen = Robolectric.buildActivity(RouteMapActivity.class, mapIntent).setup().get();
        GoogleMap map = ((MapView) screen.findViewById(R.id.map)).getMap();
        // The wait ends when the first marker appears. By then the colours must have been fetched
        // exactly once.
        Server.until(() -> !map.markers.isEmpty());
        assertEquals(1, Server.requests("/colors.asp").size());
        // Start, change and destination, and one line per part.
        assertEquals(3, map.markers.size());
        assertEquals("Malmö Västra Hamnen", map.markers.get(0).getTitle());
        assertEquals("Malmö C", map.markers.get(1).getTitle());
        assertEquals("Lund C", map.markers.get(2).getTitle());
        assertEquals(2, map.polylines.size());
        // City bus 2 in the colour the server gives city buses: 0,160,70 at 80 % opacity.
        assertEquals(0xcc00a046, map.polylines.get(0).getColor());
        LatLng start = map.markers.get(0).getPosition();
        // A tolerance of 0.01 degrees on the start position.
        assertEquals(55.61, start.latitude, 0.01);
        assertEquals(12.98, start.longitude, 0.01);
    }

    @Test
    public void aRouteIsAddedToTheCalendar() {
        RouteActivity route = openRoute();
        // The calendar intent is started through the main looper, so the looper is idled first.
        shadowOf(route).clickMenuItem(R.id.menu_add_to_calendar);
        shadowOf(Looper.getMainLooper()).idle();
        Intent calendar = shadowOf(route).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Malmö Västra Hamnen - Lund C", calendar.getStringExtra(CalendarContract.Events.TITLE));
        String description = calendar.getStringExtra(CalendarContract.Events.DESCRIPTION);
        // The description holds the first departure time and its stop point.
        assertTrue(description, description.contains("Malmö Västra Hamnen from 08:10\n" + route.getString(R.string.stop_point) + " A\n"));
        // Begin and end are in milliseconds, and dividing by 60000 with integer division gives
        // whole minutes. For example, 1680000 ms becomes 28.
        long minutes = (calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)) / 60000;
        assertEquals(28, minutes);
    }

    @Test
    public void theTicketButtonHandsTheJourneysTicketKeyToTheTicketModule() throws Exception {
        // The ticket server is reset before the route opens, so that its request list holds only
        // this test's requests.
        BimTestSupport.PayingTicketServer tickets = BimTestSupport.reset();
        RouteActivity route = openRoute();
        route.findViewById(R.id.buy_ticket_button).performClick();
        Intent buy = shadowOf(route).getNextStartedActivity();
        assertEquals("se.cytatia.bim.RegisterActivity", buy.getComponent().getClassName());
        assertEquals("se.cytatia.bim.ticketpurchase.START", buy.getAction());
        assertEquals(route.journey.prices.get(0).journeyTicketKey, buy.getStringExtra("JourneyTicketKey"));
        // The key begins with the from and to stop ids, joined by '-'.
        assertTrue(buy.getStringExtra("JourneyTicketKey").startsWith("80050-81216-0-"));
        assertEquals(AppConfig.getLanguage(), buy.getStringExtra("lang"));

        // The purchase screen for that key: the route's stops, its price list's types at its prices, and unpaid.
        TicketPurchaseActivity purchase = TicketPurchaseTest.open(buy);
        ListView types = TicketPurchaseTest.acceptAgreement(purchase);
        assertTrue(text(purchase.getWindow().getDecorView(), R.id.ticket_purchase_to_txt).contains("Lund C"));
        assertEquals(route.journey.prices.size(), types.getAdapter().getCount());
        // The shown total has to follow a running sum. For types priced a and b, one ticket of
        // each shows a, then a + b.
        int total = 0;
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            assertEquals(route.journey.prices.get(i).priceType, text(types.getChildAt(i), R.id.ticket_purchase_ticket_type));
            types.getChildAt(i).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
            total += route.journey.prices.get(i).getPriceInt();
            assertTrue(text(purchase.getWindow().getDecorView(), R.id.ticket_purchase_total_price).startsWith(total + " "));
        }
        TicketPurchaseTest.buy(purchase);
        // The ticket server refuses the payment. Even so, the prepared request must carry the
        // route's key and the summed total.
        TicketPurchaseTest.dialogShown("Betalningen gick inte igenom");
        String prepared = "m=pw56&p0=1001&p1=0a1b2c3d4e5f&p3=" + buy.getStringExtra("JourneyTicketKey") + "&p4=" + total + "&";
        assertTrue(tickets.requests.toString(), tickets.requests.stream().anyMatch(r -> r.startsWith(prepared)));
    }

    @Test
    public void aCancelledTrainsLinkOffersNoStops() {
        Server.start();
        // The Öresundståg leaving Lund C at 09:17 is cancelled; the list shows it above the journey replacing it.
        TravelAlternatives alternatives = ServerErrorsTest.search("|81216|0", "|80000|0", JourneyPlannerTest.TOMORROW, "0916");
        ListView list = (ListView) alternatives.findViewById(R.id.travel_alternatives_listview);
        Server.until(() -> list.getAdapter().getCount() > 2);
        // The recalculated view in row 1 opens the original journey that was replaced.
        list.getAdapter().getView(1, null, list).findViewById(R.id.travel_alternatives_row_recalculated).performClick();
        Intent origin = shadowOf(alternatives).getNextStartedActivity();
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, origin).setup().get();
        // The original time is shown, and the first link departs at 09:17.
        assertEquals(View.VISIBLE, route.findViewById(R.id.route_original_time).getVisibility());
        ListView links = (ListView) route.findViewById(R.id.route_listview);
        assertEquals("09:17", text(links.getAdapter().getView(0, null, links), R.id.route_row_dep_date_time));

        links.performItemClick(null, 0, 0);
        // A link of a cancelled journey starts no activity when tapped.
        assertNull(shadowOf(route).getNextStartedActivity());
    }
}
