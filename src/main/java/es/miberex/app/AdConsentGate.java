/*
 * Gates ad loading on consent gathering, foreground state and the driver's permission check. The
 * lifecycle calls update flags and then run maybeLoad, which clears ads, initializes once, or
 * loads through the Driver. Initialization is asynchronous, and its callback re-runs maybeLoad.
 * After destroy, beginGathering, completeGathering, resume and maybeLoad do nothing.
 */
package es.miberex.app;

final class AdConsentGate {
    interface Driver {
        boolean canRequestAds();
        void initialize(Runnable completed);
        void load();
        void clear();
    }

    private final Driver driver;
    /**
     * Starts true, so nothing loads until completeGathering is called.
     */
    private boolean gathering = true;
    private boolean initialized;
    private boolean initializing;
    private boolean foreground;
    private boolean destroyed;

    AdConsentGate(Driver driver) { this.driver = driver; }
    void beginGathering() {
        if (destroyed) return;
        gathering = true;
        driver.clear();
    }
    void completeGathering() { if (!destroyed) { gathering = false; maybeLoad(); } }
    void pause() { foreground = false; }
    void resume() { if (!destroyed) { foreground = true; maybeLoad(); } }
    void destroy() { destroyed = true; driver.clear(); }
    boolean canDisplay() { return !destroyed && !gathering && foreground && driver.canRequestAds(); }

    void maybeLoad() {
        if (destroyed) return;
        if (gathering || !driver.canRequestAds()) { driver.clear(); return; }
        if (!foreground) return;
        if (initialized) { driver.load(); return; }
        // Stops a second initialize call while the first callback is still pending.
        if (!initializing) {
            initializing = true;
            driver.initialize(() -> {
                if (destroyed) return;
                initialized = true;
                initializing = false;
                maybeLoad();
            });
        }
    }
}
