/*
 * Wraps a SharedPreferences.Editor so that writes can be chained and then saved. Saving uses
 * asynchronous apply on Gingerbread and later, and blocking commit before it.
 */
package com.talvetix.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesEditorWrapper {
	private final SharedPreferences.Editor _editor;

	public SharedPreferencesEditorWrapper(SharedPreferences.Editor editor) {
		_editor = editor;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void apply() {
		// Call this last, because the puts and clears before it only stage changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			_editor.apply();
		} else {
			_editor.commit();
		}
	}

	public SharedPreferencesEditorWrapper putString(String key, String value) {
		_editor.putString(key, value);
		
		return this;
	}

	public SharedPreferencesEditorWrapper clear() {
		_editor.clear();
		
		return this;
	}

}
