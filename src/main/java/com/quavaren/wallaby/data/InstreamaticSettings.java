/*
 * Holds ad settings read from a JSON settings object: a site id, region and ad type string plus an
 * integer limit. The public constructor reads the limit from the same object, while the
 * package-private one lets the caller supply it. Equality and hashing use siteId, region and
 * adType only, so two instances that differ just in limit compare equal.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.util.Objects;

public class InstreamaticSettings {

    public final String siteId;
    public final String region;
    public final String adType;
    public final int limit;

    public InstreamaticSettings(JsonObject settings) {
        this(settings, Feature.getSettingInt("limit", settings));
    }

    InstreamaticSettings(JsonObject settings, int limit) {
        this.siteId = Feature.getSettingString("siteID", settings);
        this.region = Feature.getSettingString("region", settings);
        this.adType = Feature.getSettingString("adtype", settings);
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstreamaticSettings that = (InstreamaticSettings) o;
        return Objects.equals(siteId, that.siteId) && Objects.equals(region, that.region) && Objects.equals(adType, that.adType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, region, adType);
    }
}
