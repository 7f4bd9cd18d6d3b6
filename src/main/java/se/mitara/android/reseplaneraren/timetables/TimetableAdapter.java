/*
 * Binds each TimetableInfo to a row holding a CheckableTimetableView, reusing recycled rows
 * through a view holder kept in the row's tag. The host ListView's choice mode decides whether
 * rows are selectable, and a click on a row hands a one-element list to the owning
 * TimetablesFragment's startUpdate.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableAdapter extends ArrayAdapter<TimetableInfo>{
	private int layoutResId = R.layout.timetable_checkable_item;
	private LayoutInflater inflater;
	private Context context;
	private TimetablesFragment fragment;
	private ArrayList<TimetableInfo> timetables;
	
	public ArrayList<TimetableInfo> getTimetables() {
		return timetables;
	}

	public TimetableAdapter(Context context, ArrayList<TimetableInfo> timetables, TimetablesFragment fragment){
		super(context,R.layout.timetable_checkable_item,timetables);
		// The context must be an Activity, because any other Context fails this cast when the
		// adapter is constructed.
		this.inflater = ((Activity)context).getLayoutInflater();
		this.context = context;
		this.fragment = fragment;
		this.timetables = timetables;
	}
	
	static class TimetableViewHolder{
		CheckableTimetableView checkableView;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Only freshly inflated rows get a holder, since recycled rows already carry one in their
		// tag, so the findViewById lookup runs once per row view.
		if (rowView == null){
			rowView = inflater.inflate(layoutResId, parent, false);
			// Configure ViewHolder for our new View
			TimetableViewHolder vh = new TimetableViewHolder();
			vh.checkableView = (CheckableTimetableView)rowView.findViewById(R.id.checkableTimetableView);
			rowView.setTag(vh);
		}
		
		TimetableViewHolder vh = (TimetableViewHolder) rowView.getTag();
		
		TimetableInfo timetable = getItem(position);
		vh.checkableView.setTitle(timetable.toString());
		vh.checkableView.setSubtitle(timetable.getSubtitle());
		// The parent must be a ListView for this cast. Multiple-choice mode makes the row
		// selectable and any other mode turns that off, and this is set again on each bind because
		// rows are reused.
		if (((ListView)parent).getChoiceMode() ==  ListView.CHOICE_MODE_MULTIPLE){
			vh.checkableView.setSelectable(true);
		}else{
			vh.checkableView.setSelectable(false);
		}
		vh.checkableView.refreshIcon.setTag(timetable);
		// A new listener is attached on every bind, replacing the one left from the row's previous
		// item; each click builds a fresh single-item list and passes false as the second argument
		// to startUpdate.
		vh.checkableView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				TimetableInfo timetable = (TimetableInfo) v.getTag();
				ArrayList<TimetableInfo> timetablesPassed = new ArrayList<TimetableInfo>();
				timetablesPassed.add(timetable);
				fragment.startUpdate(timetablesPassed,false);
			}
			
		});
		
		return rowView;
	}
}
