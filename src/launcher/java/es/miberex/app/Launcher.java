/*
 * Starts the app under Robolectric, the host here, and drives it from typed lines on standard
 * input, one action each: tap TEXT, type HINT TEXT, pick HINT N, show, shot FILE.png, open PATH,
 * save PATH, link URL, idle, quit. It also prints every outgoing intent. It is not a test.
 */
package es.miberex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test class under the Robolectric runner, so session() executes inside
 * Robolectric's Android environment. The native graphics mode makes views draw real pixels for
 * shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * The one activity instance, built in session() and read by the helpers below.
     */
    private EntryActivity activity;
    /**
     * The latest open or save document request seen by idle(); answer() consumes it and sets it
     * back to null.
     */
    private Intent pending;

    /**
     * Starts the backend by reflection and, if that class or method is absent, prints why and
     * carries on. The exit status is 0 only when the JUnit run of session() succeeded.
     */
    public static void main(String[] args) {
        // The backend stand-in answers at BuildConfig.DRAGON_PUBLIC_ORIGIN through the hosts file setting.
        try { Class.forName("backend.BackendServer").getMethod("start").invoke(null); }
        catch (ReflectiveOperationException e) { System.out.println("backend stand-in not started: " + e); }
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void session() throws Exception {
        // Installed before the activity is built, because setup() runs onCreate straight away.
        androidkeystore.AndroidKeyStoreProvider.install();
        // setup() carries the activity through create, start and resume before returning it.
        activity = Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Lets the sync started in onCreate settle, and prints any startup intents, before "ready"
        // is printed, so a driver can wait for that line.
        idle();
        System.out.println("ready");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without echo and without idling.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits only at the first space: "tap Nueva compra o venta" gives action "tap" and
            // argument "Nueva compra o venta".
            String[] parts = line.split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    // Returning ends the test normally, so main exits with 0.
                    case "quit": return;
                    case "show": show(); break;
                    // Does nothing itself; only the idle() after the switch runs.
                    case "idle": break;
                    case "tap": tap(rest); break;
                    case "type": { View field = find(rest, EditText.class); String hint = String.valueOf(((EditText) field).getHint()); ((EditText) field).setText(rest.substring(Math.min(rest.length(), matched.length() + 1))); System.out.println("typed into " + hint); break; }
                    // The last space splits the spinner text from the position: "pick Año 2"
                    // selects position 2 of the spinner whose description or items contain "Año".
                    // Without a space, substring(0, -1) throws and is reported as an error.
                    case "pick": { int space = rest.lastIndexOf(' '); Spinner spinner = (Spinner) find(rest.substring(0, space), Spinner.class); spinner.setSelection(Integer.parseInt(rest.substring(space + 1))); System.out.println("picked " + spinner.getSelectedItem()); break; }
                    case "shot": shot(rest); break;
                    case "open": answer(Intent.ACTION_OPEN_DOCUMENT, rest, false); break;
                    case "save": answer(Intent.ACTION_CREATE_DOCUMENT, rest, true); break;
                    // Delivered to the running activity through onNewIntent, as an app link would
                    // arrive.
                    case "link": activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
                    default: System.out.println("unknown action: " + parts[0]);
                }
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            idle();
        }
    }

    /** Runs main-looper and background work until both are quiet. */
    private void idle() throws Exception {
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        ThreadPoolExecutor io = (ThreadPoolExecutor) activity.io;
        // At most 600 rounds of at least 50 ms each, about 30 seconds, after which idle() stops
        // waiting and returns anyway.
        for (int round = 0; round < 600; round++) {
            ShadowLooper.idleMainLooper();
            boolean quiet = io.getActiveCount() == 0 && io.getQueue().isEmpty();
            // A worker that has just taken a task is not counted as active yet: quiet must hold twice, 50 ms apart.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (quiet && io.getActiveCount() == 0 && io.getQueue().isEmpty()) break;
        }
        // Drains each activity start requested since the last call, printing action, data, type
        // and suggested title where present.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "") + (intent.getType() != null ? " " + intent.getType() : "") + (intent.hasExtra(Intent.EXTRA_TITLE) ? " " + intent.getStringExtra(Intent.EXTRA_TITLE) : ""));
            // Only the most recent document request is kept; an earlier unanswered one is
            // replaced.
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) pending = intent;
        }
    }

    /**
     * Window roots, topmost first: showing dialogs from the most recently shown back, then the
     * activity's decor view, so lookups prefer what lies on top.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /**
     * Pre-order walk; an invisible or gone view hides its whole subtree, so collapsed fields are
     * never found or printed.
     */
    private void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * EditText is tested before TextView because it is a subclass. A field reads "[hint: text]", a
     * spinner "<selected item>", views without text give null.
     */
    private String label(View view) {
        if (view instanceof EditText) return "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]";
        if (view instanceof Spinner) return "<" + ((Spinner) view).getSelectedItem() + ">";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return null;
    }

    /**
     * Hint of the field find() last matched; the type action uses its length to know where the
     * typed text starts. Reset at each find() call.
     */
    private String matched = "";

    /** The first view of the type, topmost dialog first, whose label starts the text; exact labels win. */
    private View find(String text, Class<?> type) throws Exception {
        View best = null; matched = "";
        for (View root : roots()) {
            List<View> views = new ArrayList<>(); collect(root, views);
            for (View view : views) {
                if (!type.isInstance(view)) continue;
                String name = view instanceof EditText ? String.valueOf(((EditText) view).getHint()) : view instanceof Spinner ? spinnerText((Spinner) view) : String.valueOf(label(view));
                // A field matches when its hint starts the argument, and a longer hint beats a
                // shorter one within the same root; a spinner matches when its name contains the
                // argument; a text view needs an exact label. Only the field search keeps scanning
                // after a hit.
                if (type == EditText.class ? text.startsWith(name) && name.length() > matched.length() : type == Spinner.class ? name.contains(text) : name.equals(text)) { best = view; matched = name; if (type != EditText.class) return view; }
            }
            // Once a root yields a match, lower roots are not searched.
            if (best != null) return best;
        }
        // Text views with no exact label fall back to the first label that contains the argument,
        // across the roots in the same order.
        if (type == TextView.class) for (View root : roots()) { List<View> views = new ArrayList<>(); collect(root, views); for (View view : views) if (view instanceof TextView && label(view).contains(text)) return view; }
        throw new Exception("not found: " + text);
    }

    /**
     * Joins the content description and each item, as in "Año|A|B", so pick can name a spinner by
     * either; a missing description becomes "null".
     */
    private String spinnerText(Spinner spinner) {
        StringBuilder all = new StringBuilder(String.valueOf(spinner.getContentDescription()));
        for (int i = 0; i < spinner.getCount(); i++) all.append('|').append(spinner.getItemAtPosition(i));
        return all.toString();
    }

    /**
     * List items come first: an adapter item whose string equals the text is clicked by position
     * with a null row view; otherwise find() picks a text view or button.
     */
    private void tap(String text) throws Exception {
        for (View root : roots()) {
            List<View> views = new ArrayList<>(); collect(root, views);
            for (View view : views) if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) { list.performItemClick(null, i, i); System.out.println("tapped " + text); return; }
            }
        }
        View view = find(text, TextView.class);
        // Disabled views are reported instead of clicked.
        if (!view.isEnabled()) throw new Exception("disabled: " + label(view));
        view.performClick();
        System.out.println("tapped " + label(view));
    }

    private void show() {
        for (View root : roots()) {
            // Each root gets a header line: the activity's current page name, or "dialog".
            System.out.println(root == activity.getWindow().getDecorView() ? "--- " + activity.page : "--- dialog");
            List<View> views = new ArrayList<>(); collect(root, views);
            for (View view : views) { String text = label(view); if (text != null && !text.isEmpty()) System.out.println(text); }
        }
    }

    private void shot(String path) throws Exception {
        // The topmost root, a dialog if one shows, is drawn as a whole.
        View view = roots().get(0).getRootView();
        // Math.max keeps each side at least one pixel, because createBitmap rejects a zero size,
        // as a view not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + path);
    }

    /**
     * Answers the pending picker with a file URI for the path, registering a stream for that URI
     * so the activity's ContentResolver reads or writes the local file.
     */
    private void answer(String action, String path, boolean write) throws Exception {
        if (pending == null || !action.equals(pending.getAction())) throw new Exception("no pending " + action);
        Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
        // Opening the FileOutputStream here creates or empties the file before the app writes
        // anything.
        if (write) shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(path));
        else shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(path));
        // Cleared before the result is delivered, so each request is answered at most once.
        Intent request = pending; pending = null;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
