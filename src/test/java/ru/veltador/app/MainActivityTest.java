/*
 * Robolectric tests that drive MainActivity through its view tree, found with the Views helpers.
 * Page loads, history changes, console messages and script callbacks are simulated by calling the
 * shadows' WebView clients directly. startCompleted marks setup complete before launch, while
 * start leaves the wizard in place. The controller field keeps the activity's lifecycle so tests
 * can pause, resume, send new intents or destroy it.
 */
package ru.veltador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context shares SharedPreferences with the activity, so preferences written
     * here are the ones the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /**
     * setup() runs the activity through create, start and resume; the controller is kept for later
     * lifecycle calls.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Views.idle();
        return controller.get();
    }

    private MainActivity startCompleted(Intent intent) {
        // Writes the completion flag before launch so the activity starts without the wizard.
        FirstRunSetup.preferences(context).edit().putBoolean("complete", true).apply();
        return start(intent);
    }

    private View screen() { return controller.get().getWindow().getDecorView(); }
    private PullRefreshWebView web() { return Views.first(screen(), PullRefreshWebView.class); }
    /**
     * Reads the URL the shadow last recorded for the main web view.
     */
    private String url() { return shadowOf(web()).getLastLoadedUrl(); }
    private BottomNavigationBar bar() { return Views.first(screen(), BottomNavigationBar.class); }

    /**
     * A first start with no intent loads the home page and shows both the animation and the
     * wizard, since there is no saved state and setup is not complete.
     */
    @Test public void freshInstallShowsSiteBarAnimationAndWizard() {
        start(null);
        assertEquals(PushManager.BASE + "/", url());
        assertTrue(bar().isShown());
        assertEquals(1, Views.all(screen(), StartupSplashView.class).size());
        assertNotNull(Views.text(screen(), "Где вы работаете?"));
    }

    /**
     * The xxhdpi qualifier sets the density to 3, so the menu button must be 144 px wide and its
     * FIT_CENTER image must fit inside the padded width.
     */
    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void tabsOpenTheirPagesAndPageChangesSelectTheTab() {
        startCompleted(null);
        ImageButton menu = Views.first(bar(), ImageButton.class);
        RectF image = new RectF(menu.getDrawable().getBounds());
        menu.getImageMatrix().mapRect(image);
        assertEquals(Math.round(48 * context.getResources().getDisplayMetrics().density), menu.getWidth());
        assertTrue(image.left >= 0 && image.right <= menu.getWidth() - menu.getPaddingLeft() - menu.getPaddingRight());
        // The place is stored after launch; the catalog tab still picks it up, because catalogUrl
        // is computed at click time and the URL carries city=.
        FirstRunSetup.preferences(context).edit().putString("city", "Тула").putString("region", "Тульская область").apply();
        bar().getChildAt(1).performClick();
        assertEquals(FirstRunSetup.catalogUrl(context, PushManager.BASE + "/"), url());
        assertTrue(url().contains("city="));
        bar().getChildAt(2).performClick();
        assertEquals(PushManager.BASE + "/favorites", url());
        // A history update to /inbox must select child 4 and clear the earlier selection of child
        // 2.
        shadowOf(web()).getWebViewClient().doUpdateVisitedHistory(web(), PushManager.BASE + "/inbox", false);
        assertTrue(bar().getChildAt(4).isSelected());
        assertFalse(bar().getChildAt(2).isSelected());
    }

    private WebView splashPage() { return Views.first(Views.first(screen(), StartupSplashView.class), WebView.class); }
    /**
     * The splash's chrome client treats the "tb-startup-finished" console message as the end of
     * the animation.
     */
    private void splashEnds() { shadowOf(splashPage()).getWebChromeClient().onConsoleMessage(new ConsoleMessage("tb-startup-finished", "", 1, ConsoleMessage.MessageLevel.LOG)); Views.idle(); }
    private void pageLoads() { shadowOf(web()).getWebViewClient().onPageFinished(web(), PushManager.BASE + "/"); Views.idle(); }

    @Test public void startupAnimationWaitsForThePageAndFollowsTheActivity() {
        startCompleted(null);
        WebView animation = splashPage();
        // Finishing the splash page must run its start script, and pause and resume must be
        // forwarded to the animation as scripts.
        assertEquals("tbStartupStart(false)", startedScript(animation));
        controller.pause();
        assertEquals("window.tbStartupPause&&tbStartupPause()", shadowOf(animation).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("tbStartupResume()", shadowOf(animation).getLastEvaluatedJavascript());
        // When the animation ends first, the splash stays and shows the waiting text; the page
        // load that follows removes it and destroys its web view.
        splashEnds();
        assertNotNull(Views.text(screen(), "Загружаем ТехноБиржу…"));
        pageLoads();
        assertTrue(Views.all(screen(), StartupSplashView.class).isEmpty());
        assertTrue(shadowOf(animation).wasDestroyCalled());

        // A second launch checks the reverse order: the page loads first, and the splash is
        // removed only when the animation ends.
        controller.destroy();
        startCompleted(null);
        pageLoads();
        assertEquals(1, Views.all(screen(), StartupSplashView.class).size());
        splashEnds();
        assertTrue(Views.all(screen(), StartupSplashView.class).isEmpty());
    }

    private String startedScript(WebView animation) {
        // Simulates the splash page finishing, which makes it evaluate its start script.
        shadowOf(animation).getWebViewClient().onPageFinished(animation, "https://startup.example/");
        return shadowOf(animation).getLastEvaluatedJavascript();
    }

    @Test public void pullingThePageDownShowsProgressAndReloads() {
        startCompleted(null);
        PullRefreshWebView web = web();
        // Robolectric gives a WebView no size of its own; a phone would.
        web.setRight(320);
        web.setBottom(400);
        ProgressBar progress = Views.first(screen(), ProgressBar.class);
        long now = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // The pull goes on only after the script evaluated on touch down answers "true".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // A 50 px drag shows partial progress, a drag to y 400 fills it to 100, and releasing
        // there hides the bar and reloads exactly once.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 60, 0));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getProgress() > 0);
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 400, 0));
        assertEquals(100, progress.getProgress());
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test public void wizardFindsTheNearestPlaceAfterThePermission() {
        MainActivity activity = start(null);
        Views.click(screen(), "Разрешить");
        assertEquals(FirstRunSetup.LOCATION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission is granted and a fresh network fix is set before the result is delivered,
        // so the wizard can find a place from it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(54.25);
        fix.setLongitude(37.55);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // A result of 0 is PERMISSION_GRANTED; the activity passes on only the request code.
        activity.onRequestPermissionsResult(FirstRunSetup.LOCATION_REQUEST, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        Views.idle();
        assertEquals("Тульская область", FirstRunSetup.preferences(context).getString("region", ""));
        // Back from the notifications step returns to it, and postponing both prompts completes
        // setup, removes the wizard and opens the catalog with region=.
        Views.click(screen(), "Напомнить позже");
        activity.onBackPressed();
        assertNotNull(Views.text(screen(), "Не пропускайте сообщения"));
        Views.click(screen(), "Напомнить позже");
        Views.click(screen(), "Позже");
        assertTrue(FirstRunSetup.completed(context));
        assertTrue(Views.all(screen(), ScrollView.class).isEmpty());
        assertEquals(FirstRunSetup.catalogUrl(context, PushManager.BASE + "/"), url());
        assertTrue(url().contains("region="));
    }

    @Test public void wizardTakesAManualPlaceThenTheOptIns() {
        start(null);
        Views.click(screen(), "Указать своё местоположение");
        AutoCompleteTextView field = Views.first(screen(), AutoCompleteTextView.class);
        // A one-letter place is refused with a field error, and back from the manual form returns
        // to the first step.
        field.setText("К");
        Views.click(screen(), "Продолжить");
        assertNotNull(field.getError());
        controller.get().onBackPressed();
        assertNotNull(Views.text(screen(), "Где вы работаете?"));
        Views.click(screen(), "Указать своё местоположение");
        field = Views.first(screen(), AutoCompleteTextView.class);
        field.setText("Кировск");
        Views.click(screen(), "Продолжить");
        assertEquals("Кировск", FirstRunSetup.preferences(context).getString("city", ""));
        // A place typed by hand with no known region is stored with an empty region.
        assertEquals("", FirstRunSetup.preferences(context).getString("region", null));
        MainActivity activity = controller.get();
        Views.click(screen(), "Включить уведомления");
        // Granting notifications only marks the opt-in as pending; connecting happens later, from
        // the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(FirstRunSetup.NOTIFICATIONS_REQUEST, new String[0], new int[0]);
        assertTrue(FirstRunSetup.preferences(context).getBoolean("notifications_pending", false));
        Views.click(screen(), "Разрешить доступ к контактам");
        assertEquals(FirstRunSetup.CONTACTS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The contacts request is answered without a grant, so contacts_opt_in is stored as false
        // and setup still completes.
        activity.onRequestPermissionsResult(FirstRunSetup.CONTACTS_REQUEST, new String[0], new int[0]);
        Views.idle();
        assertFalse(FirstRunSetup.preferences(context).getBoolean("contacts_opt_in", true));
        assertTrue(FirstRunSetup.completed(context));
    }

    /**
     * Opening the picker from the menu and going back with the same place keeps the favorites
     * page; entering a new place sets its region and opens the catalog.
     */
    @Test public void thePlaceChangedFromTheMenuOpensTheCatalog() {
        startCompleted(null);
        FirstRunSetup.preferences(context).edit().putString("city", "Пермь").putString("region", "Пермский край").apply();
        bar().getChildAt(2).performClick();
        Views.menu(controller.get(), "Населённый пункт: Пермь");
        controller.get().onBackPressed();
        assertTrue(Views.all(screen(), ScrollView.class).isEmpty());
        assertEquals(PushManager.BASE + "/favorites", url());
        Views.menu(controller.get(), "Населённый пункт: Пермь");
        Views.click(screen(), "Указать своё местоположение");
        Views.first(screen(), AutoCompleteTextView.class).setText("Тула");
        Views.click(screen(), "Продолжить");
        assertEquals("Тульская область", FirstRunSetup.preferences(context).getString("region", ""));
        assertTrue(Views.all(screen(), ScrollView.class).isEmpty());
        assertEquals(FirstRunSetup.catalogUrl(context, PushManager.BASE + "/"), url());
    }

    /**
     * Quick actions navigate both on start and through onNewIntent; "support" maps to the inbox
     * support chat path.
     */
    @Test public void quickActionsOpenTheirPageOnStartAndOnNewIntent() {
        startCompleted(QuickActions.intent(context, "favorites"));
        assertEquals(PushManager.BASE + "/favorites", url());
        controller.newIntent(QuickActions.intent(context, "support"));
        assertEquals(PushManager.BASE + "/inbox?chat=support", url());
    }

    /**
     * A notification for the stored uid 42 opens its page; one for uid 7 only shows its preview
     * and leaves the loaded URL on /message/5.
     */
    @Test public void aNotificationOpensOnlyForTheStoredAccount() {
        PushManager.prefs(context).edit().putLong("uid", 42).apply();
        startCompleted(new Intent(context, MainActivity.class).putExtra("push_path", "/message/5").putExtra("push_uid", 42L));
        assertEquals(PushManager.BASE + "/message/5", url());
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("push_path", "/message/6").putExtra("push_uid", 7L)
                .putExtra("preview_title", "Новое сообщение").putExtra("preview_body", "Здравствуйте"));
        Views.idle();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Новое сообщение", shadowOf(preview).getTitle().toString());
        assertEquals("Здравствуйте", shadowOf(preview).getMessage().toString());
        assertEquals(PushManager.BASE + "/message/5", url());
    }

    @Test public void thePageReportsUnreadMessagesToTheBar() throws Exception {
        startCompleted(null);
        Object bridge = shadowOf(web()).getJavascriptInterface("TechnoApp");
        // The bridge is called by reflection, as the page would; a count of 120 is shown as "99+",
        // while the content description keeps the exact numbers.
        bridge.getClass().getMethod("setUnread", int.class, int.class).invoke(bridge, 120, 3);
        Views.idle();
        assertNotNull(Views.text(bar(), "99+"));
        assertEquals("Сообщения: 120 непрочитанных, чатов: 3", bar().getChildAt(4).getContentDescription());
    }

    /**
     * A theme switch must keep the page and the completed setup, change the bar from white to the
     * dark color, and leave no dialog showing.
     */
    @Test public void appearanceSwitchesFromTheMenuOnTheSamePage() {
        startCompleted(new Intent(context, MainActivity.class).putExtra("push_path", "/message/6").putExtra("push_uid", 7L)
                .putExtra("preview_title", "Новое сообщение").putExtra("preview_body", "Здравствуйте"));
        // The start intent is for another account, so its preview dialog appears and is closed
        // before the menu is used.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        bar().getChildAt(2).performClick();
        shadowOf(web()).pushEntryToHistory(url()); // the page loads, as a real WebView records it
        assertEquals(0xffffffff, ((ColorDrawable) bar().getBackground()).getColor());
        Views.menu(controller.get(), "Тёмная тема");
        assertTrue(context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("dark", false));
        assertEquals(0xff172534, ((ColorDrawable) bar().getBackground()).getColor());
        assertTrue(FirstRunSetup.completed(context));
        assertEquals(PushManager.BASE + "/favorites", url());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
