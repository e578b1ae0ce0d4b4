/*
 * Reports itself as always supported and builds an AdSlotLoader, bound to the given activity, only
 * for slots whose type is 1.
 */
package io.dcloud.openapi.ad.adapter;

import android.app.Activity;

import io.dcloud.openapi.core.DCloudAOLManager;
import io.dcloud.openapi.core.adapter.IAdAdapter;
import io.dcloud.openapi.core.entry.DCloudAOLSlot;
import io.dcloud.openapi.core.module.DCBaseAOLLoader;

/**
 * 声明提供什么广告能力
 */
public class AdLoaderAdapter implements IAdAdapter {

    @Override
    public boolean isSupport() {
        return true;
    }

    @Override
    public DCBaseAOLLoader getAd(Activity activity, DCloudAOLSlot aolSlot) {
        // Any other slot type falls through to null, so callers must be ready for a missing
        // loader.
        if (aolSlot.getType() == 1) {
            return new AdSlotLoader(aolSlot, activity);
        }
        return null;
    }

    @Override
    public String getSDKVersion() {
        return "";
    }

    @Override
    public String getAdapterSDKVersion() {
        return "5.5.2";
    }

    /**
     * Privacy and personalised-ad settings are accepted but ignored here.
     */
    @Override
    public void updatePrivacyConfig(DCloudAOLManager.PrivacyConfig privacyConfig) {

    }

    @Override
    public void setPersonalAd(boolean b) {

    }
}
