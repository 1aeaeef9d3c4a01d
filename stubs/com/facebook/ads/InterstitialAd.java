// Stand-in for the ad service's interstitial: no network; it loads at once and reports loaded until shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded, destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = !destroyed;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
