package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

/** Stand-in for ExoPlayer 2's utilities the app calls. */
public final class Util {
    private Util() {
    }

    /**
     * @return "applicationName/versionName (Linux;Android release) ExoPlayerLib"
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // ExoPlayer ends this with ExoPlayerLib/ and its library version; this stub leaves the
        // version off.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }

    /**
     * @return the stream type a file name's extension tells
     */
    public static int inferContentType(String fileName) {
        fileName = fileName.toLowerCase(Locale.US);
        if (fileName.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (fileName.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (fileName.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
