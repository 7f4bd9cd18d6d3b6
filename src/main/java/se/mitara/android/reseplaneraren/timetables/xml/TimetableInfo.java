/*
 * Describes one downloadable timetable parsed from a SOAP response: the handler fills it through
 * the setters, and the list adapter displays its name and validity range. Dates arrive as
 * yyyy-MM-dd text and are parsed into calendars. The download location is the URL's last path
 * segment placed under an app folder on external storage, which is created and cached on first
 * use. isDownloaded checks whether that file already exists, and equality is by timetable name and
 * reference.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import oak.SectionItem;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class TimetableInfo implements Serializable, SectionItem {

    private String LineTypeKey;
    private String name;
    private String header;
    /**
     * Both calendars start from Utils.getStockholmCalendar and are only changed in place by the
     * date setters.
     */
    private Calendar validFromDate = Utils.getStockholmCalendar();
    private Calendar validToDate = Utils.getStockholmCalendar();
    private String timetableRef;
    private String timetableName;
    private String url;

    /**
     * Path caches filled lazily by getStorageDir and getTempStorageDir; dir and tempDir keep the
     * part below the external storage root.
     */
    private String storageDir;
    private String tempStorageDir;
    private String filename;
    private String dir;
    private String tempDir;

    /**
     * Builds the same temp path as getTempStorageDir, but needs no instance and does not create
     * the directory.
     */
    public static String staticGetTempStorageDir(Context context) {
        return Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/timetables/temp/";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof TimetableInfo) {
            TimetableInfo o2 = (TimetableInfo) o;

            // The other object must have both fields set, because equals is called on them
            // directly.
            return o2.timetableName.equals(this.timetableName) && o2.timetableRef.equals(this.timetableRef);
        } else {
            return false;
        }
    }

    public String getAbsoluteFile(Context context) {
        return getStorageDir(context) + getFilename();
    }

    public String getAbsoluteTempFile(Context context) {
        return getTempStorageDir(context) + getFilename();
    }

    public SimpleDateFormat getDateFormater() {
        return Utils.createDateFormat("yyyy-MM-dd");
    }

    public String getFilename() {
        if (filename == null) {
            String[] arr = getUrl().split("/");
            filename = arr[arr.length - 1];
        }

        return filename;
    }

    public String getHeader() {
        return header;
    }

    public String getLineTypeKey() {
        return LineTypeKey;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSection() {
        return getSubtitle();
    }

    /**
     * Returns the external storage root plus /app_name/timetables/, creating the folder when it is
     * missing. The trailing slash lets getAbsoluteFile append the file name directly, and the path
     * is cached after the first call.
     */
    public String getStorageDir(Context context) {
        if (storageDir == null) {
            dir = "/" + context.getString(R.string.app_name) + "/timetables/";
            storageDir = Environment.getExternalStorageDirectory() + dir;
            File f = new File(storageDir);
            if (!f.exists())
                f.mkdirs();
        }

        return storageDir;
    }

    public String getSubtitle() {
        return getValidFromDateString() + " tom. " + getValidToDateString();
    }

    public String getTempStorageDir(Context context) {
        if (tempStorageDir == null) {
            tempDir = "/" + context.getString(R.string.app_name) + "/timetables/temp/";
            tempStorageDir = Environment.getExternalStorageDirectory() + tempDir;
            File f = new File(tempStorageDir);
            if (!f.exists())
                f.mkdirs();
        }

        return tempStorageDir;
    }

    public String getTimetableName() {
        return timetableName;
    }

    public String getTimetableRef() {
        return timetableRef;
    }

    public String getUrl() {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        return url;
    }

    public Calendar getValidFromDate() {
        return validFromDate;
    }

    public String getValidFromDateString() {
        return getDateFormater().format(validFromDate.getTime());
    }

    public Calendar getValidToDate() {
        return validToDate;
    }

    public String getValidToDateString() {
        return getDateFormater().format(validToDate.getTime());
    }

    public boolean isDownloaded(Context context) {
        return new File(getAbsoluteFile(context)).exists();
    }


    public void setHeader(String header) {
        this.header = header;
    }

    public void setLineTypeKey(String lineTypeKey) {
        LineTypeKey = lineTypeKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimetableName(String timetableName) {
        this.timetableName = timetableName;
    }

    public void setTimetableRef(String timetableRef) {
        this.timetableRef = timetableRef;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * On a parse error the stack trace is printed and the calendar keeps its previous value.
     */
    public void setValidFromDate(String validFromDate) {
        try {
            this.validFromDate.setTime(getDateFormater().parse(validFromDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setValidToDate(String validToDate) {
        try {
            this.validToDate.setTime(getDateFormater().parse(validToDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return getTimetableName();
    }


}
