// Stand-in for Google Mobile Ads (not served by the reachable registries): the banner callbacks BannerAds overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
