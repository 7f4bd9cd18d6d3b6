/*
 * Shows the active tickets from TicketHandler in a list and keeps that list in step with ticket
 * state changes. The status given to newInstance travels in the argument bundle. onAttach takes
 * the host activity as the listener and onCreateView finds the two empty-list text views.
 * onActivityCreated runs after both: it fills ticketList, builds the adapter over it and registers
 * for state callbacks. Each later OnTicketStateChanged refills the same ticketList, and onDestroy
 * unregisters the fragment.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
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
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListActiveFragment extends SuperListFragment implements OnTicketStateChange {
	protected TicketListActiveConsumedAdapter adapter;
	// Root view fir the Fragment
	private View mRoot;
	private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
	private OnBimArchiveActivityFragmentListener listener;

	// The Tickets is empty - tell the user to get a new Ticket
	private TextView emptyHeader;
	private TextView emptyBoody;
	
	/**
	 * The status is stored under the same key that getActiveTicketStatus reads, so the fragment
	 * can be recreated from its arguments alone.
	 */
	public static TicketListActiveFragment newInstance(Ticket.TicketStatus _TicketStatus) {
		TicketListActiveFragment fragment = new TicketListActiveFragment();
		// Pass the ticket status as an argument
		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", _TicketStatus);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows or hides both empty-list views together; the texts are set only when showing, so
	 * hiding leaves whatever text the views already had.
	 */
	private void setEmptyListResources(int visibility) {
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);
		// Set the resources
		if (visibility == View.VISIBLE) {
			emptyHeader.setText(getText(R.string.ticket_archive_active_ticket_list_header_txt));
			emptyBoody.setText(getText(R.string.ticket_archive_active_ticket_list_boody_txt));

		}
	}
	
	@Override
	public void OnTicketStateChanged() {
		try {
			// ticketList itself is never cleared in this method; the adapter, which was built over
			// ticketList, is cleared before the fresh tickets are appended, and
			// notifyDataSetChanged then redraws the rows.
			adapter.clear();
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getActiveTicketList();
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
	
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			// A failed refresh hides the empty message, while a failed first load in
			// onActivityCreated shows it.
			AnalyticsTracker.getInstance().reportException(e);
			setEmptyListResources(View.INVISIBLE);
		}
	}

	protected Ticket.TicketStatus getActiveTicketStatus() {
		return (Ticket.TicketStatus) getArguments().getSerializable("TicketListFragment-TicketStatus-type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Register as a Listener
			TicketHandler.getInstance(getActivity()).removeForTicketState(this);
			TicketHandler.getInstance(getActivity()).registerForTicketState(this);

			ticketList.clear();
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getActiveTicketList();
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

			// The adapter exists only after this line, so OnTicketStateChanged depends on
			// onActivityCreated having reached it first.
			adapter = new TicketListActiveConsumedAdapter(getActivity(), R.layout.ticket_list_row_active_consumed, ticketList);
			setListAdapter(adapter);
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		// The list view in the layout need to have this as a parent id
		// android:id="@android:id/list"
		mRoot = inflater.inflate(R.layout.ticket_list_fragment, container, false);

		// These views must be found here, because onActivityCreated, which runs later, calls
		// setEmptyListResources on them.
		emptyHeader = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBoody = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_boody_txt);

		return mRoot;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Pass the list position to the listener
		listener.onStartTicket(position, false);
		super.onListItemClick(l, v, position, id);
	}
}
