// Stand-in for the uni-ad SDK (no registry serves it): only what AdLoaderAdapter calls.
package io.dcloud.openapi.core;

public final class DCloudAOLManager {
    private DCloudAOLManager() {}

    public static class PrivacyConfig {}
}
