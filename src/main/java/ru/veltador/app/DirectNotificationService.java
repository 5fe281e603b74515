/*
 * Keeps notification polling running inside a foreground service while both the "enabled" and
 * "live_enabled" preferences are on. start launches it from elsewhere, and onStartCommand shows an
 * ongoing notification with a Disable action that sends STOP back to this service. The receive
 * loop runs on one scheduled worker thread and calls PushManager.poll again after a delay that
 * grows after failures. It stops the service once the preferences no longer allow it. When the
 * platform refuses to start, the reason is saved under "live_error" for the app to show.
 */
package ru.veltador.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DirectNotificationService extends Service {
    private static final int ID = 7301;
    static final String STOP = "ru.veltador.app.STOP_DIRECT_NOTIFICATIONS";
    /**
     * A single thread means poll calls never overlap; shutdownNow in onDestroy ends the loop.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counts consecutive failed polls, capped at 3, and sets the retry backoff.
     */
    private int failures;
    /**
     * Guards against starting a second receive loop when onStartCommand runs again for a service
     * that is already started.
     */
    private boolean running;

    static boolean start(Context context) {
        // Returns false without starting unless both the "enabled" and "live_enabled" preferences
        // are on.
        if (!PushManager.prefs(context).getBoolean("enabled", false) || !PushManager.prefs(context).getBoolean("live_enabled", false)) return false;
        try {
            context.startForegroundService(new Intent(context, DirectNotificationService.class));
            // A successful start clears any earlier "live_error" message.
            PushManager.prefs(context).edit().remove("live_error").apply(); return true;
        }
        catch (RuntimeException error) { PushManager.prefs(context).edit().putString("live_error", "Android запретил запуск. Откройте приложение и включите режим повторно.").apply(); return false; }
    }

    private boolean enabled() {
        // Beyond the two switches, the service also needs a nonzero stored user id.
        return PushManager.prefs(this).getBoolean("enabled", false) && PushManager.prefs(this).getBoolean("live_enabled", false) && PushManager.prefs(this).getLong("uid", 0) != 0;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts may deliver a null intent, hence the null check. A STOP from the
        // notification action turns the feature off so the service does not come back.
        if (intent != null && STOP.equals(intent.getAction())) {
            PushManager.prefs(this).edit().putBoolean("live_enabled", false).apply();
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY;
        }
        if (!enabled()) { stopSelf(); return START_NOT_STICKY; }
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("tb_background", "Фоновое получение уведомлений", NotificationManager.IMPORTANCE_LOW));
        long uid = PushManager.prefs(this).getLong("uid", 0);
        // Tapping the notification opens the push settings screen for the stored user id.
        PendingIntent open = PendingIntent.getActivity(this, ID, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("push_uid", uid).putExtra("push_path", "/push/settings"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, ID, new Intent(this, DirectNotificationService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "tb_background").setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Получение уведомлений").setContentText("ТехноБиржа · фоновый режим включён").setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "Отключить", stop).build()).build();
        try {
            // From API 34 the foreground start must name a service type, here special use.
            if (Build.VERSION.SDK_INT >= 34) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(ID, notification);
        } catch (RuntimeException error) {
            // If the foreground start is refused, the feature is switched off and the reason
            // saved, so a sticky restart cannot keep failing.
            PushManager.prefs(this).edit().putBoolean("live_enabled", false).putString("live_error", "Android запретил фоновую службу. Проверьте разрешения приложения.").apply(); stopSelf(); return START_NOT_STICKY;
        }
        if (!running) { running = true; worker.execute(this::receive); }
        return START_STICKY;
    }

    private void receive() {
        if (!enabled()) { stopSelf(); return; }
        // The enabled check runs both before and after the poll, since the preferences can change
        // while the poll is running.
        boolean connected = PushManager.poll(this);
        failures = connected ? 0 : Math.min(failures + 1, 3);
        if (!enabled()) { stopSelf(); return; }
        // Delay is 60 seconds after success, and min(300, 60 × 2^failures) after failure: 120,
        // then 240, then capped at 300 from the third failure on.
        long delay = connected ? 60L : Math.min(300L, 60L * (1L << failures));
        // After onDestroy the executor is shut down and schedule throws. That rejection is ignored
        // so the loop simply ends.
        if (!worker.isShutdown()) try { worker.schedule(this::receive, delay, TimeUnit.SECONDS); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * shutdownNow interrupts a poll in progress and drops the pending reschedule.
     */
    @Override public void onDestroy() { worker.shutdownNow(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
