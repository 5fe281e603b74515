/*
 * Runs a first-launch wizard drawn natively over a host FrameLayout: a location step (device
 * position or manual entry), then notifications, then contacts, or only the location step in
 * location-only mode. Each step rebuilds the panel through build and action, stores its name in
 * the "first-run" preferences so the constructor can reopen that step later, and writes its
 * answers (city, region, opt-in flags) to the same preferences. The hosting activity must forward
 * permission results, insets, pause, resume, back presses and destruction to the matching methods.
 * A bundled settlements list feeds both the nearest-place match for a device position and the
 * manual autocomplete, and finish calls the completion callback.
 */
package ru.veltador.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native first-run wizard: location, notifications and contacts steps,
 * with a local city list as a fallback for manual entry.
 */
final class FirstRunSetup {
    /**
     * Distinct request codes passed to requestPermissions; onPermissionResult compares the code it
     * receives against these to decide which step continues.
     */
    static final int LOCATION_REQUEST = 701;
    static final int NOTIFICATIONS_REQUEST = 702;
    static final int CONTACTS_REQUEST = 703;

    private final Activity activity;
    private final FrameLayout host;
    private final SharedPreferences prefs;
    /**
     * Main-thread handler used for the location timeout; finish and destroy clear every callback
     * posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled once by loadPlaces in the constructor and never changed afterwards; if the asset
     * fails to load it stays partly or fully empty, so autocomplete offers nothing and a position
     * match falls back to manual entry.
     */
    private final List<Place> places = new ArrayList<>();
    private final boolean dark;
    /**
     * In location-only mode the step name and the started and complete flags are never written,
     * the wizard starts at the location step, saving a place calls finish, and back from the
     * location step also finishes.
     */
    private final boolean locationOnly;
    private final Runnable onComplete;
    /**
     * Theme colours chosen in the constructor from the dark flag and reused by every view the
     * wizard builds.
     */
    private final int ink, muted, surface, background, accent;

    /**
     * Replaced on every step by build; the old panel is removed from the host before the new one
     * is added.
     */
    private ScrollView panel;
    private LinearLayout content;
    private AutoCompleteTextView cityField;
    private Place selectedPlace;
    private LocationManager manager;
    private LocationListener listener;
    private GearRoadView gearRoad;
    /**
     * In-memory step name read by back and resume; besides the persisted step names it can be
     * "locating" or "resume_location", which locate and pause set directly so they are never
     * saved.
     */
    private String stage;
    /**
     * closed is set by finish and destroy and makes later clicks, fixes and timeouts do nothing;
     * locating is true only between locate and stopLocation, and acceptLocation ignores any fix
     * outside that window.
     */
    private boolean closed, locating;
    /**
     * Set just before a system permission dialog and cleared in onPermissionResult; while it is
     * set, resume does not restart location lookup.
     */
    private boolean permissionInFlight;
    /**
     * Posted 12 seconds after a single location update is requested; if no fix arrives first, the
     * manual step opens with a note.
     */
    private final Runnable timeout = () -> locationUnavailable(
            "Не удалось определить населённый пункт. Укажите его вручную.");

    /**
     * Marks the run as started in full mode, so migrateExisting later returns early, then reopens
     * the saved step; "done", a missing value or any unknown value falls through to the location
     * step.
     */
    FirstRunSetup(Activity activity, FrameLayout host, boolean dark,
                  boolean locationOnly, Runnable onComplete) {
        this.activity = activity; this.host = host; this.dark = dark;
        this.locationOnly = locationOnly; this.onComplete = onComplete;
        this.prefs = preferences(activity);
        ink = dark ? 0xffE1E9F1 : 0xff17324B;
        muted = dark ? 0xffADBDCC : 0xff607387;
        surface = dark ? 0xff172534 : 0xffFFFFFF;
        background = dark ? 0xff101A25 : 0xffF4F6F8;
        accent = dark ? 0xffFFAE65 : 0xffB95005;
        loadPlaces();
        if (!locationOnly) prefs.edit().putBoolean("started", true).apply();
        String restored = locationOnly ? "location" : prefs.getString("step", "location");
        if ("contacts".equals(restored)) showContacts();
        else if ("notifications".equals(restored)) showNotifications();
        else if ("manual".equals(restored)) showManual("");
        else showLocation();
    }

