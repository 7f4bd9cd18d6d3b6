/*
 * Static helpers for a journey planner app: display conversions, bold text, map camera zooming,
 * file deletion, date and time strings in Stockholm time, and HTTP requests whose XML replies are
 * parsed by SAX handlers. Every fetch follows the same path: openUrlStream opens a checked HTTP
 * connection, a fresh XMLReader runs a handler over the stream, the handler's result is returned,
 * and closeQuietly closes the stream in a finally block. Checked I/O and parser failures are
 * logged and turned into null, an empty string or false, so callers must handle those values. Stop
 * icons are shared through drawableCache: loadStopIcon downloads and stores them, and getStopIcon
 * only reads what was stored.
 */
package se.mitara.android.reseplaneraren.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.transport.xml.ChangeTokenHandler;
import se.mitara.android.reseplaneraren.transport.xml.TransportHandler;
import se.mitara.android.reseplaneraren.transport.xml.TransportInfo;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopResponse;
import se.mitara.android.reseplaneraren.stops.xml.StopsHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.StartEndPointHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.StartEndPointResult;
import se.mitara.android.reseplaneraren.travelplan.xml.PointList;

public class Utils {

	/**
	 * Keyed by the normalized icon name (lowercased, å and ä to a, ö to o, spaces removed).
	 * loadStopIcon writes it and getStopIcon reads it, so both must normalize the same way.
	 */
	public static Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	/**
	 * -1 means unset. loadStopIcon then sets it to 320, and 320 / 17 in integer math gives 18 px
	 * icons.
	 */
	public static int iconSize = -1;
	/**
	 * Date-only pattern in the Stockholm time zone, built through createDateFormat.
	 */
	static SimpleDateFormat dateFormat = createDateFormat("yyyy-MM-dd");

