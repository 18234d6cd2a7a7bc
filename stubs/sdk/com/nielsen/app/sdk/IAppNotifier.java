package com.nielsen.app.sdk;

/** Stand-in for the Nielsen App SDK's event listener; the stand-in SDK sends no events. */
public interface IAppNotifier {
}