    /**
     * Every wizard flag, the chosen place and the manual draft live in this one private
     * preferences file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("first-run", Context.MODE_PRIVATE);
    }
    /**
     * True only after finish in full mode or after migrateExisting judges the install to be an
     * existing one.
     */
    static boolean completed(Context context) {
        return preferences(context).getBoolean("complete", false);
    }
    /**
     * Acts once: after either key exists it returns at once. A non-empty city, a saved "dark"
     * appearance flag or a "registered" push flag counts as an existing install, which is marked
     * complete so the wizard is skipped; otherwise only "started" is written.
     */
    static void migrateExisting(Context context, String city) {
        SharedPreferences p = preferences(context);
        if (p.contains("started") || p.contains("complete")) return;
        boolean existingInstall = (city != null && !city.isEmpty())
                || context.getSharedPreferences("appearance", Context.MODE_PRIVATE).contains("dark")
                || PushManager.prefs(context).contains("registered");
        if (existingInstall) p.edit().putBoolean("complete", true).apply();
        else p.edit().putBoolean("started", true).apply();
    }
    /**
     * Appends "catalog" directly to base, so base must already end with its path separator; with
     * no saved city the URL carries no query at all.
     */
    static String catalogUrl(Context context, String base) {
        SharedPreferences p = preferences(context);
        String city = p.getString("city", "");
        if (city.isEmpty()) return base + "catalog";
        // For example, city "Тула" with region "Тульская область" becomes base +
        // "catalog?city=…&region=…" with both values percent-encoded. An empty region is omitted.
        Uri.Builder b = Uri.parse(base + "catalog").buildUpon()
                .appendQueryParameter("city", city);
        String region = p.getString("region", "");
        if (!region.isEmpty()) b.appendQueryParameter("region", region);
        return b.build().toString();
    }

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. dp(24) at density 2.5
     * gives 60.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * In location-only mode only the in-memory stage changes, so the full wizard's saved step is
     * not overwritten.
     */
    private void saveStage(String name) {
        stage = name; if (!locationOnly) prefs.edit().putString("step", name).apply();
    }
    private void build(String eyebrow, String title, String body) {
        // Cleared first so saveManual and pause never act on a field or suggestion left over from
        // a previous step.
        cityField = null; selectedPlace = null;
        if (panel != null) host.removeView(panel);
        panel = new ScrollView(activity);
        panel.setFillViewport(true);
        panel.setBackgroundColor(background);
        // A clickable panel consumes touches, so they do not reach the host views underneath the
        // wizard.
        panel.setClickable(true);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.TOP);
        content.setPadding(dp(24), dp(12), dp(24), dp(28));
        LinearLayout scene = new LinearLayout(activity);
        scene.setOrientation(LinearLayout.VERTICAL);
        gearRoad = new GearRoadView(activity, dark);
        // Initial scene height is 32% of the screen height clamped to 160–300 dp; with a 2000 px
        // screen at density 2.5 that is 640 px, between the 400 px floor and the 750 px ceiling.
        int sceneHeight = Math.min(dp(300), Math.max(dp(160), Math.round(
                activity.getResources().getDisplayMetrics().heightPixels * 0.32f)));
        scene.addView(gearRoad, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, sceneHeight));
        scene.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scene, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // After each layout the height is recomputed from the panel's own height minus its inset
        // padding, with a lower floor of 140 dp. Layout params are set only when the value
        // changes, since setting them again would request another layout.
        panel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                                         oldRight, oldBottom) -> {
            if (closed || gearRoad == null) return;
            int height = Math.min(dp(300), Math.max(dp(140), Math.round(
                    (bottom - top - panel.getPaddingTop() - panel.getPaddingBottom()) * 0.32f)));
            ViewGroup.LayoutParams params = gearRoad.getLayoutParams();
            if (params.height != height) { params.height = height; gearRoad.setLayoutParams(params); }
        });
        host.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Requests a fresh insets pass now that a new panel has replaced the old one.
        host.requestApplyInsets();

        TextView badge = text(eyebrow, 12, muted);
        badge.setTypeface(null, Typeface.BOLD);
        content.addView(badge);

        TextView heading = text(title, 26, ink);
        heading.setTypeface(null, Typeface.BOLD); heading.setPadding(0, dp(10), 0, dp(12));
        content.addView(heading);

        TextView paragraph = text(body, 16, muted);
        paragraph.setLineSpacing(dp(3), 1f); paragraph.setPadding(0, 0, 0, dp(24));
        content.addView(paragraph);
        // Posted so it runs after the panel is attached, announcing the new heading to
        // accessibility services unless the wizard has closed by then.
        panel.post(() -> {
            if (!closed) heading.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        return view;
    }

    /**
     * Each call appends a button to content, so buttons appear below the texts in call order; the
     * runnable is skipped once the wizard has closed.
     */
    private Button action(String label, boolean primary, Runnable runnable) {
        Button button = new Button(activity);
        button.setText(label); button.setAllCaps(false); button.setTextSize(16);
        button.setTextColor(primary ? accent : ink);
        // Transparent fill with only a stroke, accent-coloured for the primary action; the opaque
        // rounded drawable serves only as the ripple mask.
        GradientDrawable shape = rounded(0x00000000, 16);
        shape.setStroke(dp(1), primary ? accent : (dark ? 0xff52677D : 0xffBDCBD7));
        // Clearing the tint list keeps the theme from recolouring the custom background, and the
        // next settings remove the default button shadow and lift.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x22FFFFFF : 0x1417324B),
                shape, rounded(0xffFFFFFF, 24)));
        button.setStateListAnimator(null); button.setElevation(0); button.setTranslationZ(0);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setMinHeight(dp(54));
        button.setOnClickListener(v -> { if (!closed) runnable.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        content.addView(button, params);
        return button;
    }

    private void showLocation() {
        // stopLocation runs first so returning here from the locating screen cancels any pending
        // request and timeout.
        stopLocation(); saveStage("location");
        build(locationOnly ? "МЕСТОПОЛОЖЕНИЕ" : "ШАГ 1 ИЗ 3",
                "Где вы работаете?",
                "Разрешите определить ближайший населённый пункт или укажите город, в котором планируете работать. Он будет выбран в поиске техники. Геолокация используется только при этой настройке.");
        // With coarse location already granted, lookup starts at once; otherwise the result comes
        // back through onPermissionResult.
        action("Разрешить", true, () -> {
            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) locate();
            else { permissionInFlight = true;
                activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_REQUEST); }
        });
        action("Указать своё местоположение", false, () -> showManual(""));
    }

    private void showManual(String note) {
        stopLocation(); saveStage("manual");
        // A non-empty note, such as the reason location failed, is placed above the standard text
        // and separated by a blank line.
        build(locationOnly ? "МЕСТОПОЛОЖЕНИЕ" : "ШАГ 1 ИЗ 3", "Ваш город или посёлок",
                (note.isEmpty() ? "" : note + "\n\n") +
                "Выберите подсказку с регионом или введите свой населённый пункт. Позже его можно изменить через меню приложения.");
        cityField = new AutoCompleteTextView(activity);
        cityField.setTextSize(17); cityField.setTextColor(ink); cityField.setHintTextColor(muted);
        cityField.setHint("Город / населённый пункт");
        // Threshold 1 shows suggestions after the first typed character.
        cityField.setSingleLine(true); cityField.setThreshold(1);
        cityField.setPadding(dp(16), dp(14), dp(16), dp(14));
        cityField.setBackground(rounded(surface, 14));
        cityField.setDropDownBackgroundDrawable(rounded(surface, 14));
        cityField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        cityField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        cityField.setContentDescription("Город или населённый пункт, можно ввести вручную");
        List<String> labels = new ArrayList<>();
        for (Place place : places) labels.add(place.label());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_dropdown_item_1line, labels) {
            // Restyles each dropdown row with the theme text colour and lets long labels wrap
            // instead of being cut off.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(ink); view.setTextSize(15);
                view.setSingleLine(false); view.setPadding(dp(12), dp(12), dp(12), dp(12));
                return view;
            }
        };
        cityField.setAdapter(adapter);
        // Maps the chosen label back to its Place by exact label equality; with duplicate labels
        // the first entry in the list wins.
        cityField.setOnItemClickListener((parent, view, position, id) -> {
            String label = String.valueOf(parent.getItemAtPosition(position));
            for (Place place : places) if (place.label().equals(label)) { selectedPlace = place; break; }
        });
        // A draft saved by pause takes priority over the stored city; passing false sets the text
        // without filtering, so the dropdown does not open on restore.
        cityField.setText(prefs.getString("manual_draft", prefs.getString("city", "")), false);
        content.addView(cityField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        action("Продолжить", true, this::saveManual);
        action("Назад", false, this::showLocation);
        // The keyboard's Done action submits the same way as the Continue button.
        cityField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { saveManual(); return true; }
            return false;
        });
    }

    private void saveManual() {
        if (cityField == null) return;
        String value = cityField.getText().toString().trim();
        // Trimmed text must be 2 to 100 characters with no angle brackets or control characters;
        // "Ю" is rejected for length and the field shows an error instead of moving on.
        if (value.length() < 2 || value.length() > 100 || value.indexOf('<') >= 0
                || value.indexOf('>') >= 0 || value.chars().anyMatch(Character::isISOControl)) {
            cityField.setError("Укажите населённый пункт: от 2 до 100 символов");
            return;
        }
        // A picked suggestion is used only while the text still equals its label; editing the text
        // after picking discards it.
        Place found = selectedPlace == null || !selectedPlace.label().equals(value) ? null : selectedPlace;
        if (found == null) {
            // Next tries a case-insensitive match against the full "city · region" label.
            for (Place place : places) if (place.label().equalsIgnoreCase(value)) { found = place; break; }
            // A bare city name is accepted only when it is unambiguous.
            if (found == null) {
                Place shared = null;
                // If a second entry has the same city name, shared resets to null and the loop
                // stops, so a name found in two regions matches nothing.
                for (Place place : places) if (place.city.equalsIgnoreCase(value)) {
                    if (shared != null) { shared = null; break; }
                    shared = place;
                }
                found = shared;
            }
        }
        // Unmatched text is saved as typed with an empty region; a match stores the list's
        // spelling of the city and its region.
        savePlace(found == null ? value : found.city, found == null ? "" : found.region, "manual");
    }

    /**
     * Removing manual_draft means the manual step later shows the saved city rather than old
     * typing; the keyboard is hidden before the next step is built.
     */
    private void savePlace(String city, String region, String source) {
        prefs.edit().putString("city", city).putString("region", region)
                .putString("location_source", source).remove("manual_draft").apply();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(panel.getWindowToken(), 0);
        if (locationOnly) finish(); else showNotifications();
    }

    private void locate() {
        // The "locating" stage is held only in memory; the saved step stays "location", so a
        // restart during lookup reopens the location step.
        stopLocation(); stage = "locating";
        build(locationOnly ? "МЕСТОПОЛОЖЕНИЕ" : "ШАГ 1 ИЗ 3", "Определяем местоположение…",
                "Это может занять несколько секунд. Мы подберём ближайший известный населённый пункт. Координаты не сохраняются и не отправляются на сервер.");
        action("Указать вручную", false, () -> showManual(""));
        // locating is set before the null check so locationUnavailable's call to stopLocation
        // resets it on every failure path.
        manager = activity.getSystemService(LocationManager.class);
        locating = true;
        if (manager == null) { locationUnavailable("Служба геолокации недоступна."); return; }
        try {
            String provider = null; Location best = null;
            // Network is checked before GPS, so when both are enabled the network provider is the
            // one used for a live update.
            for (String candidate : new String[]{LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER}) {
                if (!manager.isProviderEnabled(candidate)) continue;
                if (provider == null) provider = candidate;
                try {
                    Location value = manager.getLastKnownLocation(candidate);
                    // A cached fix counts only if it is under 15 minutes old (the long literals
                    // keep 9×10^11 ns from overflowing int); of two usable fixes the newer one
                    // wins.
                    if (value != null && android.os.SystemClock.elapsedRealtimeNanos()
                            - value.getElapsedRealtimeNanos() < 15L * 60L * 1_000_000_000L
                            && (best == null || value.getElapsedRealtimeNanos()
                            > best.getElapsedRealtimeNanos())) best = value;
                } catch (SecurityException ignored) {}
            }
            // A usable cached fix is accepted at once, with no listener or timeout.
            if (best != null) { acceptLocation(best); return; }
            // No enabled provider at all means nothing can be requested, so the manual step opens
            // with advice to turn location on.
            if (provider == null) { locationUnavailable(
                    "Включите геолокацию в настройках телефона или укажите город вручную."); return; }
            listener = new LocationListener() {
                public void onLocationChanged(Location location) { acceptLocation(location); }
                public void onProviderDisabled(String name) {
                    if (locating) locationUnavailable("Геолокация отключена. Укажите населённый пункт вручную.");
                }
                public void onProviderEnabled(String name) {}
                public void onStatusChanged(String name, int status, Bundle extras) {}
            };
            // One update delivered on the main thread; the timeout above covers the case where
            // none arrives.
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            handler.postDelayed(timeout, 12_000);
        } catch (SecurityException exception) {
            locationUnavailable("Доступ к местоположению недоступен. Можно указать город вручную.");
        } catch (RuntimeException exception) {
            locationUnavailable("Не удалось получить местоположение. Можно указать город вручную.");
        }
    }

    /**
     * Linear scan over places that have coordinates, measuring great-circle distance in metres
     * from the fix.
     */
    private void acceptLocation(Location location) {
        if (closed || !locating) return;
        Place best = null; float bestDistance = Float.MAX_VALUE;
        for (Place place : places) {
            if (!place.coordinates) continue;
            float[] value = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    place.lat, place.lon, value);
            if (value[0] < bestDistance) { best = place; bestDistance = value[0]; }
        }
        // Lookup stops before switching steps, which also cancels the timeout and listener.
        stopLocation();
        // The nearest place must be within 75 km: at 80 000 m the manual step opens with a note,
        // at 40 000 m the place is saved with source "approximate"; an empty list also leads to
        // manual.
        if (best == null || bestDistance > 75_000) showManual(
                "Рядом нет населённого пункта из нашего справочника. Введите свой город или посёлок.");
        else savePlace(best.city, best.region, "approximate");
    }

    private void locationUnavailable(String note) {
        if (closed) return; stopLocation(); showManual(note);
    }
    /**
     * Can be called repeatedly; errors from removeUpdates are swallowed, and the manager reference
     * is kept for the next locate.
     */
    private void stopLocation() {
        locating = false; handler.removeCallbacks(timeout);
        if (manager != null && listener != null) {
            try { manager.removeUpdates(listener); } catch (RuntimeException ignored) {}
        }
        listener = null;
    }

    private void showNotifications() {
        saveStage("notifications");
        build("ШАГ 2 ИЗ 3", "Не пропускайте сообщения",
                "Включите уведомления о новых сообщениях, ответах поддержки, объявлениях, заявках, важных событиях и новостях. Все категории подключатся после входа в аккаунт.\n\nДля доставки после закрытия приложения Android показывает постоянное уведомление «Получение сообщений». Настройки можно изменить в меню.");
        action("Включить уведомления", true, () -> {
            // Channels are created before any permission request or check.
            PushManager.channels(activity);
            // Below API 33 there is no runtime notification permission, so the current system
            // setting is read directly as the answer.
            if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionInFlight = true;
                activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATIONS_REQUEST);
            } else completeNotifications(activity.getSystemService(NotificationManager.class).areNotificationsEnabled());
        });
        action("Напомнить позже", false, () -> completeNotifications(false));
    }

    /**
     * Both flags are set to the same value; when declined or disabled, a toast says notifications
     * can be enabled later from the menu.
     */
    private void completeNotifications(boolean allowed) {
        prefs.edit().putBoolean("notification_opt_in", allowed)
                .putBoolean("notifications_pending", allowed).apply();
        if (!allowed) Toast.makeText(activity,
                "Уведомления можно включить позже через меню", Toast.LENGTH_LONG).show();
        showContacts();
    }

    private void showContacts() {
        saveStage("contacts");
        build("ШАГ 3 ИЗ 3", "Находите знакомых",
                "Разрешите доступ к контактам. После входа в аккаунт приложение автоматически найдёт знакомых, которые уже пользуются ТехноБиржей. Имена остаются на телефоне, для поиска используются только номера. Приглашения друзьям отправляете вы.");
        action("Разрешить доступ к контактам", true, () -> {
            if (activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) completeContacts(true);
            else { permissionInFlight = true; activity.requestPermissions(
                    new String[]{android.Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST); }
        });
        action("Позже", false, () -> completeContacts(false));
    }
    /**
     * The contacts answer is the last step, so recording it ends the wizard.
     */
    private void completeContacts(boolean allowed) {
        prefs.edit().putBoolean("contacts_opt_in", allowed).apply();
        finish();
    }

    /**
     * The grant results are not read; each branch rechecks the permission itself, so the host only
     * has to pass the request code. It returns false for unknown codes or after closing, letting
     * the host handle those.
     */
    boolean onPermissionResult(int requestCode) {
        if (closed) return false;
        if (requestCode == LOCATION_REQUEST) { permissionInFlight = false;
            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) locate();
            else showManual("Доступ не предоставлен. Можно указать город или посёлок без геолокации."); return true; }
        if (requestCode == CONTACTS_REQUEST) { permissionInFlight = false;
            completeContacts(activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED); return true; }
        if (requestCode == NOTIFICATIONS_REQUEST) { permissionInFlight = false;
            completeNotifications(activity.getSystemService(NotificationManager.class).areNotificationsEnabled());
            return true; }
        return false;
    }
    /**
     * Pads only the current panel; build requests a new insets pass whenever a panel is replaced.
     */
    void applyInsets(int left, int top, int right, int bottom) {
        if (panel != null) panel.setPadding(left, top, right, bottom);
    }
    /**
     * Stops the animation, saves manual typing as a draft, and cancels an active lookup, marking
     * it to restart on resume.
     */
    void pause() {
        if (gearRoad != null) gearRoad.setRunning(false);
        if (cityField != null) prefs.edit().putString("manual_draft",
                cityField.getText().toString()).apply();
        if (locating) { stopLocation(); stage = "resume_location"; }
    }
    void resume() {
        if (gearRoad != null) gearRoad.setRunning(true);
        // An outstanding permission dialog pauses and resumes the activity, so a restart is
        // skipped until onPermissionResult clears the flag.
        if (closed || permissionInFlight) return;
        if ("resume_location".equals(stage)) locate();
    }
    /**
     * Contacts goes back to notifications and manual or locating goes back to the location step.
     * In full mode, back from notifications or location returns false for the host to handle,
     * while location-only mode finishes from any remaining stage.
     */
    boolean back() {
        if ("contacts".equals(stage)) { showNotifications(); return true; }
        if ("manual".equals(stage) || "locating".equals(stage)
                || "resume_location".equals(stage)) {
            showLocation(); return true;
        }
        if (locationOnly) { finish(); return true; }
        return false;
    }
    /**
     * Runs at most once; location-only mode removes the panel and calls the callback without
     * marking the wizard complete.
     */
    private void finish() {
        if (closed) return; closed = true; stopLocation();
        handler.removeCallbacksAndMessages(null);
        if (!locationOnly) prefs.edit().putBoolean("complete", true).putString("step", "done").apply();
        host.removeView(panel); onComplete.run();
    }
    /**
     * Unlike finish, no completion flag is written and the callback is not called, so the saved
     * step reopens on the next launch.
     */
    void destroy() {
        closed = true; stopLocation(); handler.removeCallbacksAndMessages(null);
        if (panel != null) host.removeView(panel);
    }

    private static final class Place {
        /**
         * coordinates is true only when the entry had both lat and lon; otherwise those values are
         * NaN from optDouble and the entry is skipped for distance matching.
         */
        final String city, region; final boolean coordinates; final double lat, lon;
        Place(String city, String region, boolean coordinates, double lat, double lon) {
            this.city = city; this.region = region; this.coordinates = coordinates;
            this.lat = lat; this.lon = lon;
        }
        /**
         * The same "city · region" string is shown in the dropdown and compared when matching
         * typed or picked text.
         */
        String label() { return city + " · " + region; }
    }
    /**
     * Reads the whole asset into memory and decodes it as UTF-8; every entry needs string city and
     * region keys. Any exception stops parsing silently and keeps only the entries added so far.
     */
    private void loadPlaces() {
        try (InputStream input = activity.getAssets().open("settlements.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            JSONArray array = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                places.add(new Place(item.getString("city"), item.getString("region"),
                        item.has("lat") && item.has("lon"),
                        item.optDouble("lat"), item.optDouble("lon")));
            }
        } catch (Exception ignored) {}
    }
}
