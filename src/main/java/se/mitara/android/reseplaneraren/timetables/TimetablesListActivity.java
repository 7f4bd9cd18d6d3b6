/*
 * Shows the timetables that match a line text, a line type and a municipality passed in through
 * the Intent. onCreate reads those extras, then ensureLoadingView packs them into a Bundle and
 * starts loader 0. In the background, fetchTimetables builds a timetableQuery.asp URL, streams the
 * XML reply through a SAX handler and returns the parsed TimetableResponse. onLoadFinished passes
 * that result to onTimetablesLoaded, which fills the list or shows an error and then hides the
 * loading indicator.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.timetables.xml.LineType;
import se.mitara.android.reseplaneraren.timetables.xml.Municipality;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponse;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponseHandler;

public class TimetablesListActivity extends LoadingActivity implements LoaderManager.LoaderCallbacks {
        public static String lineTypeExtra = "linetype";
        public static String municipalityExtra = "municipality";
        public static String lineExtra = "line";
	private ListView listView;

	private Municipality municipality;
	private LineType lineType;
	private String line;
	private void ensureLoadingView(){
		showLoading();

	  	// initLoader returns an existing loader with id 0 unchanged and ignores new arguments, so
	  	// destroying it first makes the loader be built from the current filters.
	  	getSupportLoaderManager().destroyLoader(0);
	  	
	  	Bundle args = new Bundle();
		args.putString(lineExtra, line);
		// Only the line type's key and the municipality's numeric id travel in the Bundle, both as
		// strings, and a null entry means that filter is left out of the query.
		if (lineType != null)
			args.putString(lineTypeExtra, lineType.getLineTypeKey());
		else
			args.putString(lineTypeExtra, null);
		if (municipality != null)
			args.putString(municipalityExtra,""+municipality.getId());
		else
			args.putString(municipalityExtra,null);
	  	// This AsyncTaskLoader does not start on its own, so forceLoad begins the background fetch
	  	// right away.
	  	getSupportLoaderManager().initLoader(0,args,this).forceLoad();
  	}
	
  	public void onTimetablesLoaded(Loader<TimetableResponse> loader, TimetableResponse result){
  		if (result != null){
				// A positive status code marks a server-side error with its own message, while
				// zero or a negative code means the timetables list is used.
				if (Integer.parseInt(result.code) > 0){
					DialogUtils.showErrorMessage(this,result.message,Integer.parseInt(result.code));
				}else{
		  		TimetableListAdapter adapter = new TimetableListAdapter(this, result.timetables);
		  		listView.setAdapter(adapter);
				}
  		}else{
  			// A null result means the fetch or the parse threw and was logged in fetchTimetables.
  			DialogUtils.showUnknownError(this);
  		}
  		
  		hideLoading();
  	}
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.timetable_list);
	        listView = (ListView) findViewById(android.R.id.list);
	        
	        if (getIntent().hasExtra(municipalityExtra))
	        	municipality = (Municipality) getIntent().getSerializableExtra(municipalityExtra);
	        if (getIntent().hasExtra(lineTypeExtra))
	        	lineType = (LineType) getIntent().getSerializableExtra(lineTypeExtra);
	        line = getIntent().getStringExtra(lineExtra);
	        
	        ensureLoadingView();
	    }


    public static class TimetableListLoader extends AsyncTaskLoader{
    	String lineTypeKey;
    	String line;
    	String municipalityId;
  		public TimetableListLoader(Context context, String lineTypeKey, String line, String municipalityId){
  			super(context);
        	this.municipalityId = municipalityId;
	  		this.lineTypeKey = lineTypeKey;
	  		this.line = line;
  		}
  		public TimetableResponse fetchTimetables(){
  			TimetableResponse result = null;
  			try {
  				String urlstring = AppConfig.baseUrl + "timetableQuery.asp?"+AppConfig.customerQuery;
  		  		// An empty line adds no searchstring; otherwise the line is URL-encoded as UTF-8,
  		  		// so "Bus 4" becomes searchstring=Bus+4. Each optional filter is appended as its
  		  		// own &name=value pair.
  		  		if (!line.equals("")){
  		  			urlstring += "&searchstring="+URLEncoder.encode(line,"UTF-8");
				}
  		  		if (municipalityId != null){
  		  			urlstring += "&municipalityid="+municipalityId;
				}
  		  		if (lineTypeKey != null){
  		  			urlstring += "&linetypekey="+lineTypeKey;
				}
  				
				InputStream reader = Utils.openUrlStream(urlstring);
				try {

				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xr = parser.getXMLReader();
				TimetableResponseHandler handler = new TimetableResponseHandler();
				xr.setContentHandler(handler);
				
				xr.parse(new InputSource(reader));
				result = handler.getResponse();
				} finally {
					// The stream is closed whether parsing succeeds or throws.
					reader.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} 
	  		// The result is still null when any of the listed exceptions was caught, and the
	  		// callback reports that as an unknown error.
	  		return result;
  		}
  		
  		@Override
  		public Object loadInBackground() {
  			return fetchTimetables();
  		}

  	}

	@Override
	public Loader<TimetableResponse> onCreateLoader(int id, Bundle args) {
		return new TimetableListLoader(this, args.getString(lineTypeExtra), args.getString(lineExtra), args.getString(municipalityExtra));
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		onTimetablesLoaded(loader, (TimetableResponse)result);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		
	}

}
