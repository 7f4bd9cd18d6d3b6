/*
 * Queues ticket status reports in the database and sends the whole queue to the server, acting as
 * its own response listener. Both registerTicketStatus and checkIfThereIsStatusReportToReport
 * reload the queue into statusReportsList before sending. A reply with data clears the status
 * report table, while errors and cancels keep it for the next check. One shared instance is
 * created lazily.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

public class StatusRepportHandler implements OnHttpModelControlListener {
	private Context context = null;
	private DatabaseAdapter dbAdapter = null;
	/**
	 * Holds the last list read from the database; sending reads this field at call time, so it
	 * must be loaded first.
	 */
	private ArrayList<StatusReportType> statusReportsList;
	private static StatusRepportHandler mInstance = null;

	public StatusRepportHandler(Context context) {
		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);
	}

	/** sends the current status report list to the server */
	private void buildStatusReportReqFromDbAndReg() {
		final String appid = PrefUtil.getApplicationAppidPref(context);
		final String appkey = PrefUtil.getApplicationGuidPref(context);
		final InputStream ks = context.getResources().openRawResource(R.raw.keystore);

		// This instance receives the reply through onData, onError or onCancel.
		ServerCommunicator.getInstance().registerTicketStatus(appid, appkey, statusReportsList, ks, this);
	}

	public static StatusRepportHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new StatusRepportHandler(context);
		}
		return mInstance;
	}

	/** do the db lookup and conditionally repport */
	public synchronized void checkIfThereIsStatusReportToReport() {
		statusReportsList = dbAdapter.getStatusRepports();
		// Nothing is sent when the read gives null or an empty list.
		if (statusReportsList != null && statusReportsList.size() > 0) {
			buildStatusReportReqFromDbAndReg();
		}
	}

	/**
	 * Stores the report, then sends the full queue, including earlier unsent reports; unlike the
	 * check, it sends even when the reread list is empty, using an empty list instead of null.
	 */
	public void registerTicketStatus(StatusReportType statusReport) {
		dbAdapter.addStatus(statusReport);
		statusReportsList = dbAdapter.getStatusRepports();
		if (statusReportsList == null) {
			statusReportsList = new ArrayList<StatusReportType>();
		}

		buildStatusReportReqFromDbAndReg();
	}

	@Override
	public void onError(SHError error) {
		return;
	}

	@Override
	public void onData(Object data, Object sender) {
		// The reply content is not inspected, and every stored report is deleted, not just those
		// in the sent list.
		dbAdapter.deleteAllRowsStatusRepportTable();
	}

	@Override
	public void onCancel() {
		return;
	}
}
