/*
 * Reads push tags, each a key and a display name, from the settings array. It keeps a per-tag
 * subscription flag in SharedPreferences under a prefixed key, and getTags, applyTags and
 * Tag.setSubscribed all use that same prefix. Unset tags count as subscribed. applyTags pushes the
 * stored choices to the Airship channel once the SDK is ready.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;
import com.urbanairship.push.TagEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UrbanAirship extends Api {
	private final List<Tag> _tags;

	public UrbanAirship(final JsonObject settings) {
		super(ApiType.URBAN_AIRSHIP, settings);

		final JsonArray tags = getSettingsArray("tags");
		// Elements that are not objects, lack either field, or throw while being read are skipped,
		// so the list may be shorter than the array.
		if (tags != null && tags.size() > 0) {
			_tags = new ArrayList<>(tags.size());
			for (JsonElement tag : tags) {
				try {
					final JsonObject tagObject = tag.getAsJsonObject();
					if (tagObject.has("key") && tagObject.has("display")) {
						_tags.add(new Tag(tagObject.get("key").getAsString(), tagObject.get("display").getAsString()));
					}
				} catch (IllegalStateException|ClassCastException e) {
					// ignore badly formatted element
				}
			}
		} else {
			// An immutable empty list, so hasTags and applyTags see no tags.
			_tags = Collections.emptyList();
		}
	}

	public boolean hasTags() {
		return _tags.size() > 0;
	}

	/**
	 * Refreshes each shared Tag's flag from preferences and returns the same list, so earlier
	 * callers see the update too.
	 */
	public List<Tag> getTags(SharedPreferences prefs) {
		for (final Tag tag : _tags) {
			tag.setSubscribed(prefs.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + tag.getKey(), true));
		}

		return _tags;
	}

	public void applyTags(final SharedPreferences sharedPreferences) {
		if (_tags.size() == 0) {
			return;
		}

		// The copy fixes which tags are applied before the callback runs later.
		final List<Tag> currentTags = new ArrayList<>(_tags);
		UAirship.shared(new UAirship.OnReadyCallback() {
			@Override
			public void onAirshipReady(UAirship airship) {
				TagEditor editor = airship.getPushManager().editTags();

				for (Tag tag : currentTags) {
					// Unset tags default to subscribed, so each configured tag is added until the
					// user turns it off.
					if (sharedPreferences.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + tag.getKey(), true)) {
						editor.addTag(tag.getKey());
					} else {
						editor.removeTag(tag.getKey());
					}
				}

				// All additions and removals are committed together in one apply.
				editor.apply();
			}
		});
	}

	public static class Tag {
		private final String _key;
		private final String _display;
		private boolean _isSubscribed;

		public Tag(final String key, final String display) {
			_key = key;
			_display = display;
		}

		public String getKey() {
			return _key;
		}

		public String getDisplay() {
			return _display;
		}

		public boolean isSubscribed() {
			return _isSubscribed;
		}

		/**
		 * Persists the choice under the shared key and updates the in-memory flag; the
		 * package-private overload below only updates memory.
		 */
		public void setSubscribed(final SharedPreferences prefs, final boolean isSubscribed) {
			prefs.edit().putBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + _key, isSubscribed).apply();
			_isSubscribed = isSubscribed;
		}

		void setSubscribed(final boolean isSubscribed) {
			_isSubscribed = isSubscribed;
		}
	}
}
