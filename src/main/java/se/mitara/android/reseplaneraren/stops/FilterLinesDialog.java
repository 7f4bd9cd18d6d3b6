/*
 * Shows a multi-choice dialog of line names headed by an "all lines" entry, used to pick which
 * lines to show. newInstance fills two static arrays that onCreateDialog hands to the AlertDialog
 * builder, so newInstance must run before the dialog is created. Ticking entries keeps the arrays,
 * the list view and the "all lines" entry in step. The OK button passes the ticked names to the
 * listener given through setListener.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;

public class FilterLinesDialog
  extends DialogFragment
  implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener
{
  /**
   * Static, so every instance shows the arrays filled by the latest newInstance call.
   */
  static boolean[] checkedStates = new boolean[1];
  static String[] lineNames = new String[1];

  private OnLinesSelectedListener listener;

  // Index 0 holds the "all lines" entry, the lines follow from index 1
  static FilterLinesDialog newInstance(Context ctx, String[] names, boolean[] checked)
  {
    lineNames = new String[names.length + 1];
    lineNames[0] = ctx.getString(R.string.all_lines);
    boolean allChecked = true;
    // checked is read by the same index as names, so it must be at least as long; e.g. names
    // {"1","2"} with checked {true,false} give entries {all,"1","2"} and states
    // {false,true,false}.
    for (int i = 0; i < names.length; i++) {
      lineNames[(i + 1)] = names[i];
      if (!checked[i]) {
        allChecked = false;
      }
    }
    // A new array, so the caller's array is not written by the dialog.
    checkedStates = new boolean[checked.length + 1];
    checkedStates[0] = allChecked;
    for (int i = 0; i < checked.length; i++) {
      checkedStates[(i + 1)] = checked[i];
    }
    FilterLinesDialog f = new FilterLinesDialog();
    return f;
  }

  private boolean allLinesChecked() {
    boolean allChecked = true;
    // Starts at 1 to skip the "all lines" entry; with no lines the result is true.
    for (int i = 1; i < checkedStates.length; i++) {
      if (!checkedStates[i]) {
        allChecked = false;
        break;
      }
    }
    return allChecked;
  }

  public void setLineChecked(DialogInterface dialog, int which, boolean isChecked) {
    // Writes both the array and the list view so the two stay in step.
    checkedStates[which] = isChecked;
    ((AlertDialog)dialog).getListView().setItemChecked(which, isChecked);
  }

  public void setListener(OnLinesSelectedListener listener)
  {
    this.listener = listener;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    // The OK button reports the selection. Only real lines are returned, never the "all lines"
    // entry, and they are collected in list order.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      ArrayList selectedLines = new ArrayList();
      for (int i = 1; i < lineNames.length; i++) {
        if (checkedStates[i]) {
          selectedLines.add(lineNames[i]);
        }
      }
      // setListener must have been called before OK is pressed.
      this.listener.onLinesSelected(selectedLines);
    } else {
      dismiss();
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked){
    // Ticking "all lines" sets every entry, itself included; entry 0 is then recomputed, so
    // unticking any single line also unticks "all lines".
    if (which == 0) {
      for (int i = 0; i < checkedStates.length; i++) {
        setLineChecked(dialog, i, isChecked);
      }
    }
    setLineChecked(dialog, which, isChecked);
    setLineChecked(dialog, 0, allLinesChecked());
  }

  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    return new AlertDialog.Builder(getActivity())
      .setTitle(R.string.filter_lines)
      .setPositiveButton(R.string.ok, this)
      .setNegativeButton(R.string.cancel, this)
      .setMultiChoiceItems(lineNames, checkedStates, this)
      .create();
  }

  public static abstract interface OnLinesSelectedListener
  {
    public abstract void onLinesSelected(ArrayList<String> lines);
  }
}
