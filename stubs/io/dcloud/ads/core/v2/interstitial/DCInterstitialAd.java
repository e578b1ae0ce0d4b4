// Stand-in for the uni-ad SDK (no registry serves it): a load reports loaded on the main looper
// (a blank adpid reports an error), and a shown ad reports shown, then closed.
package io.dcloud.ads.core.v2.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.ads.core.entry.DCloudAdSlot;

public class DCInterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private DCInterstitialAdListener listener;
    private boolean valid;

    public DCInterstitialAd(Activity activity) {}

    public void load(DCloudAdSlot slot, DCInterstitialAdLoadListener l) {
        String adpid = slot.getAdpid();
        main.post(() -> {
            if (adpid == null || adpid.trim().isEmpty()) {
                l.onError(-5001, "adpid is blank", null);
            } else {
                valid = true;
                l.onInterstitialAdLoad();
            }
        });
    }

    public boolean isValid() { return valid; }

    public void setInterstitialAdListener(DCInterstitialAdListener l) { listener = l; }

    public void show(Activity activity) {
        if (!valid) {
            if (listener != null) listener.onShowError(-5002, "ad not loaded");
            return;
        }
        valid = false;
        DCInterstitialAdListener l = listener;
        main.post(() -> {
            if (l == null) return;
            l.onShow();
            l.onClose();
        });
    }
}
