/*
 * Shows one planned journey: its route links, departure date, price and ticket state, with actions
 * to open a map, add the trip to a calendar, pick a price category, buy a ticket or reload.
 * onCreate takes the Journey and search parameters from the launching Intent and draws them
 * through ensureLoadingView. refreshData restarts loader 0 with those parameters; JourneyLoader
 * fetches and parses the result page off the UI thread, and onLoadFinished hands the result to
 * handleJourneyResult, which keeps the first journey and redraws. The menu and calendar actions
 * read the journey field, so they follow whatever was loaded last.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResultParser;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfoHandler;
import se.cytatia.bim.RegisterActivity;

public class RouteActivity extends TravelBaseActivity implements
		LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener,
		PriceListDialogFragment.PriceDialogListener {
	protected TextView recalculatedText;
	protected LinearLayout originalTimeLayout;
	private TextView fromNameText;
	private TextView toNameText;
	private TextView departureDateText;
	private ListView routeListView;
	protected TravelPlanAdapter adapter;
	protected Journey journey;
	protected String selPointFrom;
	protected String selPointTo;
	protected Button buyTicketButton;
	protected TextView ticketNotAvailableText;
	ArrayList<PriceInfo> priceCategories;
	private String transportMode;
	protected TextView priceLabelText;
	protected TextView priceInfoText;
	/**
	 * Index into journey.prices used by the buy-ticket click; onCreate sets it from the Intent
	 * extra, defaulting to 0.
	 */
	private int categoryIndex = -1;

	private void addToCalendar() {
		// On the Utils.isHoneycomb branch an information dialog comes first and the calendar opens
		// only after OK; otherwise it opens directly. Exceptions from startActivity, such as no
		// activity handling the intent, are printed and dropped.
		if (Utils.isHoneycomb()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information)
					.setMessage(R.string.honeycomb_calendar_info_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(buildCalendarIntent());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			builder.create().show();
		} else {
			try {
				startActivity(buildCalendarIntent());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the event body: the summary line, then for each route link its line, departure and
	 * arrival, plus optional stop points, direction, footnotes and deviations.
	 */
	private String buildEventDescription() {
		String description = getString(R.string.travel_event_message,
				fromNameText.getText(), journey.getDepartureTime(),
				toNameText.getText(), journey.getArrivalTime());

		if (journey.routeLinks.size() > 0) {
			description += "\n";
			for (RouteLink rl : journey.routeLinks) {
				description += rl.line.getLineDescription() + "\n";
				description += getString(R.string.travel_event_routelink_from,
						rl.from.name, rl.getDepartureTime());
				if (rl.hasDepartureStopPoint()) {
					description += getString(R.string.stop_point) + " "
							+ rl.getDepartureStopPointString() + "\n";
				}
				description += getString(R.string.travel_event_routelink_to,
						rl.to.name, rl.getArrivalTime());
				if (rl.hasArrivalStopPoint()) {
					description += getString(R.string.stop_point) + " "
							+ rl.getArrivalStopPointString() + "\n";
				}
				if (rl.hasTowards()) {
					description += getString(R.string.direction) + " "
							+ rl.line.towards + "\n";
				}
				if (rl.hasFootNotes()) {
					description += getString(R.string.deviation) + " "
							+ rl.getFootNotesString() + "\n";
				}

				if (rl.deviations != null) {
					for (Deviation dev : rl.deviations) {
						description += getString(R.string.calendar_info) + " "
								+ dev.getDescriptionText() + "\n";
						// Adds a blank line after each deviation except the last, found by
						// comparing its index with the list size.
						if (rl.deviations.indexOf(dev) != rl.deviations.size() - 1)
							description += "\n";
					}
				}
				if (journey.routeLinks.indexOf(rl) != journey.routeLinks.size() - 1)
					description += "\n";
			}
		}
		// trim drops the trailing newline left by the last section.
		return description.trim();
	}

	public Intent createCalendarIntent(String title, String description,
			long beginTime, long endTime) {
		Intent intent;
		// API level 14 and up get a CalendarContract insert intent with event extras; older levels
		// get an edit intent with plain extra names and the event item MIME type.
		if (Build.VERSION.SDK_INT >= 14) {
			// Use the new Calendar API introduced in Ice Cream Sandwich
			intent = new Intent(Intent.ACTION_INSERT);
			intent.setData(CalendarContract.Events.CONTENT_URI);
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
			intent.putExtra(CalendarContract.Events.TITLE, title);
			intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		} else {
			// Use legacy Calendar API
			intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", beginTime);
			intent.putExtra("endTime", endTime);
			intent.putExtra("title", title);
			intent.putExtra("description", description);
		}
		return intent;
	}

	/**
	 * Handles data after loading is finished.
	 */
	public void handleJourneyResult(Loader<JourneyResult> loader,
			JourneyResult jResult) {
		// Null comes from the loader when a fetch or parse exception was caught. Otherwise title
		// holds a numeric code: above zero is an error shown with subtitle as its message, zero or
		// below is success.
		if (jResult != null) {
			if (Integer.parseInt(jResult.title) > 0) {
				DialogUtils.showErrorMessage(this, jResult.subtitle,
						Integer.parseInt(jResult.title));
			} else {
				if (jResult.journeys != null && jResult.journeys.size() > 0) {
					// Only the first journey is kept; the loop breaks after one assignment.
					for (Journey j : jResult.journeys) {
						journey = j;
						break;
					}
					// A new adapter is made before ensureLoadingView, so the reloaded route links
					// go into an empty list rather than after the old ones.
					adapter = new TravelPlanAdapter(this,
							getIntent().getExtras().getString("from_name"),
							getIntent().getExtras().getString("to_name"));
					routeListView.setAdapter(adapter);
					ensureLoadingView();
				}
			}
		} else {
			DialogUtils.showUnknownError(this);
		}
		// Runs on every outcome, including errors.
		markUpdated();
		hideLoading();
	}

	/**
	 * Fills the views from journey: ticket button or sales restriction text, the origin-journey
	 * notice, from and to names, departure date and the route list. Price and ticket views are
	 * then hidden when AppConfig disables them, even with no journey.
	 */
	protected void ensureLoadingView() {
		if (journey != null) {
			if (journey.isTicketAvailable()) {
				buyTicketButton.setVisibility(View.VISIBLE);
				ticketNotAvailableText.setVisibility(View.GONE);
			} else {
				buyTicketButton.setVisibility(View.GONE);
				ticketNotAvailableText.setText(journey.salesRestriction);
				ticketNotAvailableText.setVisibility(View.VISIBLE);
			}

			if (journey != null && journey.isOriginJourney) {
				originalTimeLayout.setVisibility(View.VISIBLE);
				recalculatedText.setText(R.string.origin_journey_message);
			} else {
				originalTimeLayout.setVisibility(View.GONE);
			}
			if (getIntent().hasExtra("from_name"))
				fromNameText.setText(getIntent().getExtras().getString(
						"from_name"));
			else
				fromNameText.setText(journey.routeLinks.get(0).from.name);

			if (getIntent().hasExtra("to_name"))
				toNameText.setText(getIntent().getExtras()
						.getString("to_name"));
			else
				toNameText
						.setText(journey.routeLinks.get(
								journey.routeLinks.size() - 1).to.name);

			departureDateText.setText(journey.getDepartureDateString());

			// Adds without clearing, so calling this twice on the same adapter lists each link
			// twice.
			for (RouteLink rl : journey.routeLinks)
				adapter.addRoute(rl);

			adapter.notifyDataSetChanged();
		}
		if (!AppConfig.isPriceInfoEnabled()) {
			priceInfoText.setVisibility(View.GONE);
			priceLabelText.setVisibility(View.GONE);
		}
		// When AppConfig.ticketsEnabled is false the whole ticket area is hidden, overriding the
		// visibility set above.
		if (!AppConfig.ticketsEnabled) {
			findViewById(R.id.route_ticket_wrapper).setVisibility(View.GONE);
			buyTicketButton.setVisibility(View.GONE);
			ticketNotAvailableText.setVisibility(View.GONE);
		}

	}

	@Override
	public void refreshData() {
		// Loader 0 is destroyed first so initLoader builds a new JourneyLoader from this bundle
		// instead of reusing the old loader; forceLoad then starts it.
		showLoading();
		getSupportLoaderManager().destroyLoader(0);
		Bundle b = new Bundle();

		// The current journey's depDateTime supplies the date and time of the new search.
		b.putSerializable("journey", journey);
		b.putString("selpointto", selPointTo);
		b.putString("selpointfr", selPointFrom);
		b.putString("transportMode", transportMode);
		getSupportLoaderManager().initLoader(0, b, this).forceLoad();

	}

	public void showPriceCategories() {
		PriceListDialogFragment dialog = new PriceListDialogFragment(
				priceCategories);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "SelectPriceCategoryDialog");
	}

	public void openRouteMap() {
		Intent intent = new Intent(this, RouteMapActivity.class);
		intent.putExtra("key", journey.journeyResultKey);
		intent.putExtra("seq", journey.sequenceNo);
		intent.putExtra("from", fromNameText.getText());
		intent.putExtra("to", toNameText.getText());
		startActivity(intent);
	}

	/**
	 * Returns null when the journey times fail to parse or a NullPointerException occurs;
	 * onCreateOptionsMenu passes this result to Utils.canHandleIntent to decide whether to keep
	 * the calendar item.
	 */
	public Intent buildCalendarIntent() {
		try {
			Calendar base = journey.getDepartureCalendar();
			Calendar end = journey.getArrivalCalendar();

			String title = getString(R.string.travel_event_title,
					fromNameText.getText(), toNameText.getText());
			String description = buildEventDescription();

			long beginTime = base.getTimeInMillis();
			long endTime = end.getTimeInMillis();

			return createCalendarIntent(title, description, beginTime, endTime);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy_ticket_button:
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.setAction("se.cytatia.bim.ticketpurchase.START");
			Bundle bundle = new Bundle();
			bundle.putString(AppConfig.langParam, AppConfig.getLanguage());
			// categoryIndex must be a valid index into journey.prices, or get throws.
			bundle.putString(AppConfig.journeyTicketKey,
					journey.prices.get(categoryIndex).journeyTicketKey);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route);
		// The launching Intent must supply this list; onCreate and onCreateOptionsMenu call
		// isEmpty on it.
		priceCategories = (ArrayList<PriceInfo>) getIntent()
				.getSerializableExtra("priceCategories");
		fromNameText = (TextView) findViewById(R.id.route_name_from_line);
		toNameText = (TextView) findViewById(R.id.route_name_to_line);
		departureDateText = (TextView) findViewById(R.id.route_dep_date_time);
		priceLabelText = (TextView) findViewById(R.id.route_price_text);
		priceInfoText = (TextView) findViewById(R.id.route_price_priceinfo);
		buyTicketButton = (Button) findViewById(R.id.buy_ticket_button);
		buyTicketButton.setOnClickListener(this);
		ticketNotAvailableText = (TextView) findViewById(R.id.route_ticket_not_available_text);
		originalTimeLayout = (LinearLayout) findViewById(R.id.route_original_time);
		recalculatedText = (TextView) findViewById(R.id.route_recalculated);

		Intent uIntent = getIntent();
		if (uIntent != null) {
			journey = (Journey) uIntent.getSerializableExtra("journey");
			// An empty category list shows the not-available text instead of the price extra.
			if (priceCategories.isEmpty()) {
				priceInfoText.setText(R.string.not_available);
			} else {

				String priceInfo = uIntent.getStringExtra("price");
				priceInfoText.setText(priceInfo);
			}
			selPointFrom = uIntent.getStringExtra("selpointfr");
			selPointTo = uIntent.getStringExtra("selpointto");
			categoryIndex = uIntent.getIntExtra("categoryIndex", 0);
			transportMode = uIntent.getStringExtra("transportMode");

		}

		routeListView = (ListView) findViewById(R.id.route_listview);
		// getExtras is dereferenced directly, so the Intent must carry extras.
		adapter = new TravelPlanAdapter(this, getIntent().getExtras()
				.getString("from_name"), getIntent().getExtras().getString(
				"to_name"));
		routeListView.setAdapter(adapter);
		routeListView.setOnItemClickListener(this);
		if (!AppConfig.ticketsEnabled) {
			buyTicketButton.setVisibility(View.GONE);
			ticketNotAvailableText.setVisibility(View.GONE);
		}

		initViews();
		// Draws the journey taken from the Intent, so the screen shows without waiting for a load.
		ensureLoadingView();
	}

	@Override
	public Loader<JourneyResult> onCreateLoader(int id, Bundle args) {
		// Reads back the bundle written by refreshData under the same keys.
		return new JourneyLoader(this, (Journey) args.getSerializable("journey"), args.getString("selpointto"), args.getString("selpointfr"),args.getString("transportMode"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route, menu);
		// Items are removed per screen: price when there are no categories, map when disabled,
		// calendar when no app can handle the built intent.
		if (priceCategories.isEmpty()) {
			menu.removeItem(R.id.menu_price);
		}
		if (!AppConfig.mapEnabled)
			menu.removeItem(R.id.menu_map);
		if (!Utils.canHandleIntent(this, buildCalendarIntent()))
			menu.removeItem(R.id.menu_add_to_calendar);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Only links whose hasDetails is true open the details screen, keyed by routeLinkKey.
		RouteLink rl = (RouteLink) this.adapter.getItem(position);
		if (rl.hasDetails()) {
			Intent intent = new Intent(this, RouteLinkDetailsActivity.class);
			intent.putExtra("route_link_key", rl.routeLinkKey);
			intent.putExtra("title", rl.line.getLineDescription());
			startActivity(intent);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The raw LoaderCallbacks interface hands over Object; JourneyLoader only returns a
		// JourneyResult or null.
		handleJourneyResult((Loader<JourneyResult>) loader, (JourneyResult) data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_map:
			openRouteMap();
			break;
		case R.id.menu_add_to_calendar:
			addToCalendar();
			break;
		case R.id.menu_price:
			showPriceCategories();
			break;
		case R.id.menu_reload:
			refreshData();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Inner AsyncTaskLoader for collecting the Journey data.
	private static class JourneyLoader extends AsyncTaskLoader {
		Journey journey;
		String selPointTo;
		String selPointFrom;
		String transportMode;
		public JourneyLoader(Context context, Journey j, String selpointto,
				String selpointfr, String transportMode) {
			super(context);
			journey = j;
			selPointTo = selpointto;
			selPointFrom = selpointfr;
			this.transportMode = transportMode;
		}

		/**
		 * Re-queries the result page for one journey at the journey's departure date and time and
		 * parses it with JourneyResultParser; returns null on any caught exception.
		 */
		public JourneyResult fetchJourney() {
			try {
				String inpDate = "", inpTime = "";
				java.util.Calendar c = Utils.parseCalendar(journey.depDateTime);
				// Format date and time fields for API consumption
				SimpleDateFormat dateSdf = Utils.createDateFormat("yyMMdd");
				inpDate = dateSdf.format(c.getTime());
				SimpleDateFormat timeSdf = Utils.createDateFormat("HHmm");
				inpTime = timeSdf.format(c.getTime());
				// Build URL from base parameters
				String url = AppConfig.baseUrl
						+ "resultspage.asp?NoOf=1&selDirection=0&"
						+ "selpointto=" + selPointTo + "&cmdaction=search&"
						+ "selpointfr=" + selPointFrom + "&inpTime="
						+ inpTime + "&inpDate=" + inpDate
						+ AppConfig.customerQuery + "&lang="
						+ AppConfig.getLanguage() + "&alt=2";
				// transportMode is optional and is appended only when the Intent supplied one.
				if (transportMode != null) {
					url += "&transportMode=" + transportMode;
				}

				DebugLog.log(url);

				InputStream inStream = Utils.openUrlStream(url);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				StringBuilder chars = new StringBuilder();
				String data;
				try {
					// readLine strips line breaks, so the lines are joined without separators.
					while ((data = reader.readLine()) != null) {
						chars.append(data);
					}
				} finally {
					reader.close();
				}

				// Wraps each Details element's content in CDATA so markup-like text inside it is
				// read as plain characters by the parser.
				data = chars
						.toString()
						.replace("<Details>", "<Details><![CDATA[")
						.replace("</Details>", "]]></Details>");

				// Parse
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				ByteArrayInputStream baStream = new ByteArrayInputStream(data
						.getBytes());
				JourneyResultParser jrParser = new JourneyResultParser();
				xr.setContentHandler(jrParser);
				xr.parse(new InputSource(baStream));

				// The result is taken through resolveOriginJourneys once parsing completes.
				JourneyResult obj = jrParser.resolveOriginJourneys();
				// When the subtitle carries this fixed message text, a second request fetches
				// version info with the same XMLReader and appends its valid-from and valid-to
				// dates to the subtitle.
				if (obj != null && obj.subtitle != null
						&& obj.subtitle.contains("Resedatum utanf\u00f6r databasens intervall")) {
					InputStream vInStream = Utils.openUrlStream(AppConfig.baseUrl
							+ "versioninfo.asp?" + AppConfig.customerParam);
					VersionInfoHandler vihandler = new VersionInfoHandler();
					xr.setContentHandler(vihandler);
					try {
						xr.parse(new InputSource(vInStream));
					} finally {
						vInStream.close();
					}
					VersionInfo versionInfo = vihandler.getResult();

					obj.subtitle += " " + versionInfo.validFromDate + " - "
							+ versionInfo.validToDate;
				}
				return obj;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Reached only after a caught exception; handleJourneyResult shows an unknown error
			// for null.
			return null;
		}

		@Override
		public Object loadInBackground() {
			return fetchJourney();
		}
	}
}
