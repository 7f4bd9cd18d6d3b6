/*
 * Persists the saved timetables as Gson JSON under the "timetables" key of a private preferences
 * file. Each load first migrates a Java-serialized list from the old "timetables" file. It then
 * parses the JSON, and if the data looks like the older shape it reparses as TimetableInfoOld and
 * converts each entry field by field. Every list returned from a load is sorted with
 * TimetableNameComparator. addTimetable and deleteTimetables read the whole list, change it and
 * save it back, and openTimetable hands the PDF to a viewer.
 */
package se.mitara.android.reseplaneraren.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfoOld;

public class TimetableStore {

	public static ArrayList<TimetableInfo> loadTimetables(Context context) {

		// see if there are any cached timetables in the old format
		ArrayList<TimetableInfo> oldTimetables = readTimetableFile(context);
		// if so save them to the new format
		if(!oldTimetables.isEmpty()) {
			// saveTimetables replaces the stored JSON, so the old file's list overwrites what was
			// in preferences. Emptying the file afterwards makes the migration run only once.
			saveTimetables(context, oldTimetables);
			writeTimetableFile(context, new ArrayList<TimetableInfo>());
		}

		// read timetables
		SharedPreferences preferences = context.getSharedPreferences(
				"timetables", Context.MODE_PRIVATE);
		// A missing key yields "", which Gson parses to null, so the load ends with an empty list.
		String timetablesString = preferences.getString("timetables", "");

		Gson gson = new Gson();
		ArrayList<TimetableInfo> timetables = null;
		try {
			Type timetablesType = new TypeToken<ArrayList<TimetableInfo>>() {
			}.getType();
			timetables = gson.fromJson(timetablesString, timetablesType);
			
			// check the validity of the data
			// force an exception if there is something wrong that will invoke the old parsing below
			if(timetables != null && ( timetables.size() >= 1 && timetables.get(0).getName() == null))
				throw new Exception();
			
			if (timetables != null) {
				Collections.sort(timetables, new TimetableNameComparator());
				return timetables;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// possibly parsing failed because the cache isn't in the correct
			// format
			// reads old cache
			Type timetablesType = new TypeToken<ArrayList<TimetableInfoOld>>() {
			}.getType();
			ArrayList<TimetableInfoOld> oldTimetablesA = null;
			// Exceptions from this second parse are not caught and propagate to the caller of
			// loadTimetables.
			oldTimetablesA = gson.fromJson(timetablesString, timetablesType);
			// copy values from old cache
			timetables = new ArrayList<TimetableInfo>();
			for (TimetableInfoOld oldTimetable : oldTimetablesA) {
				TimetableInfo newTimetable = new TimetableInfo();
				newTimetable.setLineTypeKey(oldTimetable.getLineTypeKey());
				newTimetable.setName(oldTimetable.getName());
				newTimetable.setHeader(oldTimetable.getHeader());
				newTimetable.setValidFromDate(oldTimetable.getValidFromDateString());
				newTimetable.setValidToDate(oldTimetable.getValidToDateString());
				newTimetable.setTimetableRef(oldTimetable.getTimetableRef());
				newTimetable.setTimetableName(oldTimetable.getTimetableName());
				newTimetable.setUrl(oldTimetable.getUrl());
				
				timetables.add(newTimetable);
			}
			if (oldTimetablesA != null) {
				Collections.sort(timetables, new TimetableNameComparator());
				return timetables;
			}
		}
		return new ArrayList<TimetableInfo>();
	}

	public static void deleteTimetables(Context context,
			ArrayList<TimetableInfo> list) {
		ArrayList<TimetableInfo> cachedTimetables = loadTimetables(context);
		for (TimetableInfo i : list) {
			// Removal relies on TimetableInfo's equals. The PDF file is deleted even when no
			// cached entry matched, and the result of the delete is ignored.
			cachedTimetables.remove(i);
			new File(i.getAbsoluteFile(context)).delete();
		}
		saveTimetables(context, cachedTimetables);

	}

	public static void addTimetable(Context context, TimetableInfo timetable) {

		ArrayList<TimetableInfo> timetables = loadTimetables(context);
		// The replaced entry goes to the end of the list, and sorting on the next load restores
		// name order.
		if (timetables.contains(timetable))
			timetables.remove(timetable);
		timetables.add(timetable);
		saveTimetables(context, timetables);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<TimetableInfo> readTimetableFile(Context appContext) {
		Object o = null;
		FileInputStream fis = null;
		try {
			fis = appContext.openFileInput("timetables");
			ObjectInputStream ois = new ObjectInputStream(fis);
			o = ois.readObject();
			// Any ArrayList is accepted and cast without checking its element types before it is
			// sorted.
			if (o instanceof ArrayList) {
				ArrayList<TimetableInfo> arrayList = (ArrayList<TimetableInfo>) o;
				Collections.sort(arrayList, new TimetableNameComparator());
				return arrayList;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(fis);
		}
		return new ArrayList<TimetableInfo>();
	}

	private static void writeTimetableFile(Context appContext,
			ArrayList<TimetableInfo> timetables) {
		FileOutputStream fos = null;
		try {
			fos = appContext.openFileOutput("timetables",
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(timetables);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(fos);
		}
	}

	public static void openTimetable(Context context, TimetableInfo timetable) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.parse("file://" + timetable.getAbsoluteFile(context)),
				"application/pdf");
		// Opens the local file as a PDF. If no app handles that, the catch falls back to the
		// Google Docs web viewer with the timetable URL appended as it is.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) { // User has no pdf reader
												// installed, Use Google PDF
												// pdfViewer
			Intent genericPdfViewerIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://docs.google.com/viewer?url="
							+ timetable.getUrl()));
			genericPdfViewerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// If no app can open the web URL either, the ActivityNotFoundException is thrown to
			// the caller.
			context.startActivity(genericPdfViewerIntent);
		}
	}

	private static void saveTimetables(Context context,
			ArrayList<TimetableInfo> timetables) {
		Gson gson = new Gson();
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"timetables", Context.MODE_PRIVATE).edit();
		// The whole list replaces the stored value.
		editor.putString("timetables", gson.toJson(timetables));
		editor.commit();
	}
}
