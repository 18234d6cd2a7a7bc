/*
 * Builds the list of app-specific preferences shown by the settings feature and carries changes to
 * those preferences between components through local broadcasts. The constructor reads which
 * optional settings are enabled from the feature's JSON settings, and getSettingsList adds entries
 * that depend on push messaging and analytics APIs on its first call. The static helpers encode a
 * change as an Intent with a fixed action, a MIME subtype naming the SettingType and a
 * "wbsetting:" URI holding the value. The register helpers build matching IntentFilters, and the
 * getters decode a received Intent back into a type and value.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.UrbanAirship;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AppSettings represents the AppSettings feature and provides access to app-specific preferences.
 */

@SuppressLint("ParcelCreator")
@SuppressWarnings("unused")
public class AppSettings extends Feature {

    private final static String TAG = "AppSettings";

    /**
     * Booleans travel as the strings "on" and "off", which the boolean getters below turn back
     * into true and false.
     */
    public static void broadcastSettingChange(Context context, SettingType type, boolean value) {
        broadcastSettingChange(context, type, value ? "on" : "off");
    }

    public static void broadcastSettingChange(Context context, SettingType type, String value) {
        Intent localIntent = new Intent("com.quavaren.wallaby.SETTING_CHANGE");
        // The value travels as the scheme-specific part of a "wbsetting:" URI and the setting type
        // as the MIME subtype, e.g. AUTOPLAY_AUDIO on gives data "wbsetting:on" and type
        // "vnd.quavaren.wbsetting/autoplay_audio".
        localIntent.setDataAndType(Uri.parse("wbsetting:" + value),
                "vnd.quavaren.wbsetting/" + type.name().toLowerCase(Locale.US));
        Log.d(TAG, "broadcastSettingChange: " + localIntent.getAction() + " " + localIntent.getType() + " " + localIntent.getDataString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Returns the value only when both the action and the exact MIME type for the given setting
     * match; any other broadcast, or one without a data URI, yields null.
     */
    public static String getBroadcastValueForSetting(SettingType type, Intent broadcast) {
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(broadcast.getAction()) &&
                ("vnd.quavaren.wbsetting/" + type.name().toLowerCase(Locale.US)).equals(broadcast.getType())) {
            Uri data = broadcast.getData();
            if (data != null) return data.getSchemeSpecificPart();
        }
        return null;
    }

    /**
     * Gives a three-valued result: null when the broadcast is not for this setting, true for "on",
     * and false for any other value, not only "off".
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent broadcast) {
        String value = getBroadcastValueForSetting(type, broadcast);
        return value != null ? "on".equals(value) : null;
    }

    /**
     * Reverses the MIME type built in broadcastSettingChange, e.g.
     * "vnd.quavaren.wbsetting/autoplay_audio" gives "autoplay_audio", upper-cased to
     * AUTOPLAY_AUDIO. A subtype that names no SettingType is logged and yields null.
     */
    public static SettingType getSettingTypeFromBroadcast(Intent broadcast) {
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(broadcast.getAction())) {
            String type = broadcast.getType();
            if (type != null) {
                try {
                    // Skip the "vnd.quavaren.wbsetting/" prefix
                    return SettingType.valueOf(type.substring(23).toUpperCase(Locale.US));
                } catch (IllegalArgumentException ex) {
                    Log.e(AppSettings.class.getSimpleName(),
                            "Got bad MIME type: " + type, ex);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getBroadcastValueForSetting, this checks only the action and not the type, so it
     * suits receivers registered for several settings that first read the type with
     * getSettingTypeFromBroadcast.
     */
    public static String getStringValueFromBroadcast(Intent broadcast) {
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(broadcast.getAction())) {
            Uri data = broadcast.getData();
            if (data != null) return data.getSchemeSpecificPart();
        }
        return null;
    }

    public static Boolean getBooleanValueFromBroadcast(Intent broadcast) {
        String value = getStringValueFromBroadcast(broadcast);
        return value != null ? "on".equals(value) : null;
    }

    /**
     * A null type registers for the wildcard subtype, so the receiver hears changes to every
     * setting. A MalformedMimeTypeException from the IntentFilter constructor is caught and
     * logged, and the receiver is then left unregistered.
     */
    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type,
                                                               BroadcastReceiver receiver) {
        try {
            IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE",
                    "vnd.quavaren.wbsetting/" + (type == null ? "*" : type.name().toLowerCase(Locale.US)));
            // A filter that declares data types but no schemes accepts only intents with no scheme
            // or with content: or file: data, so the "wbsetting" scheme must be declared for these
            // broadcasts to reach the receiver.
            filter.addDataScheme("wbsetting");
            Log.d(TAG, "registerSettingChangeReceiver: " + filter.getAction(0) + " " + filter.getDataType(0) + " " + filter.getDataScheme(0));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            Log.e(TAG, "Bad MIME Type: " +
                    "vnd.quavaren.wbsetting/" + (type == null ? "*" : type.name().toLowerCase(Locale.US)), ex);
        }
    }

    /**
     * Builds one filter that lists a data type per requested setting, so a single receiver hears
     * any of them; passing null instead registers the wildcard subtype for all settings.
     */
    public static void registerSettingChangeReceiverForSettings(Context context,
                                                                BroadcastReceiver receiver,
                                                                SettingType... types) {
        try {
            IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE");
            Log.d(TAG, "registerSettingChangeReceiver action: com.quavaren.wallaby.SETTING_CHANGE");
            if (types == null) {
                filter.addDataType("vnd.quavaren.wbsetting/*");
                Log.d(TAG, "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/*");
            } else {
                for (SettingType type : types) {
                    filter.addDataType("vnd.quavaren.wbsetting/" + type.name().toLowerCase(Locale.US));
                    Log.d(TAG, "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/" + type.name().toLowerCase(Locale.US));
                }
            }
            // Needed for the same reason as in registerSettingChangeReceiverForSetting: the
            // broadcasts carry a "wbsetting:" data URI.
            filter.addDataScheme("wbsetting");
            Log.d(TAG, "registerSettingChangeReceiver dataScheme: wbsetting");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            Log.e(TAG, "Bad MIME Type while registering change receiver: " + ex.getMessage(), ex);
        }
    }

    /**
     * Set once in the constructor from boolean entries of the feature settings; the JSON keys
     * differ from the field names, e.g. "remember_last" and "quavaren_credits". Credits and
     * version never enter the settings list and are exposed only through hasCredits and
     * hasVersion.
     */
    private boolean _hasCredits;
    private boolean _hasVersion;

    private boolean _hasWeather;
    private boolean _hasWeatherUnit;

    private boolean _hasAutostart;
    private boolean _hasRememberLastStream;
    private boolean _hasAutoplayAudio;
    private boolean _hasAutoplayVideo;
    private boolean _hasPlaybackQuality;

    /**
     * Ordered settings to display; the constructor fills the configurable ones and getSettingsList
     * later inserts the API-dependent ones.
     */
    private List<SettingType> _allSettings;

    /**
     * Guards getSettingsList so the API-dependent entries are added only once; without it each
     * call would append duplicates.
     */
    private boolean _addedStaticSettings = false;

    public AppSettings(int id, String name, DisplayType displayType, String imageUrl, List<String> shelves,
                       String description, int rank, DetailDisplayType detailDisplayType, int detailActionId,
                       JsonObject settings) {
        super(id, name, FeatureType.APP_SETTINGS, displayType, imageUrl, shelves, description, rank,
                detailDisplayType, detailActionId, settings);

        _hasCredits = getSettingBoolean("quavaren_credits");
        _hasVersion = getSettingBoolean("versioning");

        _hasWeather = getSettingBoolean("weather");
        _hasWeatherUnit = getSettingBoolean("weather_unit");

        _hasAutostart = getSettingBoolean("autostart");
        _hasRememberLastStream = getSettingBoolean("remember_last");
        _hasAutoplayAudio = getSettingBoolean("autoplay_audio");
        _hasAutoplayVideo = getSettingBoolean("autoplay_video");
        _hasPlaybackQuality = getSettingBoolean("playback_quality");

        // The order of these checks fixes the display order. WEATHER_UNIT is listed only right
        // after WEATHER and is dropped when weather is off, even if weather_unit is set.
        _allSettings = new ArrayList<>(_settings.entrySet().size());
        if (_hasWeather) {
            _allSettings.add(SettingType.WEATHER);
            if (_hasWeatherUnit) _allSettings.add(SettingType.WEATHER_UNIT);
        }
        if (_hasAutostart) _allSettings.add(SettingType.AUTOSTART);
        if (_hasRememberLastStream) _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        if (_hasAutoplayAudio) _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        if (_hasAutoplayVideo) _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        if (_hasPlaybackQuality) _allSettings.add(SettingType.PLAYBACK_QUALITY);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface sidebar) {
        // An external detail display type gets no in-app fragment for this feature, so selection
        // only logs an error and shows nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            sidebar.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(AppSettings.class.getSimpleName(),
                    "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface sidebar, boolean launchedFromDeepLink) {
        return AppSettingsFragment.newInstance(this);
    }

    public boolean hasCredits() {
        return _hasCredits;
    }

    public boolean hasVersion() {
        return _hasVersion;
    }

    /**
     * The push and analytics entries depend on the sidebar passed to the first call; later calls
     * return the same list unchanged, whatever sidebar they pass. The returned list is the
     * internal one, so changes a caller makes to it persist. Example: with push messaging, an
     * Urban Airship API with tags and Nielsen present, and weather and autostart configured, the
     * result is PUSH_NOTIFICATIONS, PUSH_SUBSCRIPTIONS, WEATHER, AUTOSTART, NIELSEN_OPT_OUT.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface sidebar) {
        if (!_addedStaticSettings) {
            if (sidebar.hasPushMessaging()) {
                _allSettings.add(0, SettingType.PUSH_NOTIFICATIONS);

                Api ua = sidebar.getApiOfType(Api.ApiType.URBAN_AIRSHIP);
                if (ua != null) {
                    // Index 1 places subscriptions directly after the push notifications entry
                    // just inserted at index 0.
                    if (((UrbanAirship) ua).hasTags())
                        _allSettings.add(1, SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
            if (sidebar.getApiOfType(Api.ApiType.QUANTCAST) != null)
                _allSettings.add(SettingType.QUANTCAST_PRIVACY);
            if (sidebar.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS) != null)
                _allSettings.add(SettingType.GOOGLE_PRIVACY);
            if (sidebar.getApiOfType(Api.ApiType.NIELSEN) != null)
                _allSettings.add(SettingType.NIELSEN_OPT_OUT);
            _addedStaticSettings = true;
        }
        return _allSettings;
    }

    /**
     * Each constant pairs string resource ids for its name and description with an on/off flag.
     * Its lower-cased name also forms the MIME subtype used in setting-change broadcasts, so
     * renaming a constant changes the broadcast type it sends and matches.
     */
    public enum SettingType {
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications,
                R.string.feature_app_settings_description_push_notifications, true),
        PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_name_push_subscriptions,
                R.string.feature_app_settings_description_push_subscriptions, false),
        WEATHER(R.string.feature_app_settings_name_weather, R.string.feature_app_settings_description_weather, true),
        WEATHER_UNIT(R.string.feature_app_settings_name_weather_unit,
                R.string.feature_app_settings_description_weather_unit, false),
        AUTOSTART(R.string.feature_app_settings_name_autostart, R.string.feature_app_settings_description_autostart, true),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream,
                R.string.feature_app_settings_description_remember_last_stream, true),
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio,
                R.string.feature_app_settings_description_autoplay_audio, true),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video,
                R.string.feature_app_settings_description_autoplay_video, true),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality,
                R.string.feature_app_settings_description_playback_quality, false),
        QUANTCAST_PRIVACY(R.string.feature_app_settings_name_quantcast_privacy,
                R.string.feature_app_settings_description_quantcast_privacy, false),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy,
                R.string.feature_app_settings_description_google_privacy, true),
        NIELSEN_OPT_OUT(R.string.feature_app_settings_name_nielsen,
                R.string.feature_app_settings_description_nielsen, false);


        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;

        SettingType(int nameId, int descriptionId, boolean onOff) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = onOff;
        }

        public int getNameId() {
            return _nameId;
        }

        public int getDescriptionId() {
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }
    }
}
