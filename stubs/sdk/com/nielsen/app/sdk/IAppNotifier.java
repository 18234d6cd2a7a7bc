package com.nielsen.app.sdk;

/** Stand-in for the Nielsen App SDK's event listener. */
public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
