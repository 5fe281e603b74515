/*
 * Draws and refreshes home-screen quick-action widgets for four size presets (Small, Medium, Wide,
 * Large), each a subclass whose position in PROVIDERS is the preset number. Every refresh goes
 * through update, which checks that the id belongs to one of the four providers. It then loads
 * that widget's WidgetOptions and reads the host's reported minimum size, falling back to preset
 * defaults. It builds RemoteViews with a generated rounded background bitmap and up to four action
 * slots. Lifecycle callbacks call update for changed, replaced or restored widgets, and drop
 * stored options when widgets are deleted.
 */
package ru.veltador.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class QuickWidgetProvider extends AppWidgetProvider {
    /**
     * The index of each class here is the preset number that preset returns and that
     * WidgetOptions.COUNTS is indexed by, so the order must stay Small, Medium, Wide, Large.
     */
    static final Class<?>[] PROVIDERS = {
            Small.class, Medium.class, Wide.class, Large.class};
    /**
     * SLOTS, ICONS and LABELS hold four view ids each and are indexed together by slot number;
     * views loops over exactly four slots.
     */
    static final int[] SLOTS = {R.id.widget_slot_0, R.id.widget_slot_1, R.id.widget_slot_2, R.id.widget_slot_3};
    static final int[] ICONS = {R.id.widget_icon_0, R.id.widget_icon_1, R.id.widget_icon_2, R.id.widget_icon_3};
    static final int[] LABELS = {R.id.widget_label_0, R.id.widget_label_1, R.id.widget_label_2, R.id.widget_label_3};
    /**
     * Three dividers sit between four slots; divider i separates slot i from slot i + 1.
     */
    static final int[] DIVIDERS = {
            R.id.widget_divider_0, R.id.widget_divider_1, R.id.widget_divider_2};

    public static class Small extends QuickWidgetProvider {}
    public static class Medium extends QuickWidgetProvider {}
    public static class Wide extends QuickWidgetProvider {}
    public static class Large extends QuickWidgetProvider {}

    /**
     * Returns the preset number by matching the widget's provider class name against PROVIDERS, so
     * a Medium widget gives 1.
     */
    static int preset(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context)
                .getAppWidgetInfo(appWidgetId);
        if (info != null) {
            for (int index = 0; index < PROVIDERS.length; index++) {
                if (info.provider.getClassName().equals(PROVIDERS[index].getName())) return index;
            }
        }
        // Unknown providers fall back to the wide preset.
        return 2;
    }

    /**
     * Returns true only when the host reports a provider for this id and it is one of this app's
     * four widget components; update relies on this to ignore unrelated or vanished ids.
     */
    static boolean owns(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context)
                .getAppWidgetInfo(appWidgetId);
        if (info == null) return false;
        for (Class<?> provider : PROVIDERS) {
            if (new ComponentName(context, provider).equals(info.provider)) return true;
        }
        return false;
    }

    /**
     * Gathers the ids of every placed widget across all four providers into one list, in PROVIDERS
     * order.
     */
    static ArrayList<Integer> ids(Context context) {
        ArrayList<Integer> result = new ArrayList<>();
        for (Class<?> provider : PROVIDERS) {
            int[] providerIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, provider));
            for (int id : providerIds) result.add(id);
        }
        return result;
    }

    static Bitmap background(Context context, int widthDp, int heightDp, int transparency) {
        return background(context, widthDp, heightDp, transparency, 0);
    }

    /**
     * Converts dp to pixels and clamps to 1..1200 by 1..600 px, so a zero size still yields a
     * valid bitmap and a huge one stays bounded.
     */
    static Bitmap background(Context context, int widthDp, int heightDp,
                                     int transparency, int theme) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.min(1200, Math.max(1, Math.round(widthDp * density)));
        int height = Math.min(600, Math.max(1, Math.round(heightDp * density)));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int clamped = WidgetOptions.clamp(transparency, 0, 100);
        // Transparency 0..100 maps inversely to alpha; for example, 25 gives round(75 * 255 / 100)
        // = round(191.25) = 191.
        int alpha = Math.round((100 - clamped) * 255 / 100f);
        // Theme 1 picks the light fill and any other value the dark fill; the five-argument
        // overload passes 0 for the dark fill.
        int red = theme == 1 ? 242 : 16;
        int green = theme == 1 ? 239 : 37;
        int blue = theme == 1 ? 231 : 53;
        paint.setColor(Color.argb(alpha, red, green, blue));
        // The corner radius is 20 dp, capped at half the height so short bitmaps still get valid
        // rounded ends.
        float radius = Math.min(20f * density, height / 2f);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        // The outline fades with the fill at 22 % of its alpha; with alpha 191 it gets
        // round(42.02) = 42.
        paint.setColor(Color.argb(Math.round(alpha * 0.22f), 185, 204, 218));
        // Insetting by half the 1 dp stroke keeps the whole outline inside the bitmap edges.
        float inset = density / 2f;
        canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset),
                radius, radius, paint);
        return bitmap;
    }

    static int visibleCount(WidgetOptions options, int widthDp) {
        // Narrower widgets fit fewer slots: under 185 dp gives 2, under 260 gives 3, otherwise 4.
        // The result is also capped by the preset's configured count, so 210 dp with a count of 4
        // shows 3.
        int layoutLimit = widthDp < 185 ? 2 : widthDp < 260 ? 3 : 4;
        return Math.min(WidgetOptions.COUNTS[options.preset], layoutLimit);
    }

    static RemoteViews views(Context context, int appWidgetId,
                                     WidgetOptions options, int width, int height) {
        return views(context, appWidgetId, options, width, height, true);
    }

    static RemoteViews views(Context context, int appWidgetId,
                                     WidgetOptions options, int width,
                                     int height, boolean clickable) {
        // The labelled large layout is used only for the Large preset at 110 dp or taller; other
        // widgets use the tiny layout below 52 dp and the quick layout otherwise.
        boolean full = options.preset == 3 && height >= 110;
        int layout = full ? R.layout.widget_large
                : height < 52 ? R.layout.widget_tiny : R.layout.widget_quick;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewBitmap(R.id.widget_background,
                background(context, width, height, options.transparency, options.brandStyle));
        int dark = 0xFF17324B;
        int light = 0xFFD2D1CB;
        int foreground = options.brandStyle == 1 ? dark : light;
        views.setImageViewResource(R.id.widget_logo, options.brandStyle == 1
                ? R.drawable.widget_brand_dark : R.drawable.widget_brand_light);
        views.setTextColor(R.id.widget_brand_name, foreground);
        views.setImageViewResource(R.id.widget_settings, options.brandStyle == 1
                ? R.drawable.quick_settings_on_light : R.drawable.quick_settings_white);
        views.setViewVisibility(R.id.widget_header, View.VISIBLE);
        // Indexed by the same action index as QuickActions.ICONS, so the eight light-style icons
        // must keep that array's order.
        int[] icons = options.brandStyle == 1 ? new int[]{
                R.drawable.quick_messages_on_light,
                R.drawable.quick_favorites_on_light,
                R.drawable.quick_subscriptions_on_light,
                R.drawable.quick_search_on_light,
                R.drawable.quick_add_on_light,
                R.drawable.quick_profile_on_light,
                R.drawable.quick_requests_on_light,
                R.drawable.quick_support_on_light} : QuickActions.ICONS;
        int visible = visibleCount(options, width);
        for (int i = 0; i < 4; i++) {
            boolean show = i < visible;
            views.setViewVisibility(SLOTS[i], show ? View.VISIBLE : View.GONE);
            if (i < DIVIDERS.length)
                views.setViewVisibility(DIVIDERS[i], i < visible - 1 ? View.VISIBLE : View.GONE);
            if (!show) continue;
            int actionIndex = QuickActions.index(options.actions[i]);
            // An action key that QuickActions does not recognise falls back to the first action
            // instead of indexing out of range.
            if (actionIndex < 0) actionIndex = 0;
            views.setViewVisibility(LABELS[i], full ? View.VISIBLE : View.GONE);
            views.setTextColor(LABELS[i], foreground);
            views.setImageViewResource(ICONS[i], icons[actionIndex]);
            views.setTextViewText(LABELS[i], QuickActions.LABELS[actionIndex]);
            views.setTextViewTextSize(LABELS[i], TypedValue.COMPLEX_UNIT_SP,
                    width < 300 ? 10 : 11);
            views.setContentDescription(SLOTS[i], QuickActions.LABELS[actionIndex]);
            // With clickable false, the views are rendered without any click targets.
            if (clickable) views.setOnClickPendingIntent(SLOTS[i],
                    PendingIntent.getActivity(context,
                            appWidgetId * 10 + i,
                            QuickActions.intent(context, QuickActions.KEYS[actionIndex]),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Intent configuration = new Intent(context, WidgetConfigActivity.class)
                .setAction("ru.veltador.app.CONFIG." + appWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (clickable) views.setOnClickPendingIntent(R.id.widget_settings,
                PendingIntent.getActivity(context, appWidgetId, configuration,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    static void update(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (!owns(context, appWidgetId)) return;
        WidgetOptions options = WidgetOptions.load(context, appWidgetId,
                preset(context, appWidgetId));
        Bundle sizes = manager.getAppWidgetOptions(appWidgetId);
        // Used when the host has not reported a size; the width and height follow the preset, and
        // only the Large preset gets the 150 dp height.
        int fallbackWidth = new int[]{140, 210, 300, 300}[options.preset];
        int fallbackHeight = options.preset == 3 ? 150 : 70;
        int width = sizes.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, fallbackWidth);
        int height = sizes.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, fallbackHeight);
        // The size is floored at 100 by 40 dp before layout choice and slot counting.
        manager.updateAppWidget(appWidgetId, views(context, appWidgetId, options,
                Math.max(100, width), Math.max(40, height)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call still dispatches the standard widget broadcasts; afterwards, a
        // package replacement redraws every placed widget of all four providers.
        super.onReceive(context, intent);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            for (int id : ids(context)) update(context, id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) update(context, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        update(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only stored options are removed here; the host discards the widget views itself.
        for (int id : appWidgetIds) WidgetOptions.remove(context, id);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Old and new ids are paired by position. Every old entry is read and removed before any
        // new one is saved, since a new id may equal an old id later in the list; removal is
        // skipped when the id is unchanged.
        WidgetOptions[] restored = new WidgetOptions[Math.min(oldWidgetIds.length, newWidgetIds.length)];
        for (int index = 0; index < restored.length; index++) {
            // The preset comes from the new id, since that is the id the host now reports a
            // provider for.
            restored[index] = WidgetOptions.load(
                    context, oldWidgetIds[index], preset(context, newWidgetIds[index]));
            if (oldWidgetIds[index] != newWidgetIds[index])
                WidgetOptions.remove(context, oldWidgetIds[index]);
        }
        for (int index = 0; index < restored.length; index++) {
            restored[index].save(context, newWidgetIds[index]);
            // Saving before update lets update load the restored options for the new id.
            update(context, newWidgetIds[index]);
        }
    }
}
