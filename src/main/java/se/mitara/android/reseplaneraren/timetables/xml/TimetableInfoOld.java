/*
 * Describes a timetable in the same way as TimetableInfo, with each persisted field mapped to a
 * one-letter Gson key through @SerializedName. The path caches are transient, so neither Gson with
 * default settings nor Java serialization stores them. After a load those caches are null and are
 * rebuilt on the first call to the getters. Dates use yyyy-MM-dd, files live under the app folder
 * on external storage, and equality is by timetable name and reference.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;
import android.os.Environment;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import oak.SectionItem;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class TimetableInfoOld implements Serializable, SectionItem {
    /**
     * Changing these key letters would stop previously stored JSON from mapping onto the fields.
     */
    @SerializedName("a")
    private String LineTypeKey;
    @SerializedName("b")
    private String name;
    @SerializedName("c")
    private String header;
    @SerializedName("d")
    private Calendar validFromDate = Utils.getStockholmCalendar();
    @SerializedName("e")
    private Calendar validToDate = Utils.getStockholmCalendar();
    @SerializedName("f")
    private String timetableRef;
    @SerializedName("g")
    private String timetableName;
    @SerializedName("h")
    private String url;

    @SerializedName("i")
    private transient String storageDir;
    @SerializedName("l")
    private transient String tempStorageDir;
    @SerializedName("k")
    private transient String filename;
    @SerializedName("j")
    private transient String dir;
    @SerializedName("m")
    private transient String tempDir;

    /**
     * Path-only variant of getTempStorageDir that can be used without an instance; it does not
     * create the folder.
     */
    public static String staticGetTempStorageDir(Context context) {
        return Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/timetables/temp/";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof TimetableInfoOld) {
            TimetableInfoOld o2 = (TimetableInfoOld) o;

            // Both fields must be set on the other object, since equals is invoked on them.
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
     * Computes the external storage root plus /app_name/timetables/, creating the folder when it
     * is missing. The trailing slash lets getAbsoluteFile append the file name directly.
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

    /**
     * Also serves as the section key, so timetables with equal validity ranges fall in one
     * section.
     */
    public String getSubtitle() {
        return getValidFromDateString() + " tom. " + getValidToDateString();
    }

    /**
     * Same as getStorageDir, but for the temp subfolder used by getAbsoluteTempFile.
     */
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
        if (!url.startsWith("http://"))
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
     * A parse failure prints a stack trace and leaves the calendar as it was.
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
