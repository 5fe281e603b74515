/*
 * A horizontal bar of six equal-width tabs, each an icon over a label, built once in the
 * constructor into three parallel view arrays that share one index. Clicking a tab only passes its
 * path to the Navigate callback. The highlighted tab changes only when the caller reports the
 * current location through setLocation. Both setLocation and setDark recompute the shared selected
 * and dark state, then repaint every tab through paintTabs. setUnreadMessages updates a count
 * badge on the messages tab.
 */
package ru.veltador.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BottomNavigationBar extends LinearLayout {
    /**
     * Index order is shared with LABELS, ICONS and the hard-coded indices in setLocation, the
     * constructor and paintTabs, where 3 is the add tab and 4 the messages tab, so reordering one
     * array means updating all of them.
     */
    static final String[] PATHS = {"/", "/catalog", "/favorites", "/listing/new?kind=service", "/inbox", "/dashboard"};
    private static final String[] LABELS = {"Главная", "Поиск", "Избранное", "Добавить", "Сообщения", "Профиль"};
    private static final int[] ICONS = {R.drawable.nav_home, R.drawable.nav_search, R.drawable.nav_favorite, R.drawable.nav_add, R.drawable.nav_messages, R.drawable.nav_profile};

    interface Navigate { void open(String path); }

    /**
     * These arrays are filled in the constructor and read by paintTabs and setUnreadMessages, and
     * every slot is set before setDark first runs paintTabs.
     */
    private final LinearLayout[] tabs = new LinearLayout[PATHS.length];
    private final ImageView[] icons = new ImageView[PATHS.length];
    private final TextView[] labels = new TextView[PATHS.length];
    private TextView messageBadge;
    /**
     * A value of -1 means no tab is highlighted, for example on a path that matches none of the
     * cases in setLocation.
     */
    private int selected = -1;
    private boolean dark;

    BottomNavigationBar(Context context, Navigate navigate) {
        super(context);
        setOrientation(HORIZONTAL);
        // Forcing left-to-right keeps the tab order fixed in right-to-left locales, so the visual
        // positions still match PATHS.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setPadding(dp(4), dp(3), dp(4), dp(3));
        setElevation(dp(8));
        for (int i = 0; i < PATHS.length; i++) {
            LinearLayout tab = new LinearLayout(context);
            tabs[i] = tab;
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setFocusable(true);
            tab.setClickable(true);
            // The add tab gets a longer spoken description than its short visible label.
            tab.setContentDescription(i == 3 ? "Добавить объявление" : LABELS[i]);
            final int index = i;
            // Clicking does not change the selection; the highlight moves only once the caller
            // reports the new location through setLocation.
            tab.setOnClickListener(v -> navigate.open(PATHS[index]));
            ImageView icon = new ImageView(context);
            icons[i] = icon;
            icon.setImageResource(ICONS[i]);
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The add tab's icon is larger and gets a filled rounded background and padding in
            // paintTabs, so it reads as a button.
            int iconSize = i == 3 ? 36 : 26;
            FrameLayout iconLayer = new FrameLayout(context);
            iconLayer.addView(icon, new FrameLayout.LayoutParams(dp(iconSize), dp(iconSize), Gravity.CENTER));
            tab.addView(iconLayer, new LayoutParams(dp(44), dp(38)));
            // The badge sits in the top-end corner of the messages icon's frame and stays hidden
            // until setUnreadMessages reports a positive count.
            if (i == 4) {
                messageBadge = new TextView(context);
                messageBadge.setTextSize(10);
                messageBadge.setTypeface(null, Typeface.BOLD);
                messageBadge.setTextColor(Color.WHITE);
                messageBadge.setGravity(Gravity.CENTER);
                messageBadge.setMinWidth(dp(18));
                messageBadge.setPadding(dp(4), 0, dp(4), 0);
                messageBadge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                GradientDrawable badge = new GradientDrawable();
                badge.setColor(Color.rgb(204, 61, 43));
                badge.setCornerRadius(dp(10));
                messageBadge.setBackground(badge);
                iconLayer.addView(messageBadge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.END));
                messageBadge.setVisibility(GONE);
            }
            TextView label = new TextView(context);
            labels[i] = label;
            label.setText(LABELS[i]); label.setTextSize(10);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setMaxLines(1);
            // Auto-sizing shrinks a long label from 10sp down to 8sp in 1sp steps so it fits on
            // one line in a narrow tab.
            label.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(20));
            labelParams.topMargin = dp(i == 3 ? 0 : 5);
            tab.addView(label, labelParams);
            // Zero width with weight 1 gives each of the six tabs an equal share of the bar's
            // width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // The first call paints the light theme with no tab selected, since selected is still -1.
        setDark(false);
    }

    void setUnreadMessages(int unread, int chats) {
        if (messageBadge == null) return;
        // Counts above 99 are capped in the text, so 150 shows "99+", while 0 or any negative
        // count hides the badge.
        messageBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        messageBadge.setVisibility(unread > 0 ? VISIBLE : GONE);
        // The spoken description carries the exact unread count and the chat count, even when the
        // badge text is capped.
        tabs[4].setContentDescription(unread > 0 ? "Сообщения: " + unread + " непрочитанных, чатов: " + chats : "Сообщения");
    }

    /**
     * Converts dp to pixels with rounding, so dp(4) at density 2.75 gives round(11.0) = 11.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void setLocation(Uri uri) {
        String path = uri.getPath();
        // The selection is reset first, so any path that matches no case leaves every tab
        // unhighlighted.
        selected = -1;
        if ("/".equals(path) || "".equals(path)) selected = 0;
        else if ("/catalog".equals(path)) selected = 1;
        else if ("/favorites".equals(path)) selected = 2;
        else if ("/listing/new".equals(path)) selected = 3;
        else if ("/inbox".equals(path) || (path != null && path.startsWith("/message/"))) selected = 4;
        else if (path != null && (path.equals("/dashboard") || path.startsWith("/account/") || path.equals("/saved-searches") || path.equals("/push/settings"))) selected = 5;
        // On the login page, the tab matching the "next" query parameter is highlighted instead.
        // Later indices overwrite earlier ones, so the last match wins.
        if ("/login".equals(path)) {
            String next = uri.getQueryParameter("next");
            if (next != null) for (int i = 0; i < PATHS.length; i++) {
                // Each path is compared without its query, so the add tab matches any next value
                // starting with "/listing/new". Home needs an exact "/" because every path starts
                // with "/".
                if (i == 0 ? next.equals("/") : next.startsWith(PATHS[i].split("\\?")[0])) selected = i;
            }
        }
        paintTabs();
    }

    void setDark(boolean value) {
        dark = value;
        setBackgroundColor(value ? 0xff172534 : Color.WHITE);
        paintTabs();
    }

    /**
     * Each call builds new background drawables for every tab, so colours follow the current dark
     * and selected state.
     */
    private void paintTabs() {
        int passive = dark ? 0xffaab9c8 : 0xff607387;
        int active = dark ? 0xffffae65 : 0xffb95005;
        for (int i = 0; i < PATHS.length; i++) {
            boolean isSelected = selected == i;
            tabs[i].setSelected(isSelected);
            labels[i].setTextColor(isSelected ? active : passive);
            labels[i].setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            // The add icon is always tinted white because it sits on a background filled with the
            // active colour.
            icons[i].setImageTintList(ColorStateList.valueOf(i == 3 ? Color.WHITE : (isSelected ? active : passive)));
            GradientDrawable tabBackground = new GradientDrawable();
            tabBackground.setColor(isSelected ? (dark ? 0xff253b4e : 0xfff1f4f8) : Color.TRANSPARENT);
            tabBackground.setCornerRadius(dp(14));
            // The ripple wraps a rounded fill that is transparent on unselected tabs, so touch
            // feedback still shows on every tab.
            tabs[i].setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x33ffffff : 0x2217324b), tabBackground, null));
            if (i == 3) {
                GradientDrawable addBackground = new GradientDrawable(); addBackground.setColor(active); addBackground.setCornerRadius(dp(12));
                icons[i].setBackground(addBackground); icons[i].setPadding(dp(6), dp(6), dp(6), dp(6));
            }
        }
    }
}
