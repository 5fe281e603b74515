/*
 * Renders a widget configuration to a bitmap by building the same RemoteViews the provider uses,
 * inflating them and drawing them at the preset's size in pixels.
 */
package ru.veltador.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

final class WidgetPreview {
    static final String[] NAMES = {"Компактный", "Удобный", "Быстрый доступ", "Расширенный"};

    static Bitmap render(Context context, WidgetOptions options) {
        // Width depends on the preset and height only on whether it is the tall preset 3; for
        // example, preset 1 at density 2 gives 432×120 px.
        int wDp = new int[]{144, 216, 288, 288}[options.preset];
        int hDp = options.preset == 3 ? 128 : 60;
        float density = context.getResources().getDisplayMetrics().density;
        int w = Math.round(wDp * density), h = Math.round(hDp * density);
        RemoteViews views = QuickWidgetProvider.views(context, -1, options, wDp, hDp, false);
        View v = views.apply(context, new FrameLayout(context));
        // The view must be measured and laid out at the exact size before draw, or it has no
        // bounds to draw into.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }
}
