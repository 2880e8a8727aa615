/*
 * Builds a floating bottom navigation bar: a rounded, elevated horizontal strip inside a padded
 * frame, holding one tab view per NavItem. setItems rebuilds every tab and records a NavItemHolder
 * for each id in items, and each tab's touch and click listeners are given the bar and that tab's
 * id. selectItem stores selectedItemId and then calls refreshSelection, which restyles every
 * holder and plays the tab transitions. Center items get a raised circular button with a ring that
 * spins when newly selected, while ordinary tabs fade in a pill behind the icon and stretch it to
 * full width. Motion is skipped when the system animator duration scale is zero.
 */
package ir.jalleno.boshruyeh;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;

import unnamed.CornerOutlineProvider;
import unnamed.NavClickListener;
import unnamed.NavItem;
import unnamed.NavItemHolder;
import unnamed.NavTouchListener;
import unnamed.NavTypefaceLoader;

public final class NavBar extends FrameLayout {
    public final LinearLayout container;
    /**
     * Maps each Integer item id to its NavItemHolder. A LinkedHashMap keeps the order from
     * setItems, so refreshSelection visits tabs in the order they were added.
     */
    public final LinkedHashMap items;

    public final int selectedColor;

    public final int unselectedColor;
    public final int gradientStartColor;
    public final int gradientEndColor;
    /**
     * Set once at construction, so changing the system setting later does not affect an existing
     * bar.
     */
    public final boolean reduceMotion;

    public final Lazy vazirLazy;
    public final Lazy vazirBoldLazy;
    /**
     * Ensures the entrance slide plays once per instance, even if the bar is detached and attached
     * again.
     */
    public boolean hasAnimatedIn;

    public static final int NO_ITEM = 0;

    /**
     * Starts at Java's default 0, the same value as NO_ITEM, so until something is selected no
     * holder matches and every tab is drawn unselected, unless an item uses id 0.
     */
    public int selectedItemId;
    public Function1 onSelect;
    public Function1 onReselect;

