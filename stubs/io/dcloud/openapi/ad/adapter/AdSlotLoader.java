// Stand-in for the uni-ad SDK (no registry serves it): the SDK's own splash loader.
package io.dcloud.openapi.ad.adapter;

import android.app.Activity;

import io.dcloud.openapi.core.entry.DCloudAOLSlot;
import io.dcloud.openapi.core.module.DCBaseAOLLoader;

public class AdSlotLoader extends DCBaseAOLLoader {
    public AdSlotLoader(DCloudAOLSlot slot, Activity activity) {}
}
