/*
 * Turns a duration in milliseconds into a clock-style string. The int and long overloads split the
 * value into hours, minutes and seconds in the same way and format it in the same way.
 */
package com.talvetix.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Formats {
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String formatTime(int timeMs) {
		long minutes;
		long seconds;
		long hours;
		
		// Both branches give the same split. For example, 3,725,000 ms is 3,725 seconds, which
		// gives 1 hour, 2 minutes and 5 seconds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			hours = TimeUnit.MILLISECONDS.toHours(timeMs);
			minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs) - TimeUnit.HOURS.toMinutes(hours);
			seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);
		} else {
			seconds = ((long) timeMs / 1000) % 60;
			minutes = ((long) timeMs / 60000) % 60;
			hours   = ((long) timeMs / 3600000);
		}
		
		// Hours are shown only when nonzero, so 3,725,000 ms gives "1:02:05". By contrast, 65,000
		// ms gives " 1:05", with the minutes padded by a space to width 2.
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d",
					hours, minutes, seconds);
		} else {
			return String.format(Locale.US, "%2d:%02d",
					minutes, seconds);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String formatTime(long timeMs) {
		long minutes;
		long seconds;
		long hours;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			hours = TimeUnit.MILLISECONDS.toHours(timeMs);
			minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs) - TimeUnit.HOURS.toMinutes(hours);
			seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);
		} else {
			seconds = (timeMs / 1000) % 60;
			minutes = (timeMs / 60000) % 60;
			hours   = (timeMs / 3600000);
		}
		
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d",
					hours, minutes, seconds);
		} else {
			return String.format(Locale.US, "%2d:%02d",
					minutes, seconds);
		}
	}
}
