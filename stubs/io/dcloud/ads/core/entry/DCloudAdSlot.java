// Stand-in for the uni-ad SDK (no registry serves it): only what UniAdProvider calls.
package io.dcloud.ads.core.entry;

public final class DCloudAdSlot {
    private final String adpid;

    private DCloudAdSlot(String adpid) { this.adpid = adpid; }

    public String getAdpid() { return adpid; }

    public static final class Builder {
        private String adpid;

        public Builder adpid(String adpid) { this.adpid = adpid; return this; }

        public DCloudAdSlot build() { return new DCloudAdSlot(adpid); }
    }
}
