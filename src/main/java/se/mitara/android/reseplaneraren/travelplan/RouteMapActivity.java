/*
 * Draws a journey on the map inherited from StopMapActivity. When a map exists, onCreate reads the
 * from and to names and starts a JourneyPathTask with the key and seq intent extras. In the
 * background, the task downloads one response that holds both path coordinates and escaped trip
 * XML, splits it and parses both parts. It then fetches line colours and applies them to the route
 * parts. Back on the UI thread, showPath either reports an error or passes the parts to
 * drawRoutes, which adds one polyline per part plus start and destination markers and then zooms
 * to fit them; onPause cancels a running task.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import geo.Rt90Converter;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.StopMapActivity;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.ColorsResult;
import se.mitara.android.reseplaneraren.travelplan.xml.ColorsXmlHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.Coordinate;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathResult;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathXmlHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.LineTypeEntry;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.TripResult;
import se.mitara.android.reseplaneraren.travelplan.xml.TripXmlHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.RoutePart;

@SuppressLint("NewApi")
public class RouteMapActivity extends StopMapActivity implements
	GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

	/**
	 * Rebuilt on every drawRoutes call, with one entry per route part's departure stop in route
	 * order.
	 */
	private ArrayList<Point> points;
	/**
	 * Used as titles for the first and last markers, and inside the substitute trip XML.
	 */
	private String fromName, toName;
	JourneyPathTask pathTask;

	private static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	public void drawRoutes(ArrayList<RoutePart> routes) {
		/*Perform coordinate conversion*/
		Rt90Converter converter = new Rt90Converter();
		// This converter handles the stops' x/y values, while path coordinates are converted by
		// their own ensureConverted.
		converter.setProjection("rt90_2.5_gon_v");
		points = new ArrayList<Point>();

		/* Create route lines for each route part */
		for (RoutePart routePart : routes) {
			// Coordinates that fail conversion are collected and removed after the loop, because
			// removing them while iterating would throw ConcurrentModificationException.
			ArrayList<Coordinate> toRemove = new ArrayList<Coordinate>();
			for (Coordinate coordinate : routePart.coordinates) {
				if (!coordinate.ensureConverted()) {
					toRemove.add(coordinate);
				}
			}
			routePart.coordinates.removeAll(toRemove);
			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.color(routePart.color);
			for (int i = 0; i < routePart.coordinates.size(); i++) {
				// The last coordinate is left out of the line unless the part has at most two.
				// With 5 coordinates, points 0 to 3 are drawn; with 2, both are drawn.
				if (i != (routePart.coordinates.size() - 1)
						|| routePart.coordinates.size() <= 2) {
					Coordinate c = routePart.coordinates.get(i);
					LatLng coordinate = new LatLng(c.latitude, c.longitude);
					lineOptions.add(coordinate);
				}
			}
			map.addPolyline(lineOptions);

			/* Create markers for each departure station */
			double[] coords = converter.convert(routePart.fromStop.x,
					routePart.fromStop.y);
			LatLng coordinate = new LatLng(coords[0], coords[1]);
			Point point = new Point();
			point.id = routePart.fromStop.id;
			point.name = routePart.fromStop.getName();
			point.type = routePart.fromStop.type;
			point.x = "" + routePart.fromStop.x;
			point.y = "" + routePart.fromStop.y;
			points.add(point);

			// The first part's marker is titled fromName instead of its stop name and gets the
			// green default marker, while later parts get the other hue.
			String stop_title = routePart.fromStop.getName();

			/* Add start and end stations to their marker's title*/
			if (routes.indexOf(routePart) == 0) {
				stop_title = fromName;
			}

			MarkerOptions startPoint = new MarkerOptions();
			startPoint.position(coordinate).title(stop_title)
					.snippet(routePart.line.getLineDescription());

			if (routes.indexOf(routePart) == 0) {
				startPoint.icon(BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			} else {
				startPoint.icon(BitmapDescriptorFactory
						.defaultMarker(273.0F));

			}
			addMarker(startPoint);

			// Only the last part adds a destination marker at its toStop, titled toName.
			if (routes.indexOf(routePart) == (routes.size() - 1)) {
				double[] endCoords = converter.convert(routePart.toStop.x,
						routePart.toStop.y);
				LatLng endCoord = new LatLng(endCoords[0], endCoords[1]);

				Point endPoint = new Point();
				endPoint.id = routePart.toStop.id;
				endPoint.name = routePart.toStop.name;
				endPoint.type = routePart.toStop.type;
				endPoint.x = "" + routePart.toStop.x;
				endPoint.y = "" + routePart.toStop.y;

				MarkerOptions endMarkerOptions = new MarkerOptions().position(
						endCoord).title(toName)
						.snippet(getString(R.string.destination))
					    .icon(BitmapDescriptorFactory
						.defaultMarker(7.0F));
				addMarker(endMarkerOptions);
			}
		}
		// Runs after all markers are added, so the zoom covers the whole journey.
		selectMarker(0);
		Utils.zoomToMarkersWhenReady(markers, map, mapView);
	}

	/**
	 * Starts the background fetch, and the task's onPreExecute shows the loading view.
	 */
	protected void findLoadingView() {
		Intent intent = getIntent();
		String key = intent.getStringExtra("key");
		String seq = intent.getStringExtra("seq");

		String[] params = {key, seq};
		pathTask = new JourneyPathTask();
		pathTask.execute(params);
	}

	/* Things to set up on map creation*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a map nothing is loaded, and the names stay null.
		if (map != null) {
			Intent intent = getIntent();
			fromName = intent.getStringExtra("from");
			toName = intent.getStringExtra("to");
			findLoadingView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Kill any JourneyPathTask that's still running
		if (pathTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so showPath does not run for that task.
			pathTask.cancel(true);
		}
	}

	/* Task for async-fetching route information from backend*/
	class JourneyPathTask extends AsyncTask<String, Void, TripResult> {
		/**
		 * Returns null on any network or parse failure.
		 */
		protected TripResult fetchJourneyPath(String... params) {
			String key = params[0];
			String seq = params[1];
			/* Retrieve a list of coordinates that should be connected on the map */
			String urlString = String.format(
					AppConfig.baseUrl
					+ "journeypath.asp?cf=%s&id=%s"
					+ AppConfig.customerQuery, key, seq);
			DebugLog.log(urlString);
			// The whole response is read into one string because it carries two documents: the
			// coordinate reply and a trip XML embedded in ResultXML tags. readLine drops the line
			// breaks.
			try {
				InputStream in = Utils.openUrlStream(urlString);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} finally {
					reader.close();
				}

				String toSearch = "<ResultXML>";
				// The opening tag is 11 characters long, and to - 11 is where the closing tag
				// starts, so the substring below is exactly the text between the tags.
				int from = stringBuilder.indexOf(toSearch);
				int to = stringBuilder.indexOf("</ResultXML>", from) + 11;

				String resultXml = "<ResultXML>" + stringBuilder.substring(from+toSearch.length(), to-11).toString() + "</ResultXML>";

				// The embedded trip XML arrives escaped, so its angle brackets are restored before
				// parsing.
				resultXml = resultXml.replace("&lt;", "<").replace("&gt;", ">");

				// Cuts the text from the opening tag up to index to, so the rest is parsed for
				// coordinates.
				stringBuilder.replace(from, to, "");
				// Workaround for when getcoords returns an error instead of coordinates
				if (resultXml.startsWith("<ResultXML><GetCoordsResponse xmlns=\"http://trafiken.nu/webservices/\"><GetCoordsResult><Error />")) {
					// The error reply is rewritten as a single part from fromName to toName with
					// zero coordinates and a fixed line, so the trip parser sees a part instead of
					// the error.
					resultXml = resultXml
							.replace("<ResultXML><GetCoordsResponse xmlns=\"http://trafiken.nu/webservices/\"><GetCoordsResult><Error />", String.format("<ResultXML><Part><From><Id>0</Id><Poi>C</Poi><PoiAlias>C</PoiAlias><Name>%s</Name><X>0.00</X><Y>0.00</Y></From><To><Id>0</Id><Poi>A</Poi><PoiAlias>A</PoiAlias><Name>%s</Name><X>0.00</X><Y>0.00</Y></To><Line><Name>Bil</Name><No>Bil</No><LinTName>Bil</LinTName></Line>", escapeXml(fromName), escapeXml(toName)))
							.replace("</GetCoordsResult></GetCoordsResponse></ResultXML>", "</Part></ResultXML>");
				}

				/* Collect the coordinates */
				InputStream xmlInputStream = new ByteArrayInputStream(stringBuilder.toString().getBytes());
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				// One XMLReader is reused for all three documents, and its content handler is
				// swapped before each parse.
				XMLReader reader_jo = parser.getXMLReader();
				JourneyPathXmlHandler pathHandler = new JourneyPathXmlHandler();
				reader_jo.setContentHandler(pathHandler);
				reader_jo.parse(new InputSource(xmlInputStream));

				JourneyPathResult info_jo = pathHandler.getResult();

				/* Collect the trip information */
				InputStream in_ti = new ByteArrayInputStream(resultXml
						.getBytes());

				TripXmlHandler tripHandler = new TripXmlHandler();
				reader_jo.setContentHandler(tripHandler);
				reader_jo.parse(new InputSource(in_ti));

				TripResult result = tripHandler.getResult();
				// The code and message come from the coordinate reply, so showPath judges success
				// by that code.
				result.code = info_jo.code;
				result.message = info_jo.message;

				in = Utils.openUrlStream(AppConfig.baseUrl
						+ "colors.asp?" + AppConfig.customerParams);
				/* Collect the line colors */

				ColorsXmlHandler colorsHandler = new ColorsXmlHandler();
				reader_jo.setContentHandler(colorsHandler);
				try {
					reader_jo.parse(new InputSource(in));
				} finally {
					in.close();
				}
				ColorsResult colors = colorsHandler.getResult();

				ArrayList<RoutePart> parts = result.parts;
				for (RoutePart routePart : parts) {
					for (LineTypeEntry lineTypeEntry : colors.lineTypes) {
						if(routePart.line.lineTypeName != null && lineTypeEntry.id != null) {
							// A part takes the colour of any line type whose id contains its line
							// type name. When several entries match, the last one in the list
							// wins.
							if (lineTypeEntry.id.contains(routePart.line.lineTypeName)) {
								routePart.setColor(
										lineTypeEntry.rgb,
										lineTypeEntry.transparency);
							}
						}
					}

				}
				result.parts = parts;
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
			return null;
		}

		protected void showPath(TripResult result) {
			if (result != null) {
				// A positive code marks an error reply, which is shown with its message.
				if (Integer.parseInt(result.code) > 0) {
					DialogUtils.showErrorMessage(RouteMapActivity.this,
							result.message, Integer.parseInt(result.code));
				} else {

           /* When the start stop has no coordinates, use the first and last
            * coordinates of the path as start and end instead. */
					if (result.parts.get(0).fromStop.x == 0.00
							&& result.parts.get(0).fromStop.y == 0.00
							&& !result.parts.get(0).coordinates.isEmpty()) {
						// Only the first part is patched here, and these stop values feed the
						// marker positions that drawRoutes converts.
						result.parts.get(0).fromStop.x = result.parts.get(0).coordinates
								.get(0).x;
						result.parts.get(0).fromStop.y = result.parts.get(0).coordinates
								.get(0).y;
						result.parts.get(0).toStop.x = result.parts.get(0).coordinates
								.get(result.parts.get(0).coordinates.size() - 1).x;
						result.parts.get(0).toStop.y = result.parts.get(0).coordinates
								.get(result.parts.get(0).coordinates.size() - 1).y;
					}
					drawRoutes(result.parts);
				}
			} else {
				DialogUtils.showUnknownError(RouteMapActivity.this);
			}
			// Loading is hidden after both the error path and the success path.
			hideLoading();
		}

		@Override
		protected TripResult doInBackground(String... params) {
			return fetchJourneyPath(params);
		}

		@Override
		protected void onPostExecute(TripResult result) {
			showPath(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and pairs with the hideLoading call in
			// showPath.
			showLoading();
		}
	}
}
