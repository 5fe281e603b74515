/*
 * Manages the phone's link to the site's notification API. connect checks the site's config, can
 * enable every category through the settings form, registers a device id and secret, stores the
 * user id and category switches, then schedules a periodic job and polls once. Unsigned requests
 * share the WebView's cookies, while poll, ack and disconnect sign with the stored device
 * credentials. Work runs on the single-threaded IO executor, so queued tasks run in order. stop
 * bumps connectionEpoch under CONNECTION_LOCK, making a connect in flight give up before
 * re-enabling.
 */
package ru.veltador.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushManager {
    static final String BASE = "https://www.marketplace.example";
    static final int JOB = 6606;
    /**
     * KEYS and NAMES are parallel; each key also serves as a preference name and a settings form
     * field.
     */
    static final String[] KEYS = {"messages", "listings", "support", "important", "activity", "news"};
    static final String[] NAMES = {"Сообщения", "Объявления по подпискам", "Ответы поддержки", "Важные сообщения сайта", "Заявки и отзывы", "Новости и акции"};
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Object CONNECTION_LOCK = new Object();
    private static final AtomicLong connectionEpoch = new AtomicLong();
    /**
     * syncing and lastSync throttle sync; lastPollAttempt is touched only inside the synchronized
     * poll.
     */
    private static volatile boolean syncing; private static volatile long lastSync; private static long lastPollAttempt;
    interface Result { void done(String error); }
    /**
     * Thrown on HTTP 401 so callers can tell a logged-out account from other failures.
     */
    static final class LoginRequired extends IOException {}
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("direct-notifications", Context.MODE_PRIVATE); }

    /**
     * Channel ids take a tb_ prefix, e.g. tb_messages.
     */
    static void channels(Context c) { NotificationManager m = c.getSystemService(NotificationManager.class); for (int i = 0; i < KEYS.length; i++) m.createNotificationChannel(new NotificationChannel("tb_" + KEYS[i], NAMES[i], NotificationManager.IMPORTANCE_DEFAULT)); }
    /**
     * Does nothing while disabled; the persisted 15-minute job is scheduled only if none is
     * pending, so repeated calls keep its period.
     */
    static void bootstrap(Context c) { if (!prefs(c).getBoolean("enabled", false)) return; channels(c); JobScheduler s = c.getSystemService(JobScheduler.class); if (s.getPendingJob(JOB) == null) s.schedule(new JobInfo.Builder(JOB, new ComponentName(c, NotificationPollJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60 * 1000).build()); }

    /**
     * Returns the parsed body of a 200 response. Giving fields or body makes it a POST, body
     * winning as JSON; otherwise GET. signed sends device headers instead of WebView cookies.
     */
    static JSONObject request(Context c, String path, Map<String,String> fields, JSONObject body, boolean signed) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection(); con.setConnectTimeout(10000); con.setReadTimeout(10000); con.setInstanceFollowRedirects(false); con.setRequestProperty("Accept", "application/json");
        if (signed) { con.setRequestProperty("X-TB-Device", prefs(c).getString("device", "")); con.setRequestProperty("Authorization", "Bearer " + prefs(c).getString("secret", "")); }
        else { String cookie = CookieManager.getInstance().getCookie(BASE); if (cookie != null) con.setRequestProperty("Cookie", cookie); }
        try {
            if (fields != null || body != null) {
                con.setRequestMethod("POST"); con.setDoOutput(true); String payload;
                if (body != null) { payload = body.toString(); con.setRequestProperty("Content-Type", "application/json"); }
                else { StringBuilder b = new StringBuilder(); for (Map.Entry<String, String> e : fields.entrySet()) { if (b.length() > 0) b.append('&'); b.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")); } payload = b.toString(); con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); }
                try (OutputStream out = con.getOutputStream()) { out.write(payload.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = con.getResponseCode();
            // Cookies from unsigned responses go back into the WebView cookie store, keeping the
            // web session in step.
            if (!signed) for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String v : h.getValue()) CookieManager.getInstance().setCookie(BASE, v);
            if (code == 401) throw new LoginRequired();
            // The settings form answers with a redirect to itself instead of JSON; that case
            // counts as success with an empty object.
            if (code == 302 && fields != null && "/push/settings".equals(path) && "/push/settings".equals(con.getHeaderField("Location"))) return new JSONObject();
            if (code != 200) throw new IOException("HTTP " + code);
            // Bodies over 128 KiB (131072 bytes) fail with IOException before parsing.
            try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int n, size = 0; while ((n = in.read(buffer)) != -1) { size += n; if (size > 128 * 1024) throw new IOException(); out.write(buffer, 0, n); } return new JSONObject(out.toString("UTF-8")); }
        } finally { con.disconnect(); }
    }
    static void account(Context c, JSONObject session) throws Exception {
        // Switching to another user clears all shown notifications.
        long uid = session.getLong("user_id"); if (uid != prefs(c).getLong("uid", 0)) c.getSystemService(NotificationManager.class).cancelAll();
        // Categories missing from the session preferences are stored as off; commit writes
        // synchronously.
        SharedPreferences.Editor edit = prefs(c).edit().putLong("uid", uid); JSONObject p = session.getJSONObject("preferences"); for (String k : KEYS) edit.putBoolean(k, p.optBoolean(k, false)); edit.commit();
    }
    static Map<String,String> binding(Context c, JSONObject session, boolean reset) {
        // Credentials are made once and reused: a 32-byte random secret as 64 hex chars and a UUID
        // without dashes as 32 chars.
        SharedPreferences p = prefs(c); String device = p.getString("device", null), secret = p.getString("secret", null); if (device == null || secret == null) { byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw); StringBuilder hex = new StringBuilder(); for (byte b : raw) hex.append(String.format(Locale.ROOT, "%02x", b & 255)); secret = hex.toString(); device = UUID.randomUUID().toString().replace("-", ""); p.edit().putString("device", device).putString("secret", secret).commit(); }
        // reset=yes is sent only by connect.
        Map<String,String> values = new HashMap<>(); values.put("_csrf_token", session.optString("csrf")); values.put("device_id", device); values.put("device_secret", secret); values.put("protocol", "direct-v1"); if (reset) values.put("reset", "yes"); return values;
    }
    static void connect(Context c, Result result) { connect(c, false, result); }
    static void connectAll(Context c, Result result) { connect(c, true, result); }
    /**
     * The epoch is read before queueing, so a stop while this task waits or runs ends it with a
     * cancellation message.
     */
    private static void connect(Context c, boolean enableAll, Result result) { Context app = c.getApplicationContext(); long epoch = connectionEpoch.get(); IO.execute(() -> { try {
        // A config without the direct-v1 transport is refused before anything is registered.
        JSONObject config = request(app, "/android/push/config", null, null, false); if (!"direct-v1".equals(config.optString("transport"))) { result.done("Сначала обновите сайт до версии 1.66."); return; } JSONObject session = request(app, "/android/push/session", null, null, false);
        // Posts every category as on with the session's CSRF token, then reloads the session so
        // account stores the new switches.
        if (enableAll) { Map<String,String> all = new HashMap<>(); all.put("_csrf_token", session.getString("csrf")); for (String k : KEYS) all.put(k, "on"); request(app, "/push/settings", all, null, false); session = request(app, "/android/push/session", null, null, false); }
        // The epoch check and the enabled write share stop's lock, so stop cannot slip between
        // them.
        request(app, "/android/push/register", binding(app, session, true), null, false); synchronized (CONNECTION_LOCK) { if (epoch != connectionEpoch.get()) { result.done("Подключение отменено."); return; } account(app, session); prefs(app).edit().putBoolean("enabled", true).putLong("registered", System.currentTimeMillis()).commit(); }
        bootstrap(app); poll(app); result.done(null);
    } catch (LoginRequired e) { result.done("Сначала войдите в аккаунт сайта."); } catch (Exception e) { result.done("Не удалось подключить телефон. Проверьте интернет и установку обновления сайта 1.66."); } }); }
    /**
     * Runs at most once per 30 s unless forced, never during another sync or while disabled.
     * Re-registers when the user changed or the last registration is over 24 h (86,400,000 ms)
     * old. A 401 turns notifications off; other errors are ignored.
     */
    static void sync(Context c, boolean force) { Context app = c.getApplicationContext(); if (!prefs(app).getBoolean("enabled", false) || syncing) return; if (!force && System.currentTimeMillis() - lastSync < 30000) return; syncing = true; lastSync = System.currentTimeMillis(); IO.execute(() -> { try { JSONObject session = request(app, "/android/push/session", null, null, false); if (session.getLong("user_id") != prefs(app).getLong("uid", 0) || System.currentTimeMillis() - prefs(app).getLong("registered", 0) > 86_400_000L) { request(app, "/android/push/register", binding(app, session, false), null, false); prefs(app).edit().putLong("registered", System.currentTimeMillis()).commit(); } if (prefs(app).getBoolean("enabled", false)) { account(app, session); bootstrap(app); } } catch (LoginRequired e) { stop(app); } catch (Exception ignored) {} finally { syncing = false; } }); }
    /**
     * The epoch bump cancels pending connects, and uid 0 makes poll skip.
     */
    static void stop(Context c) { synchronized (CONNECTION_LOCK) { connectionEpoch.incrementAndGet(); c.stopService(new Intent(c, DirectNotificationService.class)); prefs(c).edit().putBoolean("live_enabled", false).putBoolean("enabled", false).putLong("uid", 0).commit(); c.getSystemService(JobScheduler.class).cancel(JOB); c.getSystemService(NotificationManager.class).cancelAll(); } }
    /**
     * Local state is cleared before the server is told, so the device is off even if the request
     * fails; result always gets null.
     */
    static void disconnect(Context c, Result result) { Context app = c.getApplicationContext(); stop(app); IO.execute(() -> { try { request(app, "/android/notifications/disconnect", null, new JSONObject(), true); } catch (Exception ignored) {} result.done(null); }); }
    static void pollAsync(Context c) { if (prefs(c).getBoolean("enabled", false)) IO.execute(() -> poll(c.getApplicationContext())); }

    /**
     * Returns false only when a request fails with something other than 401; skipped, throttled or
     * stopping runs return true.
     */
    static synchronized boolean poll(Context c) {
        // Attempts under 25 s apart are skipped; elapsed realtime ignores wall-clock changes.
        SharedPreferences prefs = prefs(c); if (!prefs.getBoolean("enabled", false) || prefs.getLong("uid", 0) == 0) return true; long now = SystemClock.elapsedRealtime(); if (lastPollAttempt != 0 && now - lastPollAttempt < 25_000) return true; lastPollAttempt = now; long expectedUid = prefs.getLong("uid", 0);
        // Enabled and uid are rechecked after the request and before each item, so a stop, account
        // switch or thread interrupt halts delivery; a response for another user stops everything.
        // Only shown ids are acknowledged, and not if the state changed meanwhile.
        try { JSONObject result = request(c, "/android/notifications/poll", null, null, true); if (!prefs.getBoolean("enabled", false) || prefs.getLong("uid", 0) != expectedUid) return true; if (result.getLong("user_id") != expectedUid) { stop(c); return true; } account(c, result); JSONArray items = result.getJSONArray("items"); JSONArray ids = new JSONArray(); for (int i = 0; i < items.length() && prefs.getBoolean("enabled", false) && prefs.getLong("uid", 0) == expectedUid && !Thread.currentThread().isInterrupted(); i++) { JSONObject item = items.getJSONObject(i); NotificationPresenter.show(c, item, expectedUid); ids.put(item.getInt("id")); } if (ids.length() > 0 && prefs.getBoolean("enabled", false) && prefs.getLong("uid", 0) == expectedUid) request(c, "/android/notifications/ack", null, new JSONObject().put("ids", ids), true); prefs.edit().putLong("last_poll_at", System.currentTimeMillis()).putBoolean("last_poll_ok", true).apply(); return true; }
        catch (LoginRequired e) { stop(c); return true; } catch (Exception e) { prefs.edit().putBoolean("last_poll_ok", false).apply(); return false; }
    }

    /**
     * Keeps only a site-relative path starting with one slash, with no backslash or control
     * character, and at most 1000 chars; anything else, e.g. //host/x or null, becomes
     * /notifications.
     */
    static String safePath(String value) { if (value == null || !value.startsWith("/") || value.startsWith("//") || value.contains("\\") || value.length() > 1000) return "/notifications"; for (char ch : value.toCharArray()) if (ch < 32) return "/notifications"; return value; }
}
