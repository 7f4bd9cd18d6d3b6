/*
 * Downloads one or more timetable files on a background thread while a horizontal progress dialog
 * shows overall progress from 0 to 100. Each file is streamed into a temporary file and then
 * renamed onto its final path, and only when every file succeeds are they all registered in
 * TimetableStore. The context is both the dialog's owner and a TimetablesBaseActivity that is told
 * the outcome, whether the task finishes or is cancelled. Dismissing the dialog cancels the task.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.TimetableStore;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableDownloadTask extends AsyncTask implements DialogInterface.OnDismissListener{

	TimetableInfo[] timetables;
	boolean deleteExisting;
	
	ProgressDialog progressDialog;
	Context context;
	
	public TimetableDownloadTask(Context context){
		this(context, false);
	}
	
	public TimetableDownloadTask(Context context, boolean deleteExisting){
		this.deleteExisting = deleteExisting;
		this.context = context;
	}
	protected Boolean downloadTimetables(TimetableInfo... timetables){
		Boolean result;
		try {
			this.timetables = timetables;
			
			// Empties the temp directory first so partial files from an earlier run do not linger.
			Utils.deleteRecursively(new File(TimetableInfo.staticGetTempStorageDir(context)));
			
			for (int j = 0; j < timetables.length; ++j){

				TimetableInfo timetable = timetables[j];
				
				URL url = new URL(timetable.getUrl());
				URLConnection connection = url.openConnection();
			    connection.connect();
			    // this will be useful so that you can show a typical 0-100% progress bar
			    int fileLength = connection.getContentLength();
			 
			    // download the file
			    InputStream input = new BufferedInputStream(url.openStream());
			    try {
			    OutputStream output = new FileOutputStream(timetable.getAbsoluteTempFile(context));
			    try {
			 
			    byte data[] = new byte[1024];
			    long total = 0;
			    int count;
			    while ((count = input.read(data)) != -1) {
			        // Overall percent splits the bar evenly across the files. With 2 files, at
			        // half of the second one, the value is (1*100 + 50) / 2 = 75.
			        total += count;
			        // publishing the progress....
			        publishProgress(new Integer[]{(int) ((j * 100 + total * 100 / fileLength) / timetables.length)});
			        output.write(data, 0, count);
			    }
			 
			    output.flush();
			    } finally {
			    output.close();
			    }
			    } finally {
			    input.close();
			    }
			    
			    // When asked, the existing final file is removed first so the rename does not land
			    // on an occupied path.
			    if (deleteExisting)
			    	new File(timetable.getAbsoluteFile(context)).delete();
			    new File(timetable.getAbsoluteTempFile(context)).renameTo(new File(timetable.getAbsoluteFile(context)));
			}
		    
		    result = true;
		} catch (Exception e) {
			// A failure in any file ends the loop and reports false. Files renamed before the
			// failure stay in place but are not added to the store.
			e.printStackTrace();
			result = false;
		} 
		return result;
	}
	
	protected void handleResult(Boolean result){
		super.onPostExecute(result);
		if (result){
			for (int i = 0; i < timetables.length; ++i){
				TimetableStore.addTimetable(context, timetables[i]);
			}
		}
		((TimetablesBaseActivity) context).onDownloadFinished(result);
		// Dismissing throws IllegalArgumentException when the dialog's window is no longer
		// attached, for example after the activity was destroyed, so the exception is logged
		// instead.
		try{
			progressDialog.dismiss();
		}catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}
		if (!result)
			DialogUtils.showUnknownError(context);
	}
	
	protected void updateProgress(Integer... progress){
		super.onProgressUpdate(progress);
		try{
			progressDialog.setProgress(progress[0]);
		}catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// execute must receive a TimetableInfo[] as its single argument, because items passed one
		// by one would arrive as an Object[] and fail this cast.
		return downloadTimetables((TimetableInfo[]) params);
	}
	
	@Override
	public void onCancelled(){
		((TimetablesBaseActivity) context).onDownloadFinished(false);
		try{
			progressDialog.dismiss();
		}catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}
		
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The back key or any other dismissal of the progress dialog stops the download and leads
		// to onCancelled.
		cancel(true);
	}
	@Override
	protected void onPostExecute(Object result) {
		handleResult((Boolean) result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.downloading_timetable));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnDismissListener(this);
		progressDialog.show();
	}
	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}
}
