package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.OnClickBimListener;
import se.cytatia.bim.adapter.TicketListInactiveAdapter;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Lists the inactive tickets. Tapping a ticket asks for confirmation and then activates it.
 */
public class TicketListInactiveFragment extends SuperListFragment implements OnClickBimListener, OnTicketStateChange {
	private static final String ACTIVE_TICKET_FRAGMENT_TAG = "fire Tickets";
	/**
	 * DEBUG and TAG are not read anywhere in this class.
	 */
	private static final boolean DEBUG = false;
	protected TicketListInactiveAdapter adapter;
	// Root view fir the Fragment
	private View mRoot;
	/**
	 * The field is final because the adapter holds this same list; refreshes must change it in
	 * place, never replace it.
	 */
	private final ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
	private OnBimArchiveActivityFragmentListener listener;

	// The Tickets is empty - tell the user to get a new Ticket
	private TextView emptyHeader;
	private TextView emptyBoody;
	/**
	 * Guards against a second activation dialog when taps arrive before the first dialog is
	 * dismissed.
	 */
	private boolean mShowingActivateTicketDialog;

	private static final String TAG = "TicketListInactiveFragment";

	public static TicketListInactiveFragment newInstance(Ticket.TicketStatus _TicketStatus) {
		final TicketListInactiveFragment fragment = new TicketListInactiveFragment();
		// Pass the ticket status as an argument
		final Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", _TicketStatus);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Requires onCreateView to have run first, because both text views are found there.
	 */
	private void setEmptyListResources(int visibility) {
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);
		// Set the resources
		if (visibility == View.VISIBLE) {
			emptyHeader.setText(getText(R.string.ticket_archive_inactive_ticket_list_header_txt));
			emptyBoody.setText(getText(R.string.ticket_archive_inactive_ticket_list_boody_txt));
		}
	}

	/**
	 * Only the list is fetched in the background; onPostExecute applies it on the UI thread.
	 */
	@Override
	public void OnTicketStateChanged() {
		// Make sure that we execute this in a thread to avoind blocking the UI
		executeAsyncTask(new UpdateTicketListAfterChangeAsyncTask());

	}

