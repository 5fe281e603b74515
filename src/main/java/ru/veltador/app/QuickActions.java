/*
 * Maps shortcut keys to fixed in-app paths and builds and reads the launch intents carrying them.
 * KEYS, LABELS, PATHS and ICONS are parallel arrays sharing one index.
 */
package ru.veltador.app;

import android.content.Context;
import android.content.Intent;

final class QuickActions {
    static final String EXTRA = "quick_action";
    static final String[] KEYS = {"messages", "favorites", "subscriptions", "search", "add", "profile", "requests", "support"};
    static final String[] LABELS = {"Сообщения", "Избранное", "Подписки", "Поиск", "Добавить", "Профиль", "Заявки", "Поддержка"};
    private static final String[] PATHS = {"/inbox", "/favorites", "/saved-searches", "/catalog", "/listing/new", "/dashboard", "/requests", "/inbox?chat=support"};
    static final int[] ICONS = {R.drawable.quick_messages, R.drawable.quick_favorites, R.drawable.quick_subscriptions, R.drawable.quick_search, R.drawable.quick_add, R.drawable.quick_profile, R.drawable.quick_requests, R.drawable.quick_support};

    static int index(String key) { for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i; return -1; }
    /**
     * An unknown or null key gives null.
     */
    static String path(String key) { int i = index(key); return i < 0 ? null : PATHS[i]; }
    /**
     * Exact match only, so /inbox?chat=other is refused.
     */
    static boolean isAllowedPath(String path) { if (path == null) return false; for (String allowed : PATHS) if (allowed.equals(path)) return true; return false; }

    static Intent intent(Context context, String key) {
        // The key in the action keeps intents for different keys distinct under
        // Intent.filterEquals, which ignores extras.
        return new Intent(context, MainActivity.class).setAction("ru.veltador.app.QUICK." + key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA, key);
    }

    static String consume(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA)) return null;
        String key = intent.getStringExtra(EXTRA);
        // Removing the extra makes a second consume of the same intent return null.
        intent.removeExtra(EXTRA);
        return path(key);
    }
}
