/*
 * Shows the stored credit cards in a list and lets the user delete one through a long-press
 * context menu. getCards builds a new CreditCardListAdapter2 over CreditCardHandler's PAN hash
 * list and installs it. It runs once the activity is created and again after each confirmed
 * delete. When the last card is deleted, the authentication PIN preference is set back to the
 * default pref string. onAttach only checks that the hosting activity implements
 * OnBimActivityFragmentListener, and fails at once if it does not.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.CreditCardListAdapter2;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

/**
 * List with all credit cards
 * 
 */
public class CardListFragment extends SuperListFragment {

	private final static boolean DEBUG = false;
	private final String TAG = "CardListFragment";

	/**
	 * Replaced, not updated, each time getCards runs.
	 */
	protected CreditCardListAdapter2 adapter;
	/**
	 * Kept from onCreateView so onResume can find the empty-list view inside this fragment's
	 * layout.
	 */
	private View mRoot;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getCards();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
		try {
			@SuppressWarnings("unused")
			OnBimActivityFragmentListener mListener = (OnBimActivityFragmentListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the position of the long-pressed row, which maps back to its
		// CreditCardInfo in the list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.action_delete_credit_card_id:
			CreditCardInfo creditCard = (CreditCardInfo) getListView()
					.getItemAtPosition(info.position);
			deleteCreditCard(creditCard);
			break;
		}

		// Returns true for any item id, so the selection is reported as handled even when it is
		// not the delete action.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.card_list_menu, menu);
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu header shows the name of the card that was long-pressed.
		CreditCardInfo ticketPattern = (CreditCardInfo) getListView()
				.getItemAtPosition(contextMenuInfo.position);
		menu.setHeaderTitle(ticketPattern.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.card_list_fragment, container, false);
		return mRoot;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	}

	@Override
	public void onResume() {
		// Done on each resume, after the view exists. The empty view appears whenever the adapter
		// has no cards.
		registerForContextMenu(getListView());
		getListView().setEmptyView(mRoot.findViewById(R.id.card_list_empty_list));
		super.onResume();
	}

	private void deleteCreditCard(final CreditCardInfo creditCardInfo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(creditCardInfo.getName());
		dialog.setMessage(getString(R.string.card_list_delete_card_confirmation));
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CreditCardHandler.getInstance(getActivity()).deletePanHash(
						creditCardInfo.getPanHash());
				getCards();
				// Checked after the delete, so a size of 0 means the removed card was the last
				// one.
				if (CreditCardHandler.getInstance(getActivity()).getPanHash().size() == 0) {
					PrefUtil.setAutheticationPinCode(getActivity(),
							getString(R.string.default_pref_string));
				}

			}
		});
		// The negative button does nothing, so the dialog simply closes.
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();

	}

	/**
	 * Building a new adapter over the handler's current PAN hash list is how the list refreshes
	 * after a delete.
	 */
	private void getCards() {
		adapter = new CreditCardListAdapter2(getActivity(),
				R.layout.ticket_purchase_credit_card_dropdown_view,
				R.id.ticket_purchase_credit_card_row_name, CreditCardHandler
						.getInstance(getActivity()).getPanHash());
		this.setListAdapter(adapter);
	}

}