	protected Ticket.TicketStatus getActiveTicketStatus() {
		return (Ticket.TicketStatus) getArguments().getSerializable("TicketListFragment-TicketStatus-type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The first load runs on the calling thread, unlike later refreshes, which go through
			// the AsyncTask.
			final ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
			// addAll on API 8 and above, otherwise add one by one
			if (Build.VERSION.SDK_INT > 7) {
				ticketList.addAll(list);
			} else {
				for (Ticket t : list) {
					ticketList.add(t);
				}
			}
			if (ticketList.size() == 0)
				setEmptyListResources(View.VISIBLE);
			else
				setEmptyListResources(View.INVISIBLE);
			//Register as observer after setting up the list
			TicketHandler.getInstance(getActivity()).registerForTicketState(this);

			adapter = new TicketListInactiveAdapter(getActivity(), R.layout.ticket_list_row_inactive, ticketList, this);
			setListAdapter(adapter);

			// The selector gives the tapped row its highlight.
			getListView().setSelector(R.drawable.ticket_list_row_selector_bg);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
			setEmptyListResources(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnBimArchiveActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	/**
	 * Called by the adapter with a row position. Like a list click, it opens the dialog and then
	 * calls onFinish(DEFAULT) at once, without waiting for the user's answer.
	 */
	@Override
	public void onClick(int position) {
		// Launce/Show the Dialog
		activateTicketDialog(position, adapter.getItem(position));

		listener.onFinish(FinishMsgId.DEFAULT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		// The list view in the layout need to have this as a parent id
		// android:id="@android:id/list"
		mRoot = inflater.inflate(R.layout.ticket_list_fragment, container, false);

		emptyHeader = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBoody = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_boody_txt);

		return mRoot;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onStop has usually unregistered already, so this is a second removal.
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Launce/Show the Dialog
		activateTicketDialog(position, adapter.getItem(position));

		listener.onFinish(FinishMsgId.DEFAULT);
		super.onListItemClick(l, v, position, id);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Registering in onStart and removing in onStop limits callbacks to the time the fragment is
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Register as a Listener
		TicketHandler.getInstance(getActivity()).registerForTicketState(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	// Asks the user to confirm activation of the ticket
	private void activateTicketDialog(final int position, final Ticket ticket) {
		if (!mShowingActivateTicketDialog) {
			mShowingActivateTicketDialog = true;
			// Get the valid time
			final ValidTime validTime = TicketHandler.getInstance(getActivity()).getCalculatedActivationTime(ticket);

			// The handler's times are in UTC and are converted before display.
			String start = DateTimeUtil.getServerLocalDateTimeFromUtc(validTime.getStart());
			String end = DateTimeUtil.getServerLocalDateTimeFromUtc(validTime.getEnd());

			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(getString(R.string.ticket_list_active_dialog_title_str), getString(R.string.ticket_list_active_dialog_boody_str, start, end),
					R.string.ticket_list_active_dialog_positive_button_str, R.string.ticket_list_active_dialog_negative_button_str);
			// Set the action to take when the buttons are clicked
			dialog.setCallback(new BimDialogFragmentListener() {
				@Override
				public void onDismiss() {
					// Every way the dialog closes resets the flag; otherwise the list could never
					// open a dialog again.
					mShowingActivateTicketDialog = false;
				}

				@Override
				public void onPositiveButton() {
					// Don't know weather valid pattern are selected so inspect
					// the return
					boolean ret = TicketHandler.getInstance(getActivity()).activateTicket(ticket);					
					if(ret)
						listener.onStartTicket(999666, true);
					else
						listener.onStartTicketNoValidPattern(999666, ticket);
					
					dialog.dismiss();
					mShowingActivateTicketDialog = false;
				}

				@Override
				public void onNegativeButton() {
					dialog.dismiss();
					mShowingActivateTicketDialog = false;
				}
			});
			// Show the dialog
			dialog.show(getActivity().getSupportFragmentManager(), TicketListInactiveFragment.ACTIVE_TICKET_FRAGMENT_TAG);
		}

	}

	@SuppressLint("NewApi")
	private void executeAsyncTask(AsyncTask _task) {
		// From API 11, execute() runs tasks one after another on a single thread, and the serial
		// executor is named here so refreshes finish in the order they started.
		if (Build.VERSION.SDK_INT >= 11) {
			// honeycomb
			_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			_task.execute();
		}
	}

	/**
	 * Fetches the inactive list off the UI thread and returns null on failure. A null result keeps
	 * the current rows and hides the empty message.
	 */
	private class UpdateTicketListAfterChangeAsyncTask extends AsyncTask<Object, Object, ArrayList<Ticket>> {
		@Override
		protected ArrayList<Ticket> doInBackground(Object... _Options) {
			ArrayList<Ticket> list = null;
			try {
				// getActivity() may return null once the fragment is detached, and any exception
				// is reported here rather than thrown.
				list = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Ticket> _list) {
			try {
				if (_list != null) {
					// Clearing comes before adding so a refresh replaces the old rows instead of
					// duplicating them.
					adapter.clear();

					// addAll on API 8 and above, otherwise add one by one
					if (Build.VERSION.SDK_INT > 7) {
						ticketList.addAll(_list);
					} else {
						for (Ticket t : _list) {
							ticketList.add(t);
						}
					}
					if (ticketList.size() == 0)
						setEmptyListResources(View.VISIBLE);
					else
						setEmptyListResources(View.INVISIBLE);

					adapter.notifyDataSetChanged();
				} else
					setEmptyListResources(View.INVISIBLE);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
			}
		}
	}
}
