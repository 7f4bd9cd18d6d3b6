/*
 * Lets the user set up a push subscription: from and to stops chosen through RefinedSearch, a
 * daily time window, weekdays and, optionally, traffic modes. The menu's done item calls submit,
 * which validates the choices, builds a SubscriptionInfo and runs SubscribeTask. That task calls
 * createPush.aspx and parses the reply with SubscriptionParser. Once the user confirms a success,
 * the activity finishes with that SubscriptionInfo as its result. The chosen stops are kept in the
 * "push" preferences and restored on creation, and the traffic-mode list is fetched on the first
 * tap of its button, with the resulting dialog kept for later taps.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.HistoryStore;
import se.mitara.android.reseplaneraren.helpers.ModeSelectionDialog;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.transport.xml.TrafficMean;
import se.mitara.android.reseplaneraren.transport.xml.TransportInfo;
import se.mitara.android.reseplaneraren.push.data.SubscriptionParser;
import se.mitara.android.reseplaneraren.push.data.SubscriptionResponse;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class NewPrenumerationActivity extends BaseActivity implements View.OnClickListener, ModeSelectionDialog.ModeSelectionListener, TimePickerFragment.OnTimeChosenListener, WeekdayPickerFragment.OnWeekdaysChosenListener {
	
    private TextView fromTimeView;
	private TextView toTimeView;
	protected TextView fromStopView;
	protected TextView toStopView;
	private ModeSelectionDialog trafficMeansDialog;
	protected TextView trafficMeansText;
	protected Button trafficMeansButton;
	private Button toTimeButton;
	private Button fromTimeButton;
	private SharedPreferences prefs;
	protected Point fromPoint;
	protected Point toPoint;
	/**
	 * Stays -1 until modes are chosen; buildSubscriptionInfo copies it only once it is set, and
	 * the request adds transportmode only when the copied value is above 0.
	 */
	protected int trafficMeansSum = -1;
	/**
	 * Sent as the Seq parameter; onCreate reads it from the extra_seq intent extra and defaults it
	 * to 1.
	 */
	private int seq;
	
	private String[] weekdayNames;
	private String[] shortWeekdayNames;
	private boolean[] selectedWeekdays;
	/**
	 * Powers of two, one per weekday, so every set of days has its own sum; for example, the first
	 * five give 1+2+4+8+16 = 31. The array is passed to the weekday picker.
	 */
	Integer[] weekdayValues = {1, 2, 4, 8, 16, 32, 64};
	/**
	 * Stays 0 until onWeekdaysChosen stores the picker's value; while it is 0,
	 * buildSubscriptionInfo leaves the subscription's days untouched.
	 */
	private int days;
	private Button daysButton;
	private WeekdayPickerFragment weekdaysDialog;
	
	private AsyncTask<Void, Integer, TransportInfo> loadTask = null;	
	/**
	 * Parses the HH:mm text of the time fields; a parsed value carries only hour and minute, so
	 * two of them compare as times of day.
	 */
	SimpleDateFormat timeFormat = Utils.createDateFormat("HH:mm");
	
	private void showTimePicker(int id) {
		// Starts from the current time and, for the two time buttons, replaces it with that
		// field's own text; if parsing fails, the current time is kept.
		Calendar c = Utils.getStockholmCalendar();
		switch (id) {
		case R.id.travelplan_timefield:
			try {
				c.setTime(timeFormat.parse(fromTimeView.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		
		case R.id.to_time_button:
			try {
				c.setTime(timeFormat.parse(toTimeView.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		}
				
		
		TimePickerFragment timePickerDialog = new TimePickerFragment(
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		timePickerDialog.setListener(NewPrenumerationActivity.this);
		// The button id becomes the fragment tag, and onTimeChosen switches on the same two ids to
		// decide which field gets the picked time.
		timePickerDialog.show(getSupportFragmentManager(), String.valueOf(id));
	}
	
	/**
	 * Verifies that the input is valid.
	 * <br/><br/>
	 * If the input is valid, {@code true} is returned.
	 * If the input is invalid, {@code false} is returned to let the caller know
	 * the input is invalid. In this case, this method is responsible for
	 * displaying an error message to the user.
	 */
	private boolean validateInput() {
		boolean isValid = true;
		
		// Get the selected time
		Calendar fromTime = Utils.getStockholmCalendar();
		Calendar toTime = Utils.getStockholmCalendar();
		
		// If either text fails to parse, that calendar keeps the current time and the comparison
		// below uses it.
		try {
			fromTime.setTime(timeFormat.parse(fromTimeView.getText().toString()));
			toTime.setTime(timeFormat.parse(toTimeView.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The checks run in this order and stop at the first failure, so only one error is shown:
		// a missing stop, then the same stop id at both ends, then the time order.
		if (fromPoint == null || toPoint == null) {
			isValid = false;
			DialogUtils.showErrorMessage(this, getString(R.string.subscription_error_from_and_to), 999);
		} else if (TextUtils.equals(fromPoint.id, toPoint.id)) {
			isValid = false;
			DialogUtils.showErrorMessage(this, getString(R.string.subscription_error_different_from_and_to), 999);
		} else if (!toTime.after(fromTime)) {
			isValid = false;
			DialogUtils.showErrorMessage(this, getString(R.string.subscription_error_from_time_must_be_after_to_time), 999);
		}
				
		return isValid;
	}

	public void submit() {		
		// The background task starts only after validation, which also guarantees the non-null
		// points that buildSubscriptionInfo reads.
		if (validateInput()) {
			SubscribeTask sender = new SubscribeTask();
			sender.execute(buildSubscriptionInfo());
		}
	}
	
	/**
	 * Runs onPreExecute, doInBackground and onPostExecute in that order. It shows a blocking
	 * progress dialog, makes the network call off the UI thread, then runs onSubscribed on the UI
	 * thread, which dismisses the dialog.
	 */
	private class SubscribeTask extends AsyncTask<SubscriptionInfo, Float, SubscriptionResponse> {

		private ProgressDialog progressDialog;
		
		/**
		 * Builds the createPush.aspx query from the registration id, the sequence number, the stop
		 * ids, the times, the weekdays and the language, then fetches it and parses the XML into a
		 * SubscriptionResponse. Any network or parse exception is printed and null is returned,
		 * which onSubscribed reports as an unknown error.
		 */
		protected SubscriptionResponse subscribeInBackground(SubscriptionInfo... subscriptions) {
			SubscriptionResponse hd = null;
			try {
				// Called on this background thread, before the request is built.
				PushDeviceHelper.updateDevice();
				
				SubscriptionInfo subscription = subscriptions[0];
				String urlstr = AppConfig.baseUrl + "1/createPush.aspx?" + "dev="
						+ ReseplanerarenApplication
								.getRegistrationId() + "&iPhone=0&Seq="
						+ subscription.seq + "&FromId="
						+ subscription.selpointfr + "&ToId="
						+ subscription.selpointto + "&FromTime="
						+ subscription.getStartTimeAsParam() + "&ToTime="
						+ subscription.getEndTimeAsParam() + "&WeekDays="
						+ subscription.days + "&lang="
						+ AppConfig.getLanguage();
				// A value of 0 or below leaves transportmode out of the query.
				if (subscription.trafficMeansSum > 0) {
					urlstr += "&transportmode=" + subscription.trafficMeansSum;
				}
				DebugLog.log(urlstr);
				InputStream is = Utils.openUrlStream(urlstr);
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					SubscriptionParser myXMLHandler = new SubscriptionParser();
					xr.setContentHandler(myXMLHandler);
					xr.parse(new InputSource(is));
					SubscriptionResponse lastSubscriptionResponse = myXMLHandler
							.getResult();
					if (lastSubscriptionResponse != null) {
						hd = lastSubscriptionResponse;
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (MalformedURLException me) {
				me.printStackTrace();
			} catch (ProtocolException pe) {
				pe.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (ParserConfigurationException pe) {
				pe.printStackTrace();
			}
			return hd;
		}

		/**
		 * Code 0 means success: the server's message is shown, and only pressing OK calls
		 * onPushAdded, which finishes the activity. Any other code goes to showErrorForCode with
		 * the server message. A null response, which comes from any failure in the background
		 * step, shows a generic error.
		 */
		protected void onSubscribed(final SubscriptionResponse response) {
			progressDialog.dismiss();
			if (response != null) {
				if (response.code == 0) {
					String message = response.message;
					AlertDialog.Builder builder = new AlertDialog.Builder(NewPrenumerationActivity.this);
					builder.setMessage(message).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									onPushAdded(response);
								}
							});

					builder.setTitle(R.string.subscription);
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					DialogUtils.showErrorForCode(NewPrenumerationActivity.this, response.code, response.message);
				}
			} else {
				DialogUtils.showUnknownError(NewPrenumerationActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and not cancelable, so it stays
			// until onSubscribed dismisses it.
			progressDialog = ProgressDialog.show(
					NewPrenumerationActivity.this,
					NewPrenumerationActivity.this.getString(R.string.subscriptions_verifying_selection),
					NewPrenumerationActivity.this.getString(R.string.loading), true, false);
		}

		@Override
		protected SubscriptionResponse doInBackground(SubscriptionInfo... subscriptions) {
			return subscribeInBackground(subscriptions);
		}
		
		@Override
		protected void onPostExecute(SubscriptionResponse response) {			
			onSubscribed(response);
		}

	}

	/**
	 * Receives the id given in showTimePicker; any other id is ignored.
	 */
	@Override
	public void onTimeChosen(int dialogId, String time) {
		switch (dialogId) {
		case R.id.travelplan_timefield:
			fromTimeView.setText(time);
			break;
		
		case R.id.to_time_button:
			toTimeView.setText(time);
			break;
		}
	}
	
	/**
	 * Stores both stops in history, then returns a newly built SubscriptionInfo under
	 * extra_prenumeration_added with RESULT_OK.
	 */
	public void onPushAdded(SubscriptionResponse hd) {
		HistoryStore.addToHistory(getApplicationContext(), toPoint);
		HistoryStore.addToHistory(getApplicationContext(), fromPoint);
		Intent data = new Intent();
		data.putExtra("extra_prenumeration_added", buildSubscriptionInfo());
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	

	/**
	 * Shows how many modes are ticked out of the total, through the d_of_d format, and keeps the
	 * sum for the request.
	 */
	@Override
	public void onModesSelected(String[] names, int selectedCount, int weightSum
			, String summary) {
		trafficMeansText
		.setText(String.format(getString(R.string.d_of_d), 
				selectedCount, names.length));
		this.trafficMeansSum = weightSum;
	}

	@Override
	public void onWeekdaysChosen(String[] items, boolean[] selection, int days) {
		// Joins the short names of the ticked days with ", " in weekday order; for example, ticks
		// at indices 0 and 2 give the first and third short names. No ticks leave the button text
		// empty.
		String desc = "";
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) {
				if (desc.length() == 0) {
					desc = shortWeekdayNames[i];
				} else {
					desc += ", " + shortWeekdayNames[i];
				}
			}
		}
		
		daysButton.setText(desc);
		// Replaces the stored day sum; shortWeekdayNames must have an entry for every index of
		// selection.
		this.days = days;
	}

	/**
	 * Needs fromPoint and toPoint to be set, which validateInput ensures before submit and
	 * therefore before onPushAdded. The times are copied as the fields' raw text. Days and the
	 * mode sum are copied only when the user has set them; otherwise the SubscriptionInfo keeps
	 * its own values.
	 */
	public SubscriptionInfo buildSubscriptionInfo() {
		SubscriptionInfo subscription = new SubscriptionInfo();
		subscription.selpointfr = fromPoint.id;
		subscription.selpointto = toPoint.id;
		subscription.from = fromPoint.name;
		subscription.to = toPoint.name;
		subscription.startTime = fromTimeView.getText().toString();
		subscription.endTime = toTimeView.getText().toString();
		subscription.seq = seq;
		if (days != 0) {
			// Only set this parameter if not zero.
			subscription.days = days;
		}
		if (trafficMeansSum != -1) {
			subscription.trafficMeansSum = trafficMeansSum;
		}
		return subscription;
	}
	
	public void restorePoints() {
		// A point is restored only if all five of its keys exist, so a partial set leaves it null;
		// the stop label then shows the restored name.
		if (prefs.contains("fromPointName") && prefs.contains("fromPointId")
				&& prefs.contains("fromPointType") && prefs.contains("fromPointX")
				&& prefs.contains("fromPointY")) {
			fromPoint = new Point();
			fromPoint.name = prefs.getString("fromPointName", "");
			fromPoint.id = prefs.getString("fromPointId", "");
			fromPoint.type = prefs.getString("fromPointType", "");
			fromPoint.x = prefs.getString("fromPointX", "");
			fromPoint.y = prefs.getString("fromPointY", "");
			fromStopView.setText(fromPoint.name);
		}

		if (prefs.contains("toPointName") && prefs.contains("toPointId")
				&& prefs.contains("toPointType") && prefs.contains("toPointX")
				&& prefs.contains("toPointY")) {
			toPoint = new Point();
			toPoint.name = prefs.getString("toPointName", "");
			toPoint.id = prefs.getString("toPointId", "");
			toPoint.type = prefs.getString("toPointType", "");
			toPoint.x = prefs.getString("toPointX", "");
			toPoint.y = prefs.getString("toPointY", "");
			toStopView.setText(toPoint.name);
		}	
	}
	
	public void savePoints() {
		// Writes the five fields of each non-null point under the keys restorePoints reads, and
		// commit writes them synchronously.
		SharedPreferences.Editor editPrefs = prefs.edit();
		if (fromPoint != null) {
			editPrefs.putString("fromPointName", fromPoint.name);
			editPrefs.putString("fromPointId", fromPoint.id);
			editPrefs.putString("fromPointType", fromPoint.type);
			editPrefs.putString("fromPointX", fromPoint.x);
			editPrefs.putString("fromPointY", fromPoint.y);
			fromStopView.setText(fromPoint.name);
		}
		if (toPoint != null) {
			editPrefs.putString("toPointName", toPoint.name);
			editPrefs.putString("toPointId", toPoint.id);
			editPrefs.putString("toPointType", toPoint.type);
			editPrefs.putString("toPointX", toPoint.x);
			editPrefs.putString("toPointY", toPoint.y);
			toStopView.setText(toPoint.name);
		}	
		editPrefs.commit();
	}
	
	protected void loadTrafficMeans() {
		// Fetches the mode list in the background while the button is disabled and a loading text
		// is shown. trafficMeansDialog is set only on success, so after an error the next tap
		// fetches again.
		loadTask = new AsyncTask<Void, Integer, TransportInfo>() {

			protected TransportInfo doInBackground(Void... params) {
				String urlstr = AppConfig.baseUrl + "trafficmeans.asp?"
						+ AppConfig.customerParam + "&lang="
						+ AppConfig.getLanguage();
				TransportInfo hd = Utils.fetchTransportInfo(urlstr);
				return hd;
			}

			protected void onPreExecute() {
				trafficMeansText.setText(R.string.loading_travel_options);
				trafficMeansButton.setEnabled(false);
			};

			protected void onPostExecute(TransportInfo hd) {
				super.onPostExecute(hd);
				List<String> names = new ArrayList<String>();
				List<Boolean> selectedNames = new ArrayList<Boolean>();
				List<Integer> selectedIds = new ArrayList<Integer>();
				if (hd != null && hd.getTransportModes() != null) {
					// A code that is empty, 0 or negative counts as success; a positive code shows
					// the server's message with that code.
					if (hd.code != null && !hd.code.equals("") && Integer.parseInt(hd.code) > 0) {
						DialogUtils.showErrorMessage(NewPrenumerationActivity.this, hd.message, Integer.parseInt(hd.code));
						trafficMeansText.setText("");
						trafficMeansButton.setEnabled(true);
					} else {
						for (TrafficMean mode : hd.getTransportModes()) {
							// The mode named Bil is left out. The three lists stay parallel
							// because each entry is added to all of them together.
							if (!mode.getName().equals("Bil")) {
								names.add(mode.getName());
								selectedNames.add(mode.isDefaultChecked());
								selectedIds.add(Integer.parseInt(mode.id));
							}
						}
						String[] namearray = names.toArray(new String[0]);
						boolean[] selected = new boolean[selectedNames.size()];
						Integer[] selectedIdsArray = selectedIds.toArray(new Integer[0]);
						// Copies the Boolean list into the primitive array that newInstance takes.
						int counter = 0;
						for (Boolean select : selectedNames)
						{
						    selected[counter] = select;
						    counter++;
						}
						trafficMeansDialog = ModeSelectionDialog.newInstance(
								namearray, selected, selectedIdsArray);
						trafficMeansDialog.setListener(NewPrenumerationActivity.this);
						// Showing a dialog after the activity's state is saved throws
						// IllegalStateException. It is caught, so the dialog stays cached and can
						// be shown on the next tap.
						try {
							trafficMeansDialog.show(
									getSupportFragmentManager(),
									"TraficMeansSelector");
						} catch (IllegalStateException ise) {
							ise.printStackTrace();
						}
						trafficMeansText.setText("");
						trafficMeansButton.setEnabled(true);
					}
				} else {
					// A null result or a missing mode list re-enables the button and shows a
					// generic error.
					trafficMeansText.setText("");
					trafficMeansButton.setEnabled(true);
					DialogUtils.showUnknownError(NewPrenumerationActivity.this);
				}
			}

		};
		loadTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Nothing changes unless the search returned RESULT_OK with a STOP_POINT. Request code 0
		// sets the from stop and any other code sets the to stop, matching the codes used in
		// onClick.
		if (resultCode == RESULT_OK && result.hasExtra("STOP_POINT")) {
			if (requestCode == 0) {
				fromPoint = (Point) result
						.getSerializableExtra("STOP_POINT");
				fromStopView.setText(fromPoint.name);
			} else {
				toPoint = (Point) result
						.getSerializableExtra("STOP_POINT");
				toStopView.setText(toPoint.name);
			}
			// Persists both points so restorePoints can bring them back on the next creation.
			savePoints();
		}
	}
	
	@Override
	public void onClick(View v) {
		// One listener serves the stop fields, the time buttons and the days button; the extras
		// set RefinedSearch to show stops only.
		Intent intent = new Intent();
		intent.setClass(NewPrenumerationActivity.this, RefinedSearch.class);
		intent.putExtra("showglobes", true);
		intent.putExtra("showposition", false);
		intent.putExtra("onlyshowstops", true);
		switch (v.getId()) {
		case R.id.travelplan_stopfieldfrom:
			intent.putExtra("title",
					getString(R.string.refined_position_search_title_from));
			startActivityForResult(intent, 0);
			break;
		case R.id.travelplan_stopfieldto:
			intent.putExtra("title",
					getString(R.string.refined_position_search_title_to));
			startActivityForResult(intent, 1);
			break;
		case R.id.travelplan_timefield:
		case R.id.to_time_button:
			showTimePicker(v.getId());
			break;
		case R.id.days_button:
			weekdaysDialog.show(getSupportFragmentManager(), "WeekdaysDialog");
		}

	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets a default window of 09:00 to 12:00, sequence 1 when no extra is given, and the
		// first five weekdays ticked in the picker. restorePoints runs last because it writes into
		// the stop views found here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_subscription);		

		prefs = getSharedPreferences("push", MODE_PRIVATE);
		
		fromStopView = (TextView) findViewById(R.id.travelplan_stopfieldfrom);
		fromStopView.setOnClickListener(this);
		toStopView = (TextView) findViewById(R.id.travelplan_stopfieldto);
		toStopView.setOnClickListener(this);
		fromTimeButton = (Button) findViewById(R.id.travelplan_timefield);
		fromTimeButton.setOnClickListener(this);		
		fromTimeView = (TextView) findViewById(R.id.travelplan_timefield_description);
		toTimeButton = (Button) findViewById(R.id.to_time_button);
		toTimeButton.setOnClickListener(this);
		toTimeView = (TextView) findViewById(R.id.to_time_description);
		trafficMeansButton = (Button) findViewById(R.id.travelplan_traficmenasbutton);
		trafficMeansText = (TextView) findViewById(R.id.travelplan_traficmeans_description);
		daysButton = (Button) findViewById(R.id.days_button);
		daysButton.setOnClickListener(this);
		
		fromTimeView.setText("09:00");
		toTimeView.setText("12:00");
			
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			seq = extras.getInt("extra_seq", 1);
		} else {
			seq = 1;
		}
				
		weekdayNames = getResources().getStringArray(R.array.weekdays);
		selectedWeekdays = new boolean[7];
		for (int i = 0; i < 5; i++) {
			selectedWeekdays[i] = true;
		}
		shortWeekdayNames = getResources().getStringArray(R.array.short_weekdays);
		weekdaysDialog = WeekdayPickerFragment.newInstance(
				this, toTimeButton.getId(), weekdayNames, selectedWeekdays, weekdayValues);
		weekdaysDialog.setListener(this);

		// Reuses the cached mode dialog when one exists; otherwise it starts loadTrafficMeans,
		// which shows the dialog when the list arrives.
		trafficMeansButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trafficMeansDialog != null) {
					trafficMeansDialog.show(
							getSupportFragmentManager(),
							"TraficMeansSelector");
				} else {
					loadTrafficMeans();
				}
			}
		});
		
		restorePoints();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the travel plan menu, drops its return item and retitles the search item as done.
		getMenuInflater().inflate(R.menu.travelplan, menu);
		super.onCreateOptionsMenu(menu);
		menu.removeItem(R.id.menu_retur);
		menu.findItem(R.id.menu_search).setTitle(R.string.done);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {			
			// The done item triggers submit, and the super call's value is returned in every case.
			case R.id.menu_search:
				submit();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
