/*
 * Shows the departures or arrivals of one stop in a sectioned list. loadStops turns the intent's
 * extras into a request, downloads and SAX-parses it on an AsyncTask, then either replaces the
 * kept line list or, when paging with inpLast, appends to it. It then sends the remembered filter
 * through onLinesSelected, which rebuilds filterStates and lets applyFilter fill the adapter. The
 * list footer loads further lines, a Timer running between onResume and onPause calls refreshData
 * every 30 seconds, and the options menu opens the map, reloads or shows FilterLinesDialog, whose
 * choice comes back through onLinesSelected.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oak.widget.SectionListView;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.NaturalOrderComparator;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.stops.xml.DepartureArrivalHandler;
import se.mitara.android.reseplaneraren.stops.xml.DepartureArrivalResult;
import se.mitara.android.reseplaneraren.travelplan.RouteLinkDetailsActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelBaseActivity;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfoHandler;

import debug.log.DebugLog;

public class StopsResult
  extends TravelBaseActivity
  implements FilterLinesDialog.OnLinesSelectedListener
{
  private StopsResultAdapter adapter;
  private ArrayList<Line> lines;
  private String journeyDate;
  /**
   * One flag per name from getFilterLineNames, in that order; it is passed as the checked states
   * to FilterLinesDialog.
   */
  private boolean[] filterStates;
  /**
   * While true, onLinesSelected ignores the given selection and selects every line.
   */
  private boolean firstLoad = true;
  /**
   * Set from the "justnu" extra; when true each refresh moves the requested date and time to now.
   */
  private boolean justNow = false;
  private String inpTime;
  private String inpDate;
  private int pointFrkey;
  private int direction;
  /**
   * Non-null means the load asks for lines after this time and appends them instead of replacing
   * the list.
   */
  private String lastStart;
  private Timer timer;
  private SectionListView stopsList;
  private int transportMode;
  private AsyncTask<Intent, Void, DepartureArrivalResult> loadTask;
  private String stopName;
  private String stopX;
  private String stopY;
  /**
   * Keeps the no-journey message to one showing per activity instance.
   */
  private boolean errorShown;

  // Maps the various train descriptions to one common name per train type
  private String getCanonicalLineName(Line aLine)
  {
    String line = aLine.getLineDescription();
    // The express check must come first, since an express description also contains "pågatåg"; a
    // description matching none of the cases is returned unchanged.
    if (line.toLowerCase().contains("pågatåg express")) {
      line = "Pågatåg Express";
    } else if (line.toLowerCase().contains("pågatåg")) {
      line = "Pågatåg";
    } else if (line.toLowerCase().contains("öresundståg")) {
      line = "Öresundståg";
    } else if (line.toLowerCase().contains("tågbuss")) {
      line = "Tågbuss";
    } else if (line.toLowerCase().contains("krösatåg")) {
      line = "Krösatåg";
    }
    return line;
  }

  private synchronized void applyFilter(ArrayList<String> lineNames)
  {
    ArrayList<Line> l = new ArrayList();
    
    for (Line line : this.lines)
    {

      // A null or empty selection shows every line and leaves l empty, so the block below is
      // skipped; with no lines at all the loop does not run and the adapter keeps its items.
      if ((lineNames == null) || (lineNames.size() == 0))
      {
        this.adapter.setItems(this.lines);
        break;
      }
      if (lineNames.contains(getCanonicalLineName(line))) {
        l.add(line);
      }
    }
    if (!l.isEmpty())
    {
      // Fewer than six matches get a new adapter attached to the list; otherwise the existing one
      // is reused. If a non-empty selection matches nothing, the adapter keeps its previous items.
      if (l.size() < 6)
      {
        this.adapter = new StopsResultAdapter(this);

        this.stopsList.setAdapter(this.adapter); } 
      this.adapter.setItems(l);
    }
    
    // The date is set after the items so that checkJourneyFound tests the current list against it.
    this.adapter.setSelectedDate(this.journeyDate);
    this.adapter.notifyDataSetInvalidated();
  }

  @Override
  public synchronized void onLinesSelected(ArrayList<String> lines)
  {
    // On the first call or with nothing chosen, every canonical name of the loaded lines is
    // selected, so nothing is hidden.
    if ((this.firstLoad) || (lines == null) || (lines.isEmpty())) {
      lines = getLineNames(this.lines);
    }
    // Stored in the intent so the next loadStops reads it back as its filterLines.
    getIntent().putStringArrayListExtra("filterLines", lines);
    
    String[] filterLineNames = getFilterLineNames();
    this.filterStates = new boolean[filterLineNames.length];
    for (int i = 0; i < this.filterStates.length; i++) {
      this.filterStates[i] = false;
    }
    this.firstLoad = false;
    
    // Example: with filter names {"1","2","10"} and selection {"2"}, filterStates becomes
    // {false,true,false}. Selected names not among the loaded lines set no flag.
    for (String name : lines) {
      for (int i = 0; i < filterLineNames.length; i++) {
        // An exact match is used, the same rule applyFilter uses to show lines.
        if (filterLineNames[i].equals(name)) {
          this.filterStates[i] = true;
        }
      }
    }
    applyFilter(lines);
    checkJourneyFound();
  }

  /**
   * Cancels any load still running and restarts a running refresh timer. Only one request is in
   * flight at a time, and the next timer reload is a full interval after the new one starts.
   */
  public void loadStops(final StopsResultAdapter adapter, final Intent startIntent)
  {
    if (this.loadTask != null) {
      // cancel(true) also interrupts the worker thread, and a cancelled task's onPostExecute is
      // not called.
      this.loadTask.cancel(true);
    }
    if (this.timer != null) {
      this.timer.cancel();
      // A timer exists only between onResume and onPause, so a load started while paused does not
      // start one.
      scheduleRefresh();
    }

    this.loadTask = new AsyncTask<Intent, Void, DepartureArrivalResult>()
    {
      // This task's copy of the "filterLines" extra; it may be extended with names from a later
      // page and is handed to onLinesSelected.
      ArrayList<String> filterLines;

      protected DepartureArrivalResult doInBackground(Intent[] intents)
      {
        Intent intent = intents[0];
        String urlString;
        InputStream data = null;
        try
        {
          // Written on the background thread; onPostExecute then reads lastStart and journeyDate.
          StopsResult.this.pointFrkey = intent.getIntExtra("selPointFrkey", 0);
          StopsResult.this.direction = intent.getIntExtra("selDirection", 0);
          StopsResult.this.inpDate = intent.getStringExtra("inpDate");
          StopsResult.this.inpTime = intent.getStringExtra("inpTime");
          StopsResult.this.lastStart = intent.getStringExtra("inpLast");
          String transportModeString = intent.getStringExtra("transportMode");
          if (transportModeString != null) {
            StopsResult.this.transportMode = Integer.parseInt(transportModeString);
          }
          else {
            StopsResult.this.transportMode = -1;
          }
          this.filterLines = intent.getStringArrayListExtra("filterLines");
          urlString = AppConfig.baseUrl + "stationresults.asp?" + AppConfig.customerQuery;
          // Zero or negative keys and directions are left out; e.g. key 123 with direction 2 adds
          // "&selPointFrkey=123&selDirection=2".
          if (StopsResult.this.pointFrkey > 0)
            urlString = urlString + "&selPointFrkey=" + StopsResult.this.pointFrkey;
          if (StopsResult.this.direction > 0)
            urlString = urlString + "&selDirection=" + StopsResult.this.direction;
          // Date and time are sent only for a first page; a paging request sends LastStart
          // instead.
          if (StopsResult.this.lastStart == null) {
            if (StopsResult.this.inpDate != null)
            {
              urlString = urlString + "&inpDate=" + StopsResult.this.inpDate;
              urlString = urlString + "&inpTime=" + StopsResult.this.inpTime;
              try {
                SimpleDateFormat fmt = Utils.createDateFormat("yyMMdd");
                SimpleDateFormat outputFmt = Utils.createDateFormat("yyyy-MM-dd");
                // Turns the yyMMdd input into yyyy-MM-dd followed by "T", the form given to the
                // adapter's setSelectedDate; on a parse failure journeyDate keeps its earlier
                // value.
                StopsResult.this.journeyDate = (outputFmt.format(fmt.parse(StopsResult.this.inpDate)) + "T");
              }
              catch (ParseException e) {
                e.printStackTrace();
              }
            }
            // A time without a date is sent on its own.
            else if (StopsResult.this.inpTime != null)
            {
              urlString = urlString + "&inpTime=" + StopsResult.this.inpTime;
            }
          }
          if (StopsResult.this.lastStart != null)
          {
            try {
              // Encoded because the footer builds this value with a space between date and time.
              urlString = urlString + "&LastStart=" + URLEncoder.encode(StopsResult.this.lastStart, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            urlString = urlString + "&cmdaction=next";
          }
          // -1 marks no transport mode, so the parameter is omitted.
          if (StopsResult.this.transportMode > -1) {
            urlString = urlString + "&transportMode=" + StopsResult.this.transportMode;
          }
          DebugLog.log(urlString);

          data = Utils.openUrlStream(urlString);
          SAXParserFactory spf = SAXParserFactory.newInstance();
          SAXParser sp = spf.newSAXParser();
          XMLReader xr = sp.getXMLReader();
          DepartureArrivalHandler handler = new DepartureArrivalHandler();
          xr.setContentHandler(handler);
          xr.parse(new InputSource(data));

          DepartureArrivalResult result = handler.getResult();
          // Date outside the timetable: append the valid interval to the message
          if ((result != null) && 
            (result.message != null) && 
            (result.message.contains("Resedatum utanför databasens intervall"))) {
            // The first stream is closed before the version request; the same XMLReader is reused
            // with a new handler, and the valid from and to dates are appended to the message.
            data.close();
            data = Utils.openUrlStream(AppConfig.baseUrl + "versioninfo.asp?" + AppConfig.customerQuery);
            VersionInfoHandler versionHandler = new VersionInfoHandler();
            xr.setContentHandler(versionHandler);
            xr.parse(new InputSource(data));
            VersionInfo versionInfo = versionHandler.getResult();
            result.message = (result.message + " " + versionInfo.validFromDate + " - " + versionInfo.validToDate);
          }

          // Null tells onPostExecute to show the unknown-error dialog.
          if ((result == null) || (result.lines == null))
            return null;
          return result;
        }
        catch (IOException e) {
          e.printStackTrace();
        } catch (SAXException e) {
          e.printStackTrace();
        } catch (ParserConfigurationException e) {
          e.printStackTrace();
        }
        finally {
          // Closes whichever stream was opened last, after success or after any caught exception.
          if (data != null) {
            try {
              data.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // Reached only after one of the caught exceptions.
        return null;
      }

      protected void onPreExecute()
      {
        // Runs on the UI thread before the download; dividers return once the new list is shown.
        StopsResult.this.stopsList.setFooterDividersEnabled(false);
        StopsResult.this.showLoading();
      }

      protected void onPostExecute(DepartureArrivalResult result)
      {
        // Set even when the load fails, using whatever journeyDate holds now.
        adapter.setSelectedDate(StopsResult.this.journeyDate);
        if (result == null) {
          DialogUtils.showUnknownError(StopsResult.this);
          StopsResult.this.hideLoading();
        } else if ((Integer.parseInt(result.code) > 0) || (result.lines == null) || (result.lines.size() == 0)) {
          if (Integer.parseInt(result.code) > 0)
          {
            if (result.message.startsWith("Resedatum utanför databasens intervall")) {
              DialogUtils.showErrorMessageOptional(StopsResult.this, result.message, Integer.parseInt(result.code), true);
            }
            else
              DialogUtils.showErrorMessage(StopsResult.this, result.message, Integer.parseInt(result.code));
          }
          else {
            result.message = StopsResult.this.getString(R.string.could_not_find_information_for_stop);

            DialogUtils.showErrorMessageOptional(StopsResult.this, result.message, 999, true);
          }
          StopsResult.this.hideLoading();
        } else {
          // Stop name and coordinates feed openMap and let the options menu act once they are
          // known.
          if (result.stopAreaData != null) {
            StopsResult.this.stopName = result.stopAreaData.name;
            StopsResult.this.stopX = result.stopAreaData.x;
            StopsResult.this.stopY = result.stopAreaData.y;
          }
          if (StopsResult.this.lastStart != null) {
            if (this.filterLines != null) {
              // oldNames is taken before the new lines are appended below; after that, removeAll
              // would leave newNames empty.
              ArrayList newNames = StopsResult.this.getLineNames(result.lines);
              ArrayList oldNames = StopsResult.this.getLineNames(StopsResult.this.lines);
              newNames.removeAll(oldNames);
              // New names join the filter only when it was empty or held as many names as the old
              // list, i.e. all lines were selected. Example: old {"1","2"}, filter {"1","2"}, page
              // adds "3": filter becomes {"1","2","3"}; with filter {"1"}, "3" stays hidden.
              if ((this.filterLines.isEmpty()) || (oldNames.size() == this.filterLines.size())) {
                this.filterLines.addAll(newNames);
              }
            }
            StopsResult.this.lines.addAll(result.lines);
          } else {
            StopsResult.this.lines = result.lines;
          }
          if (AppConfig.sortByTimeDiff) {
            // Collections.sort is stable, so lines with the same time difference keep their server
            // order.
            Collections.sort(StopsResult.this.lines, new Comparator()
            {
              public int compareByTimeDiff(Line line1, Line line2) {
                return Integer.compare(line1.getTimeDiffInMinutes(), line2.getTimeDiffInMinutes());
              }

              public int compare(Object obj1, Object obj2) {
                return compareByTimeDiff((Line)obj1, (Line)obj2);
              }

            });
          }
          // An empty list makes onLinesSelected fall back to selecting all lines.
          if (this.filterLines == null) this.filterLines = new ArrayList();
          StopsResult.this.runOnUiThread(new Runnable() {
            public void run() {
              StopsResult.this.onLinesSelected(filterLines);
              StopsResult.this.stopsList.setFooterDividersEnabled(true);
            }
          });
          super.onPostExecute(result);
          StopsResult.this.hideLoading();
        }
      }

    };
    this.loadTask.execute(new Intent[] { startIntent });
  }

  public void openLineDetails(Line line)
  {
    // Lines without details are ignored; the route link key and description go to the details
    // screen.
    if (line.hasDetails()) {
      Intent intent = new Intent(this, RouteLinkDetailsActivity.class);
      intent.putExtra("route_link_key", line.routeLinkKey);
      intent.putExtra("title", line.getLineDescription());
      startActivity(intent);
    }
  }

  protected String[] toLineNameArray(ArrayList<Line> l) {
    ArrayList lineNamesList = getLineNames(l);
    String[] s = new String[lineNamesList.size()];
    return (String[])lineNamesList.toArray(s);
  }

  /**
   * The result is de-duplicated by canonical name and sorted in natural order (e.g. "2" before
   * "10").
   */
  protected ArrayList<String> getLineNames(ArrayList<Line> l) {
    ArrayList lineNames = new ArrayList();
    for (int i = 0; i < l.size(); i++) {
      String lineName = getCanonicalLineName((Line)l.get(i));
      if (!lineNames.contains(lineName)) {
        lineNames.add(lineName);
      }
    }
    Collections.sort(lineNames, new NaturalOrderComparator());
    return lineNames;
  }

  protected void checkJourneyFound() {
    // Shows the message when no adapter section matches journeyDate.
    if ((!this.adapter.matchesSection(this.journeyDate)) && 
      (!this.errorShown)) {
      DialogUtils.showTitledMessage(this, getString(R.string.error_title), getString(R.string.no_journey_found_on_date));

      this.errorShown = true;
    }
  }

  @Override
  public void refreshData()
  {
    // Moves the request to the current Stockholm time, as HHmm and yyMMdd, so each refresh starts
    // from now.
    if (this.justNow) {
      SimpleDateFormat fmt = Utils.createDateFormat("HHmm");
      SimpleDateFormat dateFmt = Utils.createDateFormat("yyMMdd");
      getIntent().putExtra("inpTime", fmt.format(Utils.getStockholmCalendar().getTime()));
      getIntent().putExtra("inpDate", dateFmt.format(Utils.getStockholmCalendar().getTime()));
    }
    // Removing inpLast makes the reload a first-page request that replaces the line list instead
    // of appending.
    getIntent().removeExtra("inpLast");
    this.adapter.clearSections();
    this.adapter.notifyDataSetChanged();
    loadStops(this.adapter, getIntent());
  }

  public void openMap() {
    // Builds one STOP_AREA point from the data of the last successful load; before any load these
    // fields are null.
    Point point = new Point();
    point.name = this.stopName;
    point.type = Point.STOP_AREA;
    
    point.x = this.stopX;
    point.y = this.stopY;

    Intent myIntent = new Intent(this, Stopmap.class);
    ArrayList points = new ArrayList();
    points.add(point);
    myIntent.putExtra("points", points);
    startActivity(myIntent);
  }

  protected String[] getFilterLineNames() {
    return toLineNameArray(this.lines);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    Utils.iconSize = metrics.heightPixels;

    setContentView(R.layout.stops_result);
    this.stopsList = ((SectionListView)findViewById(R.id.stops_result_list));
    // A blank layout as empty view, so nothing is shown while no rows exist.
    this.stopsList.setEmptyView(new LinearLayout(this));

    TextView stopName = (TextView)findViewById(R.id.stops_result_stop_name);

    TextView stopLabel = (TextView)findViewById(R.id.stops_result_stop_label);

    LayoutInflater inflater = (LayoutInflater)getSystemService("layout_inflater");
    View viewNextFooter = inflater.inflate(R.layout.travel_alternatives_footer, this.stopsList, false);

    this.stopsList.addFooterView(viewNextFooter);

    this.stopsList.setPinnedHeaderView(
    LayoutInflater.from(this).inflate(R.layout.list_section_item, this.stopsList, false));

    this.adapter = new StopsResultAdapter(this);
    this.stopsList.setAdapter(this.adapter);
    this.stopsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // Only positions that give a Line open its details; a null result is ignored.
          Line line = (Line)StopsResult.this.adapter.getItemAt(position);
          if (line != null) {
            StopsResult.this.openLineDetails(line);
            return;
          }
        }
    });
    viewNextFooter.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        try {
          Intent startIntent = StopsResult.this.getIntent();

          // An empty list clears lastStart, so the load becomes a first-page request; otherwise
          // paging continues from the last line's time, with its "T" replaced by a space. Any
          // exception here is swallowed.
          if (StopsResult.this.lines.size() == 0)
            StopsResult.this.lastStart = null;
          else {
            StopsResult.this.lastStart = ((Line)StopsResult.this.lines.get(StopsResult.this.lines.size() - 1)).journeyDateTime.replace("T", " ");
          }
          startIntent.putExtra("inpLast", StopsResult.this.lastStart);
          StopsResult.this.loadStops(StopsResult.this.adapter, startIntent);
        } catch (Exception e) {
        }
      }
    });
    Intent startIntent = getIntent();
    this.direction = startIntent.getIntExtra("selDirection", 0);
    // A direction of 0 means departures; any other value shows the arrivals label and title.
    if (this.direction == 0) {
      stopLabel.setText(getString(R.string.stops_result_stop_label_string) + " " + startIntent.getStringExtra("station"));
      
      setTitle(R.string.stops_result_title_string);
    } else {
      stopLabel.setText(getString(R.string.arrival_to) + startIntent.getStringExtra("station"));
      
      setTitle(R.string.arrivals);
    }
    this.justNow = startIntent.getBooleanExtra("justnu", false);
    loadStops(this.adapter, startIntent);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.stopdetails, menu);
    if (!AppConfig.mapEnabled) {
      menu.removeItem(R.id.menu_map);
    }
    super.onCreateOptionsMenu(menu);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Until a successful load sets stop data, none of the items below is handled.
    if ((this.stopName == null) && (this.stopX == null) && (this.stopY == null)) {
      return super.onOptionsItemSelected(item);
    }
    switch (item.getItemId()) {
    case R.id.menu_map:
      openMap();
      break;
    case R.id.menu_reload:
      refreshData();
      break;
    case R.id.menu_lines:
      // Names and filterStates both follow getFilterLineNames order, so their lengths match as
      // newInstance requires.
      FilterLinesDialog newFragment = FilterLinesDialog.newInstance(this, getFilterLineNames(), this.filterStates);

      newFragment.setListener(this);
      newFragment.show(getSupportFragmentManager(), "FilterDialog");
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onPause() {
    // Paired with scheduleRefresh in onResume, so refreshes stop while the activity is paused.
    this.timer.cancel();
    this.timer = null;
    super.onPause();
  }

  public void onResume()
  {
    super.onResume();
    scheduleRefresh();
  }

  private void scheduleRefresh()
  {
    // Refresh the departures every 30 seconds
    this.timer = new Timer();
    // Each call makes a new Timer, so the old one must be cancelled first, as loadStops and
    // onPause do. The first run comes after one full interval, and the task moves to the UI thread
    // because Timer runs it on its own thread.
    this.timer.schedule(new TimerTask() {
      public void run() {
        StopsResult.this.runOnUiThread(new Runnable() {
          public void run() {
            StopsResult.this.refreshData();
          }
        });
      }
    }
    , 30000L, 30000L);
  }
}
