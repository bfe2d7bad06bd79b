package es.miberex.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidkeystore.AndroidKeyStoreProvider;

/** Test helper: starts the app and works its visible views, the topmost dialog first, as a person would. */
final class Ui {
    static EntryActivity start() {
        AndroidKeyStoreProvider.install();
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static List<View> views(EntryActivity activity) {
        List<View> out = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) collect(dialogs.get(i).getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static void tap(EntryActivity activity, String text) {
        for (View view : views(activity))
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().startsWith(text)) { view.performClick(); ShadowLooper.idleMainLooper(); return; }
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
        for (View view : views(activity)) if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        return false;
    }
}
