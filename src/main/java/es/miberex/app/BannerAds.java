/*
 * Shows an AdMob banner inside the login layout, but only after Google's consent information has
 * been gathered and only when the screen is big enough. start() asks for updated consent info and
 * shows the consent form if one is required. Success and failure both end in complete(), which
 * tells the gate that gathering is over and redraws the activity. Layout changes on the slot or
 * the login container call gate.maybeLoad(), and the gate can then call back into renderBanner()
 * or clear() through the Driver. The destroyed flag makes every later callback do nothing.
 */
package es.miberex.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

final class BannerAds {
    private final EntryActivity activity;
    private final ConsentInformation consent;
    private final BannerSlot slot;
    private final AdConsentGate gate;
    /**
     * Current AdView, or null when there is none. It is created once and then reused until clear()
     * destroys it.
     */
    private AdView banner;
    /**
     * Ensures the consent request in start() runs at most once per instance.
     */
    private boolean started;
    /**
     * Set by destroy(). Consent and ad callbacks can arrive after teardown, so they check it
     * first.
     */
    private boolean destroyed;

    BannerAds(EntryActivity activity) {
        this(activity, UserMessagingPlatform.getConsentInformation(activity));
    }

    /**
     * Takes an injected ConsentInformation. The one-argument constructor passes the real UMP
     * instance.
     */
    BannerAds(EntryActivity activity, ConsentInformation consent) {
        this.activity = activity;
        this.consent = consent;
        slot = new BannerSlot(activity);
        // The Driver gives the gate its consent check, the SDK start-up, and the load and clear
        // actions that it triggers.
        gate = new AdConsentGate(new AdConsentGate.Driver() {
            @Override
            public boolean canRequestAds() {
                return consent.canRequestAds();
            }

            @Override
            public void initialize(Runnable complete) {
                // MobileAds.initialize runs on a background thread named admob-init. Its
                // completion listener posts the gate's continuation back to the UI thread, where
                // views may be touched.
                new Thread(() -> MobileAds.initialize(activity.getApplicationContext(),
                        status -> activity.runOnUiThread(complete)), "admob-init").start();
            }

            @Override
            public void load() {
                renderBanner();
            }

            @Override
            public void clear() {
                BannerAds.this.clear();
            }
        });
        // A change in the slot's own size may change whether the banner fits, so each layout pass
        // asks the gate again.
        slot.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> gate.maybeLoad());
    }

    void start() {
        if (started || destroyed) {
            return;
        }
        started = true;
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
        // The success path, whether the form was shown or not needed, and the update failure both
        // reach complete(). A consent error therefore never blocks the app, and the form's error
        // value is ignored.
        consent.requestConsentInfoUpdate(activity, parameters,
                () -> {
                    // If the activity was destroyed before the update answered, the form and
                    // complete() are both skipped.
                    if (!destroyed) {
                        // El formulario nunca interrumpe la inicialización ni el uso básico.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                error -> complete());
                    }
                },
                error -> complete());
    }

    private void complete() {
        if (destroyed) {
            return;
        }
        gate.completeGathering();
        activity.render();
    }

    void attach(LinearLayout login) {
        // The slot may still sit in an earlier login layout. addView throws IllegalStateException
        // for a child that already has a parent, so it is detached first.
        if (slot.getParent() != null) {
            ((ViewGroup) slot.getParent()).removeView(slot);
        }
        login.addView(slot, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each call registers another listener on the layout it is given.
        login.addOnLayoutChangeListener((view, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) -> gate.maybeLoad());
        // Posting defers the first check to a later main-thread turn, after the view has been
        // queued for layout, instead of measuring while sizes may still be zero.
        slot.post(gate::maybeLoad);
    }

    boolean privacyRequired() {
        return consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    void privacy() {
        if (destroyed || !privacyRequired()) {
            return;
        }
        // The gate re-enters the gathering state while the privacy form is open. complete() runs
        // when the form closes, with or without an error, which ends gathering again.
        gate.beginGathering();
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
            complete();
            if (error != null && !destroyed) {
                activity.notice("No se pudieron abrir las preferencias. Inténtalo de nuevo con conexión.");
            }
        });
    }

    private void renderBanner() {
        if (destroyed || activity.isFinishing() || activity.isDestroyed() || !consent.canRequestAds()) {
            return;
        }
        // Usable area of activity.root in px, excluding padding. Example: width 1080 with 48
        // padding on each side gives 984. At density 2.75 the banner needs round(320*2.75)=880, so
        // it fits, and the height must reach round(400*2.75)=1100.
        int widthPx = activity.root.getWidth() - activity.root.getPaddingLeft()
                - activity.root.getPaddingRight();
        int heightPx = activity.root.getHeight() - activity.root.getPaddingTop()
                - activity.root.getPaddingBottom();
        if (!BannerSlot.fitsViewport(widthPx, heightPx, activity.getResources().getDisplayMetrics().density)) {
            clear();
            return;
        }
        // An AdView is built and requested only once. While one exists, later layout passes that
        // still fit leave it alone. The clear() first empties any leftover children from the slot.
        if (banner == null) {
            clear();
            banner = new AdView(activity);
            banner.setAdUnitId(BuildConfig.ADMOB_BANNER_ID);
            banner.setAdSize(AdSize.BANNER);
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The slot is only re-shown if the gate still permits display when the ad
                    // arrives.
                    if (!destroyed && gate.canDisplay()) {
                        slot.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                }
            });
            // Puts the view in a fixed 320x50 dp box and makes the slot visible before the request
            // is sent.
            slot.reserve(activity, banner);
            banner.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Releases the AdView, empties the slot and hides it. Each step is guarded or repeatable, so
     * calling it twice has no further effect.
     */
    private void clear() {
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
        if (slot.getChildCount() > 0) {
            slot.removeAllViews();
        }
        slot.setVisibility(View.GONE);
    }

    void pause() {
        gate.pause();
        if (banner != null) {
            banner.pause();
        }
    }

    void resume() {
        gate.resume();
        // Ads resume only while consent still allows requests.
        if (banner != null && consent.canRequestAds()) {
            banner.resume();
        }
    }

    void destroy() {
        // Set before the gate is told, so callbacks that run during or after shutdown see it.
        destroyed = true;
        gate.destroy();
    }
}
