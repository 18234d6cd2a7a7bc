package com.quavaren.newmedialibrary;

public final class BuildConfig {
}
