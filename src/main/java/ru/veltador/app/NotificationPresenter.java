/*
 * Shows one notification from an item object for the given user, or silently drops it. Several
 * checks must pass first: push and the item's category are enabled, the user id matches the stored
 * one, permission is granted and the system allows notifications. Items already shown are
 * remembered as "uid:id" keys in a "seen" set stored in the preferences. That set stops repeats
 * and is trimmed to 200 entries.
 */
package ru.veltador.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class NotificationPresenter {
    static void show(Context source, JSONObject item, long requestedUid) throws Exception {
        Context context = source.getApplicationContext(); SharedPreferences prefs = PushManager.prefs(context);
        // The dedup key also serves as notification id and PendingIntent request code through its
        // hash, so the same uid and id always map to the same slot.
        String category = item.getString("category"), key = requestedUid + ":" + item.getInt("id");
        // The category must be in PushManager.KEYS and switched on by its own boolean preference.
        // A zero or mismatched user id drops the item.
        if (!prefs.getBoolean("enabled", false) || requestedUid == 0 || requestedUid != prefs.getLong("uid", 0) || !Arrays.asList(PushManager.KEYS).contains(category) || !prefs.getBoolean(category, false)) return;
        // From API 33, posting needs the runtime notification permission.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        // PushManager.channels runs before posting to the "tb_" + category channel.
        PushManager.channels(context);
        // The stored set is copied because the set returned by getStringSet must not be modified.
        Set<String> seen = new LinkedHashSet<>(prefs.getStringSet("seen", Collections.emptySet()));
        if (seen.contains(key)) return;
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("push_path", PushManager.safePath(item.optString("path"))).putExtra("push_uid", requestedUid)
            .putExtra("preview_category", category).putExtra("preview_title", item.getString("title")).putExtra("preview_body", item.getString("body"));
        PendingIntent pending = PendingIntent.getActivity(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The lock-screen public version hides the title and body behind generic text.
        Notification notification = new Notification.Builder(context, "tb_" + category).setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(item.getString("title")).setContentText(item.getString("body")).setContentIntent(pending)
            .setAutoCancel(true).setStyle(new Notification.BigTextStyle().bigText(item.getString("body")))
            .setPublicVersion(new Notification.Builder(context, "tb_" + category).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("ТехноБиржа").setContentText("Новое уведомление").build())
            .setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true).build();
        manager.notify(key.hashCode(), notification); seen.add(key);
        while (seen.size() > 200) seen.remove(seen.iterator().next());
        // commit writes synchronously, so the updated seen set is saved before the method returns.
        prefs.edit().putStringSet("seen", seen).commit();
    }
}
