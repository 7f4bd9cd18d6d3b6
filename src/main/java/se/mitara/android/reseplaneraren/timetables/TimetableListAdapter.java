/*
 * Adapts a list of TimetableInfo objects to a list view, with one two-line row per timetable. Rows
 * are inflated from a section list item layout with its text1 view hidden. The title shows the
 * timetable name through toString and the subtitle shows its validity date range. A ViewHolder
 * kept in each row's tag lets recycled rows skip the view lookups.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableListAdapter extends BaseAdapter {

	private ArrayList<TimetableInfo> timetables;
	
	private LayoutInflater inflater;
	
	private int layoutResId = R.layout.two_line_section_list_item;
	
	public TimetableInfo getTimetable(int position) {
		return timetables.get(position);
	}

	/**
	 * The context must be an Activity, because its layout inflater is taken through a cast. The
	 * list is stored as given, not copied.
	 */
	public TimetableListAdapter(Context context, ArrayList<TimetableInfo> timetables) {
		inflater = ((Activity)context).getLayoutInflater();
		this.timetables = timetables;
	}

	@Override
	public int getCount() {
		return timetables.size();
	}

	@Override
	public Object getItem(int position) {
		return getTimetable(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			// text1 is hidden only when the row is first inflated; recycled rows are reused as
			// they are, so it stays hidden.
			convertView.findViewById(android.R.id.text1).setVisibility(View.GONE);

			holder = new ViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.text);
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.subtitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        TimetableInfo timetable = getTimetable(pos);
		holder.titleView.setText(timetable.toString());
        holder.subtitleView.setText(timetable.getSubtitle());

        
		return convertView;
	}

	static class ViewHolder {
		TextView titleView;
		TextView subtitleView;
	}
}
