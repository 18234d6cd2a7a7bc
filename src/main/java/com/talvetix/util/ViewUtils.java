package com.talvetix.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
	private static final AtomicInteger __nextGeneratedId = new AtomicInteger(1);

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		} else {
			for (;;) {
				final int result = __nextGeneratedId.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under
				// that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) {
					newValue = 1; // Roll over to 1, not 0.
				}
				// The CAS loop retries when another thread moved the counter between get and set,
				// so no ID is handed out twice.
				if (__nextGeneratedId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		}

	}

	private ViewUtils() {
	}
}
