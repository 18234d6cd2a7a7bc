package com.talvetix.twittershare;

public final class BuildConfig {
}