	/**
	 * applyDimension scales dp by the application's display density. For example, 60 dp at density
	 * 2.0 gives 120 px.
	 */
	public static float dpToPx(float dp) {
		Resources resources = ReseplanerarenApplication.getAppContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics);
	}

	public static CharSequence boldText(CharSequence text) {
		StyleSpan span = new StyleSpan(android.graphics.Typeface.BOLD);
		// A space is appended, but the span ends at the original length, so the trailing space is
		// not bold.
		SpannableString dest = new SpannableString(text + " ");
		dest.setSpan(span, 0, text.length(), 0);
		return dest;
	}

	/**
	 * Each call builds a new reader, and the caller must set its content handler before parsing.
	 */
	public static XMLReader newXmlReader() throws ParserConfigurationException,
			SAXException {
		SAXParserFactory saxPF = SAXParserFactory.newInstance();
		return saxPF.newSAXParser().getXMLReader();
	}

	/**
	 * Returns the start points from the server's reply, or null when the fetch or parse failed.
	 */
	public static PointList queryTravelPlan(String query, boolean showOldPointsHeading) {

		String encodedQuery = "";
		try {
			// Encoding the query keeps spaces and non-ASCII letters from breaking the inppointfr
			// parameter.
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String url = AppConfig.baseUrl + "querypage.asp?inppointfr="
				+ encodedQuery + AppConfig.customerQuery;

        if (showOldPointsHeading) {
            url += "&type=4";
        }

		StartEndPointResult results = fetchStartEndPoints(url);
		PointList startPoints = null;

		if (results != null) {
			startPoints = results.getStartPoints();
		}

		return startPoints;
	}

	/**
	 * Blocking network call that downloads each normalized icon name only once. A null type does
	 * nothing.
	 */
	public static void loadStopIcon(String type) {

		if (type != null) {

			// Example: "Färja X" becomes "farjax", which is both the cache key and the image file
			// name.
			String icon = type.toLowerCase();
			icon = icon.replace("ö", "o");
			icon = icon.replace("å", "a");
			icon = icon.replace("ä", "a");
			icon = icon.replace(" ", "");

			if (!drawableCache.containsKey(icon)) { // if the drawable is
													// included in the icon
													// HashMap, skip

				try {
					String iconUrl = AppConfig.baseUrl + "img/" + icon
							+ ".gif";

					URL url = new URL(iconUrl);
					// The stream is closed in the inner finally even if decoding throws.
					InputStream stream = (InputStream) url.getContent();
					Drawable temp;
					try {
						temp = Drawable.createFromStream(stream, icon);
					} finally {
						stream.close();
					}

					// If createFromStream returns null, this line throws a NullPointerException
					// that is caught below. Nothing is cached, so a later call tries again.
					Bitmap originalBitmap = ((BitmapDrawable) temp).getBitmap();

					if (iconSize < 0)
						iconSize = 16 * 20;

					// Width and height are both 320 / 17 * 1 = 18 px, scaled without filtering.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(
							originalBitmap, iconSize / 17 * 1,
							(int) (iconSize / 17 * 1), false);

					BitmapDrawable d = new BitmapDrawable(scaledBitmap);
					drawableCache.put(icon, d);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();

				} catch (NullPointerException e) {
					e.printStackTrace();

				}

			}
		}

	}


	/**
	 * Builds bounds that hold every marker and moves the camera with 60 dp of padding. This throws
	 * IllegalStateException while the map view has no layout yet.
	 */
	protected static void zoomToMarkers(List<Marker> markers, GoogleMap map) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker marker : markers) {
			builder.include(marker.getPosition());
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) dpToPx(60)));
	}

	public static void zoomToMarkersWhenReady(final List<Marker> markers, final GoogleMap map, final View view) {
		// LatLngBounds.Builder.build() fails with no points, so this check guarantees at least
		// one.
		if (markers.isEmpty())
			return; // Nothing to zoom to.
		// Tries at once first. The listener path runs only when the layout is not ready.
		try {
			zoomToMarkers(markers, map);
		} catch (IllegalStateException ex) {
			// Layout not yet done. Add listener to get called when layout is ready
			if (!view.getViewTreeObserver().isAlive())
				return; // We cannot add layout listener to this view.

			// The listener removes itself before zooming, so the zoom runs on one layout pass
			// only.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// This method will be called when the layout is ready

				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {

					// The older removal method is used below API 16, where
					// removeOnGlobalLayoutListener does not exist.
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					zoomToMarkers(markers, map);
				}
			});
		}
	}

	/**
	 * True when at least one installed activity resolves the intent. A null intent gives false.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		if (intent == null)
			return false;
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> appsList = packageManager.queryIntentActivities(
				intent, 0);
		return appsList.size() > 0;
	}

	/**
	 * Deletes children depth-first, because File.delete fails on a non-empty directory. Results of
	 * child deletions are ignored. Only the final delete of the given path decides the return
	 * value, which is false for a path that does not exist.
	 */
	public static boolean deleteRecursively(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteRecursively(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return(directory.delete());
	}

	/**
	 * Compares the text before the first "T", so "xT10:00" and "xT23:59" count as the same date. A
	 * string without "T" is compared whole.
	 */
	public static boolean isSameDate(String date1, String date2) {
		if (date1 == null || date2 == null)
			return false;
		try {
			return date1.split("T")[0].equals(date2.split("T")[0]);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same normalization as loadStopIcon. Returns null when that icon was never loaded or
	 * failed to load. A null type throws here, unlike in loadStopIcon.
	 */
	public static Drawable getStopIcon(String type) {

		String iconName = type.toLowerCase();
		iconName = iconName.replace("ö", "o");
		iconName = iconName.replace("å", "a");
		iconName = iconName.replace("ä", "a");
		iconName = iconName.replace(" ", "");

		return drawableCache.get(iconName);
	}

	/**
	 * Parses the full date-time, adds deviationLine as a possibly negative minute count, and
	 * formats HH:mm. For example, "...T23:50:00" plus "15" gives "00:05". A parse or number
	 * failure gives "".
	 */
	public static String addMinutesToTime(String time, String deviationLine) {
		try {
			Calendar cal = parseCalendar(time);
			cal.add(Calendar.MINUTE, Integer.parseInt(deviationLine));

			return createDateFormat("HH:mm").format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		return "";
	}

	/**
	 * True only for API levels 11 to 13 inclusive.
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/**
	 * Returns the Configuration orientation constant from the application context, boxed.
	 */
	public static Integer getOrientation() {
		Context aContext = ReseplanerarenApplication.getAppContext();
		Configuration aConfig = aContext.getResources().getConfiguration();
		return aConfig.orientation;
	}

	@SuppressWarnings("deprecation")
	public static String selectBySdkLevel(String equalOrLaterSdk, String earlierSdk) {
		// Strictly greater than ECLAIR_MR1 (API 7), so API 8 and up get the first argument.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			return equalOrLaterSdk;
		} else {
			return earlierSdk;
		}
	}

	/**
	 * Parses the reply with TransportHandler. Returns null on any checked failure.
	 */
	public static TransportInfo fetchTransportInfo(String url) {
		TransportInfo transportInfo = null;
		InputStream stream = null;
		try {
			stream = openUrlStream(url);

			SAXParserFactory sax = SAXParserFactory.newInstance();
			SAXParser sp = sax.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			TransportHandler transportHandler = new TransportHandler();
			xr.setContentHandler(transportHandler);
			xr.parse(new InputSource(stream));

			transportInfo = transportHandler.getResponse();

			stream.close();
		} catch (MalformedURLException e) {
			Log.e("MEANSOFTRANSPORT", "MalformedURLException " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("MEANSOFTRANSPORT", "IOException " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("MEANSOFTRANSPORT",
					"ParserConfigurationException " + e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("MEANSOFTRANSPORT", "SAXException " + e.getMessage());
			e.printStackTrace();
		} finally {
			closeQuietly(stream);
		}

		return transportInfo;
	}

	/**
	 * The caller owns the returned buffered stream and must close it. Any status other than 200,
	 * including redirects, disconnects and throws an IOException carrying the server's message. A
	 * bad URL throws MalformedURLException, which is also an IOException.
	 */
	public static InputStream openUrlStream(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.addRequestProperty("User-Agent", "Android");
		connection.connect();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			String message = connection.getResponseMessage();
			connection.disconnect();
			throw new IOException("Invalid response from server: "
							+ message);
		}
		InputStream stream = new BufferedInputStream(connection.getInputStream());
		return stream;
	}


	/**
	 * Accepts null and only logs a failure to close, so it can run in finally blocks after a
	 * stream was already closed.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a new calendar set to the current time in the Europe/Stockholm zone on each call.
	 */
	public static Calendar getStockholmCalendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
	}


	/**
	 * With a null old token, no request is sent and true is returned. Otherwise the result is true
	 * only when the server's code is 0, and false after any checked failure.
	 */
	public static boolean changeDeviceToken(String oldToken, String newToken) {
		String url = String.format(
				AppConfig.baseUrl + "1/changeDevToken.aspx?android=1&old=%s&new=%s"
						+ AppConfig.customerQuery, oldToken, newToken);

		boolean result = true; // Return true if old token is null

		if (oldToken != null) {//execute only when there is a previous device id to change
            DebugLog.log("changeDeviceToken() url: " + url);
			InputStream stream = null;
			try {
				stream = Utils.openUrlStream(url);

				XMLReader xr = newXmlReader();

				ChangeTokenHandler tokenHandler = new ChangeTokenHandler();
				xr.setContentHandler(tokenHandler);
				xr.parse(new InputSource(stream));

				stream.close();

                DebugLog.log("changeDeviceToken() code: " + tokenHandler.getCode());
                DebugLog.log("changeDeviceToken() message: " + tokenHandler.getMessage());
                result = tokenHandler.getCode() == 0; // 0 means OK
                DebugLog.log("changeDeviceToken() result: " + result);

                // Returning inside try still runs the finally block, so the stream is closed.
                return result;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.e("UTILS", "Malformed URL " + e.getMessage());
			} catch (IOException e) {
				Log.e("StartAndEndPoints ", e.getMessage());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(stream);
			}

            // Reached only after one of the exceptions above was caught.
            DebugLog.log("changeDeviceToken() result: false");
            result = false;
		}
		return result;
	}

	/**
	 * Text before the first "T". A null argument throws NullPointerException.
	 */
	public static String extractDate(String dateTimeString) {
		return dateTimeString.split("T")[0];
	}

	public static String extractTime(String dateTime) {
		if (dateTime.startsWith("01"))
			dateTime = "2" + dateTime; // Prepend a missing leading digit

        String result;
        try {
            // Index 1 is the part after the first "T". Example: "...T10:05:00" becomes "10:05",
            // cut at the last colon. With no "T" or no colon, the exception path returns the
            // input, including any prepended "2".
            String date = dateTime.split("T")[1]; // Split to get date and time
            result = date.substring(0, date.lastIndexOf(':'));
        } catch (Exception e) {
            e.printStackTrace();
            result = dateTime;
        }
		return result;
	}

	/**
	 * Synchronized on the class, so only one stops fetch runs at a time. Returns null on any
	 * checked failure.
	 */
	public synchronized static NearestStopResponse fetchStops(String url) {

		InputStream stream = null;
		try {
			stream = openUrlStream(url);

			SAXParserFactory sax = SAXParserFactory.newInstance();
			SAXParser sp = sax.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			StopsHandler stopsHandler = new StopsHandler();
			xr.setContentHandler(stopsHandler);
			xr.parse(new InputSource(stream));

			NearestStopResponse response = stopsHandler
					.getResponse();

			stream.close();

			return response;
		} catch (MalformedURLException e) {
			Log.e("MEANSOFTRANSPORT", "MalformedURLException " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("MEANSOFTRANSPORT", "IOException " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("MEANSOFTRANSPORT",
					"ParserConfigurationException " + e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("MEANSOFTRANSPORT", "SAXException " + e.getMessage());
			e.printStackTrace();
		} finally {
			closeQuietly(stream);
		}

		return null;
	}


    /**
     * Expects "date" + "T" + "HH:mm:ss". Input without seconds throws ParseException, and input
     * without a "T" throws ArrayIndexOutOfBoundsException, which is not a ParseException. The
     * parsed instant is read as Stockholm time.
     */
    public static Calendar parseCalendar(String time) throws ParseException {
        String[] tokens = time.split("T");
        String date = tokens[0] + " " + tokens[1];
        Date fetchedDate = createDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);

        Calendar cal = getStockholmCalendar();
        cal.setTime(fetchedDate);
        return cal;
    }

    /**
     * Builds a new formatter on every call, since SimpleDateFormat is not thread-safe. All
     * formatters use Stockholm time, so parsing and formatting stay in the same zone.
     */
    public static SimpleDateFormat createDateFormat(String format){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        return simpleDateFormat;
    }

	/**
	 * Used by queryTravelPlan. Parses the reply with StartEndPointHandler and returns null on any
	 * checked failure.
	 */
	private static StartEndPointResult fetchStartEndPoints(String url) {

		StartEndPointResult result = null;

		InputStream stream = null;
		try {
			stream = openUrlStream(url);

			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			SAXParser parser = saxFactory.newSAXParser();
			XMLReader xr = parser.getXMLReader();

			StartEndPointHandler startEndHandler = new StartEndPointHandler();
			xr.setContentHandler(startEndHandler);
			xr.parse(new InputSource(stream));

			result = startEndHandler.getResult();

			stream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();

			Log.e("UTILS", "Malformed URL " + e.getMessage());
		} catch (IOException e) {
			Log.e("StartAndEndPoints ", e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(stream);
		}
		return result;
	}

}
