// Stand-in for Google Mobile Ads: a plain banner view that shows a test label and reports itself loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener = new AdListener() {};
    private String unitId;
    private AdSize size;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(230, 230, 230));
        setTextColor(Color.rgb(60, 60, 60));
    }
    public void setAdUnitId(String unitId) { this.unitId = unitId; }
    public void setAdSize(AdSize size) { this.size = size; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    /**
     * Unlike Google Mobile Ads, nothing is fetched: it shows a label and reports onAdLoaded unless
     * destroyed, never failure.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) return;
        setText("Anuncio de prueba " + size.getWidth() + "x" + size.getHeight() + " · " + unitId);
        post(() -> { if (!destroyed) listener.onAdLoaded(); });
    }
    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; }
}
