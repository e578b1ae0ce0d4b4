// Stand-in for the uni-ad SDK (no registry serves it): only what UniAdProvider calls.
package io.dcloud.ads.core;

import android.content.Context;

public final class DCloudAdManager {
    private static boolean init;

    private DCloudAdManager() {}

    public static class InitConfig {
        public InitConfig setAppId(String appId) { return this; }

        public InitConfig setAdId(String adId) { return this; }

        public InitConfig setDebug(boolean debug) { return this; }
    }

    /** What the app lets the SDK collect. */
    public abstract static class PrivacyConfig {
        public abstract boolean isCanUseLocation();

        public abstract boolean isCanUseRecordPermission();

        public abstract boolean isCanGetInstallAppList();

        public abstract boolean isCanGetRunningApps();
    }

    public static void init(Context context, InitConfig config) { init = true; }

    public static void setPrivacyConfig(PrivacyConfig config) {}

    public static String getVersion() { return "stand-in"; }

    public static boolean isInit() { return init; }
}
