/*
 * Drives EntryActivity under Robolectric the way its screens are used: start installs the
 * in-memory keystore provider, brings up the local HTTPS backend and builds the activity, and the
 * other helpers find visible views by text, hint or first item. idle is the point every action
 * waits on: it drains both the main looper and the activity's io executor, and tap, open and save
 * call it, while type and pick drain only the main looper. open and save answer the document
 * request that the app started, with in-memory streams registered on the shadow content resolver.
 */
package es.miberex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidkeystore.AndroidKeyStoreProvider;

/** Test helper: starts the app, with the backend stand-in as the launcher does, and works its visible views, the topmost dialog first, as a person would. */
final class Ui {
    static EntryActivity start() {
        // Installed before the activity is built, so any keystore lookup made while it is set up
        // finds the provider.
        AndroidKeyStoreProvider.install();
        // Later calls return at once, since BackendServer.start does nothing once its server
        // exists, so each test may call start.
        try { backend.BackendServer.start(); } catch (Exception e) { throw new AssertionError(e); }
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        idle(activity);
        return activity;
    }

    /** Runs main-looper and background work until both are quiet. */
    static void idle(EntryActivity activity) {
        // The cast requires io to be a ThreadPoolExecutor; any other executor type throws
        // ClassCastException here.
        ThreadPoolExecutor io = (ThreadPoolExecutor) activity.io;
        // After 600 rounds, at least 12 seconds of sleeping, it returns without failing, whatever
        // is still running.
        for (int round = 0; round < 600; round++) {
            ShadowLooper.idleMainLooper();
            boolean quiet = io.getActiveCount() == 0 && io.getQueue().isEmpty();
            // A worker that has just taken a task is not counted as active yet: quiet must hold twice, 20 ms apart.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            ShadowLooper.idleMainLooper();
            // Both checks, before and after the sleep and the second drain of the main looper,
            // must find no active worker and an empty queue.
            if (quiet && io.getActiveCount() == 0 && io.getQueue().isEmpty()) return;
        }
    }

    /** Answers the file picker that the app opened with a file of these bytes. */
    static void open(EntryActivity activity, byte[] content) {
        Intent request = next(activity, Intent.ACTION_OPEN_DOCUMENT);
        Uri uri = Uri.parse("content://test/file" + content.length);
        // Registered before the result is delivered, so the stream exists whenever the app opens
        // the URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle(activity);
    }

    /** Answers the export that the app asked for and gives the bytes it wrote. */
    static byte[] save(EntryActivity activity) {
        Intent request = next(activity, Intent.ACTION_CREATE_DOCUMENT);
        Uri uri = Uri.parse("content://test/export");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle(activity);
        // Holds only what the app wrote before idle returned.
        return out.toByteArray();
    }

    private static Intent next(EntryActivity activity, String action) {
        // Consumes started intents in order and drops those of other actions, so they can no
        // longer be read through getNextStartedActivity.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) if (action.equals(intent.getAction())) return intent;
        throw new AssertionError("The app asked for no " + action);
    }

    static List<View> views(EntryActivity activity) {
        List<View> out = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // From the most recently shown dialog backward, then the activity's window, so the first
        // match found is on the topmost surface.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) collect(dialogs.get(i).getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree: its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static void tap(EntryActivity activity, String text) {
        List<View> views = views(activity);
        // Every view is tried for equal text before any for a prefix, so an exact label anywhere
        // wins over an earlier view that only starts with it.
        for (boolean exact : new boolean[]{true, false})
            for (View view : views)
                if (view instanceof TextView && !(view instanceof EditText) && (exact ? ((TextView) view).getText().toString().equals(text) : ((TextView) view).getText().toString().startsWith(text))) { view.performClick(); idle(activity); return; }
        throw new AssertionError("No view shows " + text);
    }

    static void type(EntryActivity activity, String hint, String value) {
        for (View view : views(activity))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) { ((EditText) view).setText(value); ShadowLooper.idleMainLooper(); return; }
        throw new AssertionError("No field " + hint);
    }

    static void pick(EntryActivity activity, String item, int position) {
        for (View view : views(activity))
            if (view instanceof android.widget.Spinner && String.valueOf(((android.widget.Spinner) view).getAdapter().getItem(0)).equals(item)) { ((android.widget.Spinner) view).setSelection(position); ShadowLooper.idleMainLooper(); return; }
        throw new AssertionError("No choice " + item);
    }

    static boolean shows(EntryActivity activity, String text) {
        // Matches any substring of any visible text, the contents of EditText fields included.
        for (View view : views(activity)) if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        return false;
    }
}
