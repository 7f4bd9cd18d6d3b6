/*
 * Shows a timetable as a list row with a title, subtitle, checkbox and refresh icon, and exposes
 * its checked state through Checkable so a multi-choice ListView can drive it. The checkbox
 * ignores taps; changes reach it only through setChecked or toggle. Its listener forwards every
 * change to the one set by setOnCheckedChangeListener. setSelectable switches the row between
 * showing the checkbox and showing the refresh icon.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.R;

public class CheckableTimetableView extends LinearLayout implements Checkable,
        CompoundButton.OnCheckedChangeListener {
    TextView titleView;
    TextView subtitleView;
    public ImageView refreshIcon;
    CheckBox checkBox;

    /**
     * Optional outside listener; when it is null, changes are not passed on.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public CheckableTimetableView(Context context) {
        super(context);
        init(context);
    }

    public CheckableTimetableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here. It inflates the two-line layout into this view and caches the
     * child views, so every getter and setter needs it to have run.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.checkable_two_line_list_item, this);
        titleView = (TextView) findViewById(R.id.text);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        refreshIcon = (ImageView) findViewById(R.id.refresh);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        // Not clickable, so the box changes only through setChecked or toggle, for example when
        // the list checks the row.
        checkBox.setClickable(false);
        checkBox.setOnCheckedChangeListener(this);

        // Tint the drawable.
        Drawable drawable = refreshIcon.getDrawable();
        // The icon may have no drawable, in which case no tint is applied.
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, Color.BLACK);
            refreshIcon.setImageDrawable(drawable);
        }
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The box already holds isChecked, and CompoundButton.setChecked does nothing when the
        // state is unchanged, so this call does not loop back here.
        setChecked(isChecked);
        if (checkedChangeListener != null)
            checkedChangeListener.onCheckedChanged(buttonView, isChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.checkedChangeListener = onCheckedChangeListener;
    }

    /**
     * Routes the listener to the refresh icon only; the row itself gets no click listener from
     * this call.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        refreshIcon.setOnClickListener(onClickListener);
    }

    /**
     * True shows the checkbox and hides the icon, and false does the reverse; GONE also frees the
     * hidden view's space.
     */
    public void setSelectable(boolean selectable) {
        if (selectable) {
            checkBox.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * Goes through the checkbox, so the change also fires onCheckedChanged and the outside
     * listener.
     */
    @Override
    public void toggle() {
        boolean isChecked = !checkBox.isChecked();
        checkBox.setChecked(isChecked);
    }

}
