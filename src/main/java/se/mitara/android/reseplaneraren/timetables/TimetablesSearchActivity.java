/*
 * Lets the user search timetables by free text, line type and municipality, and opens the chosen
 * one, downloading it first if needed. On create it runs loader 0, a TimetableTypesLoader handled
 * by the activity itself, to fetch the line types and municipalities that fill the two spinners.
 * Once at least one criterion is set, an edit of the text field or a spinner choice runs search.
 * Search restarts loader 1, a TimetableSearchLoader handled by SearchResultsCallbacks, and shows a
 * secondary loading view until the sorted results fill the list. Tapping a result either starts a
 * TimetableDownloadTask or goes straight to onDownloadFinished, which opens the stored timetable.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.TimetableNameComparator;
import se.mitara.android.reseplaneraren.helpers.TimetableStore;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.timetables.xml.LineType;
import se.mitara.android.reseplaneraren.timetables.xml.Municipality;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableLookupResult;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponse;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponseHandler;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableTypesHandler;

public class TimetablesSearchActivity extends TimetablesBaseActivity implements LoaderManager.LoaderCallbacks, TextWatcher, View.OnTouchListener,AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
        public static String lineTypeExtra = "linetype";
        public static String municipalityExtra = "municipality";
        public static String lineExtra = "line";
        /**
         * Looked up lazily by findLoadingView and then cached. It is shown while a search runs,
         * separately from the full-screen loading used while the types load.
         */
        View secondaryLoadingView;
        /**
         * Mirrors whether the secondary loading view is visible.
         */
        protected boolean secondaryLoading;
        private Spinner trafficSpinner,municipalitySpinner;
        private EditText lineField;
        private ListView resultList;
        private SearchResultsCallbacks resultCallbacks;
        private TimetableInfo selectedTimetable;
        private EmptyView emptyView;
        /**
         * The full municipality list from the types reply, used whenever the chosen line type has
         * no municipalities of its own.
         */
        private ArrayList<Municipality> municipalities = new ArrayList<Municipality>();
        

    	private void findLoadingView(){
    		if (secondaryLoadingView == null)
    			secondaryLoadingView = findViewById(R.id.secondary_loading);
    	}

    	private void loadLineTypes(){
    		showLoading();
            
    	  	// Destroying loader 0 before initLoader makes a fresh load happen instead of reusing
    	  	// an earlier loader, and forceLoad starts it.
    	  	getSupportLoaderManager().destroyLoader(0);
    	  	
    	  	getSupportLoaderManager().initLoader(0, null, this).forceLoad();


    	}
    	private void search(){
    		LineType selectedLineType = (LineType) trafficSpinner.getSelectedItem();
   			Municipality selectedMunicipality = (Municipality) municipalitySpinner.getSelectedItem();

    		ensureLoadingView();
        	
            // Without destroying loader 1, initLoader would keep the old loader with its old
            // arguments, and the new search criteria would be ignored.
            getSupportLoaderManager().destroyLoader(1);
            
            Bundle args = new Bundle();
    		// The text is trimmed, so a field holding only spaces counts as empty and adds no
    		// searchstring.
    		args.putString(lineExtra, lineField.getText().toString().trim());
    		// A line type key of "-1" or a municipality id of -1 means no filter; it is sent as
    		// null so the loader leaves that parameter out.
    		if (selectedLineType != null && !selectedLineType.getLineTypeKey().equals("-1") )
    			args.putString(lineTypeExtra, selectedLineType.getLineTypeKey());
    		else
    			args.putString(lineTypeExtra, null);
    		if (selectedMunicipality != null && selectedMunicipality.getId() != -1 )
    			args.putString(municipalityExtra,""+selectedMunicipality.getId());
    		else
    			args.putString(municipalityExtra,null);
    		
            // Results go to resultCallbacks rather than to the activity, which keeps the types
            // loader and the search loader on separate callbacks.
            getSupportLoaderManager().initLoader(1, args, resultCallbacks).forceLoad();
    	}
	  	public void onTypesLoaded(Loader<TimetableLookupResult> loader, TimetableLookupResult result){
	  		if (result != null){
					// Unlike the search reply, the code may be null here, and a null or
					// non-positive code counts as success.
					if (result.code != null && Integer.parseInt(result.code) > 0){
						DialogUtils.showErrorMessageOptional(this,result.message,Integer.parseInt(result.code),true);
					}else{
		  				ArrayList<LineType> lineTypes = result.lineTypes;
		  				municipalities = result.municipalities;
		  				{
		  					// The entry built with the one-argument constructor is put at index 0,
		  					// ahead of the loaded items, so it appears first in the spinner.
		  					lineTypes.add(0,new LineType(this));
		  					ArrayAdapter<LineType> spinnerArrayAdapter = new ArrayAdapter<LineType>(this, android.R.layout.simple_spinner_item, android.R.id.text1,result.lineTypes);
		  					spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		  					trafficSpinner.setAdapter(spinnerArrayAdapter);
	
		  				}
		  				
		  				{
			  				// The same list object is kept in the field, so this index-0 entry is
			  				// already present when onItemSelected later falls back to the full
			  				// list.
			  				municipalities.add(0,new Municipality(this));
		  					ArrayAdapter<Municipality> spinnerArrayAdapter = new ArrayAdapter<Municipality>(this, android.R.layout.simple_spinner_item, android.R.id.text1,municipalities);
		  					spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		  					municipalitySpinner.setAdapter(spinnerArrayAdapter);
		  				}
					}
	  		}else{
	  			// A null result means fetchTypes caught an exception.
	  			DialogUtils.showNoInformationError(this, true);
	  		}
	  		
	  		hideLoading();
	  	}
	  	
		@Override
		protected void onDownloadFinished(Boolean result) {
			// selectedTimetable was set by onItemClick. It is opened only on success and cleared
			// in both cases, so a later download does not reuse it.
			if (result)
				TimetableStore.openTimetable(this, selectedTimetable);
			selectedTimetable = null;
		}
	  	
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.timetable_search);
	        
	        trafficSpinner = (Spinner) findViewById(R.id.traffic_spinner);
	        trafficSpinner.setOnItemSelectedListener(this);
	        municipalitySpinner = (Spinner) findViewById(R.id.municipality_spinner);
	        municipalitySpinner.setOnItemSelectedListener(this);
	        lineField = (EditText) findViewById(R.id.line_field);

	        lineField.addTextChangedListener(this);
	        emptyView = (EmptyView) findViewById(android.R.id.empty);
	        emptyView.	setText(R.string.no_results);
	        
	        resultList = (ListView) findViewById(android.R.id.list);
	        
	        resultList.setOnItemClickListener(this);
	        resultList.setEmptyView(emptyView);
	        
	        // Touches on the result list are watched so that onTouch can hide the keyboard.
	        resultList.setOnTouchListener(this);
	        
	        resultCallbacks = new SearchResultsCallbacks();
	        
	        // The types must load first, because search and hasSearchCriteria read the spinners'
	        // selected items.
	        loadLineTypes();
	    }
	    
	    public boolean hasSearchCriteria(){
	    	// Before the spinners have adapters their selected items are null, which throws here
	    	// and is taken as no criteria. For example, municipality id -1, line type key "-1" and
	    	// an empty field give false, so no search runs.
	    	try{
	    		Municipality selectedMunicipality = (Municipality) municipalitySpinner.getSelectedItem();
	    		LineType selectedLineType = (LineType) trafficSpinner.getSelectedItem();
	    		if (selectedMunicipality.getId() != -1 || !selectedLineType.getLineTypeKey().equals("-1") || lineField.getText().length() > 0){
	    			return true;
	    		}
	    	}catch (NullPointerException e){}
	    	return false;
	    }
	    
	    protected void ensureLoadingView(){
			// The view is looked up only on first use, so findLoadingView must run before it is
			// touched.
			findLoadingView();
			secondaryLoadingView.setVisibility(View.VISIBLE);
			secondaryLoading = true;
		}
		
		protected void hideSecondaryLoading(){
			findLoadingView();
			secondaryLoadingView.setVisibility(View.GONE);
			secondaryLoading = false;
		}

	    public static class TimetableTypesLoader extends AsyncTaskLoader{
	    	
	  		public TimetableTypesLoader(Context context){
	  			super(context);
	  		}
	  		public TimetableLookupResult fetchTypes(){
	  			TimetableLookupResult result = null;
	  			try {
		  			// Unlike the search query, the types request also sends the app's language as
		  			// lang.
		  			InputStream reader = Utils.openUrlStream(AppConfig.baseUrl + "timetableTypes.asp?"+AppConfig.customerQuery+"&lang="+AppConfig.getLanguage());
		  			try {

					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader xr = parser.getXMLReader();
					TimetableTypesHandler handler = new TimetableTypesHandler(getContext());
					xr.setContentHandler(handler);
					
					xr.parse(new InputSource(reader));
					// The result stays null when any of the listed exceptions is caught.
					result = handler.getResult();
		  			} finally {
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
		  		return result;
	  		}

			@Override
			public Object loadInBackground() {
				return fetchTypes();
			}

	  	}
	    
	    public static class TimetableSearchLoader extends AsyncTaskLoader{

	    	String lineTypeKey;
	    	String line;
	    	String municipalityId;
	  		public TimetableSearchLoader(Context context, String lineTypeKey, String line, String municipalityId){
	  			super(context);
	        	this.municipalityId = municipalityId;
		  		this.lineTypeKey = lineTypeKey;
		  		this.line = line;
	  		}
	  		public TimetableResponse fetchResults(){
	  			TimetableResponse result = null;
	  			try {
	  				String urlstring = AppConfig.baseUrl + "timetableQuery.asp?"+AppConfig.customerQuery;
	  		  		// Each criterion that is set becomes one parameter; with only municipality 5
	  		  		// chosen, the URL ends in &municipalityid=5.
	  		  		if (!line.equals("")){
	  		  			urlstring += "&searchstring="+URLEncoder.encode(line,"UTF-8");
					}
	  		  		if (municipalityId != null){
	  		  			urlstring += "&municipalityid="+municipalityId;
					}
	  		  		if (lineTypeKey != null){
	  		  			urlstring += "&linetypekey="+lineTypeKey;
					}
	  				
	  		  		DebugLog.log(urlstring);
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
		  		return result;
	  		}
	  		
	  		@Override
	  		public Object loadInBackground() {
	  			return fetchResults();
	  		}

	  	}
	    
	    private class SearchResultsCallbacks implements LoaderManager.LoaderCallbacks{

	    	
			public void onResultsLoaded(Loader<TimetableResponse> loader, TimetableResponse result){
		  		if (result != null){
						if (Integer.parseInt(result.code) > 0){
							DialogUtils.showErrorMessage(TimetablesSearchActivity.this,result.message,Integer.parseInt(result.code));
						}else{
							// Results are sorted in place with TimetableNameComparator before they
							// are shown.
							Collections.sort(result.timetables,new TimetableNameComparator());
					  		TimetableListAdapter adapter = new TimetableListAdapter(TimetablesSearchActivity.this, result.timetables);
					  		resultList.setAdapter(adapter);
						}
		  		}else{
		  			DialogUtils.showUnknownError(TimetablesSearchActivity.this);
		  		}
		  		
		  		// The secondary loading view is hidden on every outcome, including errors.
		  		hideSecondaryLoading();
		  	}
			
			@Override
			public Loader<TimetableResponse> onCreateLoader(int id, Bundle args) {
				return new TimetableSearchLoader(TimetablesSearchActivity.this, args.getString(lineTypeExtra), args.getString(lineExtra), args.getString(municipalityExtra));
			}

			@Override
			public void onLoadFinished(Loader loader, Object result) {
				onResultsLoaded(loader, (TimetableResponse)result);
			}

			@Override
			public void onLoaderReset(Loader loader) {
				
			}
	    }

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit that leaves at least one criterion set runs a new search, which destroys
			// loader 1 and drops any load still pending.
			if (hasSearchCriteria())
				search();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v == resultList){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(lineField.getWindowToken(),0);
			}
			// Returning false leaves the touch to the list, so scrolling and item clicks still
			// work.
			return false;
		}

		@Override
		public Loader<TimetableLookupResult> onCreateLoader(int id, Bundle args) {
			return new TimetableTypesLoader(this);
		}

		@Override
		public void onLoadFinished(Loader loader, Object result) {
			onTypesLoaded(loader, (TimetableLookupResult)result);
		}

		@Override
		public void onLoaderReset(Loader loader) {
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored so that onDownloadFinished can open it once the download ends.
			selectedTimetable = (TimetableInfo) parent.getAdapter().getItem(position);
		
			if (!selectedTimetable.isDownloaded(this))
		  		new TimetableDownloadTask(this).execute(new TimetableInfo[]{selectedTimetable});
			else{
				// An already downloaded timetable is still added to the store, then opened through
				// the same path as a finished download.
				TimetableStore.addTimetable(this, selectedTimetable);
				onDownloadFinished(true);
			}
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()){
			case R.id.traffic_spinner:
			{
				LineType selectedType = (LineType) trafficSpinner.getAdapter().getItem(position);
				ArrayList<Municipality> municipalities;
				// Choosing a line type narrows the municipality list to that type's own
				// municipalities when it has any, and otherwise falls back to the full list.
				if (selectedType.getMunicipalities().isEmpty())
					municipalities = this.municipalities;
				else
					municipalities = selectedType.getMunicipalities();
	
				Municipality emptyMunicipality = new Municipality(this);
				// contains and indexOf rely on Municipality's equality. The entry is added at
				// index 0 only when the list lacks an equal one, so repeated selections do not
				// pile up duplicates.
				if (!municipalities.contains(emptyMunicipality))
					municipalities.add(0,emptyMunicipality);

				// The position of the current municipality in the new list is found before the
				// adapter changes, so the choice survives when the new list holds it. An index of
				// -1 leaves the spinner on its first entry.
				int index = municipalities.indexOf((Municipality) municipalitySpinner.getSelectedItem());
				DebugLog.log("Index: "+index);
				ArrayAdapter<Municipality> spinnerArrayAdapter = new ArrayAdapter<Municipality>(this, android.R.layout.simple_spinner_item, android.R.id.text1,municipalities);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				municipalitySpinner.setAdapter(spinnerArrayAdapter);
				if (index != -1)
					municipalitySpinner.setSelection(index, true);
			}
				break;
			}
			
			// This runs for either spinner, so any spinner change with a criterion set triggers a
			// search.
			if (hasSearchCriteria())
				search();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
}
