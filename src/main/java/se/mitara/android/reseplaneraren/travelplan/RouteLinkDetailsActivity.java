/*
 * Shows the stops of one route link as a list. onCreate reads the route link key and title from
 * the intent extras, and ensureLoadingView starts loader 0 with that key. LineLoader downloads and
 * parses the stop list on a background thread, and onLoadFinished hands the result to showResult,
 * which either shows an error dialog or fills the header texts and a StopListAdapter. The adapter
 * draws each stop's departure time, and uses the first real-time entry to pick a coloured triangle
 * and an info text. The list then scrolls to the stop chosen by findLastPassedStopIndex, and the reload
 * menu item repeats the whole load.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.LineStopsHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.StopAreaResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Stop;

public class RouteLinkDetailsActivity extends LoadingActivity implements
		LoaderManager.LoaderCallbacks<StopAreaResult> {

	private TextView lineText;
	private TextView dateText;
	private ListView listView;
	/**
	 * Stays null when the activity starts without extras, and is still passed to the loader as it
	 * is.
	 */
	private String routeLinkKey;
	private StopListAdapter adapter;
	/**
	 * Inserted into the route_detail_line header string once a result with stops arrives.
	 */
	private String title;

	/**
	 * Keeps a reference to the caller's stop list and never changes it.
	 */
	public class StopListAdapter extends BaseAdapter {
		/**
		 * Cached in each row's tag so that recycled rows skip the findViewById lookups.
		 */
		public class ViewHolder {
			public TextView stopText;
			public TextView timeText;
			public TextView infoText;
			public ImageView triangleView;
		}

		private ArrayList<Stop> stops;
		private LayoutInflater inflater;
		private Context context;

		public StopListAdapter(Context context, ArrayList<Stop> values) {
			stops = values;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		/* Position of the last stop whose departure deviation affect is 2 */
		public int findLastPassedStopIndex() {
			// Returns 0 when no stop qualifies, and the last match wins: with matches at positions
			// 1 and 4 it returns 4. Only the first real-time entry of each stop is checked.
			int result = 0;
			for(int i=0;i<stops.size();i++) {
				Stop s = getStop(i);
				if (!s.hasRealTimeInfo()) {
					continue;
				}
				if(s.realTime.realTimeInfoList.get(0).depDeviationAffect==RealTimeInfo.PASSED_ID) {
					result = i;
				}
			}
			return result;
		}
		public Stop getStop(int location) {
			return stops.get(location);
		}

		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return getStop(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a new row must be inflated and given a holder. Otherwise
			// the recycled row's holder is reused, so every view below must be set again for the
			// current stop.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.route_detail_row, null);
				holder.stopText = (TextView) convertView.findViewById(R.id.stop);
				holder.timeText = (TextView) convertView.findViewById(R.id.time);
				holder.infoText = (TextView) convertView.findViewById(R.id.info);
				holder.triangleView = (ImageView) convertView
						.findViewById(R.id.triangle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Stop stop = getStop(position);
			holder.stopText.setText(stop.name);
			// Timing-point departures show the plain time, and all other stops show it in bold.
			if (stop.depIsTimingPoint) {
				holder.timeText.setText(Utils.extractTime(stop.depDateTime));
			} else {
				holder.timeText.setText(Utils.boldText(Utils
						.extractTime(stop.depDateTime)));
			}
			boolean showTriangle = false;
			// The indicators are made INVISIBLE rather than GONE, so the row keeps its layout
			// space.
			if (!stop.hasRealTimeInfo()) {
				holder.triangleView.setVisibility(View.INVISIBLE);
				holder.infoText.setVisibility(View.INVISIBLE);
			} else {
				holder.triangleView.setVisibility(View.INVISIBLE);
				holder.infoText.setVisibility(View.INVISIBLE);
				if (stop.realTime.realTimeInfoList.size() > 0) {
					holder.infoText.setVisibility(View.VISIBLE);
					holder.infoText.setText("");

					// Only the first real-time entry decides the indicator. The separate ifs below
					// each test depDeviationAffect, and a value that matches none leaves
					// showTriangle false, which hides the triangle.
					RealTimeInfo realTimeInfo = stop.realTime.realTimeInfoList.get(0);
					if(RealTimeInfo.PASSED_ID == realTimeInfo.depDeviationAffect) {
						holder.triangleView.setImageResource(R.drawable.triangle_grey);
						showTriangle = true;
						holder.infoText.setText(getString(R.string.dep) + " " + Utils.addMinutesToTime(stop.depDateTime, ""+realTimeInfo.depTimeDeviation));
					}
					// Affect 3 gets the green on-time mark only when the deviation is exactly 0.
					if(RealTimeInfo.NONE_ID == realTimeInfo.depDeviationAffect && realTimeInfo.depTimeDeviation == 0) {
						holder.triangleView.setImageResource(R.drawable.triangle_green);
						showTriangle = true;
						holder.infoText.setText(Utils.boldText(context.getString(R.string.on_time)));
					}
					if(RealTimeInfo.NON_CRITICAL_ID == realTimeInfo.depDeviationAffect) {
						showTriangle = true;
						holder.triangleView.setImageResource(R.drawable.triangle_blue);
						holder.infoText.setText(Utils.boldText(getString(R.string.new_time) + " " + Utils.addMinutesToTime(stop.depDateTime, ""+realTimeInfo.depTimeDeviation)));
					}
					// Affect 0 always shows the red triangle. The text is the new time when the
					// departure is not canceled and has a deviation, and the canceled text
					// otherwise.
					if (realTimeInfo.depDeviationAffect == RealTimeInfo.CRITICAL_ID) {
						showTriangle = true;
						holder.triangleView.setImageResource(R.drawable.triangle_red);

						if (realTimeInfo.canceled == false && realTimeInfo.hasDepTimeDeviation()) {
							holder.infoText.setText(R.string.new_time);
							holder.infoText.setText(Utils.boldText(getString(R.string.new_time) + " " + Utils.addMinutesToTime(stop.depDateTime, ""+realTimeInfo.depTimeDeviation)));
						} else {
							holder.infoText.setText(R.string.canceled);
						}
					}
					if (showTriangle) {
						holder.triangleView.setVisibility(View.VISIBLE);
					} else {
						holder.triangleView.setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routelink_details);
		listView = (ListView) findViewById(R.id.list);
		lineText = (TextView) findViewById(R.id.line);
		dateText = (TextView) findViewById(R.id.date);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Both extras are read by key, and a missing key leaves the field null.
			routeLinkKey = extras.getString("route_link_key");
			title = extras.getString("title");
		}

		// Runs after the views are looked up, because showResult writes to lineText, dateText and
		// listView.
		ensureLoadingView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.route_detail, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reload:
			// Reload discards the current loader and fetches the stop list again.
			ensureLoadingView();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<StopAreaResult> onCreateLoader(int id, Bundle args) {
		// Takes the key from the args bundle built by ensureLoadingView, not from the field.
		return new LineLoader(this, args.getString("route_link_key"));
	}

	/**
	 * Static, so the loader holds no implicit reference to the enclosing activity while it runs in
	 * the background.
	 */
	private static class LineLoader extends AsyncTaskLoader<StopAreaResult> {
		String lineKey;

		public LineLoader(Context context, String key) {
			super(context);
			lineKey = key;
		}

		public StopAreaResult fetchLines() {
			try {
				// The query carries the route link key, AppConfig's customer query and the
				// language from AppConfig.getLanguage.
				String url = AppConfig.baseUrl
						+ "LineResults.asp?key="
						+ lineKey
						+ AppConfig.customerQuery
						+ "&lang="
						+ AppConfig.getLanguage();
				DebugLog.log(url);
				InputStream in = Utils.openUrlStream(url);
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					LineStopsHandler handler = new LineStopsHandler();
					reader.setContentHandler(handler);

					// The handler collects the stops while the reader streams the response, and
					// getLineStops is read only after parsing ends.
					reader.parse(new InputSource(in));

					return handler.getLineStops();
				} finally {
					in.close();
				}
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

			// Every caught failure falls through to null, which showResult reports as an unknown
			// error.
			return null;
		}

		@Override
		public StopAreaResult loadInBackground() {
			return fetchLines();
		}
	}

	@Override
	public void onLoadFinished(Loader<StopAreaResult> arg0, StopAreaResult result) {
		showResult(arg0, result);
	}

	@Override
	public void onLoaderReset(Loader<StopAreaResult> arg0) {
	}

	public void showResult(Loader<StopAreaResult> loader, StopAreaResult result) {
		if (result != null) {
			// A positive code marks an error reply, whose message is shown together with
			// the numeric code.
			if (Integer.parseInt(result.code) > 0) {
				DialogUtils.showErrorMessage(this, result.message,
						Integer.parseInt(result.code));
			} else if (result.stops != null && result.stops.size() > 0) {
				// This branch needs at least one stop, because the header date is taken from the
				// first stop's departure.
				lineText.setText(getString(R.string.route_detail_line, title));
				dateText.setText(getString(
						R.string.route_detail_date,
						Utils.extractDate(result.stops.get(0).depDateTime)));

				adapter = new StopListAdapter(this, result.stops);
				listView.setAdapter(adapter);

				// Scrolls to the last stop whose first real-time entry has affect 2, or to the top
				// when there is none.
				listView.setSelection(adapter.findLastPassedStopIndex());
			}
		} else {
			DialogUtils.showUnknownError(this);
		}

		// Loading is hidden on every path, including an empty stop list, which leaves the list as
		// it was.
		hideLoading();
	}

	public void ensureLoadingView() {
		showLoading();

		// Destroying the loader first makes initLoader build a new LineLoader with the current
		// key. Otherwise initLoader would reuse the existing loader 0 along with its old
		// arguments.
		getSupportLoaderManager().destroyLoader(0);

		Bundle args = new Bundle();
		args.putString("route_link_key", routeLinkKey);
		// forceLoad is needed because initLoader alone does not start an AsyncTaskLoader that does
		// not override onStartLoading.
		getSupportLoaderManager().initLoader(0, args, this).forceLoad();
	}
}
