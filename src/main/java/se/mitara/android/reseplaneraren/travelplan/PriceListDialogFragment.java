/*
 * Shows the given price entries in a list dialog that can be closed only through its back button,
 * which dismisses it. The entries are passed to the constructor and kept in a field that
 * onCreateDialog reads.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;

@SuppressLint("ValidFragment")
public class PriceListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private ArrayList<PriceInfo> priceInfos;
	private PriceDialogListener listener;
	public PriceListDialogFragment() {
		super();
	}
	public PriceListDialogFragment(ArrayList<PriceInfo> priceInfos) {
		super();
		this.priceInfos = priceInfos;
	}
	public void setListener(PriceDialogListener priceDialogListener) {
		this.listener = priceDialogListener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null list, as after the no-argument constructor, yields an empty adapter instead of a
		// null source. setCancelable(false) stops the back key and outside taps from closing the
		// dialog, so the back button is the only way out.
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.pricelist)
			.setCancelable(false)
			.setAdapter(new PriceAdapter(getActivity(), priceInfos != null ? priceInfos : new ArrayList<PriceInfo>()), null)
			.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();
	}
	public interface  PriceDialogListener {
	}
}
