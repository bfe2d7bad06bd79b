// Stand-in for Google Mobile Ads: initialisation completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface OnInitializationCompleteListener { void onInitializationComplete(Object status); }
    private MobileAds() {}
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }
}
