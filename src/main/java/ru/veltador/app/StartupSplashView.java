/*
 * Shows a full-screen splash in which a WebView plays a bundled HTML animation, and calls
 * onFinished at most once when startup should end. The trigger is the page logging the marker
 * "tb-startup-finished", a main-frame load error, a failure to read the asset, or a 12-second
 * fallback timer. The page is started through JavaScript only after it has loaded and while the
 * splash is not paused, finished or released. The host should forward pause and resume to
 * pauseAnimation and resumeAnimation, and call release when done; release never runs onFinished.
 */
package ru.veltador.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class StartupSplashView extends FrameLayout {
    /**
     * Bound to the main looper, so the fallback and deferred finish run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onFinished;
    private final WebView animation;
    private final TextView waiting;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly this pending timeout.
     */
    private final Runnable fallback = () -> finishOnce();
    private boolean ready;
    private boolean started;
    private boolean paused;
    private boolean finished;
    private boolean released;

    StartupSplashView(Context context, boolean dark, Runnable onFinished) {
        super(context);
        this.onFinished = onFinished;
        setBackgroundColor(dark ? 0xFF101A25 : 0xFFF4F6F8);
        // A clickable, focusable root takes touches and focus, so nothing beneath the splash
        // reacts while it is shown.
        setClickable(true);
        setFocusable(true);
        setContentDescription("ТехноБиржа. Загрузка приложения");
        animation = new WebView(context);
        animation.setBackgroundColor(dark ? 0xFF101A25 : 0xFFF4F6F8);
        animation.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        WebSettings settings = animation.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        animation.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Every request the page makes is answered with an empty body, so the animation
                // cannot pull in outside content.
                return new WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ready = true;
                startWhenReady();
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure ends the splash; errors on subresources are ignored.
                if (request.isForMainFrame()) finishOnce();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the page can never leave the
                // animation.
                return true;
            }
        });
        animation.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The page signals completion by logging this exact marker; returning true
                // consumes that message.
                if ("tb-startup-finished".equals(consoleMessage.message())) {
                    finishOnce();
                    return true;
                }
                return false;
            }
        });
        addView(animation, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        waiting = new TextView(context);
        waiting.setText("Загружаем ТехноБиржу…");
        waiting.setTextSize(16);
        waiting.setTextColor(dark ? 0xFFADBDCC : 0xFF74869A);
        waiting.setGravity(Gravity.CENTER);
        waiting.setVisibility(GONE);
        waiting.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        params.leftMargin = 24;
        params.rightMargin = 24;
        addView(waiting, params);

        try {
            String html = readAsset(context)
                    .replace("__TB_STARTUP_THEME__", dark ? "dark" : "light");
            animation.loadDataWithBaseURL(
                    "https://startup.example/", html, "text/html",
                    "UTF-8", null);
        } catch (IOException ignored) {
            // Posting instead of calling directly keeps onFinished from running before the
            // constructor has returned.
            handler.post(this::finishOnce);
        }
        // Never leave the user behind a decorative animation if the WebView does not
        // produce a completion mark within 12 seconds.
        handler.postDelayed(fallback, 12_000);
    }

    /**
     * Reads the whole startup.html asset in 4 KB chunks and decodes it as UTF-8; a read failure is
     * thrown to the constructor.
     */
    private String readAsset(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("startup.html");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void startWhenReady() {
        if (!ready || paused || released || finished) return;
        // A system animator duration scale of 0 makes the page's start function receive true; a
        // missing setting counts as 1.
        float scale = Settings.Global.getFloat(
                getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f);
        // The first eligible call starts the page; later calls, after a pause, only resume it.
        if (!started) {
            started = true;
            animation.evaluateJavascript(
                    "tbStartupStart(" + (scale == 0f ? "true" : "false") + ")", null);
        } else {
            animation.evaluateJavascript("tbStartupResume()", null);
        }
    }

    private void finishOnce() {
        // Once finished or released, later triggers do nothing, so onFinished runs at most once.
        // Clearing the fallback stops the timer from firing again.
        if (released || finished) return;
        finished = true;
        handler.removeCallbacks(fallback);
        onFinished.run();
    }

    void showWaiting() {
        // The polite live region lets accessibility services announce the text once it appears.
        if (!released) waiting.setVisibility(VISIBLE);
    }

    void pauseAnimation() {
        paused = true;
        // Cancelling the timer means time spent paused is not counted against the fallback.
        handler.removeCallbacks(fallback);
        if (!released) {
            // The call checks that the pause function exists, so pausing before the page script
            // has loaded does not throw.
            animation.evaluateJavascript(
                    "window.tbStartupPause&&tbStartupPause()", null);
            animation.onPause();
        }
    }

    void resumeAnimation() {
        paused = false;
        if (!released) {
            animation.onResume();
            startWhenReady();
            // The fallback restarts with a full 12 seconds rather than the time left; for example,
            // pausing after 10 s and resuming allows another 12 s.
            if (!finished) handler.postDelayed(fallback, 12_000);
        }
    }

    void release() {
        if (released) return;
        released = true;
        // Dropping every pending callback also cancels a posted finishOnce, so onFinished will not
        // run after release.
        handler.removeCallbacksAndMessages(null);
        animate().cancel();
        animation.stopLoading();
        removeView(animation);
        // The WebView is detached from this layout before it is destroyed, and a repeated release
        // returns early.
        animation.destroy();
    }
}
