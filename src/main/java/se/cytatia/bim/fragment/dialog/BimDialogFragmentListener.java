/*
 * Callbacks the dialog fragments call on button presses or dismissal.
 */
package se.cytatia.bim.fragment.dialog;

public interface BimDialogFragmentListener {
	public void onPositiveButton();

	public void onNegativeButton();
	
	public void onDismiss();
}
