/*
 * Lets the user configure one home-screen widget, or browse and add widgets when no widget id
 * arrives with the launch intent. In configure mode, onCreate builds a preview, size chips,
 * wallpaper chips, action rows and a transparency slider, all of which edit one shared
 * WidgetOptions object. Each change calls renderPreview, which inflates the widget's RemoteViews
 * over a painted wallpaper. Save writes the options for the widget id, asks the provider to update
 * it and returns RESULT_OK. Manager mode shows a gallery of the four presets, a pin button and a
 * button for each installed widget that reopens this activity in configure mode.
 */
package ru.veltador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class WidgetConfigActivity extends Activity {
  private static final int ORANGE = 0xFFFF9C42;
  private static final int NAVY = 0xFF102535;
  private static final int INK = 0xFFFFFFFF;
  private static final int LINE = 0xFF536878;

  private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  private boolean managerMode;
  private WidgetOptions options;
  private LinearLayout body;
  private FrameLayout preview;
  private Wallpaper wallpaper;
  private LinearLayout sizeRow;
  private LinearLayout wallpaperRow;
  private LinearLayout actions;
  private LinearLayout gallery;
  private LinearLayout installedList;
  private TextView percent;

  static class Wallpaper extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean light;

    Wallpaper(Context context) { super(context); }

    @Override protected void onDraw(Canvas canvas) {
      float w = getWidth();
      float h = getHeight();
      // The shader spans the full diagonal from (0,0) to (w,h), so it is rebuilt on each draw to
      // follow the current size.
      paint.setShader(new LinearGradient(0f, 0f, w, h,
          light ? new int[] {0xFFF0EBE3, 0xFFD5CABB, 0xFFE7DFD1}
                : new int[] {0xFF102434, 0xFF38556F, 0xFF122B3C},
          null, Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, w, h, paint);
      // Both long edges of the stripe are cubic curves: one runs from 32% of the width at the
      // bottom up to 87% at the top; the other returns from the right edge at 12% of the height
      // down to 58% of the width at the bottom.
      Path stripe = new Path();
      stripe.moveTo(w * .32f, h);
      stripe.cubicTo(w * .60f, h * .5f, w * .65f, h * .5f, w * .87f, 0f);
      stripe.lineTo(w, 0f);
      stripe.lineTo(w, h * .12f);
      stripe.cubicTo(w * .70f, h * .55f, w * .75f, h * .90f, w * .58f, h);
      stripe.close();
      paint.setShader(new LinearGradient(w * .40f, h, w, 0f,
          light ? new int[] {0xFFCAB9A2, 0xFFEEE3D1, 0xFFCBB59A}
                : new int[] {0xFFBC5A23, 0xFFFF9D45, 0xFFE97D32},
          null, Shader.TileMode.CLAMP));
      canvas.drawPath(stripe, paint);
      // The shader is cleared so the shared Paint does not hold onto the stripe gradient between
      // draws.
      paint.setShader(null);
    }
  }

  /**
   * Converts dp to whole pixels using the display density, rounding to the nearest pixel; for
   * example, 20 dp at density 2.75 gives 55 px.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  GradientDrawable shape(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * A filled rounded shape with a 1 dp border in the LINE colour, used for rows, chips and
   * secondary buttons.
   */
  GradientDrawable outline(int color, int radius) {
    GradientDrawable drawable = shape(color, radius);
    drawable.setStroke(dp(1), LINE);
    return drawable;
  }

  TextView text(String value, int sp, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(INK);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  /**
   * Appends a fixed-height empty view to body, so it can only be called after body has been
   * created in onCreate.
   */
  void space(int dp) { body.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

  /**
   * Builds a 48 dp minimum-height bold button. Primary buttons get an orange left-to-right
   * gradient and the others an outlined navy shape. Both are wrapped in a translucent white
   * ripple.
   */
  Button button(String label, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTextColor(INK);
    button.setTypeface(null, Typeface.BOLD);
    button.setMinimumHeight(dp(48));
    button.setMinHeight(dp(48));
    GradientDrawable drawable = primary
      ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFFA04A, 0xFFFF862C})
      : outline(0xFF203849, 14);
    // The gradient constructor sets no radius, so the corner radius is applied here to both kinds
    // of background.
    drawable.setCornerRadius(dp(14));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), drawable, null));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  @Override public void onCreate(Bundle state) {
    setTheme(R.style.AppThemeDark);
    super.onCreate(state);
    // Starts as cancelled, so leaving the screen any way other than Save reports failure to the
    // widget host. For a newly placed widget, this makes the host drop it.
    setResult(RESULT_CANCELED);
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    // A missing extra leaves the id INVALID_APPWIDGET_ID, which selects manager mode. Any other id
    // is checked against the provider, and the activity closes if the check fails.
    managerMode = widgetId == AppWidgetManager.INVALID_APPWIDGET_ID;
    if (!managerMode && !QuickWidgetProvider.owns(this, widgetId)) { finish(); return; }
    // Manager mode starts from a fresh WidgetOptions for preset 2. Configure mode loads the
    // options saved for the widget, using the provider's preset for that id.
    options = managerMode ? new WidgetOptions(2)
      : WidgetOptions.load(this, widgetId, QuickWidgetProvider.preset(this, widgetId));
    // Restores unsaved edits after recreation. The numbers are clamped to their ranges (preset
    // 0..3, transparency 0..100, brand style 0..1). Saved actions are used only if all four are
    // present, and each one only if QuickActions recognises its key.
    if (state != null) {
      options.preset = WidgetOptions.clamp(state.getInt("preset", options.preset), 0, 3);
      options.transparency = WidgetOptions.clamp(state.getInt("transparency", options.transparency), 0, 100);
      options.brandStyle = WidgetOptions.clamp(state.getInt("brand_style", options.brandStyle), 0, 1);
      String[] saved = state.getStringArray("actions");
      if (saved != null && saved.length == 4)
        for (int i = 0; i < 4; i++) if (QuickActions.index(saved[i]) >= 0) options.actions[i] = saved[i];
    }
    getWindow().setStatusBarColor(NAVY);
    getWindow().setNavigationBarColor(NAVY);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(NAVY);
    // edge-to-edge: не даём содержимому уехать под статус/навигационные бары
    // и вырез экрана, регулируя отступы через WindowInsets.
    scroll.setClipToPadding(false);
    scroll.setOnApplyWindowInsetsListener((view, windowInsets) -> {
      // On API 30 and above, system bars and the display cutout are combined into one padding.
      // Older versions fall back to the system-window insets. In both cases the insets are passed
      // on unconsumed.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
      }
      view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
          windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
      return windowInsets;
    });
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(20), dp(12), dp(20), dp(24));
    scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    setContentView(scroll);
    // Asks for insets again so the listener applies padding for the view that was just attached.
    scroll.requestApplyInsets();
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    // The back arrow is a plain TextView, so it is made focusable and given a description to keep
    // it reachable without touch.
    TextView back = text("‹", 36, false);
    back.setContentDescription("Назад");
    back.setFocusable(true);
    back.setGravity(Gravity.CENTER);
    back.setOnClickListener(view -> finish());
    header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(48)));
    if (managerMode) {
      ImageView icon = new ImageView(this);
      icon.setImageResource(R.drawable.widget_brand_light);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(22), dp(22));
      iconParams.setMarginEnd(dp(8));
      header.addView(icon, iconParams);
    }
    header.addView(text(managerMode ? "Виджеты ТехноБиржи" : "Настройка виджета", managerMode ? 20 : 22, true),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    body.addView(header);
    space(12);
    // Manager mode shares only the header and then builds its own screen; everything below belongs
    // to configure mode.
    if (managerMode) {
      showManager();
      return;
    }
    // The preview frame clips to its rounded outline. Its first child is always the Wallpaper, and
    // renderPreview keeps that child while replacing the others.
    preview = new FrameLayout(this);
    preview.setBackground(shape(0xFF1B374C, 18));
    preview.setClipToOutline(true);
    wallpaper = new Wallpaper(this);
    preview.addView(wallpaper, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    body.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, dp(136)));
    space(16);
    body.addView(text(managerMode ? "Выберите размер" : "Размер", 17, true));
    space(8);
    sizeRow = new LinearLayout(this);
    sizeRow.setBackground(outline(0xFF172F40, 13));
    body.addView(sizeRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
    // renderSizes runs before the actions list exists, which is why it checks actions for null
    // before re-rendering it.
    renderSizes();
    space(8);
    TextView sizeNote = text("Размер на экране меняется рамкой виджета.", 12, false);
    sizeNote.setTextColor(0xFFB2C1CD);
    body.addView(sizeNote);
    space(14);
    body.addView(text("Обои", 17, true));
    space(8);
    wallpaperRow = new LinearLayout(this);
    wallpaperRow.setBackground(outline(0xFF172F40, 13));
    body.addView(wallpaperRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
    renderWallpaperChoices();
    space(14);
    body.addView(text("Быстрые действия", 17, true));
    space(8);
    actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.VERTICAL);
    body.addView(actions);
    renderActions();
    space(14);
    LinearLayout transparencyHeader = new LinearLayout(this);
    transparencyHeader.addView(text("Прозрачность фона", 17, true),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // The percentage label is kept in a field so the slider listener can update it on every
    // change.
    percent = text(options.transparency + "%", 17, false);
    transparencyHeader.addView(percent);
    body.addView(transparencyHeader);
    space(8);
    LinearLayout slider = new LinearLayout(this);
    slider.setGravity(Gravity.CENTER_VERTICAL);
    slider.addView(text("0%", 12, false));
    SeekBar seek = new SeekBar(this);
    seek.setMax(100);
    seek.setProgress(options.transparency);
    seek.setProgressTintList(ColorStateList.valueOf(ORANGE));
    seek.setThumbTintList(ColorStateList.valueOf(INK));
    seek.setContentDescription("Прозрачность фона виджета");
    slider.addView(seek, new LinearLayout.LayoutParams(0, dp(40), 1));
    slider.addView(text("100%", 12, false));
    body.addView(slider);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
        // Each progress change, from touch or from code, writes straight into options and redraws
        // the preview. Nothing is saved until the Save button is pressed.
        options.transparency = value;
        percent.setText(value + "%");
        renderPreview();
      }
      public void onStartTrackingTouch(SeekBar seekBar) {}
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    TextView note = text("Иконки и подписи остаются видимыми", 12, false);
    note.setTextColor(0xFFB2C1CD);
    body.addView(note);
    space(22);
    body.addView(button("Сохранить", true, () -> {
      // Ownership is checked again at save time; if the id no longer passes, the screen closes
      // without writing and keeps the cancelled result.
      if (!QuickWidgetProvider.owns(this, widgetId)) { finish(); return; }
      options.save(this, widgetId);
      QuickWidgetProvider.update(this, widgetId);
      // The result carries the widget id, as the host expects when it confirms a configured
      // widget.
      setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
      finish();
    }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
    // The preview has no width until the first layout, so the first render is posted to run
    // afterwards.
    preview.post(this::renderPreview);
  }

  /**
   * Rebuilds the four equal-width size chips, highlighting the one that matches options.preset.
   * Choosing a chip changes the preset and refreshes the chips, the action rows and the preview,
   * since the number of action slots depends on the preset.
   */
  private void renderSizes() {
    sizeRow.removeAllViews();
    for (int i = 0; i < 4; i++) {
      TextView chip = text(WidgetOptions.SIZES[i], 16, i == options.preset);
      chip.setGravity(Gravity.CENTER);
      chip.setBackground(shape(i == options.preset ? ORANGE : Color.TRANSPARENT, 12));
      chip.setFocusable(true);
      chip.setContentDescription("Формат " + WidgetOptions.SIZES[i]);
      int preset = i;
      chip.setOnClickListener(view -> {
        options.preset = preset;
        renderSizes();
        if (actions != null) renderActions();
        renderPreview();
      });
      sizeRow.addView(chip, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }
  }

  /**
   * Shows one row per action slot, up to COUNTS for the current preset. Each row has its number,
   * the action label and a chevron, and tapping it opens chooseAction for that slot.
   */
  private void renderActions() {
    actions.removeAllViews();
    for (int i = 0; i < WidgetOptions.COUNTS[options.preset]; i++) {
      int selected = QuickActions.index(options.actions[i]);
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(10), 0, dp(12), 0);
      row.setBackground(outline(0xFF1C3444, 12));
      TextView number = text(String.valueOf(i + 1), 14, true);
      number.setGravity(Gravity.CENTER);
      number.setBackground(shape(0xFF526675, 7));
      row.addView(number, new LinearLayout.LayoutParams(dp(26), dp(26)));
      // A key that QuickActions does not recognise gives index -1, so the first label is shown
      // instead of indexing out of range.
      TextView label = text(QuickActions.LABELS[Math.max(0, selected)], 16, false);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
      labelParams.setMarginStart(dp(12));
      row.addView(label, labelParams);
      row.addView(text("⌄", 24, false));
      row.setContentDescription("Действие " + (i + 1) + ": " + label.getText());
      row.setFocusable(true);
      int index = i;
      row.setOnClickListener(view -> chooseAction(index));
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
      rowParams.bottomMargin = dp(6);
      actions.addView(row, rowParams);
    }
  }

  /**
   * Opens a single-choice list of every action, with the slot's current action checked.
   */
  private void chooseAction(int position) {
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
      .setTitle("Действие " + (position + 1))
      .setSingleChoiceItems(QuickActions.LABELS, QuickActions.index(options.actions[position]),
        (dialog, which) -> {
          String previous = options.actions[position];
          String selected = QuickActions.KEYS[which];
          // Keeps the four slots free of duplicates by swapping: if the chosen key sits in another
          // slot, that slot takes this slot's previous key. For example, [A,B,C,D] with slot 0 set
          // to C becomes [C,B,A,D].
          for (int i = 0; i < 4; i++) if (i != position && selected.equals(options.actions[i])) options.actions[i] = previous;
          options.actions[position] = selected;
          renderActions();
          renderPreview();
          dialog.dismiss();
        })
      .setNegativeButton("Отмена", null).create().show();
  }

  /**
   * Re-inflates the widget's RemoteViews into the preview frame, sized to match the preset. It
   * returns early in manager mode, where preview is null.
   */
  private void renderPreview() {
    if (preview == null) return;
    if (wallpaper != null) {
      wallpaper.light = options.brandStyle == 1;
      wallpaper.invalidate();
    }
    while (preview.getChildCount() > 1) preview.removeViewAt(1);
    int available = preview.getWidth() - dp(24);
    // If the frame has not been laid out yet, the render is retried on the next message loop pass
    // instead of building a zero-width view.
    if (available <= 0) { preview.post(this::renderPreview); return; }
    // Width is a share of the frame minus 24 dp. For example, at density 2 a 720 px frame leaves
    // 672 px, and preset 1 (0.78) gives 524 px. That converts back to 262 dp for the minWidth
    // passed to the provider.
    float widthRatio = options.preset == 0 ? .55f : options.preset == 1 ? .78f : 1f;
    int width = Math.round(available * widthRatio);
    int height = dp(options.preset == 3 ? 124 : 82);
    int minWidth = Math.round(width / getResources().getDisplayMetrics().density);
    int minHeight = options.preset == 3 ? 140 : 72;
    View rendered = QuickWidgetProvider.views(this, widgetId, options, minWidth, minHeight, false)
      .apply(this, preview);
    // The slot cells and the settings gear lose their click handlers, so taps on the preview do
    // not run actions or open settings.
    for (int id : QuickWidgetProvider.SLOTS) {
      View cell = rendered.findViewById(id);
      if (cell != null) {
        cell.setOnClickListener(null);
        cell.setClickable(false);
      }
    }
    View gear = rendered.findViewById(R.id.widget_settings);
    if (gear != null) gear.setOnClickListener(null);
    preview.addView(rendered, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
  }

  private void renderWallpaperChoices() {
    wallpaperRow.removeAllViews();
    String[] names = {"Тёмные обои", "Светлые обои"};
    for (int i = 0; i < 2; i++) {
      TextView chip = text(names[i], 14, i == options.brandStyle);
      chip.setGravity(Gravity.CENTER);
      chip.setFocusable(true);
      chip.setBackground(shape(i == options.brandStyle ? 0xFF486172 : Color.TRANSPARENT, 12));
      int style = i;
      chip.setOnClickListener(view -> {
        options.brandStyle = style;
        renderWallpaperChoices();
        renderPreview();
      });
      wallpaperRow.addView(chip, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }
  }

  /**
   * Builds the manager screen: the preset gallery, the pin button, a hint and the list of
   * installed widgets, which is filled now and again on each resume.
   */
  private void showManager() {
    gallery = new LinearLayout(this);
    gallery.setOrientation(LinearLayout.VERTICAL);
    body.addView(gallery);
    renderGallery();
    space(10);
    body.addView(button("Добавить виджет", true, this::pinSelected),
        new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
    space(14);
    TextView note = text("Можно добавить виджет и через меню рабочего стола. Ниже — настройки уже установленных виджетов.",
        13, false);
    note.setTextColor(0xFFBACBD8);
    body.addView(note);
    space(12);
    installedList = new LinearLayout(this);
    installedList.setOrientation(LinearLayout.VERTICAL);
    body.addView(installedList);
    refreshInstalled();
  }

  /**
   * Asks the launcher to pin a widget of the selected preset through the provider class listed for
   * that preset. If pinning is not supported, it shows instructions for adding the widget by hand.
   */
  private void pinSelected() {
    AppWidgetManager manager = AppWidgetManager.getInstance(this);
    ComponentName provider = new ComponentName(this, QuickWidgetProvider.PROVIDERS[options.preset]);
    if (!manager.isRequestPinAppWidgetSupported()) {
      Toast.makeText(this, "Удерживайте свободное место рабочего стола → Виджеты → ТехноБиржа",
          Toast.LENGTH_LONG).show();
      return;
    }
    Bundle extras = new Bundle();
    // Preview sizes are indexed by preset. Presets 2 and 3 share a width of 288, and preset 3
    // alone is taller (128 instead of 60).
    int[] widths = {144, 216, 288, 288};
    extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,
        QuickWidgetProvider.views(this, -1, new WidgetOptions(options.preset),
            widths[options.preset], options.preset == 3 ? 128 : 60, false));
    // A false return means the launcher did not accept the request, so the user is told to add the
    // widget manually.
    if (!manager.requestPinAppWidget(provider, extras, null))
      Toast.makeText(this, "Добавьте виджет через меню рабочего стола", Toast.LENGTH_LONG).show();
  }

  /**
   * Draws one card per preset with its name, size and a rendered bitmap. The selected card gets a
   * 2 dp orange border and a check mark, and tapping a card only changes the preset that
   * pinSelected will use.
   */
  private void renderGallery() {
    gallery.removeAllViews();
    for (int i = 0; i < 4; i++) {
      boolean selected = i == options.preset;
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(12), dp(9), dp(12), dp(7));
      GradientDrawable background = outline(0xFF203342, 16);
      if (selected) background.setStroke(dp(2), ORANGE);
      card.setBackground(background);
      card.setFocusable(true);
      card.setContentDescription(WidgetPreview.NAMES[i] + ", " + WidgetOptions.SIZES[i]
          + (selected ? ", выбрано" : ""));
      int preset = i;
      card.setOnClickListener(view -> { options.preset = preset; renderGallery(); });
      LinearLayout header = new LinearLayout(this);
      header.setGravity(Gravity.CENTER_VERTICAL);
      header.addView(text(WidgetPreview.NAMES[i], 15, selected), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      TextView size = text(WidgetOptions.SIZES[i] + (selected ? "  ✓" : ""), 14, false);
      if (selected) size.setTextColor(ORANGE);
      header.addView(size);
      card.addView(header);
      ImageView image = new ImageView(this);
      image.setImageBitmap(WidgetPreview.render(this, new WidgetOptions(i)));
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setContentDescription("Предпросмотр " + WidgetOptions.SIZES[i]);
      // Preset 3 is the tall format, so its image slot is 117 dp high instead of 57.
      LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(i == 3 ? 117 : 57));
      imageParams.topMargin = dp(4);
      card.addView(image, imageParams);
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      cardParams.bottomMargin = dp(8);
      gallery.addView(card, cardParams);
    }
  }

  /**
   * Adds one button for each widget id the provider reports, labelled with its saved size and id.
   * Each button opens this activity in configure mode for that id.
   */
  private void refreshInstalled() {
    if (installedList == null) return;
    installedList.removeAllViews();
    for (int id : QuickWidgetProvider.ids(this)) {
      WidgetOptions saved = WidgetOptions.load(this, id, QuickWidgetProvider.preset(this, id));
      Button configure = button("ТехноБиржа · " + WidgetOptions.SIZES[saved.preset] + " · №" + id, false,
        () -> startActivity(new Intent(this, WidgetConfigActivity.class)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
      params.bottomMargin = dp(8);
      installedList.addView(configure, params);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilds the installed list on return, so sizes changed on the configure screen show up
    // here.
    if (managerMode) refreshInstalled();
  }

  /**
   * Stores the current edits under the same keys that onCreate reads back and clamps.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("preset", options.preset);
    state.putInt("transparency", options.transparency);
    state.putInt("brand_style", options.brandStyle);
    state.putStringArray("actions", options.actions);
  }
}
