/*
 * Builds the main screen in code: a FrameLayout holds a vertical column with the web view above
 * the bottom bar, a progress strip along its top edge, and, when present, the wizard and then the
 * splash stacked over them. The web view client drives shared state, because each finished page
 * sets pageLoaded, tries to remove the splash, syncs push and retries a pending notification
 * opt-in. The splash goes away only when both its animation has ended and the page has loaded,
 * whichever happens second. Start intents and later intents both pass through handle(), and the
 * app menu is rebuilt from preferences each time it opens.
 */
package ru.veltador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the site in a PullRefreshWebView above the BottomNavigationBar, with the startup
 * animation and the first-run wizard over them, and the app menu.
 */
public class MainActivity extends Activity {
    private FrameLayout root;
    private PullRefreshWebView web;
    private BottomNavigationBar bar;
    private StartupSplashView splash;
    private FirstRunSetup setup;
    /**
     * dark is read once per activity instance, so changing the theme goes through recreate();
     * pageLoaded and splashDone are the two conditions for dismissSplash(), and connecting blocks
     * a second connectAll while one is still outstanding.
     */
    private boolean dark, pageLoaded, splashDone, connecting;

    /** The page reports its unread counters here, as window.TechnoApp.setUnread(messages, chats). */
    public final class PageBridge {
        /**
         * JavaScript interface methods are not called on the UI thread, so the bar update is
         * posted with runOnUiThread.
         */
        @JavascriptInterface public void setUnread(int messages, int chats) { runOnUiThread(() -> bar.setUnreadMessages(messages, chats)); }
    }

