/*
 * Launches MainActivity against the local HTTPS site from marketplace.Site, which starts once per
 * process. It then prints the URL the web view loaded, whether the startup animation is present,
 * and every visible non-empty text.
 */
package ru.veltador.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): the site's stand-in, then MainActivity launched as the launcher does, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        marketplace.Site.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted to the main looper, so the page load and the animation
        // are in place before anything is read.
        Views.idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Page: " + shadowOf(Views.first(screen, PullRefreshWebView.class)).getLastLoadedUrl());
        System.out.println("Startup animation: " + (Views.all(screen, StartupSplashView.class).isEmpty() ? "no" : "shown"));
        for (TextView text : Views.all(screen, TextView.class)) if (text.isShown() && text.length() > 0) System.out.println("Text: " + text.getText());
    }
}
