/*
 * Shows modal alert dialogs for errors and messages. Every public entry point ends in
 * showAlertDialog, which passes the text through getErrorText so that known server error codes are
 * replaced by localized strings. Code 999 is used for generic messages and falls to the default
 * case, so the text passes through unchanged. Pressing OK can also finish the calling Activity.
 */
package se.mitara.android.reseplaneraren.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import se.mitara.android.reseplaneraren.R;

public class DialogUtils
{	
	public static void showUnknownError(Context context){
		showNoInformationError(context, false);
	}
	/**
	 * Only positive codes show a dialog, so a zero or negative code is ignored without any
	 * message.
	 */
	public static void showErrorForCode(Context context, int errorCode, String errorMsg){
		if (errorCode > 0){
			DialogUtils.showErrorMessage(context, errorMsg, errorCode);				
		}
	}
	public static void showErrorMessage(Context context, String errorMessage, int errorCode){
		showTitledMessageWithCode(context, context.getString(R.string.error_title), errorMessage, errorCode);
	}
	public static void showErrorMessageOptional(Context context, String errorMessage, int errorCode, boolean terminate){
		showAlertDialog(context, context.getString(R.string.error_title), errorMessage, errorCode, terminate);
	}
	public static void showNoInformationError(Context context, boolean terminate){
		DialogUtils.showErrorMessageOptional(context, context.getString(R.string.no_information_could_be_loaded_from_server), 999, terminate);
	}
	public static void showTitledMessage(Context context, String title, String message){
		showTitledMessageWithCode(context, title, message, 999);
	}
	public static void showTitledMessageWithCode(Context context, String title, String message, int code){
		showAlertDialog(context, title, message, code, false);
	}

	public static void showAlertDialog(final Context context, final String title, final String message, final int code, final boolean terminate) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		// Not cancelable, so the OK button is the only way to close the dialog and reach the
		// finish logic below.
		builder.setMessage(getErrorText(context, code, message)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// The test uses the original message argument, not the translated text that is
				// shown. Finishing casts the context to Activity, so a terminating call needs an
				// Activity context.
				if (terminate || message.equals(context.getString(R.string.no_journey_found)))
				((Activity) context).finish();
			}
		});

		AlertDialog alert = builder.create();
		// A failure to show the dialog is only printed, and the caller gets no signal.
		try{
			alert.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static String getErrorText(Context context, int code, String message){
		switch (code){
		case 550:
			return context.getString(R.string.no_journey_found);
		case 501:
			return context.getString(R.string.no_stop_within_walking_distance_of_destination_point);
		case 320:
			return context.getString(R.string.incorrect_departure_destination_point_id);
		case 260:
			// The text after the fixed marker in the server message is appended to the localized
			// text. The message must contain that marker, because otherwise the split has one
			// element and index 1 throws ArrayIndexOutOfBoundsException.
			return context.getString(R.string.date_of_travel_is_outside_the_database_s_period) + 
			message.split("Resedatum utanför databasens intervall")[1];
		case 500:
			return context.getString(R.string.no_stop_within_walking_distance_of_departure_point);
		case 502:
			return context.getString(R.string.no_stop_within_walking_distance_of_departure_or_destination_point);
		case 300:
			return context.getString(R.string.departure_and_destination_are_the_same);
		default:
			return message;
		}

	}


}
