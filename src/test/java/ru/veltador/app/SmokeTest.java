package ru.veltador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        marketplace.Site.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("RES " + a.getResources().getResourceEntryName(R.drawable.nav_menu) + " " + a.getResources().getResourceEntryName(R.layout.widget_quick));
    }
}
