package com.instreamatic.adman;

/**
 * Stand-in for Instreamatic's ad request: the site, region and ad type asked for.
 */
public class AdmanRequest {
    public final int siteId;
    public final Region region;
    public final Type type;

    private AdmanRequest(int siteId, Region region, Type type) {
        this.siteId = siteId;
        this.region = region;
        this.type = type;
    }

    public static class Builder {
        private int _siteId;
        private Region _region;
        private Type _type;

        public Builder setSiteId(Integer siteId) {
            _siteId = siteId;
            return this;
        }

        public Builder setRegion(Region region) {
            _region = region;
            return this;
        }

        public Builder setType(Type type) {
            _type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(_siteId, _region, _type);
        }
    }
}
