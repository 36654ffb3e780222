/*
 * Mirrors each log line to android.util.Log and appends it to app.log in the app's files directory
 * once createInstance has set the file. Before that, write returns at once and lines reach only
 * the system log. write and getAttachmentsLog are both synchronized on the class, so a zip never
 * reads a half-written line. getAttachmentsLog reads _logFile without a null check, so
 * createInstance must run first.
 */
package com.prireria.logic.logger;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's log: each line goes to android.util.Log and to a log file in the app's files dir,
 * which getAttachmentsLog zips for the "send logs" mail.
 */
public class Log
{
    private static final String LOG_FILE = "app.log";
    private static File _logFile;

    public static void createInstance(Context context)
    {
        _logFile = new File(context.getFilesDir(), LOG_FILE);
    }

    public static void d(String tag, String msg) { write("D", tag, msg, null); android.util.Log.d(tag, msg); }

    public static void v(String tag, String msg) { write("V", tag, msg, null); android.util.Log.v(tag, msg); }

    public static void e(String tag, String msg) { write("E", tag, msg, null); android.util.Log.e(tag, msg); }

    public static void d(String tag, String msg, Throwable tr) { write("D", tag, msg, tr); android.util.Log.d(tag, msg, tr); }

    public static void e(String tag, String msg, Throwable tr) { write("E", tag, msg, tr); android.util.Log.e(tag, msg, tr); }

    private static synchronized void write(String level, String tag, String msg, Throwable tr)
    {
        if (_logFile == null)
            return;
        // Opens in append mode for each line and closes it through try-with-resources, so nothing
        // stays buffered between calls.
        try (PrintWriter out = new PrintWriter(new FileWriter(_logFile, true)))
        {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // A line is the time, then level, slash, tag, colon and message, as in "E/Tag: text",
            // with any stack trace on the lines after it.
            out.println(time + " " + level + "/" + tag + ": " + msg);
            if (tr != null)
                tr.printStackTrace(out);
        }
        catch (IOException ex)
        {
            // Reports only to the system log; calling this class's e here would recurse into
            // write.
            android.util.Log.e("Log", "can't write the log file", ex);
        }
    }

    /**
     * Zips the log file into files/<name>; the map holds the zip under "zip".
     */
    public static synchronized HashMap<String, File> getAttachmentsLog(String name)
    {
        HashMap<String, File> files = new HashMap<>();
        // The zip sits beside the log file, and an existing file of that name is overwritten.
        File zip = new File(_logFile.getParentFile(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // The entry is added even when no log exists, giving a zip holding one empty app.log.
            out.putNextEntry(new ZipEntry(LOG_FILE));
            if (_logFile.exists())
            {
                try (FileInputStream in = new FileInputStream(_logFile))
                {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                }
            }
            out.closeEntry();
            // An IOException before this line leaves the map empty, so callers can test for the
            // "zip" key.
            files.put("zip", zip);
        }
        catch (IOException ex)
        {
            android.util.Log.e("Log", "can't zip the log file", ex);
        }
        return files;
    }
}
