/*
 * Checks, under Robolectric, the rules that other code relies on. It covers how PushManager and
 * QuickActions vet paths, which tab BottomNavigationBar marks, when FirstRunSetup treats an
 * install as already set up, how WidgetOptions clamps and removes stored values, which
 * notifications NotificationPresenter lets through, and when MainActivity removes its startup
 * animation. Each test first writes the shared preferences directly, then calls the real code and
 * asserts on what it returns or shows.
 */
package ru.veltador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules that the jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application serves as the Context, so preferences written through it are the
     * ones the code under test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void onlyPlainSitePathsAreOpened() {
        assertEquals("/message/3?x=1", PushManager.safePath("/message/3?x=1"));
        // Each input here falls back to "/notifications": null, an absolute URL, a
        // protocol-relative "//" host, a backslash, a newline, and a 1001-character path.
        for (String unsafe : new String[]{null, "https://other.example/", "//other.example", "/a\\b", "/a\nb", "/" + "x".repeat(1000)})
            assertEquals("/notifications", PushManager.safePath(unsafe));
        assertFalse(QuickActions.isAllowedPath("/inbox?chat=other"));
        Intent intent = QuickActions.intent(app, "requests");
        // consume returns the mapped path once; the second call on the same intent gives null.
        assertEquals("/requests", QuickActions.consume(intent));
        assertNull(QuickActions.consume(intent));
        // An extra that names no known action maps to nothing.
        assertNull(QuickActions.consume(new Intent().putExtra(QuickActions.EXTRA, "unknown")));
    }

    @Test public void theBarSelectsTheTabOfThePathOrOfTheLoginsNext() {
        BottomNavigationBar bar = new BottomNavigationBar(app, path -> {});
        // The tab comes from the decoded next parameter, /listing/new?kind=goods, not from /login;
        // that selects child 3.
        bar.setLocation(Uri.parse(PushManager.BASE + "/login?next=/listing/new%3Fkind%3Dgoods"));
        assertTrue(bar.getChildAt(3).isSelected());
        bar.setLocation(Uri.parse(PushManager.BASE + "/account/settings"));
        assertTrue(bar.getChildAt(5).isSelected());
        bar.setLocation(Uri.parse(PushManager.BASE + "/help"));
        // A path that matches no tab leaves every child of PATHS unselected.
        for (int i = 0; i < BottomNavigationBar.PATHS.length; i++) assertFalse(bar.getChildAt(i).isSelected());
    }

    @Test public void existingInstallsSkipTheWizardAndFreshOnesKeepIt() {
        // A stored appearance preference is enough for migrateExisting to treat the install as
        // existing and mark setup done.
        app.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("dark", false).apply();
        FirstRunSetup.migrateExisting(app, "");
        assertTrue(FirstRunSetup.completed(app));
        // Both stores are cleared to look like a fresh install; neither an empty nor a non-empty
        // city argument then marks setup complete.
        FirstRunSetup.preferences(app).edit().clear().apply();
        app.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().clear().apply();
        FirstRunSetup.migrateExisting(app, "");
        FirstRunSetup.migrateExisting(app, "Тула");
        assertFalse(FirstRunSetup.completed(app));
        // In this state catalogUrl turns the site root into the plain /catalog page.
        assertEquals(PushManager.BASE + "/catalog", FirstRunSetup.catalogUrl(app, PushManager.BASE + "/"));
    }

    @Test public void storedWidgetOptionsAreClampedAndSlotsFitTheWidth() {
        // Keys take the form "<widget id>:<field>". The stored values are out of range: preset 9
        // clamps to 3, transparency 150 to 100, and an unknown second action falls back to
        // "favorites".
        WidgetOptions.prefs(app).edit().putInt("7:preset", 9).putInt("7:transparency", 150).putString("7:action1", "unknown").apply();
        WidgetOptions options = WidgetOptions.load(app, 7, 0);
        assertEquals(3, options.preset);
        assertEquals(100, options.transparency);
        assertEquals("favorites", options.actions[1]);
        // The preset limits the slots as well as the width: preset 3 at width 200 shows 3, while
        // default options at width 400 show only 2.
        assertEquals(3, QuickWidgetProvider.visibleCount(options, 200));
        assertEquals(2, QuickWidgetProvider.visibleCount(new WidgetOptions(0), 400));
        WidgetOptions.prefs(app).edit().putInt("70:preset", 1).apply();
        // Removing widget 7 must not touch widget 70's keys, although "70:" begins with "7".
        WidgetOptions.remove(app, 7);
        assertEquals(1, WidgetOptions.load(app, 70, 0).preset);
    }

    @Test public void aNotificationShowsOnceOnlyForItsAccountAndEnabledCategory() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only the support category is enabled, for account 5.
        PushManager.prefs(app).edit().putBoolean("enabled", true).putLong("uid", 5).putBoolean("support", true).commit();
        JSONObject item = new JSONObject().put("id", 1).put("category", "support").put("title", "Ответ").put("body", "Готово").put("path", "/inbox");
        NotificationPresenter.show(app, item, 5);
        // Of the four calls, only the first posts. The repeat of id 1 is dropped, account 6 is not
        // the stored uid, and the news category is not enabled.
        NotificationPresenter.show(app, item, 5);
        NotificationPresenter.show(app, item, 6);
        NotificationPresenter.show(app, new JSONObject(item.toString()).put("id", 2).put("category", "news"), 5);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test public void theStartupAnimationGivesWayAfterTwelveSecondsWithoutAMark() {
        // Setup is marked complete so that MainActivity starts without first-run setup.
        FirstRunSetup.preferences(app).edit().putBoolean("complete", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PullRefreshWebView web = Views.first(controller.get().getWindow().getDecorView(), PullRefreshWebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, PushManager.BASE + "/");
        // After 11 seconds the animation is still present; by 13 seconds in total it has been
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, Views.all(controller.get().getWindow().getDecorView(), StartupSplashView.class).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Views.all(controller.get().getWindow().getDecorView(), StartupSplashView.class).isEmpty());
    }
}
