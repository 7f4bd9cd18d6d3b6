/*
 * Lets a host check, read and close the keyboard for an entered email.
 */
package se.cytatia.bim.fragment;

public interface SetEmailView
{
	boolean validate();

	String getEnteredEmail();

	void hideSoftInput();

}
