/*
 * Adds pull-to-refresh to a WebView. Each touch-down at the top of the page asks the page's script
 * whether a pull may start at that relative point. Vertical drags are then tracked and reported to
 * a Listener. The gesture counter ties each asynchronous script answer to the touch that asked for
 * it, so late answers are dropped. Once a drag is claimed, the WebView gets a synthetic cancel and
 * the rest of the gesture is consumed here.
 */
package ru.veltador.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/** The page's tbCanPullRefresh script decides whether native pull-to-refresh may start. */
public final class PullRefreshWebView extends WebView {
    /**
     * progress gets the pull as a fraction from 0 to 1 of the threshold; finish is called once per
     * claimed drag, with true only when lifted past the threshold.
     */
    public interface Listener { void progress(float value); void finish(boolean refresh); }

    private final float slop, threshold; private Listener listener; private int gesture;
    /**
     * eligible is set only by the script callback; rejected blocks move handling until the next
     * down.
     */
    private float startX, startY, distance; private boolean eligible, dragging, rejected;

    public PullRefreshWebView(Context context) {
        super(context);
        // 80 dp in pixels, e.g. 240 px at density 3.
        threshold = 80f * getResources().getDisplayMetrics().density;
        // At least 12 dp, so small jitters never start or reject a pull.
        slop = Math.max(ViewConfiguration.get(context).getScaledTouchSlop(), 12f * getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setRefreshListener(Listener value) { listener = value; }

    public void cancelRefresh() {
        gesture++; eligible = false; rejected = true; distance = 0; if (dragging && listener != null) listener.finish(false); dragging = false;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelRefresh(); rejected = false; startX = event.getX(); startY = event.getY(); int id = gesture;
            // Asks only at the top of the page and once laid out, since the coordinates are
            // divided by width and height.
            if (getScrollY() <= 1 && getWidth() > 0 && getHeight() > 0) {
                // A touch at 540,200 in a 1080x2000 view sends 0.5,0.1. The result is "true" only
                // when the function exists and returns truthy.
                evaluateJavascript("Boolean(window.tbCanPullRefresh&&tbCanPullRefresh(" + (startX / getWidth()) + "," + (startY / getHeight()) + "))", result -> { if (id == gesture && !rejected) eligible = "true".equals(result); });
            }
        } else if (event.getPointerCount() > 1) cancelRefresh();
        else if (action == MotionEvent.ACTION_MOVE && !rejected) {
            float dx = event.getX() - startX, dy = event.getY() - startY;
            // An upward move, or a mostly sideways one past slop, rejects the gesture, so a late
            // eligible answer cannot start a pull.
            if (!dragging && (dy < -slop || (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)))) { rejected = true; eligible = false; }
            else if (!dragging && eligible && dy > slop && dy > Math.abs(dx) * 1.5f) {
                // The down move must beat slop and be 1.5 times the sideways move: dy 30 with dx
                // 15 passes, dx 25 does not.
                dragging = true; MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.onTouchEvent(cancel); cancel.recycle(); getParent().requestDisallowInterceptTouchEvent(true);
            }
            // With slop 36 px and threshold 240 px, dy 156 gives distance 120 and progress 0.5.
            if (dragging) { distance = Math.max(0, dy - slop); if (listener != null) listener.progress(Math.min(1f, distance / threshold)); return true; }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A CANCEL never refreshes, however far the pull went.
            boolean wasDragging = dragging, refresh = action == MotionEvent.ACTION_UP && distance >= threshold; gesture++; dragging = false; eligible = false; rejected = true;
            if (wasDragging) { if (listener != null) listener.finish(refresh); return true; }
        }
        return super.onTouchEvent(event);
    }
}
