package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.api.Api;

/**
 * What the activity hosting the features offers them.
 */
public interface FeatureSupportInterface {
	/**
	 * MainActivity also sets the title from the feature name and adds the fragment to the back
	 * stack.
	 */
	void showFeatureFragment(Feature feature, Fragment fragment);

	boolean hasPushMessaging();

	/**
	 * @return the configured API of that type, or null
	 */
	Api getApiOfType(Api.ApiType type);
}
