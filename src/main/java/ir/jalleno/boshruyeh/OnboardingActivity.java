/*
 * Shows a three-page onboarding flow with a fading title, text and image, a row of page dots and a
 * next button. showPage is the single place that updates the views and currentPage; it needs the
 * views that onCreate looks up first. finishOnboarding records completion in the "hb" preferences
 * and hands off to MainActivity.
 */
package ir.jalleno.boshruyeh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;

import unnamed.BackPressCallback;
import unnamed.OnboardingClickListener;
import unnamed.OnboardingPage;

public final class OnboardingActivity extends AppCompatActivity {

    /**
     * Index into pages of the page on screen. showPage sets it.
     */
    public int currentPage = START_PAGE;
    public TextView title;
    public TextView text;
    public ImageView logo;
    public FrameLayout badge;
    public ImageView icon;
    public LinearLayout dots;
    public MaterialButton next;
    /**
     * A page whose icon is 0 shows the app logo instead of the icon badge.
     */
    public final List pages = CollectionsKt.listOf(new OnboardingPage[]{new OnboardingPage(2131886320, 2131886319, 0),
            new OnboardingPage(2131886322, 2131886321, 2131230921),
            new OnboardingPage(2131886324, 2131886323, 2131230878)});
    public static final int START_PAGE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Hb);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        this.title = findViewById(R.id.ob_title);
        this.text = findViewById(R.id.ob_text);
        this.logo = findViewById(R.id.ob_logo);
        this.badge = findViewById(R.id.ob_badge);
        this.icon = findViewById(R.id.ob_icon);
        this.dots = findViewById(2131361940);
        this.next = findViewById(R.id.ob_next);
        this.icon.setColorFilter(ContextCompat.getColor(this, R.color.hb_btn));
        float density = getResources().getDisplayMetrics().density;
        // The dots are created once, one per page. showPage relies on child index i matching page
        // i.
        int i = pages.size();
        // one page indicator dot per page
        for (int index = 0; index < i; index++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is 4 dp converted to pixels. For example, a density of 2.75 gives (int)
            // 11.0 = 11 px on each side.
            int dp2 = (int) (4 * density);
            lp.setMarginStart(dp2);
            lp.setMarginEnd(dp2);
            dot.setLayoutParams(lp);
            this.dots.addView(dot);
        }
        // Both listeners and the back callback receive this activity and a mode number, which is
        // how they reach showPage, currentPage or finishOnboarding.
        this.next.setOnClickListener(new OnboardingClickListener(this, 0));
        findViewById(2131362209).setOnClickListener(new OnboardingClickListener(this, 1));
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, 3));
        showPage(START_PAGE);
    }

    /**
     * i must be a valid index into pages, or pages.get throws.
     */
    public final void showPage(int i) {
        this.currentPage = i;
        OnboardingPage p = (OnboardingPage) pages.get(i);
        Iterable<View> views = CollectionsKt.listOf(new View[]{this.title, this.text, this.logo, this.badge});
        // The views are hidden before their content changes, so the fade below always starts from
        // invisible.
        for (View it : views) {
            it.setAlpha(0.0f);
        }
        this.title.setText(p.title);
        this.text.setText(p.text);
        int icon = p.icon;
        // icon 0 shows the app logo instead of the icon badge
        if (icon == 0) {
            this.logo.setVisibility(View.VISIBLE);
            this.badge.setVisibility(View.GONE);
        } else {
            this.logo.setVisibility(View.GONE);
            this.badge.setVisibility(View.VISIBLE);
            this.icon.setImageResource(icon);
        }
        for (View view : views) {
            view.animate().alpha(1.0f).setDuration(350L).start();
        }
        int dotCount = this.dots.getChildCount();
        // The current page's dot gets one drawable and every other dot gets the other.
        for (int dot = 0; dot < dotCount; dot++) {
            this.dots.getChildAt(dot).setBackgroundResource(dot == i ? R.drawable.ob_dot_current : R.drawable.ob_dot);
        }
        // The button shows a different label on the last page (index 2).
        this.next.setText(i == pages.size() - 1 ? 2131886470 : R.string.ob_next);
    }

    /**
     * The activity finishes after starting MainActivity, so going back does not return to
     * onboarding.
     */
    public final void finishOnboarding() {
        getSharedPreferences("hb", 0).edit().putBoolean("onboarded", true).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
