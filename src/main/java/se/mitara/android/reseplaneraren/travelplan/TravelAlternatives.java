/*
 * Shows the journey alternatives between two points, fetched as XML from the travel-planning web
 * service. onCreate builds a search URL from the intent extras, keeps a copy in baseUrl and starts
 * loadJourneys. loadJourneys downloads and parses the result on an AsyncTask, then either shows an
 * error dialog or passes the journeys to showJourneys, which merges them into the adapter. Clicks
 * on the header and footer call navigate, which points url at earlier or later journeys around the
 * list's first and last departures. onPause cancels a running load and onResume repeats it; the
 * menu reloads the original search or toggles a favorite.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oak.widget.SectionListView;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoriteStore;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.PointUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResultParser;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfoHandler;

@SuppressLint("NewApi")
public class TravelAlternatives extends TravelBaseActivity implements View.OnClickListener {
	private JourneyAdapter adapter;
	private String url;
	private String baseUrl;
	private String fromPointId;
	private String toPointId;
	private String date;
	private String dateTimePrefix;
	private String time;
	private String transportMode;
	private String transportModeDescription;
	private TextView fromNameView;
	private TextView toNameView;
	private SectionListView resultListView;
	private boolean loading;
	private int direction;
	private int numberOfResults;
	private int priority;
	private int changeTime;
	private int changeStop;
	private int walkingSpeed;
	private int transportModeCount;
	private int transportModeChecked;
	private HashMap<String, String> params;
	private AwesomeFavorite favorite;
	private AsyncTask<Void, Void, JourneyResult> loadTask;
	private boolean reloadPending = false;
	private boolean noJourneyErrorShown;
	private boolean loadAppend;
	private boolean resumeLoad = false;

	/**
	 * Cancels any running task first so only one result reaches the list. The append flag is saved
	 * in loadAppend so onResume can repeat the same kind of load. The task reads the url field
	 * when it runs, so callers set url before calling.
	 */
	private void loadJourneys(final boolean append) {
		if(loadTask!=null) {
			loadTask.cancel(true);
		}
		loadAppend = append;

		loadTask = new AsyncTask<Void, Void, JourneyResult>() {
			@Override
			protected void onPreExecute() {
				loading = true;
				showLoading();
			}

			@Override
			protected JourneyResult doInBackground(Void... params) {
				try {
					InputStream inputStream = Utils.openUrlStream(url);
					BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));
					String line;

					StringBuilder sb = new StringBuilder();
					try {
						while ((line = inputStreamReader.readLine()) != null) {
							sb.append(line);
						}
					} finally {
						inputStreamReader.close();
					}
					String xmlString = sb.toString();
					// Wrapping each Details body in CDATA makes the SAX parser take any markup or
					// ampersands inside it as plain text. This only matches bare "<Details>" tags
					// that have no attributes.
					xmlString = xmlString.replace("<Details>", "<Details><![CDATA[");
					xmlString = xmlString.replace("</Details>", "]]></Details>");

					// getBytes and the InputStreamReader above both use the platform default
					// charset, so the text round-trips unchanged.
					InputStream stream = new ByteArrayInputStream(xmlString.getBytes());

					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					JourneyResultParser journeyResultParser = new JourneyResultParser();
					reader.setContentHandler(journeyResultParser);
					InputSource stringReader = new InputSource(stream);
					reader.parse(stringReader);
					JourneyResult result = journeyResultParser.resolveOriginJourneys();

					// When the service reports a travel date outside its database range, a second
					// request fetches version info. Its valid-from and valid-to dates are appended
					// to the subtitle so the message shows the usable range.
					if(result!=null&&result.subtitle!=null&&result.subtitle.contains("Resedatum utanför databasens intervall")) {
						InputStream versionStream = Utils.openUrlStream(AppConfig.baseUrl + "versioninfo.asp?" + AppConfig.customerParam);

						VersionInfoHandler versionHandler = new VersionInfoHandler();
						reader.setContentHandler(versionHandler);
						try {
							reader.parse(new InputSource(versionStream));
						} finally {
							versionStream.close();
						}

						VersionInfo versionInfo = versionHandler.getResult();

						result.subtitle += " "+versionInfo.validFromDate+" - "+versionInfo.validToDate;
					}
					return result;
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
				}

				// Every caught network or parse failure ends here, and onPostExecute reports the
				// null as an unknown error.
				return null;
			}

			protected void onPostExecute(final JourneyResult result) {
				if (!isCancelled()) {

					if (result != null) {
						// title is parsed as a numeric code; any value above zero means an error
						// whose text is in subtitle.
						if (Integer.parseInt(result.title) > 0) {
							// Only the out-of-range date error uses the optional dialog (passing
							// true); other codes use the plain error dialog.
							if(result.subtitle.startsWith("Resedatum utanför databasens intervall")) {
								DialogUtils.showErrorMessageOptional(TravelAlternatives.this, result.subtitle, Integer.parseInt(result.title), true);
							} else {
								DialogUtils.showErrorMessage(TravelAlternatives.this, result.subtitle, Integer.parseInt(result.title));
							}
						} else {
							if (result.journeys != null) {
								showJourneys(result.journeys, reloadPending, append);
							}
						}
					} else {
						DialogUtils.showUnknownError(TravelAlternatives.this);
					}
				}

				// Resetting reloadPending here means a refresh's adapter reset applies only to the
				// one load that follows refreshData.
				loading = false;
				reloadPending = false;
				hideLoading();
				loadTask = null;
			}
		};
		
		// From API 11 plain execute runs AsyncTasks one at a time, so the thread pool is used to
		// keep this load from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,new Void[]{});
        } else {
        	loadTask.execute(new Void[] {});
        }
	}
	
	/**
	 * When reset is true the adapter is replaced with an empty one, which is what refreshData
	 * needs. New journeys then go after the existing ones when append is true, or before them when
	 * it is false. For example, with A,B listed, earlier results X,Y give X,Y,A,B.
	 */
	private void showJourneys(final List<Journey> journeys, final boolean reset, final boolean append) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (reset) {
					adapter = new JourneyAdapter(TravelAlternatives.this);
					adapter.setReferenceDate(dateTimePrefix);
					resultListView.setAdapter(adapter);
				}

				if(append) {
					List<Journey> all = new ArrayList<Journey>(adapter.getJourneys());
					all.addAll(journeys);
					adapter.setItems(all);
					adapter.notifyDataSetChanged();
				} else {
					List<Journey> all = new ArrayList<Journey>(journeys);
					all.addAll(adapter.getJourneys());
					adapter.setItems(all);
					adapter.notifyDataSetChanged();
				}


				showNoJourneysError();
				
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Uses the departure stamps of the first and last adapter items as FirstStart and LastStart,
	 * with cmdaction next or previous. If the list is empty or an item is not a Journey, the
	 * caught exception ends the method and no request is made.
	 */
	private void navigate(boolean showLater) {
		String startTime, endTime;
		try {
			startTime = ((Journey) adapter.getItemAt(0)).depDateTime;
			endTime = ((Journey) adapter.getItemAt(adapter.getCount() - 1)).depDateTime;
		} catch(Exception e) {
			// Not very nice
			return;
		}

		url = AppConfig.baseUrl.replace("https://", "") + "resultspage.asp?" + "LastStart="
				+ endTime.replace("T", "%20") + "&FirstStart=" + startTime.replace("T", "%20") +
				"&selDirection=" + direction + "&selpointto=" + toPointId
				+ "&selpointfr=" + fromPointId + "&NoOf=" + numberOfResults +
				"&cmdaction=" + (showLater ? "next" : "previous")
				+ AppConfig.customerQuery + "&alt=2";
		
		if(params!=null) {
			for(String key : params.keySet()) {
				url += "&"+key+"="+params.get(key);
			}
		}

		// The 'T' in the date-time stamps is replaced above; this replaces every ':' and '|' in
		// the whole URL, including host, path and parameter values.
		url = url.replace(":", "%3A");
		url = url.replace("|", "%7C");

		url = "https://" + url;
		
		// transportMode is appended after the escaping, so its value is sent as is.
		if(transportMode!=null)
			url += "&transportMode="+transportMode;

		// Later journeys are appended at the end of the list, and earlier ones are placed before
		// the existing items.
		loadJourneys(showLater);
	}

	/**
	 * Loads in append mode. On the first load the adapter is empty, so this just fills it; after
	 * refreshData, reloadPending makes showJourneys reset the adapter first.
	 */
	private void refreshJourneys() {
		loadJourneys(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.later_travels:
			navigate(true);
			break;
			
		case R.id.earlier_travels:
			navigate(false);
			break;
		}
	}

	/**
	 * Starts RouteActivity with the journey, the shown names, the point ids and the transport
	 * mode. A price list longer than 8 entries is cut to its first 7, plus the last three when the
	 * final price is nonzero. For example, 12 prices give indices 0–6 and 9–11, which is 10
	 * entries; if the last price is zero, only 7 remain.
	 */
	public void openJourney(Journey journey) {
		if(journey instanceof Journey) {
			Intent intent = new Intent();
			intent.setClass(this, RouteActivity.class);
			intent.putExtra("journey", journey);
			intent.putExtra("from_name", fromNameView.getText());
			intent.putExtra("to_name", toNameView.getText());
			intent.putExtra("categoryIndex", 0);
			if(journey.prices.size() > 8) {
				ArrayList prices = new ArrayList(journey.prices.subList(0, 7));
				if(journey.prices.get(journey.prices.size()-1).getPriceInt() != 0) {
					prices.add(journey.prices.get(journey.prices.size() - 3));
					prices.add(journey.prices.get(journey.prices.size() - 2));
					prices.add(journey.prices.get(journey.prices.size() - 1));
				}
				intent.putExtra("priceCategories", prices);
			} else {
				intent.putExtra("priceCategories", journey.prices);
			}
			// Shows the first price entry as "<price> kr - <type>", and is left out when there are
			// no prices.
			if(!journey.prices.isEmpty())
				intent.putExtra("price", ""+(journey.prices.get(0).getPrice())+" kr - "+journey.prices.get(0).priceType);
			intent.putExtra("depDateTime", journey.depDateTime);
			intent.putExtra("selpointfr", fromPointId);
			intent.putExtra("selpointto", toPointId);
			if(transportMode!=null) {
				intent.putExtra("transportMode", transportMode);
			}
			startActivity(intent);
		}
	}
	
	/**
	 * Shows the no-journeys dialog at most once per activity instance, when the list does not
	 * begin with a section for the requested date in dateTimePrefix.
	 */
	protected void showNoJourneysError() {
		if(!adapter.startsWithSection(dateTimePrefix) && !noJourneyErrorShown) {			
			DialogUtils.showTitledMessage(this, getString(R.string.error_title), getString(R.string.no_journey_found_on_date));
			noJourneyErrorShown = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.travel_alternatives);

		fromNameView = (TextView) findViewById(R.id.travel_alternatives_from_name);
		toNameView = (TextView) findViewById(R.id.travel_alternatives_to_name);
		resultListView = (SectionListView) findViewById(R.id.travel_alternatives_listview);
		resultListView.setEmptyView(new LinearLayout(this));
		
		Intent intent = getIntent();
		fromNameView.setText(intent.getStringExtra("from_name"));
		toNameView.setText(intent.getStringExtra("to_name"));

		LayoutInflater inflater = getLayoutInflater();

		// onClick switches on the clicked view's id, so the root of each layout must carry the
		// earlier_travels or later_travels id. The header and footer are added as non-selectable
		// list items.
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.travel_alternatives_header, resultListView, false);
		Drawable headerIconDrawable = ((ImageView) header.findViewById(R.id.icon)).getDrawable();
		if(headerIconDrawable != null) {
			DrawableCompat.setTint(DrawableCompat.wrap(headerIconDrawable), Color.BLACK);
		}
		header.setOnClickListener(this);
		resultListView.addHeaderView(header, null, false);

		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.travel_alternatives_footer, resultListView, false);
		Drawable footerIconDrawable = ((ImageView) footer.findViewById(R.id.icon)).getDrawable();
		if(footerIconDrawable != null) {
			DrawableCompat.setTint(DrawableCompat.wrap(footerIconDrawable), Color.BLACK);
		}
		footer.setOnClickListener(this);
		resultListView.addFooterView(footer, null, false);

		adapter = new JourneyAdapter(this);
		resultListView.setAdapter(adapter);
		resultListView.setHeaderDividersEnabled(true);
		resultListView.setFooterDividersEnabled(true);
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one because the header view takes list position 0.
				Journey journey = (Journey) adapter.getItemAt(position - 1);
				openJourney(journey);
			}
		});

		try {
			// The ids are URL-encoded once here. The encoded form is used both in request URLs and
			// by createFavorite through PointUtils.parsePoint.
			fromPointId = URLEncoder.encode(intent.getStringExtra("selpointfr"),"UTF-8");
			toPointId = URLEncoder.encode(intent.getStringExtra("selpointto"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		priority = intent.getIntExtra("option_priority", 0);
		changeTime = intent.getIntExtra("option_change_time", 0);
		changeStop = intent.getIntExtra("option_change_stop", 0);
		walkingSpeed = intent.getIntExtra("option_walking_speed", 0);
		direction = intent.getIntExtra("selDirection", 0);
		// Requests 8 results when the extra is absent.
		numberOfResults = intent.getIntExtra("NoOf", 8);
		date = intent.getStringExtra("inpDate");
		time = intent.getStringExtra("inpTime");
		transportMode = intent.getStringExtra("transportMode");
		transportModeCount = intent.getIntExtra("transport_mode_count", 0);
		transportModeChecked = intent.getIntExtra("transport_mode_checked", 0);
		transportModeDescription = intent.getStringExtra("transport_mode_description");
		favorite = (AwesomeFavorite) intent.getSerializableExtra("favorite");

		url = AppConfig.baseUrl
				+ "resultspage.asp?"
				+ "NoOf=" + numberOfResults
				+ "&selDirection=" + direction + "&selpointto=" + toPointId
				+ "&cmdaction=search" + "&selpointfr=" + fromPointId
				+ "&selPriority=" + priority + "&selChangeTime=" + changeTime +
				"&chkWalkToOtherStop=" + changeStop + "&selWalkSpeed=" + walkingSpeed
				+ AppConfig.customerQuery + "&lang=" + AppConfig.getLanguage() + "&alt=2";

		DebugLog.log(url);

		if(date!=null) {
			url += "&inpDate="+date;
			try {
				DebugLog.log(date);
				// The date extra is in yyMMdd. It is reformatted as yyyy-MM-dd plus "T", the
				// prefix that departure stamps on that day start with. The adapter and
				// showNoJourneysError compare sections against this prefix.
				SimpleDateFormat format = Utils.createDateFormat("yyMMdd");
				SimpleDateFormat format2 = Utils.createDateFormat("yyyy-MM-dd");
				dateTimePrefix = format2.format(format.parse(date))+"T";
				adapter.setReferenceDate(dateTimePrefix);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(time!=null)
			url += "&inpTime="+time;
		if(transportMode!=null)
			url += "&transportMode="+transportMode;

		// The extra parameters are appended without escaping. They are kept in a field so navigate
		// can add them to paging URLs.
		params = (HashMap<String, String>) intent.getSerializableExtra("params");
		if(params!=null) {
			for(String key : params.keySet()) {
				url += "&"+key+"="+params.get(key);
			}
		}
		// The first search URL is kept so refreshData() can return to the original query after paging
		// has changed url.
		baseUrl = url;
		
		DebugLog.log(url);
		refreshJourneys();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.travel_alternatives, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * The star is filled only when a favorite is set and the store holds it. The second check
	 * turns it back to an outline whenever no favorite is set, whatever the store says.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);
		if(FavoriteStore.isFavorite(this, createFavorite())) {
			favoriteItem.setIcon(R.drawable.ic_star);
			favoriteItem.setChecked(true);
		} else {
			favoriteItem.setIcon(R.drawable.ic_star_outline);
			favoriteItem.setChecked(false);
		}
		
		if(!isFavorite()) {
			favoriteItem.setIcon(R.drawable.ic_star_outline);
			favoriteItem.setChecked(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are ignored while a load is running, but the call is still passed to the
		// superclass.
		if(!loading) {
			switch (item.getItemId()) {
				case R.id.menu_reload:
					refreshData();
					break;
				case R.id.menu_favorite:
					// With no favorite yet, one is built from the current search and put back into
					// the intent. A recreated activity then reads it in onCreate.
					if(!isFavorite()) {
						FavoriteStore.addFavorite(getApplicationContext(), createFavorite());
						favorite = createFavorite();
						getIntent().putExtra("favorite", favorite);
						FavoriteStore.addFavorite(getApplicationContext(), createFavorite());
						
					} else {
						AwesomeFavorite fav = createFavorite();
						// A checked item means the favorite is stored, so a tap removes it;
						// otherwise it is added again. supportInvalidateOptionsMenu makes
						// onPrepareOptionsMenu redraw the star.
						if(item.isChecked()) {
							FavoriteStore.removeFavorite(this, fav);
						} else {
							FavoriteStore.addFavorite(getApplicationContext(), createFavorite());
						}
					}
					supportInvalidateOptionsMenu();
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(loadTask!=null) {
			loadTask.cancel(true);
			loadTask = null;
			loading = false;
			hideLoading();
			resumeLoad = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(resumeLoad) {
			resumeLoad = false;
			loadJourneys(loadAppend);
		}
	}

	@Override
	public void refreshData() {
		url = baseUrl;
		reloadPending = true;
		refreshJourneys();
	}
	
	/**
	 * transportMode must be an integer string, and a null value counts as 0. When a favorite is
	 * already set, that same object is returned and the new points are not used.
	 */
	protected AwesomeFavorite createFavorite() {
		Point from = PointUtils.parsePoint(fromPointId);
		from.name = fromNameView.getText().toString();
		Point to = PointUtils.parsePoint(toPointId);
		to.name = toNameView.getText().toString();
		
		int selectedTransport = 0;
		if(transportMode!=null) {
			selectedTransport = Integer.parseInt(transportMode);
		}
		
		return isFavorite() ? favorite : new AwesomeFavorite(from, to, selectedTransport, 
				transportModeChecked, transportModeCount, transportModeDescription, priority,
				changeTime, changeStop, walkingSpeed);
	}
	
	private boolean isFavorite() {
		return (favorite!=null);
	}
}
