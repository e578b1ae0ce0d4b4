// Stand-in for the uni-ad SDK (no registry serves it): the adapter interface that the SDK loads.
package io.dcloud.openapi.core.adapter;

import android.app.Activity;

import io.dcloud.openapi.core.DCloudAOLManager;
import io.dcloud.openapi.core.entry.DCloudAOLSlot;
import io.dcloud.openapi.core.module.DCBaseAOLLoader;

public interface IAdAdapter {
    boolean isSupport();

    DCBaseAOLLoader getAd(Activity activity, DCloudAOLSlot slot);

    String getSDKVersion();

    String getAdapterSDKVersion();

    void updatePrivacyConfig(DCloudAOLManager.PrivacyConfig privacyConfig);

    void setPersonalAd(boolean personal);
}
