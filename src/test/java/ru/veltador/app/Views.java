package ru.veltador.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: views found in a tree as a person sees them, and the app's background work waited for. */
final class Views {
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static <T extends View> T first(View root, Class<T> type) { return all(root, type).get(0); }

    /** The shown text view with this text, or null. */
    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) if (view.isShown() && text.contentEquals(view.getText())) return view;
        return null;
    }

    static void click(View root, String text) { text(root, text).performClick(); idle(); }

    /** Opens the app menu and chooses the item that starts with this text, if any; returns the items. */
    static CharSequence[] menu(Activity activity, String item) {
        first(activity.getWindow().getDecorView(), ImageButton.class).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) if (item != null && items[i].toString().startsWith(item)) shadowOf(dialog).clickOnItem(i);
        idle();
        return items;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for PushManager's network thread, then runs what it posted to the UI thread. */
    static void network() throws Exception {
        PushManager.IO.submit(() -> {}).get();
        idle();
    }

    /** PushManager's throttles are process-wide; each test starts with none. */
    static void freshPush() throws Exception {
        for (String name : new String[]{"lastPollAttempt", "lastSync"}) {
            Field field = PushManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0);
        }
    }
}
