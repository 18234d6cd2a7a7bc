/*
 * Holds Nielsen measurement settings: separate test and production app id and sfcode pairs from
 * the "test" and "prod" sub-objects, plus station fields. Two JSON strings are built from them, a
 * cached metadata string and per-call app info that picks a pair by the production flag.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class Nielsen extends Api {
	protected String _provider, _assetId, _stationType;
	protected String _testAppId, _testSfcode;
	protected String _productionAppId, _productionSfcode;
	protected String _metadata;

    public Nielsen(final JsonObject settings) {
        super(ApiType.NIELSEN, settings);

		final JsonObject testSettings = getSettingsObject("test");
		_testAppId = Feature.getSettingString("app_id", testSettings);
		_testSfcode = Feature.getSettingString("sfcode", testSettings);

		final JsonObject productionSettings = getSettingsObject("prod");
		_productionAppId = Feature.getSettingString("app_id", productionSettings);
		_productionSfcode = Feature.getSettingString("sfcode", productionSettings);

		_assetId = getSettingString("asset_id");
		_provider = getSettingString("provider");
		_stationType = getSettingString("station_type");
    }

	/**
	 * Built on first call and cached, so later changes to the station fields are not reflected.
	 */
	public String getMetadata() {
		if (_metadata == null) {
			final JsonObject metadata = new JsonObject();
			metadata.addProperty("dataSrc", "cms");
			metadata.addProperty("type", "radio");
			metadata.addProperty("assetid", _assetId);
			metadata.addProperty("stationType", _stationType);
			metadata.addProperty("provider", _provider);
			_metadata = metadata.toString();
		}
		return _metadata;
	}

	/**
	 * Built fresh on each call; the test variant also carries the debug flag.
	 */
	public String getAppInfo(final String appName, final String appVersion, final boolean production) {
		JsonObject appInfo = new JsonObject();
		appInfo.addProperty("appname", appName);
		appInfo.addProperty("appid", production ? _productionAppId : _testAppId);
		appInfo.addProperty("appversion", appVersion);
		appInfo.addProperty("sfcode", production ? _productionSfcode : _testSfcode);
		if (!production) {
			appInfo.addProperty("nol_devDebug", "DEBUG");
		}
		return appInfo.toString();
	}
}
