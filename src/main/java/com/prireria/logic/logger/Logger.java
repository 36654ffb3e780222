/*
 * Funnels messages through Log under the one tag "Logger". ERROR goes to Log.e, and INFO and w go
 * to the debug level; e and w pass the throwable on so its stack trace is logged.
 */
package com.prireria.logic.logger;

/**
 * Leveled logging through Log.
 */
public class Logger
{
    private static final String TAG = "Logger";

    public enum LogLevel
    {
        INFO, ERROR
    }

    public static void log(LogLevel level, String msg)
    {
        if (level == LogLevel.ERROR)
            Log.e(TAG, msg);
        else
            Log.d(TAG, msg);
    }

    public static void e(Throwable tr, String msg)
    {
        Log.e(TAG, msg, tr);
    }

    public static void w(Throwable tr, String msg)
    {
        Log.d(TAG, msg, tr);
    }
}
