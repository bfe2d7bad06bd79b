/*
 * Starts EntryActivity under Robolectric and checks the first screen and its navigation, that a
 * reordered menu reaches the bottom bar when saved, and that the portfolio outlives a fresh
 * activity. Before each test the AndroidKeyStoreProvider is installed, ahead of any activity being
 * built.
 */
package es.miberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import androidkeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    /**
     * Walks the view tree depth first and returns true as soon as any TextView's text contains the
     * given text; a leaf that is not a TextView, or an empty group, gives false.
     */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void opensOnTheSummaryWithNavigation() throws Exception {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so the asserts see the finished
        // first screen.
        ShadowLooper.idleMainLooper();
        assertEquals("3.3.0", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        assertEquals("Resumen", activity.page);
        assertTrue(shows(activity.root, "Registrar compra"));
        assertTrue(shows(activity.root, "Más"));
    }

    @Test public void aSavedMenuOrderShowsInTheBarAtOnce() {
        EntryActivity activity = Ui.start();
        activity.menu();
        Ui.tap(activity, "Ordenar menú");
        Ui.tap(activity, "↓");
        Ui.tap(activity, "Guardar");
        // The bar is taken to be the root's last child; one move down of the first entry leaves
        // Cartera ahead of Resumen.
        android.view.ViewGroup bar = (android.view.ViewGroup) activity.root.getChildAt(activity.root.getChildCount() - 1);
        assertEquals("Cartera", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("Resumen", ((TextView) bar.getChildAt(1)).getText().toString());
    }

    @Test public void vaultKeepsThePortfolioAcrossANewActivity() throws Exception {
        ActivityController<EntryActivity> first = Robolectric.buildActivity(EntryActivity.class).setup();
        JSONObject state = first.get().repo.load();
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", "Iberdrola").put("ticker", "BME:IBE"), "2026-01-02"));
        first.get().repo.save(state, state.getString("updatedAt"));
        // The first activity is fully torn down before the second is built, so the second sees
        // only what was written to storage.
        first.pause().stop().destroy();
        EntryActivity second = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals("Iberdrola", second.repo.load().getJSONArray("holdings").getJSONObject(0).getString("name"));
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("private-vault", 0).getString("portfolio", "");
        // The vault preference must be non-empty yet must not contain the holding's name, so the
        // name is not stored there readable.
        assertTrue(!stored.isEmpty() && !stored.contains("Iberdrola"));
    }
}
