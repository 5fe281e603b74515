/*
 * Acts as the launcher toward the widget providers, WidgetConfigActivity and the shortcuts in
 * shortcuts.xml. place binds a new id on Robolectric's ShadowAppWidgetManager and sends the update
 * broadcast. The helpers then read back the views the host holds for that id: how many slots are
 * visible, and which drawable each icon was made from. openedUrl launches MainActivity with a
 * captured intent and returns the URL its web view loaded, so each click or shortcut can be
 * checked against the page it opens. The tests cover sizes, resizing, how restore and delete move
 * or drop the stored WidgetOptions, saving a configuration and the result it returns, the widget
 * manager screen, and every shortcut.
 */
package ru.veltador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** Widgets and launcher shortcuts as the launcher uses them, with Robolectric's AppWidgetManager as the host. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * manager and host are the same widget manager; the shadow binds ids, reads drawn views and
     * switches pinning support.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager host = shadowOf(manager);

    /**
     * JUnit makes a new instance for each test, so ids start at 1 every time.
     */
    private int nextId = 1;

    /** The launcher binds a new widget of this provider and asks it to draw. */
    private int place(Class<? extends QuickWidgetProvider> type) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, type);
        int id = nextId++;
        // The id is bound before the broadcast, so the provider's drawing reaches a widget that
        // the host knows.
        host.addBoundWidget(id, info);
        // Sending ACTION_APPWIDGET_UPDATE to onReceive lets AppWidgetProvider pass the id array to
        // onUpdate, the way a launcher's broadcast would.
        type.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    private View slot(int id, int index) { return host.getViewFor(id).findViewById(QuickWidgetProvider.SLOTS[index]); }

    /**
     * Counts how many of the SLOTS the current drawing leaves VISIBLE.
     */
    private int shown(int id) {
        int count = 0;
        for (int slot : QuickWidgetProvider.SLOTS) if (host.getViewFor(id).findViewById(slot).getVisibility() == View.VISIBLE) count++;
        return count;
    }

    private int icon(int id, int index) {
        ImageView icon = host.getViewFor(id).findViewById(QuickWidgetProvider.ICONS[index]);
        // Returns the resource id the icon's drawable came from, so it can be compared with
        // R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private String openedUrl(Intent intent) {
        // setup() runs MainActivity through create, start and resume, which is when it handles the
        // intent and loads a URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(Views.first(activity.getWindow().getDecorView(), PullRefreshWebView.class)).getLastLoadedUrl();
    }

    @Test public void everyRNameStandsAtItsNumber() throws Exception {
        // For each field of each nested R class, the resource found under its number must carry
        // the same entry name and type; otherwise a layout lookup would find the wrong resource.
        for (Class<?> type : R.class.getDeclaredClasses()) for (Field field : type.getDeclaredFields()) {
            int id = field.getInt(null);
            assertEquals(field.getName(), app.getResources().getResourceEntryName(id));
            assertEquals(type.getSimpleName(), app.getResources().getResourceTypeName(id));
        }
    }

    @Test public void eachProviderDrawsItsSizeAndFollowsResizes() throws Exception {
        int small = place(QuickWidgetProvider.Small.class);
        int medium = place(QuickWidgetProvider.Medium.class);
        int wide = place(QuickWidgetProvider.Wide.class);
        int large = place(QuickWidgetProvider.Large.class);
        // With the default size, each provider shows 2, 3, 4 and 4 slots respectively.
        assertEquals(2, shown(small));
        assertEquals(3, shown(medium));
        assertEquals(4, shown(wide));
        assertEquals(4, shown(large));
        // With two slots, only the divider between them shows.
        assertEquals(View.VISIBLE, host.getViewFor(small).findViewById(R.id.widget_divider_0).getVisibility());
        assertEquals(View.GONE, host.getViewFor(small).findViewById(R.id.widget_divider_1).getVisibility());
        // The Wide layout has no labels at all, while the Large one shows them.
        assertNull(host.getViewFor(wide).findViewById(R.id.widget_label_0));
        assertEquals(View.VISIBLE, host.getViewFor(large).findViewById(R.id.widget_label_0).getVisibility());
        assertEquals(R.drawable.quick_messages, icon(wide, 0));

        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 45);
        // The new options are stored on the host first and then broadcast, the way a launcher
        // reports a resize. At 200×45 the Wide widget drops to 3 slots and its logo is no longer
        // in the drawn views.
        manager.updateAppWidgetOptions(wide, size);
        new QuickWidgetProvider.Wide().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wide).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        assertEquals(3, shown(wide));
        assertNull(host.getViewFor(wide).findViewById(R.id.widget_logo));

        WidgetOptions light = WidgetOptions.load(app, small, 0);
        light.brandStyle = 1;
        light.actions[0] = "support";
        light.save(app, small);
        // A package-replaced broadcast makes the provider redraw its widgets, and the saved brand
        // style and action now give the support icon in its light variant.
        new QuickWidgetProvider.Small().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(R.drawable.quick_support_on_light, icon(small, 0));

        // Restoring old id small as new id medium moves the saved options to the new id and
        // removes every "small:" key.
        new QuickWidgetProvider.Small().onRestored(app, new int[]{small}, new int[]{medium});
        assertEquals("support", WidgetOptions.load(app, medium, 1).actions[0]);
        assertTrue(WidgetOptions.prefs(app).getAll().keySet().stream().noneMatch(key -> key.startsWith(small + ":")));
        WidgetOptions wideOptions = WidgetOptions.load(app, wide, 2);
        wideOptions.actions[0] = "favorites";
        wideOptions.save(app, wide);
        // A swap of medium and wide exchanges their options; neither write overwrites the other,
        // so wide gets "support" and medium gets "favorites".
        new QuickWidgetProvider.Wide().onRestored(app, new int[]{medium, wide}, new int[]{wide, medium});
        assertEquals("support", WidgetOptions.load(app, wide, 2).actions[0]);
        assertEquals("favorites", WidgetOptions.load(app, medium, 1).actions[0]);
        // Deleting both remaining widgets leaves the store empty.
        new QuickWidgetProvider.Medium().onDeleted(app, new int[]{medium, wide});
        assertTrue(WidgetOptions.prefs(app).getAll().isEmpty());
    }

    @Test public void aSlotOpensItsPageAndTheGearItsConfiguration() throws Exception {
        int id = place(QuickWidgetProvider.Wide.class);
        // On a freshly placed Wide widget, slot 1 holds favorites; the click starts an activity,
        // and that intent opens /favorites.
        slot(id, 1).performClick();
        assertEquals(PushManager.BASE + "/favorites", openedUrl(shadowOf(app).getNextStartedActivity()));
        host.getViewFor(id).findViewById(R.id.widget_settings).performClick();
        Intent configure = shadowOf(app).getNextStartedActivity();
        // The gear opens WidgetConfigActivity for this widget's id.
        assertEquals(WidgetConfigActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private ActivityController<WidgetConfigActivity> configure(int id) {
        Intent intent = new Intent(app, WidgetConfigActivity.class);
        // Without an id, the activity opens as the widget manager instead of configuring one
        // widget.
        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WidgetConfigActivity> controller = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup();
        Views.idle();
        return controller;
    }

    @Test public void configuringAWidgetSavesRedrawsAndReturnsItsId() throws Exception {
        int id = place(QuickWidgetProvider.Wide.class);
        WidgetConfigActivity activity = configure(id).get();
        View screen = activity.getWindow().getDecorView();
        // Choosing 4×2 is saved as preset 3, and the light-wallpaper option is saved as brand
        // style 1.
        Views.click(screen, "4×2");
        Views.click(screen, "Светлые обои");
        ArrayList<View> row = new ArrayList<>();
        // Rows are found by their content description, which names the slot number and its current
        // action.
        screen.findViewsWithText(row, "Действие 3: Подписки", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        row.get(0).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Messages is picked for slot 3. The saved order puts messages in slot 3 and
        // subscriptions, which it replaced, in slot 1.
        shadowOf(choice).clickOnItem(QuickActions.index("messages"));
        // Moving the slider to 55 updates the percentage label, and the value is saved as
        // transparency 55.
        Views.first(screen, SeekBar.class).setProgress(55);
        Views.idle();
        assertNotNull(Views.text(screen, "55%"));
        // The preview frame holds the wallpaper as child 0 and the drawn widget as child 1; the
        // 4×2 drawing has labels.
        FrameLayout preview = (FrameLayout) Views.first(screen, WidgetConfigActivity.Wallpaper.class).getParent();
        assertNotNull(preview.getChildAt(1).findViewById(R.id.widget_label_0));
        // Saving stores the options, redraws the placed widget, returns RESULT_OK with the id, and
        // finishes the activity.
        Views.click(screen, "Сохранить");
        WidgetOptions saved = WidgetOptions.load(app, id, 2);
        assertEquals(3, saved.preset);
        assertEquals(1, saved.brandStyle);
        assertEquals(55, saved.transparency);
        assertArrayEquals(new String[]{"subscriptions", "favorites", "messages", "search"}, saved.actions);
        assertEquals(R.drawable.quick_subscriptions_on_light, icon(id, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());

        WidgetConfigActivity back = configure(id).get();
        // Leaving with Back returns RESULT_CANCELED.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        AppWidgetProviderInfo other = new AppWidgetProviderInfo();
        other.provider = new ComponentName("other.launcher.widgets", "other.launcher.widgets.Clock");
        host.addBoundWidget(50, other);
        // For an id bound to another package's provider, the activity finishes straight away.
        assertTrue(configure(50).get().isFinishing());
    }

    @Test public void theManagerRendersPreviewsPinsAndListsPlacedWidgets() throws Exception {
        int placed = place(QuickWidgetProvider.Medium.class);
        WidgetConfigActivity activity = configure(AppWidgetManager.INVALID_APPWIDGET_ID).get();
        View screen = activity.getWindow().getDecorView();
        int previews = 0;
        // Counts the images whose content description marks them as previews and whose bitmap has
        // a non-zero width; the manager shows 4.
        for (ImageView image : Views.all(screen, ImageView.class)) if (String.valueOf(image.getContentDescription()).startsWith("Предпросмотр") && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0) previews++;
        assertEquals(4, previews);
        ((View) Views.text(screen, "Расширенный").getParent().getParent()).performClick();
        // When the launcher cannot pin widgets, adding one shows a toast that explains how to
        // place it by hand. When pinning is supported, no toast appears.
        host.setRequestPinAppWidgetSupported(false);
        Views.click(screen, "Добавить виджет");
        assertEquals("Удерживайте свободное место рабочего стола → Виджеты → ТехноБиржа", ShadowToast.getTextOfLatestToast());
        host.setRequestPinAppWidgetSupported(true);
        ShadowToast.reset();
        Views.click(screen, "Добавить виджет");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Each placed widget is listed with its size and id; clicking the entry opens
        // configuration for that id.
        Views.click(screen, "ТехноБиржа · 3×1 · №" + placed);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(placed, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test public void eachLauncherShortcutOpensItsPage() throws Exception {
        FirstRunSetup.preferences(app).edit().putBoolean("complete", true).apply();
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        Intent intent = null;
        int shortcuts = 0;
        // Parses shortcuts.xml as an event stream: each intent tag builds a new Intent from its
        // action and target class, and each extra tag completes it and launches it straight away.
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            String android = "http://schemas.android.com/apk/res/android";
            if (xml.getName().equals("intent")) intent = new Intent(xml.getAttributeValue(android, "action")).setClassName(xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
            if (xml.getName().equals("extra")) {
                String key = xml.getAttributeValue(android, "value");
                intent.putExtra(xml.getAttributeValue(android, "name"), key);
                String path = QuickActions.path(key);
                // The catalog shortcut goes through catalogUrl; every other shortcut opens BASE
                // followed by its path.
                assertEquals("/catalog".equals(path) ? FirstRunSetup.catalogUrl(app, PushManager.BASE + "/") : PushManager.BASE + path, openedUrl(intent));
                shortcuts++;
            }
        }
        // Exactly four extras, and therefore four shortcuts, were checked.
        assertEquals(4, shortcuts);
    }
}
