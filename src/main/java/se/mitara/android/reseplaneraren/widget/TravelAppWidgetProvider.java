/*
 * Keeps home-screen travel widgets current by polling the journey server. onUpdate schedules a
 * repeating alarm that starts UpdateService with the ids of this provider's widgets. While the
 * screen is on and a home launcher's task is in front, the service loads each configured widget's
 * settings, fetches departures over HTTP, parses the XML with JourneyWidgetHandler and pushes new
 * RemoteViews. buildWidgetViews is shared with the configuration fragment and wires taps to open
 * the travel alternatives screen or start an immediate refresh. onDeleted removes settings and
 * cancels the alarm once no configured widget is left.
 */
package se.mitara.android.reseplaneraren.widget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetHandler;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetResult;

/**
 * Provider for scheduling updates of the widget
 *
 */
public class TravelAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Work runs on the IntentService worker thread, so the blocking network fetch stays off the
	 * main thread; each intent carries its ids in the widgetIds extra.
	 */
	public static class UpdateService extends IntentService {

		public UpdateService() {
			super("UpdateService");
		}

		/**
		 * Load departures for given widget and build {@link RemoteViews} for it.
		 */
		public RemoteViews buildViewsForWidget(Context context,
				final int appWidgetId) {

			// May be null on any fetch error; buildWidgetViews then returns a bare layout with no
			// text or click handlers set.
			JourneyWidgetResult result = loadDepartures(context, appWidgetId);

			return buildWidgetViews(context, appWidgetId, result);

		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returns null because the service is only started, never bound.
			return null;
		}

		@Override
		protected void onHandleIntent(Intent intent) {

			// The ids were captured when createUpdatePendingIntent last ran, so they reflect the
			// widgets present at that time.
			int[] appWidgetIds = intent.getIntArrayExtra("widgetIds");

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// Skips network updates when the screen is off or another app is in front; alarm ticks
			// and update-button taps both go through this check.
			if (pm.isScreenOn() && isHomeScreenForeground(this)) {

				for (int i = 0; i < appWidgetIds.length; i++) {

					WidgetSettings setting = TravelAppWidgetConfigureFragment
							.loadSettings(this, appWidgetIds[i]);
					// Widgets whose configuration was never completed have no settings and are
					// left untouched.
					if (setting != null) {
						RemoteViews remoteViews = buildViewsForWidget(this,
								appWidgetIds[i]);

						if (remoteViews != null) {
							AppWidgetManager appWidgetManager = AppWidgetManager
									.getInstance(this);
							appWidgetManager.updateAppWidget(appWidgetIds[i],
									remoteViews);
						}
					}
				}
			}

		}
	}

	/**
	 * A null result or one with a positive code gives a bare layout with none of the text or click
	 * handlers set; otherwise times, indicators, route names and both click intents are filled in.
	 */
	public static RemoteViews buildWidgetViews(Context context,
			int appWidgetId, JourneyWidgetResult result) {
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);

		if (result != null && result.code <= 0) {

			if (result != null) {

				view.setTextViewText(R.id.left_time,
						Utils.extractTime(result.previousDepDateTime));
				view.setTextViewText(R.id.middle_time,
						Utils.extractTime(result.depDateTime));
				view.setTextViewText(R.id.right_time,
						Utils.extractTime(result.nextDepDateTime));
				view.setTextViewText(R.id.server_time,
						Utils.extractTime(result.serverDateTime));

				// INVISIBLE rather than GONE keeps the indicator space reserved, so the layout
				// does not shift when they toggle.
				view.setViewVisibility(R.id.deviations, result
						.hasDeviations() ? View.VISIBLE : View.INVISIBLE);
				view.setViewVisibility(R.id.realtime,
						result.hasRealTimeInfo() ? View.VISIBLE
								: View.INVISIBLE);

				// Without real-time info these views keep what the layout defines, since each call
				// starts from a fresh RemoteViews.
				if (result.hasRealTimeInfo()) {

					view.setImageViewResource(R.id.route_row_triangleto,
							result.getDeviationIcon());
					view.setTextViewText(R.id.route_row_info_to_text,
							result.realTimeInfo.getDescription());
				}

				// Load widget settings
				WidgetSettings settings = TravelAppWidgetConfigureFragment.loadSettings(context, appWidgetId);

				// Relies on the settings having been saved before this call, as
				// completeConfiguration does.
				view.setTextViewText(R.id.to_and_from, settings.fromName + " - " + settings.toName);

				Intent launchIntent = new Intent(context, TravelAlternatives.class);
				// NEW_TASK together with CLEAR_TASK starts the results screen in a fresh task and
				// drops whatever was left in that task.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				launchIntent.putExtra("from_name", settings.fromName);
				launchIntent.putExtra("to_name", settings.toName);
				launchIntent.putExtra("selpointfr", settings.fromPointId);
				launchIntent.putExtra("selpointto", settings.toPointId);
				launchIntent.putExtra("selDirection", 0);

				// Only provide additional transport parameters if filter set
				if (settings.transportMode > -1) {
					// Sent as a string, e.g. mode 3 becomes "3".
					launchIntent.putExtra("transportMode", "" + settings.transportMode);
				}

				final SimpleDateFormat timeFmt = Utils
						.createDateFormat("HHmm");
				final SimpleDateFormat dayFmt = Utils
						.createDateFormat("yyMMdd");
				// Time and date are taken from Utils' calendar when the widget is built, not when
				// it is tapped, in HHmm and yyMMdd form, e.g. 08:05 gives 0805.
				launchIntent.putExtra("inpTime", "" + timeFmt.format(Utils.getStockholmCalendar().getTime()));
				launchIntent.putExtra("inpDate", "" + dayFmt.format(Utils.getStockholmCalendar().getTime()));
				launchIntent.putExtra("justnu", true);

				// The widget id as request code keeps one distinct PendingIntent per widget, and
				// CANCEL_CURRENT replaces the previous one so that the new extras take effect.
				PendingIntent openIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				view.setOnClickPendingIntent(R.id.widget_wrapper, openIntent);
				view.setOnClickPendingIntent(R.id.update_button, createUpdatePendingIntent(context));

			}
		}

		return view;
	}


	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT makes every caller share one PendingIntent whose
	 * widgetIds extra is refreshed each time; onDeleted needs an equal intent to cancel the alarm.
	 */
	protected static PendingIntent createUpdatePendingIntent(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, TravelAppWidgetProvider.class));
		intent.putExtra("widgetIds", widgetIds);
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Null settings make fetchDepartures hit a NullPointerException, which it catches and turns
	 * into a null result.
	 */
	public static JourneyWidgetResult loadDepartures(Context context, int appWidgetId) {
		WidgetSettings settings = TravelAppWidgetConfigureFragment
				.loadSettings(context, appWidgetId);
		return fetchDepartures(context, settings);
	}

	/**
	 * Builds the request URL from the encoded point ids and the transport mode, parses the XML
	 * reply and returns the handler's result; each exception type caught below yields null.
	 */
	public static JourneyWidgetResult fetchDepartures(Context context, WidgetSettings settings) {
		try {
			// Encoding is needed because the ids contain '|' separators, e.g. |123|1 becomes
			// %7C123%7C1.
			final String fromId = URLEncoder.encode(settings.fromPointId,
					"UTF-8");
			final String toId = URLEncoder.encode(settings.toPointId, "UTF-8");

			String widgetUrl = AppConfig.baseUrl + "widget.asp?ver=new&selpointto="
					+ toId + "&selpointfr=" + fromId + AppConfig.customerQuery
					+ "&transportmode=" + settings.transportMode;

			DebugLog.log(widgetUrl);

			InputStream istr = Utils.openUrlStream(widgetUrl);
			// This inner try closes the stream on every outcome, parse failures included, before
			// the outer catches log the error.
			try {

			SAXParserFactory fac = SAXParserFactory.newInstance();
			SAXParser parser;
			parser = fac.newSAXParser();
			XMLReader rdr = parser.getXMLReader();

			// Do not resolve external entities
			rdr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty input source means any DTD or external entity reference is read as
					// empty text instead of being fetched.
					return new InputSource(new StringReader(""));
				}
			});

			JourneyWidgetHandler handler = new JourneyWidgetHandler();
			rdr.setContentHandler(handler);

			rdr.parse(new InputSource(istr));

			JourneyWidgetResult result = handler.getResult();

			if (result != null) {
				String message = result.message;
			}
			return result;
			} finally {
				try {
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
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
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects the packages of all activities that answer the home intent, then checks whether the
	 * base activity of the most recent running task belongs to one of them.
	 */
	public static boolean isHomeScreenForeground(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> apps = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		List<String> packages = new ArrayList<String>();
		for (ResolveInfo app : apps) {
			packages.add(app.activityInfo.packageName);
		}

		boolean result = false;

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single most recent task is examined, and a task with no running activities is
		// ignored.
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		for (RunningTaskInfo task : tasks) {
			if (task != null && task.numRunning > 0) {
				ComponentName cn = task.baseActivity;
				if (cn != null && packages.contains(cn.getPackageName())) {
					DebugLog.log("contains: " + cn.getPackageName());
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onDeleted(Context c, int[] appWidgetIds) {
		// Settings are removed first so that the loop below counts only widgets that are still
		// configured.
		for (int i = 0; i < appWidgetIds.length; i++) {
			TravelAppWidgetConfigureFragment.deleteSettings(c, appWidgetIds[i]);
		}

		// Cancel the repeating alarm if no remaining widget has settings
		int[] remainingWidgetIds = AppWidgetManager.getInstance(c).getAppWidgetIds(
				new ComponentName(c, getClass()));

		boolean hasWidgets = false;
		for (int i = 0; i < remainingWidgetIds.length; i++) {

			WidgetSettings setting = TravelAppWidgetConfigureFragment
					.loadSettings(c, remainingWidgetIds[i]);

			if (setting != null) {
				hasWidgets = true;
				break;
			}
		}

		if (!hasWidgets) {
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			// The PendingIntent built here compares equal to the scheduled one, so this cancels
			// the single alarm shared by all of this provider's widgets.
			alarmManager.cancel(createUpdatePendingIntent(c));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Schedule update for all widgets
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// INTERVAL_FIFTEEN_MINUTES / 15 is one minute, so the service runs every minute starting
		// now; ELAPSED_REALTIME does not wake the device, and each onUpdate replaces the same
		// alarm because the PendingIntent is equal.
		alarmManager
				.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock
						.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15,
						createUpdatePendingIntent(context));
	}


}
