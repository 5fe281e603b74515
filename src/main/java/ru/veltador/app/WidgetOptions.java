/*
 * Stores the settings of each home-screen widget in one private preferences file, with keys
 * prefixed by the widget id and a colon. load rebuilds an instance from those keys, clamps its
 * numbers and drops unknown actions. save writes every field back, and remove deletes all keys of
 * one id.
 */
package ru.veltador.app;

import android.content.Context;
import android.content.SharedPreferences;

final class WidgetOptions {
    static final String[] SIZES = {"2×1", "3×1", "4×1", "4×2"};
    static final int[] COUNTS = {2, 3, 4, 4};
    int preset;
    String[] actions;
    int transparency;
    int brandStyle;

    WidgetOptions(int preset) {
        // Clamping to 0..3 keeps preset a valid index into SIZES, COUNTS and WidgetPreview's width
        // table.
        this.preset = clamp(preset, 0, 3);
        transparency = 20;
        actions = defaults(this.preset);
    }

    static String[] defaults(int preset) {
        if (preset == 0) return new String[]{"messages", "search", "favorites", "subscriptions"};
        if (preset == 1) return new String[]{"messages", "favorites", "search", "subscriptions"};
        // Presets 2 and 3 share this order; all presets hold four actions, though COUNTS shows
        // fewer may be shown.
        return new String[]{"messages", "favorites", "subscriptions", "search"};
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("quick_widgets", Context.MODE_PRIVATE);
    }

    static WidgetOptions load(Context context, int id, int fallbackPreset) {
        SharedPreferences sp = prefs(context);
        String k = id + ":";
        WidgetOptions options = new WidgetOptions(sp.getInt(k + "preset", fallbackPreset));
        // Stored values are clamped again, so a bad value such as 150 reads back as 100.
        options.transparency = clamp(sp.getInt(k + "transparency", 20), 0, 100);
        options.brandStyle = clamp(sp.getInt(k + "brand_style", 0), 0, 1);
        for (int i = 0; i < 4; i++) {
            String action = sp.getString(k + "action" + i, options.actions[i]);
            // A stored action is kept only if QuickActions recognises it; otherwise the preset
            // default stays in that slot.
            if (QuickActions.index(action) >= 0) options.actions[i] = action;
        }
        return options;
    }

    void save(Context context, int id) {
        SharedPreferences.Editor e = prefs(context).edit();
        String k = id + ":";
        e.putInt(k + "preset", preset).putInt(k + "transparency", transparency).putInt(k + "brand_style", brandStyle);
        for (int i = 0; i < 4; i++) e.putString(k + "action" + i, actions[i]);
        e.apply();
    }

    static void remove(Context context, int id) {
        SharedPreferences.Editor e = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            // The colon stops id 1 from also removing keys of id 12, such as "12:preset".
            if (key.startsWith(id + ":")) e.remove(key);
        }
        e.apply();
    }
}
