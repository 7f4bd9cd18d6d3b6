/*
 * A list row that inflates a two-line item layout into itself, hides the subtitle and shows a swap
 * icon. Its checked state lives entirely in the inner CheckBox. That box is not clickable, so only
 * setChecked and toggle change it. Any change to the box is forwarded to an optional outside
 * listener.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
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

public class CheckableFavoriteView extends LinearLayout
    implements Checkable, CompoundButton.OnCheckedChangeListener {
  TextView titleView;
  CheckBox checkBox;
  ImageView refreshIcon;
  private CompoundButton.OnCheckedChangeListener checkedChangeListener;

  public CheckableFavoriteView(Context context) {
    super(context);
    init(context);
  }

  public CheckableFavoriteView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Both constructors come here. The inflated layout must contain the text, checkbox, subtitle and
   * refresh ids, or the calls below throw on null.
   */
  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.checkable_two_line_list_item, this);
    titleView = (TextView) findViewById(R.id.text);
    checkBox = (CheckBox) findViewById(R.id.checkbox);
    findViewById(R.id.subtitle).setVisibility(GONE);
    refreshIcon = (ImageView) findViewById(R.id.refresh);
    refreshIcon.setImageResource(R.drawable.ic_swap);
    // Taps on the box do not flip it; its state changes only through setChecked or toggle.
    checkBox.setClickable(false);
    checkBox.setOnCheckedChangeListener(this);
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
    setChecked(isChecked);

    if (this.checkedChangeListener != null) {
      this.checkedChangeListener.onCheckedChanged(buttonView, isChecked);

    }
  }

  @Override
  public void setChecked(boolean checked) {
    checkBox.setChecked(checked);
  }

  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    this.checkedChangeListener = listener;
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    // Clicks are handled by the swap icon, not by the whole row
    this.refreshIcon.setOnClickListener(listener);
  }

  /**
   * GONE removes the box's space as well; its checked state is kept.
   */
  public void setSelectable(boolean selectable) {
    if (selectable) {
      checkBox.setVisibility(VISIBLE);
    } else {
      checkBox.setVisibility(GONE);
    }
  }

  public void setTitle(String title) {
    titleView.setText(title);
  }

  @Override
  public void toggle() {
    // Sets the box directly, which fires onCheckedChanged and so reaches the outside listener too.
    boolean checked = !checkBox.isChecked();
    checkBox.setChecked(checked);
  }
}
