// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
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

    /** Decides by the end of the URI's path: .m3u8 HLS, .mpd DASH, .ism SmoothStreaming. */
    public static int inferContentType(Uri uri)
    {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.endsWith(".m3u8"))
            return C.TYPE_HLS;
        if (path.endsWith(".mpd"))
            return C.TYPE_DASH;
        if (path.endsWith(".ism") || path.endsWith(".ism/manifest"))
            return C.TYPE_SS;
        return C.TYPE_OTHER;
    }

    /** "name/version (Linux;Android release)", with the app's version name. */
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
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
