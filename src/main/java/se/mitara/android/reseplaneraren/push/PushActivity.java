/*
 * Shows the device's push subscriptions in a list that is loaded from the server each time the
 * screen resumes. A support loader fetches and parses the list off the main thread and passes it
 * to onLoadFinished. That callback either shows an error dialog or rebuilds the adapter, and each
 * rebuild invalidates the options menu so the add item appears only once a list exists. Adding
 * goes through a separate screen started for a result. Removing runs a background task that calls
 * the server once per subscription and then drops the removed entries from the current list.
 * Tapping a row opens the detail screen for that subscription's seq.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.push.data.SubscriptionParser;
import se.mitara.android.reseplaneraren.push.data.SubscriptionResponse;
import se.mitara.android.reseplaneraren.timetables.TimetablesBaseActivity;

public class PushActivity extends TimetablesBaseActivity implements LoaderManager.LoaderCallbacks<SubscriptionResponse>, AdapterView.OnItemClickListener {
	private ListView listView;
	private EmptyView emptyView;
	/**
	 * Replaced wholesale by showSubscriptions and null until the first successful load; while
	 * null, the add item is hidden and selecting it does nothing.
	 */
	private PushListAdapter adapter;

    /**
     * Lists loaded subscriptions for the user
     */
    private void showSubscriptions(ArrayList<SubscriptionInfo> subscriptions) {
        // Restores the default empty text, since a failed load leaves the server error text in the
        // empty view.
        emptyView.setText(R.string.no_saved_subscriptions);

        adapter = new PushListAdapter(this, subscriptions);
        listView.setAdapter(adapter);

        // Reruns onPrepareOptionsMenu, which shows the add item now that the list has an adapter.
        supportInvalidateOptionsMenu();
    }
	
	/**
	 * Reloads all subscriptions for the user
	 */
	private void reloadSubscriptions() {
		// Destroying first makes initLoader build a new SubscriptionListLoader through
		// onCreateLoader instead of reusing the old one and its delivered result. forceLoad is
		// needed because AsyncTaskLoader does not start loading on its own.
		getSupportLoaderManager().destroyLoader(0);
		getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        showProgress();
	}

    public void onSubscriptionsLoaded(Loader<SubscriptionResponse> loader, SubscriptionResponse response) {
        hideProgress();

        if (response != null) {
            // Any positive code is a server-side error, and zero or negative counts as
            // success. On error the previous list stays as it is.
            if (response.code > 0) {
                DialogUtils.showErrorMessage(this, response.message, response.code);
            } else {
                showSubscriptions(response.subscriptions);
            }
        } else {
            // A null response means the loader's request or parse threw, because the loader
            // swallows those exceptions and returns null.
            DialogUtils.showUnknownError(this);
            emptyView.setText(R.string.could_not_load_information_from_server_error_message);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onDownloadFinished(Boolean downloadResult) {
    }

    public void unregisterSubscription(SubscriptionInfo info) {
        // Runs the removal on a background task, and the result comes back on the main thread in
        // SubscriptionRemover.showRemoveResult.
        new SubscriptionRemover().execute(info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, since only NewPrenumerationActivity is started for a result
        // here. The new entry is appended locally. Because onActivityResult runs before onResume,
        // the reload in onResume then replaces the list with the server's version.
        if (resultCode == Activity.RESULT_OK) {
            SubscriptionInfo info = (SubscriptionInfo) data.getSerializableExtra("extra_prenumeration_added");

            ArrayList<SubscriptionInfo> subscriptions = new ArrayList<>();
            if (adapter != null) {
                subscriptions = (ArrayList<SubscriptionInfo>) adapter.getItems();
            }

            subscriptions.add(info);

            showSubscriptions(subscriptions);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetable_list);
		
		// The ListView shows this view whenever no adapter is set or the adapter has no rows.
		emptyView = findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_saved_subscriptions);
		
		listView = findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
	}

	@Override
	public Loader<SubscriptionResponse> onCreateLoader(int arg0, Bundle arg1) {
		return new SubscriptionListLoader(this);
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
		SubscriptionInfo info = (SubscriptionInfo) adapter.getLine(position);

        Intent i = new Intent(this, PushDetailActivity.class);
        // The seq is sent as a String because PushDetailActivity reads it with getString.
        i.putExtra("seq", info.seq + "");
        startActivity(i);
    }

	@Override
	public void onLoadFinished(Loader<SubscriptionResponse> loader, SubscriptionResponse data) {
		onSubscriptionsLoaded(loader, data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
            // Every server request identifies the device by the registration id, so without one
            // adding is refused with error code 999.
            if (ReseplanerarenApplication.getRegistrationId().isEmpty()) {
                DialogUtils.showErrorMessage(this, getString(R.string.subscription_no_google_account_error_msg), 999);
                return true;
            }
            if (adapter != null) {
                Intent intent = new Intent(this, NewPrenumerationActivity.class);

                // The new subscription gets one more than the highest seq in the list, and the
                // starting value of 1 acts as a floor. An empty list gives 2, and seqs 3 and 7
                // give 8.
                int maxSeq = 1;
                for ( SubscriptionItem i : adapter.getItems()) {
	                SubscriptionInfo info = (SubscriptionInfo) i;
                    if (info.seq > maxSeq) {
                        maxSeq = info.seq;
                    }
                }

                intent.putExtra("extra_seq", maxSeq + 1);

                startActivityForResult(intent, 1);
            }
			break;
        case R.id.menu_settings:
            Intent intent = new Intent(this, PushPreferencesActivity.class);
            startActivity(intent);
            break;
		}
		
		// Both handled cases fall through to the superclass, so it also sees these items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// The add item stays hidden until a load has succeeded at least once and set an adapter.
		if (listView.getAdapter() == null) {
			menu.findItem(R.id.menu_search).setVisible(false);
		} else {
			menu.findItem(R.id.menu_search).setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Reloading here refreshes the list on first start and every time the screen comes back,
        // including from the detail and add screens.
        reloadSubscriptions();
	}

    /**
     * Static, so it holds no reference to the activity, only the Context given to AsyncTaskLoader.
     */
    public static class SubscriptionListLoader extends AsyncTaskLoader<SubscriptionResponse> {

        public SubscriptionListLoader(Context context) {
            super(context);
        }
		
        @Override
		public SubscriptionResponse loadInBackground() {
            return loadSubscriptions();
		}

        public SubscriptionResponse loadSubscriptions() {
            SubscriptionResponse result = null;

            try {
                // Runs the device update before the list request, on the loader's background
                // thread.
                PushDeviceHelper.updateDevice();

                // The server selects this device's subscriptions by its push registration id.
                String url = AppConfig.baseUrl + "1/getprenumerations.aspx?dev=" + ReseplanerarenApplication.getRegistrationId();

                InputStream in = Utils.openUrlStream(url);
                try {

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                SubscriptionParser handler = new SubscriptionParser();

                xr.setContentHandler(handler);
                xr.parse(new InputSource(in));

                // The method returns null when one of the caught exceptions is thrown or when the
                // parser produced no result. onSubscriptionsLoaded treats null as an unknown
                // error.
                SubscriptionResponse local = handler.getResult();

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

    /**
     * Inner class, so showRemoveResult can reach the activity's adapter and views. pd is created
     * in onPreExecute and dismissed in showRemoveResult, both on the main thread.
     */
    private class SubscriptionRemover extends AsyncTask<SubscriptionInfo, Object, SubscriptionResponse> {
        private ArrayList<SubscriptionInfo> subscriptions;
        private ProgressDialog pd;

        protected SubscriptionResponse removeSubscriptions(SubscriptionInfo... subscriptions) {
            try {
                // Kept in a field so showRemoveResult, on the main thread, knows which entries to
                // drop from the list.
                this.subscriptions = new ArrayList<>(Arrays.asList(subscriptions));

                SubscriptionResponse result = null;

                // Sends one request per subscription, in order, and returns only the last
                // response, so its code alone decides the outcome. A null parse result stops
                // the loop at once, after the earlier removals have already been sent.
                for (SubscriptionInfo info : this.subscriptions) {
                    InputStream in = Utils.openUrlStream(AppConfig.baseUrl + "1/removePush.aspx?dev=" +
                                    ReseplanerarenApplication.getRegistrationId() + "&Seq=" + info.seq);
                    try {

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    SubscriptionParser handler = new SubscriptionParser();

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

        protected void showRemoveResult(SubscriptionResponse result) {
            // Dismissed before any branch, so the dialog closes on every outcome.
            pd.dismiss();

            if (result != null) {
                if (result.code != 0) {
                    DialogUtils.showErrorMessage(PushActivity.this, result.message, result.code);
                } else {
                    ArrayList<SubscriptionInfo> subscriptions = new ArrayList<>();
                    if (adapter != null) {
                        subscriptions = (ArrayList<SubscriptionInfo>) adapter.getItems();
                    }

                    // remove matches by equals, which SubscriptionInfo does not override, so only
                    // the very instances held by the adapter are dropped.
                    for (SubscriptionInfo info : this.subscriptions) {
                        subscriptions.remove(info);
                    }

                    PushActivity.this.showSubscriptions(subscriptions);
                }
            } else {
                DialogUtils.showUnknownError(PushActivity.this);
            }
        }

        @Override
        protected SubscriptionResponse doInBackground(SubscriptionInfo... params) {
            return removeSubscriptions(params);
        }

        @Override
        protected void onPostExecute(SubscriptionResponse result) {
            showRemoveResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so it stays up until the task posts its result.
            pd = ProgressDialog.show(PushActivity.this, getString(R.string.unregistering_subscription), getString(R.string.loading), true, false);
        }
    }
}
