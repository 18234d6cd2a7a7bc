/*
 * Lists the app's settings and stores the user's choices. Rows come from AppSettings for the host
 * activity, plus optional credits and version rows. Clicking a row writes to the "app_settings"
 * preferences through setValue, which saves, broadcasts and redraws. Push subscriptions instead
 * write per-tag state through the UrbanAirship API and then apply the tags.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.view.ListDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The App Settings screen: a row for each setting the feature and the app's APIs offer. An on/off
 * setting toggles; the others choose a value from a list; push subscriptions edit the Urban
 * Airship tags. Each change is kept in the "app_settings" preferences and broadcast.
 */
public class AppSettingsFragment extends ListFragment {
	/**
	 * Set only by newInstance, and onViewCreated reads it.
	 */
	private AppSettings _appSettings;
	private SharedPreferences _preferences;
	/**
	 * Holds SettingType entries and plain strings (the credits label and the version text). The
	 * adapter and click handling tell them apart with instanceof.
	 */
	private final List<Object> _rows = new ArrayList<>();

	public static AppSettingsFragment newInstance(AppSettings appSettings) {
		AppSettingsFragment fragment = new AppSettingsFragment();
		fragment._appSettings = appSettings;
		return fragment;
	}

	/**
	 * @return the stored value of a setting: "on"/"off" for an on/off setting, else the chosen value
	 */
	private static String getValue(SharedPreferences preferences, AppSettings.SettingType type) {
		// On/off settings default to "off". Other settings default to null, which makes the row
		// show only its name.
		return preferences.getString(type.name(), type.isOnOff() ? "off" : null);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This is the same preferences file MainActivity passes to UrbanAirship.applyTags, so the
		// tag choices made here survive restarts.
		_preferences = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// onViewCreated runs again each time the view is recreated, so the list is cleared first
		// to avoid duplicate rows.
		_rows.clear();
		// The cast requires the host activity to implement FeatureSupportInterface.
		_rows.addAll(_appSettings.getSettingsList((FeatureSupportInterface) requireActivity()));
		if (_appSettings.hasCredits()) {
			_rows.add(getString(R.string.feature_app_settings_credits));
		}
		if (_appSettings.hasVersion()) {
			try {
				_rows.add(getString(R.string.feature_app_settings_version_format, requireContext().getPackageManager()
						.getPackageInfo(requireContext().getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
				// The lookup is for this app's own package, so it is not expected to fail. The
				// exception is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
		// text1 is given so the base adapter fills it with toString(). getView then overwrites
		// both text views for every row.
		setListAdapter(new ArrayAdapter<Object>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, _rows) {
			@NonNull
			@Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				TextView name = row.findViewById(android.R.id.text1);
				TextView description = row.findViewById(android.R.id.text2);
				Object item = getItem(position);
				if (item instanceof AppSettings.SettingType) {
					AppSettings.SettingType type = (AppSettings.SettingType) item;
					String value = getValue(_preferences, type);
					// A stored value "X" shows as "Name: X". Push subscriptions always show only
					// the name, because their state lives in the tags.
					name.setText(value == null || type == AppSettings.SettingType.PUSH_SUBSCRIPTIONS ?
							getString(type.getNameId()) : getString(type.getNameId()) + ": " + value);
					description.setText(type.getDescriptionId());
				} else {
					// Credits and version rows show their text with an empty second line.
					name.setText(item.toString());
					description.setText(null);
				}
				return row;
			}
		});
	}

	@Override
	public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
		// Credits and version rows ignore clicks.
		if (!(_rows.get(position) instanceof AppSettings.SettingType)) {
			return;
		}
		final AppSettings.SettingType type = (AppSettings.SettingType) _rows.get(position);
		if (type.isOnOff()) {
			// Any stored value other than "on", including the default "off", becomes "on".
			setValue(type, "on".equals(getValue(_preferences, type)) ? "off" : "on");
		} else if (type == AppSettings.SettingType.PUSH_SUBSCRIPTIONS) {
			editSubscriptions();
		} else {
			// The chosen string itself is stored, so values[itemIndex] must match what readers of
			// the setting expect.
			final String[] values = getResources().getStringArray(valuesFor(type));
			ListDialogFragment dialog = ListDialogFragment.newInstance(type.getNameId(), values, true);
			dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
				@Override
				public void onListItemSelected(ListDialogFragment dialog, int itemIndex) {
					setValue(type, values[itemIndex]);
				}
			});
			dialog.show(getChildFragmentManager(), "setting");
		}
	}

	private static int valuesFor(AppSettings.SettingType type) {
		switch (type) {
			case WEATHER_UNIT:
				return R.array.feature_app_settings_values_weather_unit;
			case PLAYBACK_QUALITY:
				return R.array.feature_app_settings_values_playback_quality;
			default:
				// Every other type that is not on/off and not PUSH_SUBSCRIPTIONS gets the privacy
				// values.
				return R.array.feature_app_settings_values_privacy;
		}
	}

	/**
	 * The write is applied asynchronously. The broadcast tells other components, and the redraw
	 * refreshes the row's "Name: value" text.
	 */
	private void setValue(AppSettings.SettingType type, String value) {
		_preferences.edit().putString(type.name(), value).apply();
		AppSettings.broadcastSettingChange(requireContext(), type, value);
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	private void editSubscriptions() {
		// This requires the host to return an UrbanAirship for URBAN_AIRSHIP.
		final UrbanAirship urbanAirship = (UrbanAirship) ((FeatureSupportInterface) requireActivity()).getApiOfType(Api.ApiType.URBAN_AIRSHIP);
		final List<UrbanAirship.Tag> tags = urbanAirship.getTags(_preferences);
		String[] names = new String[tags.size()];
		boolean[] subscribed = new boolean[tags.size()];
		// names and subscribed are parallel to tags, so dialog index i refers to tags.get(i).
		for (int i = 0; i < tags.size(); i++) {
			names[i] = tags.get(i).getDisplay();
			subscribed[i] = tags.get(i).isSubscribed();
		}
		ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_app_settings_name_push_subscriptions, names, subscribed, true);
		dialog.setListDialogFragmentMultiChoiceListener(new ListDialogFragment.ListDialogFragmentMultiChoiceListener() {
			@Override
			public void onListItemsSelected(ListDialogFragment dialog, List<Integer> itemIndices) {
				// Every tag is rewritten: any index absent from the selection is unsubscribed.
				// Then applyTags pushes the new set.
				for (int i = 0; i < tags.size(); i++) {
					tags.get(i).setSubscribed(_preferences, itemIndices.contains(i));
				}
				urbanAirship.applyTags(_preferences);
			}
		});
		dialog.show(getChildFragmentManager(), "subscriptions");
	}
}
