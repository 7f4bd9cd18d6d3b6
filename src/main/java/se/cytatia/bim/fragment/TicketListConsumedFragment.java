/*
 * Lists consumed tickets from TicketHandler, refreshes them on ticket state changes, opens a
 * tapped ticket through the host activity, and lets the user delete one with a long press.
 * onAttach stores the host as the listener and onCreateView finds the empty-list views.
 * onActivityCreated then fills ticketList, builds the adapter over it, hooks up the long-click
 * listener and registers for callbacks. A long press opens a confirm dialog whose positive button
 * removes the ticket from the database by its id; onDestroy unregisters the fragment.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListConsumedFragment extends SuperListFragment implements AdapterView.OnItemLongClickListener,OnTicketStateChange {
	protected TicketListActiveConsumedAdapter adapter;
	// Root view fir the Fragment
	private View mRoot;
	private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
	private OnBimArchiveActivityFragmentListener listener;

	// The Tickets is empty - tell the user to get a new Ticket
	private TextView emptyHeader;
	private TextView emptyBoody;

	public static TicketListConsumedFragment newInstance(Ticket.TicketStatus _TicketStatus) {
		TicketListConsumedFragment fragment = new TicketListConsumedFragment();
		// Pass the ticket status as an argument
		Bundle args = new Bundle();
		args.putSerializable("TicketListFragment-TicketStatus-type", _TicketStatus);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The consumed-ticket texts are set on every call, whether the views are being shown or
	 * hidden, so the views always hold this wording.
	 */
	private void setEmptyListResources(int visibility) {
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);
		emptyHeader.setText(getText(R.string.ticket_archive_consumed_ticket_list_header_txt));
		emptyBoody.setText(getText(R.string.ticket_archive_consumed_ticket_list_boody_txt));
	}
	
	@Override
	public void OnTicketStateChanged() {
		try {
			// ticketList is not cleared here; the adapter built over it is cleared, then the new
			// consumed list is appended.
			adapter.clear();
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getConsumedTicketList();
			// addAll on API 8 and above, otherwise add one by one
			if (Build.VERSION.SDK_INT > 7) {
				ticketList.addAll(list);
			} else {
				for (Ticket t : list) {
					ticketList.add(t);
				}
			}

			// The adapter is told of the change before the empty views are updated; both steps
			// read the same ticketList, so the order does not change what is shown.
			adapter.notifyDataSetChanged();

			if (ticketList.size() == 0)
				setEmptyListResources(View.VISIBLE);
			else
				setEmptyListResources(View.INVISIBLE);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
			// A failed refresh hides the empty message, while a failed first load in
			// onActivityCreated shows it.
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
			TicketHandler.getInstance(getActivity()).registerForTicketState(this);
			
			ArrayList<Ticket> list = TicketHandler.getInstance(getActivity()).getConsumedTicketList();
			ticketList.clear();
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

			adapter = new TicketListActiveConsumedAdapter(getActivity(), R.layout.ticket_list_row_active_consumed, ticketList);
			setListAdapter(adapter);
			// Uses the list view created in onCreateView; long presses then reach onItemLongClick,
			// while plain taps still reach onListItemClick.
			getListView().setOnItemLongClickListener(this);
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
			throw new ClassCastException(activity.toString() + " must implement OnBimArchiveActivityFragmentListener");
		}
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
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Show the dialog
		showDeleteDialog(adapter.getItem(position).get_Id(), position);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Pass the list position to the listener
		listener.onStartConsumedTicket(position);
		super.onListItemClick(l, v, position, id);
	}

	// Asks the user before deleting a consumed ticket
	private void showDeleteDialog(final long _id, final int position) {
		// The dialog is built from string resource ids for the title, the body and the two
		// buttons.
		final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_list_consumed_dialog_title_str, R.string.ticket_list_consumed_dialog_boody_str, R.string.ticket_list_consumed_dialog_positive_button_str,
				R.string.ticket_list_consumed_dialog_negative_button_str);
		// Set the action to take when the buttons are clicked
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onDismiss() {

			}

			@Override
			public void onPositiveButton() {
				// Delete the Ticket
				TicketHandler.getInstance(getActivity()).removeConsumedTicketFromDb(_id);
				dialog.dismiss();
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}
		});
		// Show the dialog
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}
}
