/*
 * Holds the banner as a vertical, horizontally centred container that stays hidden until reserve()
 * fills it. Its static checks decide whether the available px area can take a standard BANNER at
 * the device density.
 */
package es.miberex.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;

final class BannerSlot extends LinearLayout {
    // Separación superior del anuncio, en dp.
    static final int SEPARATION_DP = 16;

    BannerSlot(EntryActivity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp above the ad and 8 dp below it. The slot starts GONE, so it takes no space until
        // an ad is reserved.
        setPadding(0, activity.dp(SEPARATION_DP), 0, activity.dp(8));
        setBackgroundColor(activity.PAPER);
        setClickable(false);
        setVisibility(GONE);
    }

    /** Comprueba si la anchura disponible en px admite un BANNER de AdMob. */
    static boolean fits(int availableWidthPx, float density) {
        // AdSize.BANNER is 320 dp wide. At density 3, for example, the width must be at least 960
        // px.
        return availableWidthPx >= Math.round(AdSize.BANNER.getWidth() * density);
    }

    /**
     * At density 2, both checks need at least 640 px of width and 800 px of height.
     */
    static boolean fitsViewport(int widthPx, int heightPx, float density) {
        // Además de la anchura, exige al menos 400 dp de alto.
        return fits(widthPx, density) && heightPx >= Math.round(400 * density);
    }

    void reserve(EntryActivity activity, View view) {
        // Any earlier child is removed, so the slot only ever holds the one view that is passed
        // in.
        removeAllViews();
        addView(view, new LayoutParams(activity.dp(AdSize.BANNER.getWidth()), activity.dp(AdSize.BANNER.getHeight())));
        setVisibility(VISIBLE);
    }
}
