// Stand-in for the uni-ad SDK (no registry serves it): only what UniAdProvider calls.
package io.dcloud.ads.core.v2.interstitial;

import org.json.JSONArray;

public interface DCInterstitialAdLoadListener {
    void onInterstitialAdLoad();

    void onError(int code, String msg, JSONArray detail);
}
