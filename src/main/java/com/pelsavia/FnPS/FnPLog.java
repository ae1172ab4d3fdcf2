/*
 * Offers each log message first to a native logger. If the native logger handles it, the method
 * returns 0; otherwise the message falls back to android.util.Log at the matching level and
 * returns that call's result.
 */
package com.pelsavia.FnPS;

import android.util.Log;

public class FnPLog
{
    /**
     * These priority values are this class's own numbering for the native logger and do not match
     * the android.util.Log constants.
     */
    public static final int ASSERT = 0;
    public static final int DEBUG = 1;
    public static final int ERROR = 2;
    public static final int INFO = 3;
    public static final int VERBOSE = 4;
    public static final int WARN = 5;


    public static int d(String tag, String msg)
    {
        final boolean handled = nativeLogMessage(DEBUG, tag, msg);

        return handled ? 0 : Log.d(tag, msg);
    }

    public static int e(String tag, String msg)
    {
        final boolean handled = nativeLogMessage(ERROR, tag, msg);

        return handled ? 0 : Log.e(tag, msg);
    }

    public static int i(String tag, String msg)
    {
        final boolean handled = nativeLogMessage(INFO, tag, msg);

        return handled ? 0 : Log.i(tag, msg);
    }

    public static int v(String tag, String msg)
    {
        final boolean handled = nativeLogMessage(VERBOSE, tag, msg);

        return handled ? 0 : Log.v(tag, msg);
    }

    public static int w(String tag, String msg)
    {
        final boolean handled = nativeLogMessage(WARN, tag, msg);

        return handled ? 0 : Log.w(tag, msg);
    }

    public static int wtf(String tag, String msg)
    {
        final boolean handled = nativeLogMessage(ASSERT, tag, msg);

        return handled ? 0 : Log.wtf(tag, msg);
    }

    /**
     * Returns true when the native side has consumed the message, which suppresses the Android log
     * fallback.
     */
    public static native boolean nativeLogMessage(int priority, String tag, String msg);
}
