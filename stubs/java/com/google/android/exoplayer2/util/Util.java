/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

public final class Util
{
    private Util()
    {
    }

    public static String getUserAgent(Context context, String applicationName)
    {
        String versionName;
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }

    public static int inferContentType(Uri uri)
    {
        String path = uri.getPath();
        return path == null ? C.TYPE_OTHER : inferContentType(path);
    }

    /** By the name's ending: .mpd is DASH, .m3u8 HLS, .ism, .isml or /manifest smooth streaming. */
    public static int inferContentType(String fileName)
    {
        String name = fileName.toLowerCase();
        if (name.endsWith(".mpd"))
        {
            return C.TYPE_DASH;
        }
        if (name.endsWith(".m3u8"))
        {
            return C.TYPE_HLS;
        }
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.endsWith(".ism/manifest") || name.endsWith(".isml/manifest"))
        {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
