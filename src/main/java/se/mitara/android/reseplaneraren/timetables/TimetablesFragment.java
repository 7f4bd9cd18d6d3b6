/*
 * Lists the timetables saved on the device, opens one on tap, and runs a multi-select edit mode
 * that deletes the checked ones. It also asks the server which saved timetables have newer
 * versions. startUpdate feeds the stored list into TimetableUpdateLoader, whose fetchUpdates
 * builds the query and parses the XML reply on a background thread. handleLoadResult then reports
 * errors, asks the user, or starts a TimetableDownloadTask. The list adapter is rebuilt from
 * TimetableStore on resume and after edit mode ends, and the options menu is refreshed with it so
 * the edit item matches the list.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.TimetableStore;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponse;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponseHandler;

/**
 * Provides a view with downloaded timetable files, as well as actions for
 * downloading and removing timetables.
 */
public class TimetablesFragment extends android.support.v4.app.Fragment implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Non-null only while edit mode runs; onCheckedChanged uses this to avoid starting edit mode
     * twice.
     */
    private android.support.v7.view.ActionMode actionMode;
    private ListView listView;
    /**
     * Shown only for non-silent updates, and dismissed when any outcome is reported.
     */
    private ProgressDialog progressDialog;
    private EmptyView emptyView;

    /**
     * Reloads from TimetableStore rather than changing the old adapter, so deletions and new
     * downloads appear. The menu is invalidated because the edit item depends on whether the list
     * is empty.
     */
    void refreshAdapter() {
        ArrayList<TimetableInfo> timetables = TimetableStore.loadTimetables(getActivity());
        TimetableAdapter adapter = new TimetableAdapter(getActivity(), timetables, this);

        listView.setAdapter(adapter);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The item click listener is removed first so that taps in edit mode check rows instead of
     * opening timetables; onDestroyActionMode puts it back.
     */
    private void startEditing() {
        listView.setOnItemClickListener(null);
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }

    /**
     * Branches in order: a code above zero is a server error, and an empty list means nothing is
     * newer. Otherwise, truncated, set from the loader's silent flag, means ask the user first,
     * and without it the download starts at once. A silent run stays quiet on errors and when
     * there are no updates, so only found updates interrupt the user.
     */
    public void handleLoadResult(Loader<TimetableResponse> loader, TimetableResponse data) {
        if (data != null) {
            // Integer.parseInt throws NumberFormatException if code is null or not numeric.
            if (Integer.parseInt(data.code) > 0) {
                if (!data.truncated) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    DialogUtils.showErrorMessage(getActivity(), data.message,
                            Integer.parseInt(data.code));
                }
            } else if (data.timetables.isEmpty()) {
                if (!data.truncated) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    Toast.makeText(getActivity(), R.string.update_complete,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (data.truncated) {
                // Builds the question from the timetable names; for names A and B, the list part
                // reads "A, B." between the two string resources.
                AlertDialog.Builder builder;

                String message = getString(R.string.timetable_new_version_available);

                for (int i = 0; i < data.timetables.size(); i++) {
                    message += data.timetables.get(i).getName();
                    if (i == data.timetables.size() - 1)
                        message += ".";
                    else
                        message += ", ";
                }

                message += getString(R.string.do_you_want_to_update);

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Update);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The effectively final data parameter is captured because this
                                // click runs after handleLoadResult has returned.
                                new TimetableDownloadTask(getActivity(), true)
                                        .execute(data.timetables.toArray(new TimetableInfo[data.timetables
                                                .size()]));
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.create().show();
            } else {
                // A non-silent update downloads the found timetables without asking.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                new TimetableDownloadTask(getActivity(), true).execute(data.timetables
                        .toArray(new TimetableInfo[data.timetables.size()]));
            }
        } else {
            // Null data comes from a failed fetch. The loader's own flag decides whether to report
            // it, so a silent startup check fails quietly.
            boolean silent = ((TimetableUpdateLoader) loader).silent;

            if (!silent) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                DialogUtils.showUnknownError(getActivity());
            }
        }
    }

    /**
     * Any earlier dialog is dismissed before a new one is made, so only one progress dialog is
     * ever showing.
     */
    void startUpdate(ArrayList<TimetableInfo> timetables, boolean silent) {
        if (!silent) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.updating));
            progressDialog.show();
        }

        // Destroying first makes initLoader build a new loader with these arguments, instead of
        // returning the existing one with the old list and flag.
        getLoaderManager().destroyLoader(0);
        Bundle args = new Bundle();
        args.putSerializable("timetables", timetables);
        args.putBoolean("silent", silent);
        Loader loader = getLoaderManager().initLoader(0, args, this);
        // TimetableUpdateLoader does not override onStartLoading, and AsyncTaskLoader's default
        // starts nothing, so forceLoad is what runs loadInBackground.
        loader.forceLoad();
    }

    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Checked positions come from the ListView in multi-choice mode; positions
                    // never checked read false.
                    SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                    ArrayList<TimetableInfo> toBeDeleted = new ArrayList<>();

                    // Positions are scanned up to the adapter's timetable count, and each checked
                    // item is collected for a single delete call.
                    for (int i = 0; i < ((TimetableAdapter) listView.getAdapter()).getTimetables().size(); i++) {
                        if (checkedItems.get(i)) {
                            toBeDeleted.add((TimetableInfo) listView.getAdapter().getItem(i));
                        }
                    }
                    TimetableStore.deleteTimetables(getActivity(), toBeDeleted);
                    // Finishing triggers onDestroyActionMode, which rebuilds the adapter so the
                    // deleted rows disappear.
                    mode.finish();

                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.setTitle(R.string.edit_timetables);
            // After the title is set from the resource, it is padded with four leading spaces.
            mode.setTitle("    " + mode.getTitle());
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Redraws the visible rows so they reflect the new choice mode.
            listView.invalidateViews();

            getActivity().getMenuInflater().inflate(R.menu.timetables_context_menu, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Leaving edit mode clears the choice mode, reloads the list and restores item clicks,
            // in that order. It then clears actionMode so a checkbox can start editing again.
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            refreshAdapter();
            listView.setOnItemClickListener(TimetablesFragment.this);
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // False tells the action mode that the menu was not changed.
            return false;
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a row's box outside edit mode starts editing; the fragment receives these
        // events because it is passed to TimetableAdapter.
        if (actionMode == null && isChecked)
            startEditing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<TimetableResponse> onCreateLoader(int id, Bundle args) {
        // The arguments come from the Bundle written in startUpdate; the unchecked cast relies on
        // an ArrayList having been stored under "timetables".
        TimetableUpdateLoader loader = new TimetableUpdateLoader(getActivity(),
                (ArrayList<TimetableInfo>) args.getSerializable("timetables"),
                args.getBoolean("silent"));
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.timetables_menu, menu);

        // The edit item is dropped while there is no adapter or no rows; refreshAdapter
        // invalidates the menu so this check runs again.
        if (listView.getAdapter() == null || listView.getAdapter().isEmpty()) {
            menu.removeItem(R.id.menu_edit);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timetable_list, null);

        emptyView = (EmptyView) view.findViewById(android.R.id.empty);

        emptyView.setText(R.string.no_saved_timetables);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        // Each time the view is made, the stored timetables are checked for updates silently, so
        // only found updates prompt the user.
        startUpdate(TimetableStore.loadTimetables(getActivity()), true);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only reached outside edit mode, since startEditing removes this listener.
        TimetableInfo item = (TimetableInfo) listView.getAdapter().getItem(position);
        TimetableStore.openTimetable(getActivity(), item);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (TimetableResponse) data);

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                Intent intent = new Intent();
                intent.setClass(getActivity(), TimetablesSearchActivity.class);
                startActivity(intent);

                break;

            case R.id.menu_edit:
                startEditing();

                break;
        }

        // Search and edit are handled here but still fall through to the superclass, whose result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list every time the fragment resumes, so timetables saved while it was not
        // showing appear.
        refreshAdapter();
    }

    /**
     * Runs fetchUpdates on a background thread; handleLoadResult reads silent back when the fetch
     * returns null.
     */
    public static class TimetableUpdateLoader extends AsyncTaskLoader {
        public boolean silent;
        private ArrayList<TimetableInfo> timetables;

        public TimetableUpdateLoader(Context context, ArrayList<TimetableInfo> timetables, boolean silent) {
            super(context);
            this.timetables = timetables;
            this.silent = silent;
        }

        /**
         * Returns the parsed reply, or null on a network, parse or parser set-up failure, or when
         * the handler produced no response.
         */
        public TimetableResponse fetchUpdates() {
            String urlString = "";
            InputStream in = null;

            try {
                // The tables parameter lists each timetable as filename#day, separated by #. For
                // two files a and b this is a#Da#b#Db, with each piece URL-encoded on its own so
                // every # becomes %23. An empty list leaves tables= blank.
                urlString = AppConfig.baseUrl + "timetableUpdates.asp?" + AppConfig.customerParam + "&tables=";

                SimpleDateFormat df = Utils.createDateFormat("yyyy-MM-dd");

                for (int i = 0; i < timetables.size(); i++) {
                    TimetableInfo timetable = timetables.get(i);
                    String filename = timetable.getFilename();
                    String path = timetable.getAbsoluteFile(getContext());
                    File f = new File(path);
                    Calendar cal = Utils.getStockholmCalendar();
                    // The day is the file's last-modified time in the Utils calendar, formatted as
                    // yyyy-MM-dd; File.lastModified gives 0 for a missing file.
                    cal.setTimeInMillis(f.lastModified());
                    java.util.Date lastModified = cal.getTime();
                    String formattedLastModified = df.format(lastModified);
                    String tableParam = filename + "#" + formattedLastModified;
                    if (i != timetables.size() - 1)
                        tableParam += "#";
                    urlString += URLEncoder.encode(tableParam, "UTF-8");
                }

                in = Utils.openUrlStream(urlString);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp;

                sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();

                // External entities in the server response are never fetched.
                xr.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });

                TimetableResponseHandler handler = new TimetableResponseHandler();
                xr.setContentHandler(handler);

                InputSource is = new InputSource(in);
                xr.parse(is);

                TimetableResponse results = handler.getResponse();
                if (results == null)
                    return null;

                // truncated carries the silent flag to handleLoadResult, where it means ask before
                // downloading.
                results.truncated = silent;

                return results;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(in);
            }

            // Every caught failure ends here, so the caller sees null.
            return null;
        }

        @Override
        public Object loadInBackground() {
            return fetchUpdates();
        }
    }
}
