/*
 * End-to-end tests of push notifications: the app's own classes talk to a Site started fresh for
 * each test over the network. Logging in means setting the cookie returned by site.logIn for
 * PushManager.BASE. Tests call Views.network after each step that reaches the site, then check the
 * site's records, the push preferences, posted notifications, scheduled jobs and started services.
 * The menu helper opens MainActivity only when needed and reuses it afterwards.
 */
package ru.veltador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import marketplace.Site;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The notification jobs end to end, through the app's classes against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences push = PushManager.prefs(app);
    private Site site;
    private ActivityController<MainActivity> main;

    /**
     * Each test starts with a new site, no cookies, the notification permission granted and setup
     * marked complete, so MainActivity opens without the wizard.
     */
    @Before public void setUp() throws Exception {
        site = Site.start();
        Views.freshPush();
        CookieManager.getInstance().removeAllCookies(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirstRunSetup.preferences(app).edit().putBoolean("complete", true).apply();
    }

    private void logIn(long user) { CookieManager.getInstance().setCookie(PushManager.BASE, site.logIn(user)); }

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Views.idle();
        return main.get();
    }

    /**
     * Also called with null to get the menu's labels without choosing an item.
     */
    private CharSequence[] menu(String item) throws Exception {
        CharSequence[] items = Views.menu(main == null ? open() : main.get(), item);
        Views.network();
        return items;
    }

    /**
     * Connects a logged-in user, with the callback failing the test on any error.
     */
    private void connect(long user) throws Exception {
        logIn(user);
        PushManager.connect(app, error -> assertNull(error));
        Views.network();
        Views.freshPush();
    }

    private NotificationManager notifications() { return app.getSystemService(NotificationManager.class); }
    private String device() { return push.getString("device", ""); }

    /**
     * Turning notifications on from the menu reports an outdated site, then a missing login, and
     * finally succeeds. Success registers the device for user 101, stores only the categories the
     * site enabled, schedules the job, shows and acknowledges the queued item and starts the live
     * service.
     */
    @Test public void turningOnFromTheMenuReportsEachErrorThenConnects() throws Exception {
        site.transport = "pull-v0";
        menu("Включить уведомления");
        // The transport is switched only after the first attempt, which has already produced the
        // update message checked next.
        site.transport = "direct-v1";
        assertEquals("Сначала обновите сайт до версии 1.66.", ShadowToast.getTextOfLatestToast());
        menu("Включить уведомления");
        assertEquals("Сначала войдите в аккаунт сайта.", ShadowToast.getTextOfLatestToast());

        logIn(101);
        site.setPreference(101, "messages", true);
        int id = site.queue(101, "messages", "Вопрос по объявлению", "Техника ещё продаётся?", "/message/9");
        menu("Включить уведомления");
        assertEquals("Уведомления включены", ShadowToast.getTextOfLatestToast());
        assertTrue(push.getBoolean("enabled", false));
        assertEquals(101, push.getLong("uid", 0));
        assertEquals(Long.valueOf(101), site.deviceUser(device()));
        assertTrue(push.getBoolean("messages", false));
        assertFalse(push.getBoolean("news", true));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(PushManager.JOB));
        assertFalse(site.queued(101).contains(id));
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(DirectNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A pending opt-in does nothing on a page load without login; after login the next page load
     * enables every category on both sides, clears the flag and turns live mode on.
     */
    @Test public void theWizardsOptInConnectsEveryCategoryOnceLoggedIn() throws Exception {
        FirstRunSetup.preferences(app).edit().putBoolean("notifications_pending", true).apply();
        MainActivity activity = open();
        PullRefreshWebView web = Views.first(activity.getWindow().getDecorView(), PullRefreshWebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, PushManager.BASE + "/");
        Views.network();
        assertTrue(FirstRunSetup.preferences(app).getBoolean("notifications_pending", false));
        logIn(102);
        shadowOf(web).getWebViewClient().onPageFinished(web, PushManager.BASE + "/login");
        Views.network();
        for (String category : PushManager.KEYS) {
            assertTrue(site.preference(102, category));
            assertTrue(push.getBoolean(category, false));
        }
        assertFalse(FirstRunSetup.preferences(app).getBoolean("notifications_pending", true));
        assertTrue(push.getBoolean("live_enabled", false));
    }

    /**
     * A poll shows only items from enabled categories but acknowledges muted ones as well; the
     * notification's intent opens its page.
     */
    @Test public void eachPollShowsEnabledItemsOnceAndAcknowledgesThem() throws Exception {
        site.setPreference(103, "messages", true);
        connect(103);
        int shown = site.queue(103, "messages", "Новое сообщение", "Здравствуйте", "/message/1");
        int muted = site.queue(103, "news", "Скидки", "Только сегодня", "/news");
        NotificationPollJob job = Robolectric.buildService(NotificationPollJob.class).create().get();
        assertTrue(job.onStartJob(null));
        Views.network();
        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("tb_messages", notification.getChannelId());
        assertFalse(site.queued(103).contains(shown));
        assertFalse(site.queued(103).contains(muted));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(PushManager.BASE + "/message/1", shadowOf(Views.first(activity.getWindow().getDecorView(), PullRefreshWebView.class)).getLastLoadedUrl());

        // An async poll and then the live service each deliver a new item; the loop waits up to
        // 100 × 50 ms, 5 s, for the site's queue to empty.
        Views.freshPush();
        site.queue(103, "messages", "Ещё одно", "Текст", "/message/2");
        PushManager.pollAsync(app);
        Views.network();
        assertEquals(2, shadowOf(notifications()).size());

        Views.freshPush();
        site.queue(103, "messages", "Третье", "Текст", "/message/3");
        push.edit().putBoolean("live_enabled", true).apply();
        ServiceController<DirectNotificationService> service = Robolectric.buildService(DirectNotificationService.class).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !site.queued(103).isEmpty(); i++) Thread.sleep(50);
        assertTrue(shadowOf(notifications()).getAllNotifications().stream().anyMatch(n -> "Третье".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        service.destroy();
    }

    /**
     * A poll with a stored uid that no longer matches, or with a wrong secret, turns push off
     * while poll still returns true; the second case also cancels the job.
     */
    @Test public void aPollForAnotherUserOrALostLoginStopsPush() throws Exception {
        connect(104);
        push.edit().putLong("uid", 999).commit();
        assertTrue(PushManager.poll(app));
        assertFalse(push.getBoolean("enabled", true));

        connect(104);
        push.edit().putString("secret", "forgotten").commit();
        assertTrue(PushManager.poll(app));
        assertFalse(push.getBoolean("enabled", true));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(PushManager.JOB));
    }

    /**
     * The foreground notification's "Отключить" action turns live mode off and stops the service.
     */
    @Test public void liveModeRunsInTheForegroundUntilItsActionStopsIt() throws Exception {
        connect(105);
        push.edit().putBoolean("live_enabled", true).apply();
        ServiceController<DirectNotificationService> service = Robolectric.buildService(DirectNotificationService.class).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Отключить", foreground.actions[0].title.toString());
        Intent stop = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(push.getBoolean("live_enabled", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        open();
        push.edit().putBoolean("live_enabled", true).apply();
        // A context that refuses foreground services makes start return false and store
        // live_error, which the menu then shows in its labels.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent intent) { throw new IllegalStateException("not allowed"); }
        };
        assertFalse(DirectNotificationService.start(refusing));
        String error = push.getString("live_error", null);
        assertNotNull(error);
        boolean shown = false;
        for (CharSequence item : menu(null)) shown |= item.toString().contains(error);
        assertTrue(shown);
    }

    /**
     * Turning off from the menu removes the device on the site and resets enabled and uid locally.
     */
    @Test public void turningOffFromTheMenuForgetsTheDevice() throws Exception {
        connect(106);
        String device = device();
        assertEquals(Long.valueOf(106), site.deviceUser(device));
        menu("Отключить уведомления");
        assertNull(site.deviceUser(device));
        assertFalse(push.getBoolean("enabled", true));
        assertEquals(0, push.getLong("uid", -1));
    }

    /**
     * Process start creates channels and the job only while push is enabled: one channel per
     * category key, plus a periodic job.
     */
    @Test public void processStartPreparesPushOnlyWhileEnabled() {
        new TechnoApplication() {{ attachBaseContext(app); }}.onCreate();
        assertTrue(shadowOf(notifications()).getNotificationChannels().isEmpty());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(PushManager.JOB));
        push.edit().putBoolean("enabled", true).apply();
        new TechnoApplication() {{ attachBaseContext(app); }}.onCreate();
        assertEquals(PushManager.KEYS.length, shadowOf(notifications()).getNotificationChannels().size());
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(PushManager.JOB).isPeriodic());
    }

    /**
     * Sync registers again once the site has forgotten the device and the stored registration is
     * two days old (2 × 86,400,000 ms), and it moves the device to a newly logged-in user.
     */
    @Test public void syncRegistersAgainForANewUserOrAnOldRegistration() throws Exception {
        connect(107);
        PushManager.request(app, "/android/notifications/disconnect", null, new JSONObject(), true);
        push.edit().putLong("registered", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        PushManager.sync(app, true);
        Views.network();
        assertEquals(Long.valueOf(107), site.deviceUser(device()));

        logIn(108);
        PushManager.sync(app, true);
        Views.network();
        assertEquals(Long.valueOf(108), site.deviceUser(device()));
        assertEquals(108, push.getLong("uid", 0));
    }
}
