package com.quavaren.wallaby;

/**
 * Takes the app's analytics events.
 */
public interface EventTrackerInterface {
	/**
	 * The analytics events that the registration flow reports.
	 */
	enum EventType {
		REGISTRATION_LOG_IN_EMAIL,
		REGISTRATION_REMIND,
		REGISTRATION_SKIP,
	}

	void logEvent(EventType eventType);
}
