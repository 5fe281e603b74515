/*
 * Draws one looping frame per onDraw: a wavy road, a gear that rolls and hops across from left to
 * right, and 22 fading particles thrown out behind it. Time builds up in elapsed from real frame
 * gaps and feeds every position. The view asks for the next frame only while it is running, its
 * window is visible and system animations are on, so otherwise it stays frozen on its last frame.
 */
package ru.veltador.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/** Анимация шестерёнки на дороге; рисуется в координатах высотой 220 единиц, масштабированных по высоте вида. */
final class GearRoadView extends View {
    private final Drawable gear;
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path road = new Path();
    /**
     * Animation time in seconds; it only grows while the animation runs.
     */
    private float elapsed;
    /**
     * Timestamp of the last animated frame, where 0 means the next frame adds no time.
     */
    private long previous;
    private boolean running = true;

    GearRoadView(Context context, boolean dark) {
        super(context); this.dark = dark;
        gear = context.getDrawable(R.drawable.logo_gear);
        setContentDescription("Шестерёнка ТехноБиржи едет по дороге");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Resetting previous keeps time spent stopped out of elapsed when the animation resumes.
     */
    void setRunning(boolean value) { running = value; previous = 0; if (value) invalidate(); }

    @Override protected void onDetachedFromWindow() { previous = 0; super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) return;
        long now = SystemClock.uptimeMillis();
        boolean animate = running && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled();
        // Each frame gap is capped at 64 ms, so a long stall moves the scene by at most 0.064 s.
        if (animate && previous != 0) elapsed += Math.min(64, now - previous) / 1000f;
        previous = animate ? now : 0;
        // Width in drawing units; a 440 px tall, 1000 px wide view has scale 2 and width 500.
        float scale = getHeight() / 220f; float width = getWidth() / scale;
        canvas.save(); canvas.scale(scale, scale);
        // One pass takes 8 seconds. The 3.2 s offset makes the first frame show the gear at 40% of
        // its path.
        float cycle = (elapsed + 3.2f) % 8f, progress = cycle / 8f;
        // centerX runs from -98 to width + 98. With the 160-unit gear that puts its right edge at
        // -18 at the start and its left edge at width + 18 at the end, so it enters and leaves
        // fully out of view.
        float centerX = -98f + progress * (width + 160f + 36f);
        // The hop is |sin(8t)| × 13 units, 0 when animation is off.
        float centerY = 124f, jump = animate ? Math.abs((float) Math.sin(elapsed * 8f)) * 13f : 0f;
        paint.setColor(dark ? 0xff263e50 : 0xffe4d6bf); paint.setStyle(Paint.Style.FILL);
        road.reset(); road.moveTo(0, 188);
        // Two sine waves shifted by 38 units per second of elapsed time make the road edge ripple
        // around y = 188.
        for (int x = 0; x <= Math.ceil(width) + 4; x += 4) road.lineTo(x, 188 + (float)Math.sin((x + elapsed * 38) * 0.10) * 3 + (float)Math.sin((x + elapsed * 38) * 0.26) * 1.5f);
        road.lineTo(width, 220); road.lineTo(0, 220); road.close(); canvas.drawPath(road, paint);
        for (int index = 0; index < 22; index++) {
            // Each particle has a phase s in 0..1 that repeats 1.7 times a second, offset by 0.173
            // per index so they spread out.
            float s = (elapsed * 1.7f + index * 0.173f) % 1f; float size = 48 + index % 4 * 13, rise = 40 + index % 5 * 8;
            // Particles start 50 units behind the gear's centre, then move back and follow a
            // falling arc.
            float x = centerX - 50 - size * s, y = 188 - rise * s + s * s * 65; int kind = index % 3;
            paint.setColor(kind == 0 ? (dark ? 0xffa2acb3 : 0xff6c716c) : (dark ? 0xffa47a50 : 0xff9b6938));
            // Alpha falls from 220 to 0 as s reaches 1.
            paint.setAlpha((int)((1 - s) * 220));
            if (kind == 0) { canvas.save(); canvas.rotate(s*180, x, y); canvas.drawRect(x-2.5f, y-2, x+2.5f, y+2, paint); canvas.restore(); }
            else canvas.drawCircle(x, y, 2 + index % 2, paint);
        }
        // Full alpha is restored because the gear drawable is drawn with this canvas next.
        paint.setAlpha(255);
        // The gear turns 175 degrees per second about its own centre.
        canvas.save(); canvas.translate(centerX, centerY - jump); canvas.rotate(elapsed * 175); gear.setBounds(-80,-80,80,80); gear.draw(canvas); canvas.restore();
        canvas.restore();
        // Frames chain only while animating; setRunning(true) restarts the chain with invalidate.
        if (animate) postInvalidateOnAnimation();
    }
}