    public NavBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        items = new LinkedHashMap();
        selectedColor = ContextCompat.getColor(ctx, R.color.bh_primary);
        unselectedColor = ContextCompat.getColor(ctx, R.color.bh_on_surface_variant);
        gradientStartColor = ContextCompat.getColor(ctx, R.color.bh_accent);
        gradientEndColor = ContextCompat.getColor(ctx, R.color.bh_secondary);
        float scale = 1.0F;
        try {
            scale = Settings.Global.getFloat(ctx.getContentResolver(), "animator_duration_scale", 1.0F);
        } catch (Exception ignored) {
            // Setting can't be read — fall back to full motion.
        }
        // Only an exact zero counts as reduced motion; a scale such as 0.5 still animates.
        reduceMotion = (scale == 0.0F);
        // Both typefaces come through lazy using NavTypefaceLoader with flag 0 or 1, and they
        // are read through getVazir and getVazirBold whenever labels are styled.
        vazirLazy = LazyKt.lazy(new NavTypefaceLoader(this, 0));
        vazirBoldLazy = LazyKt.lazy(new NavTypefaceLoader(this, 1));
        container = new LinearLayout(ctx);
        // Clipping is off on both the frame and the strip so the center button, lifted 17dp, and
        // the overshoot scaling can draw outside their parents' bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(dpToPx(12.0F), dpToPx(4.0F), dpToPx(12.0F), dpToPx(10.0F));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        // A fixed two-color top-to-bottom fill for the strip, independent of the theme colors read
        // above.
        int[] initColors = new int[]{-134217729, -302777606};
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, initColors);
        bg.setCornerRadius(dpToPx(26.0F));
        bg.setStroke(dpToPx(1.0F), 772702089);
        container.setBackground(bg);
        container.setElevation(dpToPx(12.0F));
        // The outline shadow color setters only exist from API 28, so older devices keep the
        // default shadow.
        if (Build.VERSION.SDK_INT >= 28) {
            container.setOutlineSpotShadowColor(ContextCompat.getColor(ctx, R.color.bh_shadow));
            container.setOutlineAmbientShadowColor(ContextCompat.getColor(ctx, R.color.bh_tool_blue_shadow));
        }

        container.setPadding(dpToPx(4.0F), 0, dpToPx(4.0F), 0);
        // The strip is 64dp tall and pinned to the bottom of the frame, and the frame's padding
        // leaves a margin around it.
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64.0F), Gravity.BOTTOM));
    }

    /**
     * Static route to the same typeface getVazir returns.
     */
    public static final Typeface vazirOf(NavBar bar) {
        return bar.getVazir();
    }

    /**
     * applyDimension returns a float and the cast truncates it: at density 1.5, 2.5dp gives 3.75,
     * which becomes 3px.
     */
    public final int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Labels start in the unselected color and regular weight; refreshSelection later switches the
     * color and typeface for the selected tab.
     */
    public final TextView createLabel(int labelRes) {
        TextView label = new TextView(getContext());
        label.setText(labelRes);
        label.setTextSize(11.0F);
        label.setTextColor(unselectedColor);
        label.setTypeface(getVazir());
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        label.setIncludeFontPadding(false);
        return label;
    }

    public final void refreshSelection(boolean animate) {
        // Animation also needs the view to be attached. setItems always passes false, and
        // selectItem passes false on a reselect, so in both cases tabs snap to their state.
        boolean canAnimate = animate && !reduceMotion && isAttachedToWindow();

        for (Object e : items.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            int itemId = ((Number) entry.getKey()).intValue();
            NavItemHolder holder = (NavItemHolder) entry.getValue();
            boolean isSelected = (itemId == selectedItemId);
            // The previous state is read from the view before it is overwritten, so transitions
            // are detected from what is shown, not from an earlier id.
            boolean wasSelected = holder.root.isSelected();
            holder.root.setSelected(isSelected);
            int activeColor = isSelected ? selectedColor : unselectedColor;
            holder.label.setTextColor(activeColor);
            holder.label.setTypeface(isSelected ? getVazirBold() : getVazir());
            if (holder.isCenter) {
                if (holder.indicator != null) {
                    // The center ring's background is rebuilt on every refresh, switching between
                    // the sweep gradient and the plain fill.
                    holder.indicator.setBackground(createIndicatorBackground(isSelected));
                }

                // The spin and pop only run when the center tab has just become selected with
                // animation allowed; otherwise the loop moves to the next item.
                if (!canAnimate || !isSelected || wasSelected) {
                    continue;
                }

                if (holder.indicator != null) {
                    holder.indicator.setRotation(0.0F);
                    // Spins the ring one full turn over 900ms, slowing toward the end; the
                    // rotation is reset to 0 first so a repeat starts from rest.
                    ObjectAnimator spin = ObjectAnimator.ofFloat(holder.indicator, View.ROTATION, 0.0F, 360.0F).setDuration(900L);
                    spin.setInterpolator(new DecelerateInterpolator(2.0F));
                    spin.start();
                }

                // Shrinks to 86% and overshoots back to full size, giving a short pop.
                holder.backdrop.setScaleX(0.86F);
                holder.backdrop.setScaleY(0.86F);
                holder.backdrop.animate().scaleX(1.0F).scaleY(1.0F).setInterpolator(new OvershootInterpolator(3.0F)).setDuration(420L).start();
            } else {
                // The icon tint always matches the label color for ordinary tabs.
                holder.icon.setColorFilter(activeColor);
                if (!canAnimate) {
                    // Cancelling first stops an unfinished fade from overwriting the values
                    // snapped just below.
                    holder.backdrop.animate().cancel();
                    holder.backdrop.setAlpha(isSelected ? 1.0F : 0.0F);
                    // Only the width shrinks, so an unselected pill collapses horizontally to 40%
                    // and is fully transparent.
                    holder.backdrop.setScaleX(isSelected ? 1.0F : 0.4F);
                    holder.icon.setTranslationY(0.0F);
                } else if (isSelected && !wasSelected) {
                    holder.backdrop.animate().alpha(1.0F).scaleX(1.0F)
                            .setInterpolator(new OvershootInterpolator(2.2F)).setDuration(360L).start();
                    // The icon restarts from 80% and overshoots back to full size while the pill
                    // grows in.
                    holder.icon.setScaleX(0.8F);
                    holder.icon.setScaleY(0.8F);
                    holder.icon.animate().scaleX(1.0F).scaleY(1.0F)
                            .setInterpolator(new OvershootInterpolator(4.0F)).setDuration(380L).start();
                } else if (!isSelected && wasSelected) {
                    holder.backdrop.animate().alpha(0.0F).scaleX(0.4F)
                            .setInterpolator(new DecelerateInterpolator()).setDuration(170L).start();
                }
            }
        }

    }

    /**
     * When selected, the sweep gradient starts and ends with gradientStartColor, so the point
     * where the sweep wraps around the oval shows no hard edge. When unselected, it uses a fixed
     * two-color fill.
     */
    public final GradientDrawable createIndicatorBackground(boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        if (selected) {
            bg.setGradientType(GradientDrawable.SWEEP_GRADIENT);
            bg.setColors(new int[]{
                    gradientStartColor,
                    gradientEndColor,
                    ContextCompat.getColor(getContext(), R.color.bh_tool_blue_shadow),
                    gradientEndColor,
                    gradientStartColor
            });
        } else {
            bg.setColors(new int[]{-1775127, -2695972});
        }

        return bg;
    }

    /**
     * Ids that are not in items are ignored. If the id is already selected, the tabs refresh
     * without animation and onReselect fires; for example, with tab 5 selected, selectItem(5,
     * true) calls onReselect(5). Passing false for notify updates the visuals without calling
     * either callback.
     */
    public final void selectItem(int itemId, boolean notify) {
        if (!items.containsKey(itemId)) {
            return;
        }

        boolean isReselect = (itemId == selectedItemId);
        selectedItemId = itemId;
        // The refresh runs before the callbacks, so listeners already see the new visuals and the
        // updated getSelectedItemId.
        refreshSelection(!isReselect);
        if (!notify) {
            return;
        }

        if (isReselect) {
            if (onReselect != null) {
                onReselect.invoke(itemId);
            }
        } else if (onSelect != null) {
            onSelect.invoke(itemId);
        }
    }

    /**
     * Only acts on the item whose id is R.id.pickerTab and only when it is a center item. A null
     * bitmap restores the item's icon resource, its 10dp padding and the selected tint.
     */
    public final void setCenterImage(Bitmap bitmap) {
        NavItemHolder centerHolder = (NavItemHolder) items.get(R.id.pickerTab);
        if (centerHolder == null) {
            return;
        }
        if (!centerHolder.isCenter) {
            return;
        }

        ImageView iconView = centerHolder.icon;
        if (bitmap != null) {
            // The tint is cleared so the bitmap shows its own colors, and zero padding with
            // CENTER_CROP fills the whole circle.
            iconView.clearColorFilter();
            iconView.setPadding(0, 0, 0, 0);
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconView.setImageBitmap(bitmap);
            // The fade-in is skipped under reduced motion, so the image appears at once.
            if (!reduceMotion) {
                iconView.setAlpha(0.0F);
                iconView.animate().alpha(1.0F).setDuration(260L).start();
            }
        } else {
            int padding = dpToPx(10.0F);
            iconView.setPadding(padding, padding, padding, padding);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(centerHolder.iconRes);
            iconView.setColorFilter(selectedColor);
        }

    }

    public final Function1 getOnReselect() {
        return onReselect;
    }

    public final Function1 getOnSelect() {
        return onSelect;
    }

    /**
     * Replaces every tab and holder but keeps selectedItemId, so a selected id that is still in
     * the new list stays highlighted. If two entries share an id, the later holder replaces the
     * earlier one in the map, but both views stay in the strip.
     */
    public final void setItems(List<NavItem> entries) {
        container.removeAllViews();
        items.clear();
        for (NavItem spec : entries) {
            boolean isCenter = spec.isCenter;
            int id = spec.id;
            int iconRes = spec.iconRes;
            int labelRes = spec.labelRes;
            if (isCenter) {
                FrameLayout centerRoot = new FrameLayout(getContext());
                centerRoot.setClipChildren(false);
                centerRoot.setClipToPadding(false);
                centerRoot.setContentDescription(centerRoot.getContext().getString(labelRes));
                // The ring is 54dp across. The inner circle is 54 - 6 = 48dp and centered, which
                // leaves 3dp of ring visible on each side.
                int diameter = dpToPx(54.0F);
                FrameLayout diamond = new FrameLayout(getContext());
                diamond.setClipChildren(false);
                // With the 5dp top margin set below, the button's top ends up 12dp above the top
                // edge of its tab.
                diamond.setTranslationY(-dpToPx(17.0F));
                View ring = new View(getContext());
                ring.setBackground(createIndicatorBackground(false));
                diamond.addView(ring, new FrameLayout.LayoutParams(diameter, diameter));
                FrameLayout circle = new FrameLayout(getContext());
                GradientDrawable decor = new GradientDrawable();
                decor.setShape(GradientDrawable.OVAL);
                decor.setColor(ContextCompat.getColor(circle.getContext(), R.color.bh_surface));
                circle.setBackground(decor);
                // The 2.5dp padding forms a surface-colored border between the ring and the icon
                // disc.
                circle.setPadding(dpToPx(2.5F), dpToPx(2.5F), dpToPx(2.5F), dpToPx(2.5F));
                circle.setElevation(dpToPx(4.0F));
                ImageView icon = new ImageView(getContext());
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setImageResource(iconRes);
                icon.setColorFilter(selectedColor);
                GradientDrawable iconBg = new GradientDrawable();
                iconBg.setShape(GradientDrawable.OVAL);
                iconBg.setColor(ContextCompat.getColor(icon.getContext(), R.color.bh_surface_container_high));
                icon.setBackground(iconBg);
                icon.setPadding(dpToPx(10.0F), dpToPx(10.0F), dpToPx(10.0F), dpToPx(10.0F));
                icon.setClipToOutline(true);
                icon.setOutlineProvider(new CornerOutlineProvider(0));
                circle.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                int inner = diameter - dpToPx(6.0F);
                diamond.addView(circle, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
                FrameLayout.LayoutParams diamondLp = new FrameLayout.LayoutParams(diameter, diameter, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                diamondLp.topMargin = dpToPx(5.0F);
                centerRoot.addView(diamond, diamondLp);
                TextView label = createLabel(labelRes);
                FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                labelLp.bottomMargin = dpToPx(9.0F);
                centerRoot.addView(label, labelLp);
                TextView centerBadge = createBadge();
                // Raised above the 4dp circle, at the top-end corner of the button.
                centerBadge.setElevation(dpToPx(5.0F));
                diamond.addView(centerBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(18.0F), Gravity.TOP | Gravity.END));
                centerRoot.setClickable(true);
                centerRoot.setFocusable(true);
                centerRoot.setOnTouchListener(new NavTouchListener(1, this));
                centerRoot.setOnClickListener(new NavClickListener(this, id));
                // Zero width with weight 1 gives every tab, the center one included, an equal
                // share of the strip.
                container.addView(centerRoot, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
                // The icon resource is kept in the holder so setCenterImage can restore it after a
                // bitmap is cleared.
                NavItemHolder holder = new NavItemHolder(centerRoot, diamond, icon, label, centerBadge, true, ring, iconRes);
                items.put(id, holder);
                continue;
            }

            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setContentDescription(root.getContext().getString(labelRes));
            FrameLayout iconBox = new FrameLayout(getContext());
            iconBox.setClipChildren(false);
            View backdrop = new View(getContext());
            // Vertical gradient pill shown behind the selected icon.
            GradientDrawable backdropBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    ContextCompat.getColor(backdrop.getContext(), R.color.bh_surface_container_high),
                    ContextCompat.getColor(backdrop.getContext(), R.color.bh_outline)
            });
            backdropBg.setCornerRadius(dpToPx(15.0F));
            backdrop.setBackground(backdropBg);
            // The pill starts hidden and collapsed, matching the state refreshSelection snaps
            // unselected tabs to.
            backdrop.setAlpha(0.0F);
            backdrop.setScaleX(0.4F);
            int pillW = dpToPx(54.0F);
            int pillH = dpToPx(30.0F);
            iconBox.addView(backdrop, new FrameLayout.LayoutParams(pillW, pillH, Gravity.CENTER));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconRes);
            icon.setColorFilter(unselectedColor);
            int dim = dpToPx(23.0F);
            iconBox.addView(icon, new FrameLayout.LayoutParams(dim, dim, Gravity.CENTER));
            TextView badge = createBadge();
            // The 18dp-tall badge sits at the top-end corner of the 60x32dp icon box, inset 4dp
            // from the end edge.
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(18.0F), Gravity.TOP | Gravity.END);
            badgeLp.setMarginEnd(dpToPx(4.0F));
            iconBox.addView(badge, badgeLp);
            int holderW = dpToPx(60.0F);
            int holderH = dpToPx(32.0F);
            root.addView(iconBox, new LinearLayout.LayoutParams(holderW, holderH));
            TextView label = createLabel(labelRes);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.topMargin = dpToPx(3.0F);
            root.addView(label, labelLp);
            root.setClickable(true);
            root.setFocusable(true);
            root.setOnTouchListener(new NavTouchListener(1, this));
            root.setOnClickListener(new NavClickListener(this, id));
            container.addView(root, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
            NavItemHolder holder = new NavItemHolder(root, backdrop, icon, label, badge, false, null, 0);
            items.put(id, holder);
        }

        // A final refresh without animation snaps every new tab to the current selection.
        refreshSelection(false);
    }

    private final TextView createBadge() {
        TextView badge = new TextView(getContext());
        badge.setBackgroundResource(R.drawable.bh_nav_badge_bg);
        badge.setTextColor(ContextCompat.getColor(badge.getContext(), R.color.bh_surface));
        badge.setTextSize(10.0F);
        badge.setTypeface(getVazirBold());
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dpToPx(18.0F));
        badge.setPadding(dpToPx(4.0F), 0, dpToPx(4.0F), 0);
        badge.setVisibility(View.GONE);
        return badge;
    }

    public final void setOnReselect(Function1 callback) { onReselect = callback; }
    public final void setOnSelect(Function1 callback) { onSelect = callback; }

    private final Typeface getVazir() {
        return (Typeface) vazirLazy.getValue();
    }

    private final Typeface getVazirBold() {
        return (Typeface) vazirBoldLazy.getValue();
    }

    public final int getSelectedItemId() { return selectedItemId; }

    // Lifecycle hooks for spring entrance.
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Slides the strip up from 90dp below while fading it in, after a 120ms delay, with a
        // slight overshoot.
        if (!hasAnimatedIn && !reduceMotion) {
            hasAnimatedIn = true;
            container.setTranslationY(dpToPx(90.0F));
            container.setAlpha(0.0F);
            container.animate().translationY(0.0F).alpha(1.0F).setStartDelay(120L)
                    .setInterpolator(new OvershootInterpolator(1.1F)).setDuration(520L).start();
        }

    }

    /**
     * Always notifies, so setting the id that is already selected fires onReselect instead of
     * onSelect.
     */
    public final void setSelectedItemId(int id) { selectItem(id, true); }
}
