/*
 * Builds a widget settings screen entirely in code and shows a live preview of the widget as the
 * settings change. onCreate reads the widget id from the launching intent, loads the stored config
 * into settings and the saved size, then builds a header holding the preview frame and a scrolling body
 * of choice chips, sliders, colour swatches and switches. Each control reads its current value
 * through a ConfigValue callback, writes changes through a ConfigUpdate callback, and registers a
 * refresher in bindings. updatePreview re-renders the widget's RemoteViews into the preview frame.
 * widgetId, settings and savedSize must be assigned before any builder or updatePreview runs, because
 * they read these fields.
 */
package ir.jalleno.boshruyeh;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import unnamed.BackgroundTask;
import unnamed.ChoiceRefresher;
import unnamed.ChoiceViewFactory;
import unnamed.ClickListener;
import unnamed.ConfigUpdate;
import unnamed.ConfigValue;
import unnamed.ItemCallbacks;
import unnamed.SliderChangeListener;
import unnamed.SliderSync;
import unnamed.SwatchClick;
import unnamed.SwatchSync;
import unnamed.SwitchChange;
import unnamed.ValueLabelFormatter;
import unnamed.WidgetProvider;
import unnamed.WidgetSettings;

public final class WidgetConfigActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the "appWidgetId" extra; it stays INVALID_APPWIDGET_ID when the extra
     * is absent, and then the activity finishes before anything else is built.
     */
    public int widgetId;
    public WidgetSettings settings;
    /**
     * Size stored for this widget id; when it is non-null, onCreate omits the size chooser and
     * updatePreview uses it ahead of settings.size.
     */
    public String savedSize;
    /**
     * Created in onCreate inside the header; updatePreview clears it and refills it on every
     * render.
     */
    public FrameLayout preview;

    /** Refresh callbacks for the controls. */
    public final ArrayList bindings = new ArrayList();
    /**
     * Each of the three colours is read through get() and cast to Number, so the ConfigValue
     * behind it must yield a numeric colour.
     */
    public final Lazy accentColor;
    public final Lazy secondaryColor;
    public final Lazy chipColor;

    public WidgetConfigActivity() {
        accentColor = LazyKt.lazy(new ConfigValue(this, 15));
        secondaryColor = LazyKt.lazy(new ConfigValue(this, 0));
        chipColor = LazyKt.lazy(new ConfigValue(this, 14));
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics and
     * truncates toward zero; at density 2.625, 18dp gives 47.25 and becomes 47.
     */
    public final int dpToPx(final float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, this.getResources().getDisplayMetrics());
    }

    public final int getAccentColor() {
        return ((Number) this.accentColor.getValue()).intValue();
    }

    /**
     * Bold label in the accent colour, with 16dp above it and 6dp below it, so consecutive
     * sections stay visually separated.
     */
    public final TextView createSectionTitle(final int textRes) {
        final TextView label = new TextView(this);
        label.setText(textRes);
        label.setTextSize(14.5F);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        label.setTextColor(getAccentColor());
        label.setPadding(0, this.dpToPx(16.0F), 0, this.dpToPx(6.0F));
        return label;
    }

    /**
     * Smaller text in the secondary colour with 4dp top padding, placed under a control to explain
     * it.
     */
    public final TextView createHint(final int textRes) {
        final TextView hint = new TextView(this);
        hint.setText(textRes);
        hint.setTextSize(11.5F);
        hint.setTextColor(((Number) this.secondaryColor.getValue()).intValue());
        hint.setPadding(0, this.dpToPx(4.0F), 0, 0);
        return hint;
    }

    /** Re-renders the live preview from the current settings. */
    public final void updatePreview() {
        try {
            // The size is resolved in priority order: the saved size first, then settings.size
            // unless it is "auto", and for "auto" the size derived from the host's current options
            // for this widget.
            String size = savedSize;
            if (size == null) {
                if (Intrinsics.areEqual(settings.size, "auto")) {
                    size = WidgetProvider.sizeFromOptions(
                            AppWidgetManager.getInstance(this)
                                    .getAppWidgetOptions(this.widgetId));
                } else {
                    size = settings.size;
                }
            }
            // The preview is built by the same builder used for the real widget, so it reflects
            // the current settings exactly as the home screen would.
            final RemoteViews views = HonarWidget.updater.buildViews(
                    this, this.widgetId, this.settings, size);
            // Old views are removed first, so repeated calls replace the preview instead of
            // stacking copies.
            preview.removeAllViews();
            final View host = views.apply(getApplicationContext(), preview);
            // Only "s" and "m" have their own heights; "l" and any other value fall through to
            // 270dp.
            final float height = size.equals("s") ? 92F : size.equals("m") ? 170F : 270F;
            preview.addView(host, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(height)));
            // Any exception while resolving the size, building the views or applying them is
            // caught and ignored, so a failed render never ends the activity.
            final GradientDrawable backdrop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{-9597008, -12890258});
            backdrop.setCornerRadius(dpToPx(28F));
            preview.setBackground(backdrop);
        } catch (final Exception ignored) {
        }
    }

    /** Colours every choice chip according to whether it is the current selection. */
    public static final void styleChoices(final ArrayList chips, final Function0 selection,
                                          final WidgetConfigActivity activity) {
        // Each chip is a pair of its option value and its TextView; chips is filled by the
        // ChoiceViewFactory that createChoiceGroup hands the same list to.
        for (final Pair chip : (ArrayList<Pair>) chips) {
            final String value = (String) chip.getFirst();
            final TextView label = (TextView) chip.getSecond();
            // The selection callback is called once per chip, so the current value is read fresh
            // on every restyle.
            final boolean selected = Intrinsics.areEqual(value, selection.invoke());
            final GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(activity.dpToPx(18.0F));
            // A selected chip is filled and outlined with the accent colour and gets white text;
            // an unselected chip uses chipColor with a faint outline and accent text.
            background.setColor(selected ? activity.getAccentColor()
                    : ((Number) activity.chipColor.getValue()).intValue());
            background.setStroke(activity.dpToPx(1.0F), selected ? activity.getAccentColor() : 0x22000000);
            label.setBackground(background);
            label.setTextColor(selected ? Color.WHITE : activity.getAccentColor());
        }
    }

    /**
     * Labelled choice chips, in rows of three when {@code wrap}, else a single scrolling row.
     * In {@code defaultsMask}, bit 8 drops {@code onFlip} and bit 16 forces a single row.
     */
    public static ViewGroup createChoiceGroup(final WidgetConfigActivity activity,
                                              final List values,
                                              final Function0 selection,
                                              final Function1 onChange,
                                              final Function1 onFlip,
                                              final boolean wrap, final int defaultsMask) {
        // Bit 8 turns onFlip into null and bit 16 forces wrap off. The masks used in onCreate
        // give: 24 drops onFlip and forces a single row, 16 keeps onFlip but forces a single row,
        // 8 drops onFlip and keeps the wrap argument.
        final Function1 afterChange = (defaultsMask & 8) != 0 ? null : onFlip;
        final boolean grid = (defaultsMask & 0x10) != 0 ? false : wrap;
        final ArrayList chips = new ArrayList();
        // The factory gets the same chips list that ChoiceRefresher and styleChoices walk, so
        // every chip it creates can be restyled when the selection changes.
        final ChoiceViewFactory factory = new ChoiceViewFactory(
                activity, afterChange, chips, onChange, selection);
        // Registering the refresher here means the chips are restyled whenever the bindings are
        // run, not only when one of them is tapped.
        activity.bindings.add(new ChoiceRefresher(chips, selection, activity));
        final ViewGroup group;
        if (grid) {
            final LinearLayout container = new LinearLayout(activity);
            group = container;
            container.setOrientation(LinearLayout.VERTICAL);
            // Split the choices into rows of three.
            final ArrayList blocks;
            // Lists with fast indexed access are chunked by index; other lists are chunked through
            // an iterator. Both paths produce consecutive blocks of at most three items.
            if (values instanceof RandomAccess) {
                final int size = values.size();
                // Capacity is the row count rounded up; for 7 cities it is 7 / 3 + 1 = 3, giving
                // blocks of 3, 3 and 1 items.
                blocks = new ArrayList(size / 3 + (size % 3 == 0 ? 0 : 1));
                // The start >= 0 check ends the loop if adding 3 ever wraps start past
                // Integer.MAX_VALUE.
                for (int start = 0; start >= 0 && start < size; start += 3) {
                    int count = size - start;
                    if (3 <= count) {
                        count = 3;
                    }
                    final ArrayList block = new ArrayList(count);
                    for (int j = 0; j < count; j++) {
                        block.add(values.get(j + start));
                    }
                    blocks.add(block);
                }
            } else {
                blocks = new ArrayList();
                final Iterator iterator = values.iterator();
                final Iterator windows;
                // An empty list yields no blocks at all, so the grid then has no rows.
                if (!iterator.hasNext()) {
                    windows = Collections.emptyIterator();
                } else {
                    windows = SequencesKt.windowed(SequencesKt.asSequence(iterator), 3, 3, true).iterator();
                }
                while (windows.hasNext()) {
                    blocks.add((List) windows.next());
                }
            }
            for (final List block : (ArrayList<List>) blocks) {
                final LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (final Pair opt : (List<Pair>) block) {
                    final View child = factory.invoke((String) opt.getFirst(), (String) opt.getSecond());
                    // Width 0 with weight 1 gives every chip in a row the same width.
                    final ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    lp.setMargins(activity.dpToPx(3.0F), activity.dpToPx(3.0F),
                            activity.dpToPx(3.0F), activity.dpToPx(3.0F));
                    row.addView(child, lp);
                }
                // Invisible spacers with the same weight fill a short last row, so its chips keep
                // the width of the full rows; a block of 1 gets 2 spacers.
                final int missing = 3 - block.size();
                for (int i = 0; i < missing; ++i) {
                    final View spacer = new View(activity);
                    final ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1.0F);
                    row.addView(spacer, lp);
                }
                group.addView(row);
            }
        } else {
            // Without wrapping, all chips keep their natural width in one row, and the row is
            // placed in a horizontal scroller with no scrollbar.
            final LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (final Pair opt : (List<Pair>) values) {
                final View child = factory.invoke((String) opt.getFirst(), (String) opt.getSecond());
                final ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(activity.dpToPx(3.0F), activity.dpToPx(2.0F),
                        activity.dpToPx(3.0F), activity.dpToPx(2.0F));
                row.addView(child, lp);
            }
            final HorizontalScrollView scroll = new HorizontalScrollView(activity);
            group = scroll;
            group.setHorizontalScrollBarEnabled(false);
            scroll.addView(row);
        }
        // The initial styling is applied once the chips exist, so the current selection is
        // highlighted before any interaction.
        styleChoices(chips, selection, activity);
        return group;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing intent, missing extras or a missing key all give INVALID_APPWIDGET_ID.
        this.widgetId = (intent != null && intent.getExtras() != null) ? intent.getExtras()
                .getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
                : AppWidgetManager.INVALID_APPWIDGET_ID;
        // A cancelled result carrying the id is set before anything else, so leaving the screen
        // without another result reports cancellation, which makes the host drop a widget that was
        // being placed.
        this.setResult(RESULT_CANCELED, new Intent().putExtra("appWidgetId", this.widgetId));
        if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            this.finish();
        }
        else {
            // Both values must be loaded before any control is built, because the ConfigValue
            // callbacks and updatePreview read them.
            this.settings = WidgetProvider.loadConfig(this, this.widgetId);
            this.savedSize = WidgetProvider.getWidgetSize(this, this.widgetId);

            final LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            // Right-to-left, so every row and the slider layout are mirrored.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setBackgroundColor(Color.WHITE);

            // ── Live preview header ─────────────────────────────
            final LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(dpToPx(18.0F), dpToPx(20.0F), dpToPx(18.0F), dpToPx(12.0F));
            final GradientDrawable headerBackground = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{-16040887, -15443357, -13949865});
            // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two bottom corners are rounded, by 26dp.
            headerBackground.setCornerRadii(new float[]{
                    0F, 0F, 0F, 0F, dpToPx(26F), dpToPx(26F), dpToPx(26F), dpToPx(26F)});
            header.setBackground(headerBackground);
            final TextView title = new TextView(this);
            title.setText(2131886513);
            title.setTextSize(19.0F);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextColor(Color.WHITE);
            header.addView(title);
            final TextView subtitle = new TextView(this);
            subtitle.setText(2131886510);
            subtitle.setTextSize(12.5F);
            subtitle.setTextColor(-855638017);
            subtitle.setPadding(0, dpToPx(2.0F), 0, dpToPx(10.0F));
            header.addView(subtitle);
            // The frame uses the full width and wraps its height; updatePreview then sets the
            // rendered widget's height from the size.
            this.preview = new FrameLayout(this);
            header.addView(this.preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(header);

            // ── Settings body ───────────────────────────────────
            final LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dpToPx(18.0F), dpToPx(6.0F), dpToPx(18.0F), dpToPx(16.0F));
            final ScrollView scrollBody = new ScrollView(this);
            scrollBody.addView(body);
            // Height 0 with weight 1 lets the scrolling body take all the space left between the
            // header and the save button, which stays fixed below it.
            root.addView(scrollBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

            // The size chooser appears only when no size is saved for this widget; otherwise that
            // size is fixed and the choice would have no effect.
            if (this.savedSize == null) {
                body.addView(this.createSectionTitle(2131886509));
                final List sizes = CollectionsKt.listOf(new Pair[]{
                        new Pair("auto", this.getString(2131886541)),
                        new Pair("s", this.getString(2131886545)),
                        new Pair("m", this.getString(2131886543)),
                        new Pair("l", this.getString(2131886542))});
                // Mask 24 forces a single scrolling row of chips and passes no onFlip callback.
                body.addView(createChoiceGroup(this, sizes, new ConfigValue(this, 11),
                        new ConfigUpdate(this, 10), null, false, 24));
                body.addView(this.createHint(2131886544));
            }

            body.addView(this.createSectionTitle(2131886505));
            // Mask 16 forces a single row but keeps ItemCallbacks.NONE as the onFlip callback.
            body.addView(createChoiceGroup(this, HonarWidget.fonts, new ConfigValue(this, 12),
                    new ConfigUpdate(this, 11), ItemCallbacks.NONE, false, 16));

            body.addView(this.createSectionTitle(2131886503));
            // With a step below 1 the slider is continuous, and values are clamped to 0.7–1.5
            // without rounding.
            body.addView(this.createSlider(0.7F, 1.5F, 0.05F,
                    new ConfigValue(this, 13), new ConfigUpdate(this, 12)));

            body.addView(this.createSectionTitle(2131886511));
            body.addView(this.createSlider(0.8F, 1.4F, 0.05F,
                    new ConfigValue(this, 1), new ConfigUpdate(this, 0)));

            body.addView(this.createSectionTitle(2131886501));
            final Iterable themes = HonarWidget.themes;
            final ArrayList themeColors = new ArrayList(CollectionsKt.collectionSizeOrDefault(themes, 10));
            for (final Pair theme : (Iterable<Pair>) themes) {
                final Object name = theme.getFirst();
                // The "sky" swatch gets its colour from WidgetProvider.hourColor when the screen
                // is built, instead of using its fixed colour; every other theme keeps
                // theme.second.
                final Integer color = Intrinsics.areEqual(name, "sky")
                        ? WidgetProvider.hourColor(HonarWidget.updater)
                        : ((Number) theme.getSecond()).intValue();
                themeColors.add(new Pair(name, color));
            }
            // Passing "sky" as the gradient default makes that swatch draw as a sweep gradient
            // with a sun mark.
            body.addView(this.createSwatchRow(themeColors, new ConfigValue(this, 2),
                    new ConfigUpdate(this, 1), "sky"));
            body.addView(this.createHint(2131886498));

            body.addView(this.createSectionTitle(2131886500));
            body.addView(this.createSlider(15.0F, 100.0F, 1.0F,
                    new ConfigValue(this, 3), new ConfigUpdate(this, 2)));

            body.addView(this.createSectionTitle(2131886499));
            final Iterable gradients = HonarWidget.gradients;
            final ArrayList gradientColors = new ArrayList(CollectionsKt.collectionSizeOrDefault(gradients, 10));
            for (final Triple gradient : (Iterable<Triple>) gradients) {
                gradientColors.add(new Pair(gradient.getFirst(), gradient.getSecond()));
            }
            // With null as the gradient default, no gradient swatch gets the special treatment, so
            // each one is drawn in its flat colour from gradient.second.
            body.addView(this.createSwatchRow(gradientColors, new ConfigValue(this, 4),
                    new ConfigUpdate(this, 3), null));

            body.addView(this.createSectionTitle(2131886504));
            final List modes = CollectionsKt.listOf(new Pair[]{
                    new Pair("auto", this.getString(2131886521)),
                    new Pair("light", this.getString(2131886523)),
                    new Pair("dark", this.getString(2131886522))});
            // Mask 24 again gives a single scrolling row and no onFlip callback for the mode
            // choices.
            body.addView(createChoiceGroup(this, modes, new ConfigValue(this, 5),
                    new ConfigUpdate(this, 4), null, false, 24));

            body.addView(this.createSectionTitle(2131886506));
            // The four switches are stacked in the same section; each has its own read and write
            // callback pair.
            body.addView(this.createSwitch(2131886537, new ConfigValue(this, 6), new ConfigUpdate(this, 5)));
            body.addView(this.createSwitch(2131886538, new ConfigValue(this, 7), new ConfigUpdate(this, 6)));
            body.addView(this.createSwitch(2131886535, new ConfigValue(this, 8), new ConfigUpdate(this, 7)));
            body.addView(this.createSwitch(2131886536, new ConfigValue(this, 9), new ConfigUpdate(this, 8)));

            body.addView(this.createSectionTitle(2131886502));
            final Iterable cities = HonarWidget.cities;
            final ArrayList cityList = new ArrayList(CollectionsKt.collectionSizeOrDefault(cities, 10));
            int index = 0;
            // A negative index means the counter wrapped past Integer.MAX_VALUE, and the list
            // helper is called to report it.
            for (final Object item : cities) {
                final int next = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                final Pair city = (Pair) item;
                // Each city is identified by its position in the list as a string, "0", "1" and so
                // on, with city.first as the label, so reordering HonarWidget.cities changes which
                // city a stored value refers to.
                cityList.add(new Pair(String.valueOf(index), city.getFirst()));
                index = next;
            }
            // wrap is true and mask 8 does not clear it, so cities are laid out in rows of three;
            // mask 8 only drops the null onFlip.
            body.addView(createChoiceGroup(this, cityList, new ConfigValue(this, 10),
                    new ConfigUpdate(this, 9), null, true, 8));

            // ── Footer ──────────────────────────────────────────
            final TextView tip = new TextView(this);
            tip.setText(2131886507);
            tip.setTextSize(13.0F);
            tip.setTextColor(((Number) this.secondaryColor.getValue()).intValue());
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, dpToPx(18.0F), 0, dpToPx(4.0F));
            tip.setOnClickListener(new ClickListener(this, 0));
            body.addView(tip);
            // The save button is added to root rather than to the scrolling body, so it stays
            // visible below the scroll area.
            final MaterialButton save = new MaterialButton(this, null);
            save.setText(2131886508);
            save.setTextSize(16.0F);
            save.setCornerRadius(dpToPx(18.0F));
            save.setBackgroundTintList(ColorStateList.valueOf(getAccentColor()));
            save.setOnClickListener(new ClickListener(this, 1));
            final LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56.0F));
            saveParams.setMargins(dpToPx(18.0F), dpToPx(6.0F), dpToPx(18.0F), dpToPx(14.0F));
            root.addView(save, saveParams);

            this.setContentView(root);
            // The first render happens after setContentView, once every control and the preview
            // frame exist.
            this.updatePreview();
        }
    }

    public static final void syncSliderValue(final Slider slider, final float step,
                                             final Function0 value,
                                             final float from, final float to) {
        // When step is at least 1, the clamped value is rounded to a whole number: 37.6 in 15–100
        // becomes 38, and 120 clamps to 100. Smaller steps keep the clamped fraction, so 0.65 in
        // 0.7–1.5 becomes 0.7.
        slider.setValue(step >= 1.0F
                ? Math.round(RangesKt.coerceIn(((Number) value.invoke()).floatValue(), from, to))
                : RangesKt.coerceIn(((Number) value.invoke()).floatValue(), from, to));
    }

    public final Slider createSlider(final float from, final float to,
                                     final float step, final Function0 value,
                                     final Function1 onChange) {
        final Slider slider = new Slider(this);
        // An android:value attribute in the theme, if one exists, sets a starting value, which the
        // sync below then replaces with the stored value.
        final TypedArray a = this.obtainStyledAttributes(null, new int[]{android.R.attr.value});
        if (a.hasValue(0)) {
            slider.setValue(a.getFloat(0, 0.0F));
        }
        a.recycle();

        slider.setValueFrom(from);
        slider.setValueTo(to);
        // Fractional steps turn into a step size of 0, which makes the slider continuous, matching
        // the unrounded values syncSliderValue sets for them.
        slider.setStepSize(step >= 1F ? step : 0F);
        WidgetConfigActivity.syncSliderValue(slider, step, value, from, to);
        slider.setThumbTintList(ColorStateList.valueOf(getAccentColor()));
        slider.setTrackActiveTintList(ColorStateList.valueOf(getAccentColor()));
        slider.setLabelFormatter(new ValueLabelFormatter(to));

        // The change listener forwards moves to onChange; the SliderSync below re-applies the
        // clamped and rounded stored value when the bindings are run.
        slider.addOnChangeListener(new SliderChangeListener(onChange, this));
        this.bindings.add(new SliderSync(slider, step, value, from, to));
        return slider;
    }

    public final HorizontalScrollView createSwatchRow(final ArrayList options,
                                                      final Function0 selection,
                                                      final Function1 onChange,
                                                      final String gradientDefault) {
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final ArrayList refreshers = new ArrayList();
        // Each swatch is a 38dp square with a centred bold mark; its click handler gets the shared
        // refreshers list, so a tap can restyle every swatch in the row.
        for (final Pair opt : (ArrayList<Pair>) options) {
            final String name = (String) opt.getFirst();
            final TextView view = new TextView(this);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(15.0F);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setOnClickListener(new SwatchClick(onChange, name, this, refreshers, options, selection, gradientDefault));
            refreshers.add(new Pair(name, view));
            ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(dpToPx(38.0F), dpToPx(38.0F));
            lp.setMargins(dpToPx(4.0F), dpToPx(4.0F), dpToPx(4.0F), dpToPx(4.0F));
            row.addView(view, lp);
        }
        // The same refreshers list goes to both SwatchSync and the initial styling call, so later
        // refreshes restyle the views created here.
        this.bindings.add(new SwatchSync(refreshers, options, selection, gradientDefault, this));
        WidgetConfigActivity.styleColorSwatches(refreshers, options, selection, gradientDefault, this);
        final HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    public static final void styleColorSwatches(final ArrayList swatches, final ArrayList options,
                                                final Function0 selection,
                                                final String gradientDefault,
                                                final WidgetConfigActivity activity) {
        outer:
        for (final Pair swatch : (ArrayList<Pair>) swatches) {
            final String name = (String) swatch.getFirst();
            final TextView view = (TextView) swatch.getSecond();
            for (final Pair option : (ArrayList<Pair>) options) {
                if (Intrinsics.areEqual(option.getFirst(), name)) {
                    final int color = ((Number) option.getSecond()).intValue();
                    final GradientDrawable drawable = new GradientDrawable();
                    // Each swatch is drawn as a circle in its 38dp square.
                    drawable.setShape(GradientDrawable.OVAL);
                    // The gradient-default swatch gets a three-colour sweep gradient instead of its
                    // single colour.
                    if (Intrinsics.areEqual(name, gradientDefault)) {
                        drawable.setColors(new int[]{-15721926, -5679043, -15827063});
                        drawable.setGradientType(GradientDrawable.SWEEP_GRADIENT);
                    } else {
                        drawable.setColor(color);
                    }
                    // The selected swatch gets a 3dp accent outline, and the others a thin 1dp
                    // outline.
                    drawable.setStroke(activity.dpToPx(Intrinsics.areEqual(name, selection.invoke()) ? 3.0F : 1.0F),
                            Intrinsics.areEqual(name, selection.invoke()) ? activity.getAccentColor() : 855638016);
                    view.setBackground(drawable);
                    // The selected swatch shows a check mark; otherwise the gradient-default
                    // swatch shows a sun and every other swatch stays blank.
                    view.setText(Intrinsics.areEqual(name, selection.invoke()) ? "\u2713"
                            : Intrinsics.areEqual(name, gradientDefault) ? "\u2600" : "");
                    // Relative luminance decides between accent-coloured and white marks.
                    final double red = Color.red(color) * 0.2126;
                    final double redGreen = Color.green(color) * 0.7152 + red;
                    // Pure white gives 0.2126 + 0.7152 + 0.0722 = 1.0, which is above 0.6, so its
                    // mark uses the accent colour; pure red gives 0.2126 and gets a white mark. The
                    // gradient-default swatch always gets a white mark.
                    view.setTextColor((Color.blue(color) * 0.0722 + redGreen) / 255.0 > 0.6
                            && !Intrinsics.areEqual(name, gradientDefault) ? activity.getAccentColor() : Color.WHITE);
                    continue outer;
                }
            }
            // This is reached only when no option has the swatch's name; swatches built in
            // createSwatchRow take their names from options, so for them a match exists.
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
    }

    public final SwitchMaterial createSwitch(final int textRes,
                                           final Function0 value,
                                           final Function1 onChange) {
        // The switch fills the width and has 6dp of vertical padding; its checked state comes from
        // the boolean that value returns.
        final SwitchMaterial sw = new SwitchMaterial(this, null, R.attr.switchStyle);
        sw.setText(textRes);
        sw.setTextSize(14.0F);
        sw.setChecked((Boolean) value.invoke());
        sw.setPadding(0, dpToPx(6.0F), 0, dpToPx(6.0F));
        sw.setOnCheckedChangeListener(new SwitchChange(onChange, this));
        // Registering this entry in bindings lets the switch be brought back in line with the
        // stored value when the bindings are run.
        this.bindings.add(new BackgroundTask(sw, 5, value));
        sw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sw;
    }
}
