/*
 * Base fragment that fetches the list of traffic means from the server once and lets the user
 * choose among them in a ModeSelectionDialog. loadTrafficMeans runs an AsyncTask that builds the
 * dialog's names, checked flags and ids, can drop the car mode and can apply a saved bit mask. The
 * built dialog is kept and shown again on later calls without a new fetch. Subclasses supply the
 * loading, ready and failed callbacks and may override excludesCars and onModesSelected.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.ModeSelectionDialog;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.transport.xml.TrafficMean;
import se.mitara.android.reseplaneraren.transport.xml.TransportInfo;

public abstract class TrafficMeansFragment extends Fragment implements
		ModeSelectionDialog.ModeSelectionListener {

	/**
	 * Kept so that onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask<Void, Integer, TransportInfo> loadTask = null;
	/**
	 * Null until the first successful load. Once it is set, loadTrafficMeans shows it again
	 * instead of fetching, so the mask and the server defaults are applied only on that first
	 * build.
	 */
	protected ModeSelectionDialog trafficMeansDialog;
	public int pendingFlags = 0;
	public int pendingCount = 0;
	
	/**
	 * Bit mask of selected mode ids. The load applies it only when it is positive, so -1 or 0
	 * keeps the server's default check states.
	 */
	protected int trafficMeansMask = -1;
	
	protected boolean excludesCars() {
		return false;
	}
	
	protected abstract void setLoading(boolean loading);
	protected abstract void onTrafficMeansReady();
	protected abstract void onTrafficMeansFailed();
	
	/**
	 * Treats mode ids as bit flags. Example: mask 5 (binary 101) with flag 4 gives 4 > 0, true,
	 * and with flag 2 gives 0, false. A mask of -1 returns true for any positive flag.
	 */
	public boolean hasTrafficMeanFlag (int flag) {
		return (trafficMeansMask & flag) > 0;
	}
	
	protected void loadTrafficMeans() {
		if(trafficMeansDialog != null)
			trafficMeansDialog.show(getFragmentManager(), "TraficMeansSelector");
		else {
			// The three arrays are filled in onPostExecute, which runs on the UI thread. Only
			// doInBackground runs off it.
			loadTask = new AsyncTask<Void, Integer, TransportInfo>() {

				private String[] trafficMeanNames;
				private boolean[] trafficMeanChecked;
				private Integer[] trafficMeanIds;

				@Override
				protected void onPreExecute() {
					setLoading(true);
				}

				@Override
				protected TransportInfo doInBackground(Void... params) {
					String url = AppConfig.baseUrl
							+ "trafficmeans.asp?" + AppConfig.customerQuery
							+ "&lang=" + AppConfig.getLanguage();
					return Utils.fetchTransportInfo(url);
				}

				protected void onPostExecute(TransportInfo transportInfo) {
					super.onPostExecute(transportInfo);
					List<String> namesList = new ArrayList<String>();
					List<Boolean> checkedList = new ArrayList<Boolean>();
					List<Integer> idList = new ArrayList<Integer>();
					// A null response, or one without modes, counts as a failure and shows the
					// generic error.
					if (transportInfo != null
							&& transportInfo.getTransportModes() != null) {
						// A positive error code shows the error, calls onTrafficMeansFailed and
						// returns. A non-numeric code throws
						// here.
						if (transportInfo.code != null && !transportInfo.code.equals("")
								&& Integer.parseInt(transportInfo.code) > 0) {
							DialogUtils.showErrorMessage(getActivity(), transportInfo.message, Integer.parseInt(transportInfo.code));
							onTrafficMeansFailed();
							return;
						}
						// mean.id must be numeric, because parseInt throws on anything else. When
						// excludesCars is true, modes named Bil or Car are skipped in all three
						// lists together, so the lists stay index-aligned.
						for (TrafficMean mean : transportInfo.getTransportModes()) {
							if (excludesCars()) {
								if (!(mean.getName().equals("Bil") || mean.getName()
										.equals("Car"))) { // Exclude cars
									namesList.add(mean.getName());
									checkedList.add(mean.isDefaultChecked());
									idList.add(Integer.parseInt(mean.id));
								}
							} else {                                  
								namesList.add(mean.getName());
								checkedList.add(mean.isDefaultChecked());
								idList.add(Integer.parseInt(mean.id));
							}
						}
						trafficMeanNames = namesList
								.toArray(new String[namesList.size()]);
						trafficMeanChecked = new boolean[checkedList.size()];
						trafficMeanIds = idList.toArray(new Integer[idList
								.size()]);
						int i = 0;
						for (boolean b : checkedList) {
							trafficMeanChecked[i] = b;
							// A positive saved mask replaces the server's default check state for
							// each mode by testing that mode's id as a flag.
							if (trafficMeansMask > 0) {
								trafficMeanChecked[i] = hasTrafficMeanFlag(trafficMeanIds[i]);
							}
							i++;
						}
						trafficMeansDialog = ModeSelectionDialog.newInstance(trafficMeanNames, trafficMeanChecked, trafficMeanIds);
						trafficMeansDialog.setListener(TrafficMeansFragment.this);
						// show can throw IllegalStateException when the fragment's state is
						// already saved. The exception is caught so that onTrafficMeansReady still
						// runs and the built dialog stays cached for the next call.
						try {
							trafficMeansDialog.show(getFragmentManager(),
									"TraficMeansSelector");
						} catch (IllegalStateException ise) { ise.printStackTrace(); }
						onTrafficMeansReady();
					} else {
						onTrafficMeansFailed();
						DialogUtils.showUnknownError(getActivity());
					}
				}
			};
			loadTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so a load still running at destroy never shows
		// its dialog.
		if (loadTask != null) loadTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onModesSelected(String[] names, int selectedCount, int weightSum,
			String summary) {		
	}
}
