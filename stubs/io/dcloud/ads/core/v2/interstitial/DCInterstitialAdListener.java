// Stand-in for the uni-ad SDK (no registry serves it): only what UniAdProvider calls.
package io.dcloud.ads.core.v2.interstitial;

public interface DCInterstitialAdListener {
    void onShow();

    void onClick();

    void onVideoPlayEnd();

    void onSkip();

    void onClose();

    void onShowError(int code, String msg);
}
