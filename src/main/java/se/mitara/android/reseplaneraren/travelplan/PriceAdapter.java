/*
 * Feeds a list of PriceInfo entries to a list view as two-line rows, with the price type in text1
 * and the price with its currency in text2. Every row reports itself disabled, so the list only
 * displays prices and no row can be selected.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;

public class PriceAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * The constructor keeps the caller's list itself, so getCount and getView always read its
	 * current contents.
	 */
	ArrayList<PriceInfo> prices;
	Context context;
	private LayoutInflater inflater;

	public PriceAdapter(Context context, ArrayList<PriceInfo> priceInfo) {
		this.context = context;
		this.prices = priceInfo;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return prices.size();
	}

	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an entry only while the list does
		// not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PriceInfo priceInfo = (PriceInfo) this.getItem(position);
		TextView tvPrice;
		TextView tvName;

		if (convertView == null) {
			// A recycled row is reused as it is and only its two texts are replaced; the layout
			// must contain both text1 and text2.
			convertView = inflater.inflate(R.layout.simple_list_item_1, null);
		}

		tvName = (TextView) convertView.findViewById(android.R.id.text1);
		tvPrice = (TextView) convertView.findViewById(android.R.id.text2);

		tvName.setText(priceInfo.priceType);
		tvPrice.setText(priceInfo.getPriceWithCurrency());

		return convertView;
	}

	/**
	 * Returning false here and from isEnabled makes every row unselectable and unclickable.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return false;
	}

}