    @Override protected void onCreate(Bundle state) {
        // The system night mode only sets the default; a stored "dark" choice in the appearance
        // preferences wins over it.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        dark = getSharedPreferences("appearance", MODE_PRIVATE).getBoolean("dark", night);
        // The theme has to be set before super.onCreate and before any view exists, or the views
        // would not use it.
        setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(state);
        root = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        web = new PullRefreshWebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new PageBridge(), "TechnoApp");
        web.setWebViewClient(new WebViewClient() {
            // Called for every history change, including in-page navigation, so the selected tab
            // follows the page rather than the last tap.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { bar.setLocation(Uri.parse(url)); }
            // This runs on every finished page, not only the first, which lets a pending opt-in
            // retry after the user logs in on a later page.
            @Override public void onPageFinished(WebView view, String url) { pageLoaded = true; dismissSplash(); PushManager.sync(MainActivity.this, false); connectPending(); }
        });
        ProgressBar refresh = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        refresh.setMax(100);
        refresh.setVisibility(ProgressBar.GONE);
        web.setRefreshListener(new PullRefreshWebView.Listener() {
            // The listener reports the pull as a fraction; 0.5 becomes 50 out of the bar's maximum
            // of 100.
            @Override public void progress(float value) { refresh.setVisibility(ProgressBar.VISIBLE); refresh.setProgress(Math.round(value * 100)); }
            @Override public void finish(boolean reload) { refresh.setVisibility(ProgressBar.GONE); if (reload) web.reload(); }
        });
        // Tapping a tab passes its path to open(), which treats /catalog as a special case.
        bar = new BottomNavigationBar(this, this::open);
        bar.setDark(dark);
        ImageButton menu = new ImageButton(this);
        menu.setImageResource(R.drawable.nav_menu);
        menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menu.setBackground(null);
        menu.setContentDescription("Меню приложения");
        menu.setOnClickListener(v -> showMenu());
        // The menu button is 48 dp wide; at a density of 3 that is 144 px.
        bar.addView(menu, new LinearLayout.LayoutParams(Math.round(48 * getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.MATCH_PARENT));
        // A height of 0 with weight 1 gives the web view whatever height the bar leaves free.
        column.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(column);
        root.addView(refresh, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Insets pad the column and are also passed to the wizard; the progress strip and splash,
        // which are direct children of root, get no padding.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            column.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            if (setup != null) setup.applyInsets(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(root);
        FirstRunSetup.migrateExisting(this, FirstRunSetup.preferences(this).getString("city", ""));
        // The wizard is created only while setup is not complete; placeChosen is its completion
        // callback.
        if (!FirstRunSetup.completed(this)) setup = new FirstRunSetup(this, root, dark, false, this::placeChosen);
        // Only a cold start shows the animation; it covers the wizard too.
        if (state == null) {
            // The animation's end callback only records splashDone; the removal itself is left to
            // dismissSplash(), which also checks pageLoaded.
            splash = new StartupSplashView(this, dark, () -> { splashDone = true; dismissSplash(); });
            root.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // A recreated activity comes back on its page; only a new start handles the start intent.
        if (state == null ? !handle(getIntent()) : web.restoreState(state) == null) web.loadUrl(PushManager.BASE + "/");
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saving the web view state lets a recreated activity, such as after a theme switch, come
        // back on the same page.
        web.saveState(state);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent.
        setIntent(intent);
        handle(intent);
    }

    /** Opens a quick action's page or a notification's page; returns whether it navigated. */
    private boolean handle(Intent intent) {
        String quick = QuickActions.consume(intent);
        // A quick-action path is opened only if isAllowedPath accepts it.
        if (QuickActions.isAllowedPath(quick)) { open(quick); return true; }
        if (intent == null || !intent.hasExtra("push_path")) return false;
        // An intent without push_uid matches only when no uid is stored, since both lookups
        // default to 0.
        if (intent.getLongExtra("push_uid", 0) == PushManager.prefs(this).getLong("uid", 0)) {
            web.loadUrl(PushManager.BASE + PushManager.safePath(intent.getStringExtra("push_path")));
            return true;
        }
        // A notification of another account is only shown, never opened under this one.
        if (intent.hasExtra("preview_title")) dialog()
                .setTitle(intent.getStringExtra("preview_title")).setMessage(intent.getStringExtra("preview_body"))
                .setPositiveButton("Закрыть", null).show();
        // false is returned even when the preview dialog is shown, so on a cold start the home
        // page still loads underneath it.
        return false;
    }

    private AlertDialog.Builder dialog() { return new AlertDialog.Builder(this, dark ? R.style.AppDialogDark : R.style.AppDialogLight); }

    private void open(String path) {
        // /catalog is built by FirstRunSetup.catalogUrl from the home URL; any other path is
        // appended to BASE.
        web.loadUrl("/catalog".equals(path) ? FirstRunSetup.catalogUrl(this, PushManager.BASE + "/") : PushManager.BASE + path);
    }

    private void placeChosen() {
        // Clearing setup stops back presses, permission results and lifecycle calls from going to
        // a wizard that has finished.
        setup = null;
        open("/catalog");
    }

    private void dismissSplash() {
        if (splash == null || !splashDone) return;
        // If the animation has ended but the page has not, the splash switches to its waiting
        // state and stays; the next onPageFinished calls this again.
        if (!pageLoaded) { splash.showWaiting(); return; }
        splash.release();
        root.removeView(splash);
        // Setting splash to null makes later calls and the lifecycle methods skip it.
        splash = null;
    }

    /** The wizard's opt-in connects every category once the user is logged in at the site. */
    private void connectPending() {
        SharedPreferences first = FirstRunSetup.preferences(this);
        // The flag is cleared only after success, so a failed attempt, for example before login,
        // is retried on the next finished page.
        if (connecting || !first.getBoolean("notifications_pending", false)) return;
        connecting = true;
        // The result may come from another thread, so handling moves to the UI thread before it
        // touches the connecting flag or preferences.
        PushManager.connectAll(this, error -> runOnUiThread(() -> {
            connecting = false;
            if (error != null) return;
            first.edit().putBoolean("notifications_pending", false).apply();
            setLive(true);
        }));
    }

    /**
     * Stores the live choice and starts or stops the service so it matches the stored value.
     */
    private void setLive(boolean on) {
        PushManager.prefs(this).edit().putBoolean("live_enabled", on).apply();
        if (on) DirectNotificationService.start(this);
        else stopService(new Intent(this, DirectNotificationService.class));
    }

    private void showMenu() {
        SharedPreferences push = PushManager.prefs(this);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        SharedPreferences first = FirstRunSetup.preferences(this);
        // The place is captured when the menu opens, so the picker's callback can tell whether the
        // user picked a new one.
        String city = first.getString("city", ""), region = first.getString("region", "");
        labels.add(city.isEmpty() ? "Указать населённый пункт" : "Населённый пункт: " + city);
        // Back without a new place closes the picker and keeps the page.
        actions.add(() -> setup = new FirstRunSetup(this, root, dark, true, () -> {
            // An unchanged city and region only drop the picker and leave the page as it is; a
            // changed place goes through placeChosen and opens the catalog.
            if (city.equals(first.getString("city", "")) && region.equals(first.getString("region", ""))) setup = null;
            else placeChosen();
        }));
        // Which items appear depends on the stored "enabled" flag, so the list differs between
        // connected and disconnected states.
        if (push.getBoolean("enabled", false)) {
            labels.add("Отключить уведомления");
            actions.add(() -> PushManager.disconnect(this, error -> {}));
            boolean live = push.getBoolean("live_enabled", false);
            String error = push.getString("live_error", null);
            // A stored live_error is shown as a second line under the background-mode item.
            labels.add((live ? "Выключить фоновый режим" : "Включить фоновый режим") + (error == null ? "" : "\n" + error));
            actions.add(() -> setLive(!live));
        } else {
            labels.add("Включить уведомления");
            // Only a successful connect turns live mode on; the toast shows either the success
            // text or the error message.
            actions.add(() -> PushManager.connect(this, error -> runOnUiThread(() -> {
                if (error == null) setLive(true);
                Toast.makeText(this, error == null ? "Уведомления включены" : error, Toast.LENGTH_LONG).show();
            })));
        }
        labels.add("Виджеты");
        actions.add(() -> startActivity(new Intent(this, WidgetConfigActivity.class)));
        labels.add(dark ? "Светлая тема" : "Тёмная тема");
        // The inverted choice is stored before recreate(), because the new instance reads it in
        // onCreate; the saved web state keeps the current page.
        actions.add(() -> { getSharedPreferences("appearance", MODE_PRIVATE).edit().putBoolean("dark", !dark).apply(); recreate(); });
        // Labels and actions are always added in pairs, so the tapped index selects the matching
        // action.
        dialog().setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run()).show();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only the request code is passed to the wizard; permission results are ignored when no
        // wizard is showing.
        if (setup != null) setup.onPermissionResult(requestCode);
    }

    @Override public void onBackPressed() {
        // The wizard handles back first; when it returns true the web history is left untouched.
        if (setup != null && setup.back()) return;
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        if (splash != null) splash.resumeAnimation();
        if (setup != null) setup.resume();
        // Every resume syncs, polls and starts the notification service again.
        PushManager.sync(this, true);
        PushManager.pollAsync(this);
        DirectNotificationService.start(this);
    }

    @Override protected void onPause() {
        if (splash != null) splash.pauseAnimation();
        if (setup != null) setup.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The splash and wizard are released only if they are still present; the web view is
        // always destroyed.
        if (splash != null) splash.release();
        if (setup != null) setup.destroy();
        web.destroy();
        super.onDestroy();
    }
}
