/*
 * Shows the lines of one push subscription, identified by the seq string passed in the "seq"
 * extra. Loading follows the same loader pattern as the subscription list. A fresh LineLoader is
 * built with the seq, fetches and parses the lines off the main thread, and onLoadFinished then
 * shows an error or rebuilds the adapter. Unlike the list screen, loading happens only in onCreate
 * and from the reload menu item, not on every resume. Removing a line runs LineRemover, which
 * sends one removal request per line under this screen's seq and then drops the removed lines from
 * the current list.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;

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
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.push.data.LineParser;
import se.mitara.android.reseplaneraren.push.data.LineResponse;
import se.mitara.android.reseplaneraren.push.data.PushLine;
import se.mitara.android.reseplaneraren.timetables.TimetablesBaseActivity;

public class PushDetailActivity extends TimetablesBaseActivity implements LoaderManager.LoaderCallbacks<LineResponse>, AdapterView.OnItemClickListener {
	private ListView listView;
	private EmptyView emptyView;
	private LineListAdapter adapter;

    /**
     * Set once in onCreate from the intent extra, then read by onCreateLoader and by LineRemover.
     */
    protected String seq;

    /**
     * Lists the loaded lines of the subscription
     */
    private void showLines(ArrayList<? extends SubscriptionItem> lines) {
        // Resets the empty text that a failed load replaces with the server error message.
        emptyView.setText(R.string.no_lines_in_subscription);

        adapter = new LineListAdapter(this, lines);
        listView.setAdapter(adapter);

        supportInvalidateOptionsMenu();
    }
	
	/**
	 * Reloads the lines of the subscription
	 */
	private void reloadLines() {
		// Destroying the old loader forces onCreateLoader to build a new one with the current seq.
		// forceLoad starts it because AsyncTaskLoader does not load on its own.
		getSupportLoaderManager().destroyLoader(0);
		getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        showProgress();
	}

    public void onLinesLoaded(Loader<LineResponse> loader, LineResponse response) {
        hideProgress();

        if (response != null) {
            // A positive code is a server error and leaves the current list in place, while
            // zero or negative shows the lines.
            if (response.code > 0) {
                DialogUtils.showErrorMessage(this, response.message, response.code);
            } else {
                showLines(response.lines);
            }
        } else {
            DialogUtils.showUnknownError(this);
            emptyView.setText(R.string.could_not_load_information_from_server_error_message);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onDownloadFinished(Boolean downloadResult) {
    }

    public void removeLine(PushLine line) {
        new LineRemover().execute(line);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetable_list);
		
		emptyView = findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_lines_in_subscription);
		
		listView = findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);

        // getExtras() must be non-null and carry "seq" as a String, as PushActivity.onItemClick
        // supplies it.
        seq = getIntent().getExtras().getString("seq");

        // This is the only automatic load, because onResume does not reload, so returning to this
        // screen keeps the list as it was.
        reloadLines();
	}

	@Override
	public Loader<LineResponse> onCreateLoader(int arg0, Bundle arg1) {
		return new LineLoader(this, seq);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.push_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
    }

	@Override
	public void onLoadFinished(Loader<LineResponse> loader, LineResponse data) {
		onLinesLoaded(loader, data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// push_menu is shared with the list screen, and only the reload item is handled here.
		case R.id.menu_reload:
			reloadLines();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the add and settings items from the shared menu, which this screen does not
		// handle.
		menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_settings).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Static, so it keeps only the seq and the Context, not the activity.
     */
    public static class LineLoader extends AsyncTaskLoader<LineResponse> {
        private String seq;

        public LineLoader(Context context, String seq) {
            super(context);
            this.seq = seq;
        }
		
        @Override
		public LineResponse loadInBackground() {
            return loadLine();
		}

        public LineResponse loadLine() {
            LineResponse result = null;

            try {
                // The registration id and the subscription seq together select which
                // subscription's lines come back.
                String url = AppConfig.baseUrl + "1/getsingleprenumeration.aspx?dev=" + ReseplanerarenApplication.getRegistrationId() +
                    "&seq=" + seq;

                DebugLog.log("url: " + url);

                InputStream in = Utils.openUrlStream(url);
                try {

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                LineParser handler = new LineParser();

                xr.setContentHandler(handler);
                xr.parse(new InputSource(in));

                // Null on any caught exception or when the parser yields nothing, and
                // onLinesLoaded reports null as an unknown error.
                LineResponse local = handler.getResult();

                if (local != null) {
                    result = local;
                }
                } finally {
                    in.close();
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
	}

    private class LineRemover extends AsyncTask<PushLine, Object, LineResponse> {
        private ArrayList<PushLine> lines;
        private ProgressDialog pd;

        protected LineResponse removeLines(PushLine... lines) {
            try {
                // Stored so showRemoveResult knows which lines to take out of the list after
                // success.
                this.lines = new ArrayList<>(Arrays.asList(lines));

                LineResponse result = null;

                // Sends requests one at a time, each naming the subscription by the activity's seq
                // and the line by its id. Returns null as soon as a parse yields nothing, and
                // otherwise returns only the last response.
                for (PushLine line : this.lines) {
                    InputStream in = Utils.openUrlStream(AppConfig.baseUrl + "1/removeLine.aspx?dev=" +
                                    ReseplanerarenApplication.getRegistrationId() + "&Seq=" + seq +
                            "&Id=" + line.id);
                    try {

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    LineParser handler = new LineParser();

                    xr.setContentHandler(handler);
                    xr.parse(new InputSource(in));

                    result = handler.getResult();

                    if (result == null) {
                        return null;
                    }
                    } finally {
                        in.close();
                    }
                }

                return result;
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

            return null;
        }

        protected void showRemoveResult(LineResponse result) {
            // Closed before any branch, so the dialog never stays up.
            pd.dismiss();

            if (result != null) {
                if (result.code != 0) {
                    DialogUtils.showErrorMessage(PushDetailActivity.this, result.message, result.code);
                } else {
                    ArrayList<PushLine> lines = new ArrayList<>();
                    if (adapter != null) {
                        lines = (ArrayList<PushLine>) adapter.getItems();
                    }

                    // remove relies on PushLine equality, and lines not found in the adapter's
                    // list are skipped.
                    for (PushLine line : this.lines) {
                        lines.remove(line);
                    }

                    PushDetailActivity.this.showLines(lines);
                }
            } else {
                DialogUtils.showUnknownError(PushDetailActivity.this);
            }
        }

        @Override
        protected LineResponse doInBackground(PushLine... params) {
            return removeLines(params);
        }

        @Override
        protected void onPostExecute(LineResponse result) {
            showRemoveResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Uses the same title as the subscription remover. It is indeterminate and not
            // cancelable until the task posts its result.
            pd = ProgressDialog.show(PushDetailActivity.this, getString(R.string.unregistering_subscription), getString(R.string.loading), true, false);
        }
    }
}
