package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * An API that registers users: it makes the client the activity runs.
 */
public interface RegistrationApi {
	/**
	 * The caller hands the returned client to the feature and starts its session.
	 */
	RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration);
}
