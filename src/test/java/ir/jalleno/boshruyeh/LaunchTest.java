/*
 * Drives the launcher and onboarding activities through Robolectric and checks where each one
 * sends the user, with the boolean "onboarded" in the "hb" shared preferences as the gate. A fresh
 * launch without the flag finishes MainActivity and starts OnboardingActivity. Finishing or
 * skipping onboarding sets the flag and starts MainActivity again, which then shows the portal.
 * The tab test begins already onboarded and taps the bottom bar's item holders directly.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.NavItemHolder;

/** The launcher's onboarding gate, the onboarding pages and the portal's tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * commit() writes before it returns, so the flag is already stored when setup() runs
     * MainActivity's creation; MainScreenTest reuses this helper for every test.
     */
    static MainActivity onboarded() {
        RuntimeEnvironment.getApplication().getSharedPreferences("hb", 0).edit().putBoolean("onboarded", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newUserIsSentToOnboarding() {
        // Nothing has written the flag in this test's preferences, so the launcher finishes itself
        // at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(OnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onboardingPagesBackAndFinish() {
        OnboardingActivity ob = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        TextView title = ob.findViewById(R.id.ob_title);
        assertEquals(ob.getString(R.string.ob_title_1), title.getText().toString());
        // Two Next clicks go from page 1 to page 3, the last one, where the Next button's label
        // turns into the start string.
        ob.findViewById(R.id.ob_next).performClick();
        ob.findViewById(R.id.ob_next).performClick();
        assertEquals(ob.getString(R.string.ob_title_3), title.getText().toString());
        assertEquals(ob.getString(R.string.ob_start), ob.next.getText().toString());
        // Back on a later page steps one page back instead of leaving.
        ob.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ob.getString(R.string.ob_title_2), title.getText().toString());
        // From page 2 the first click reaches page 3 again, and the second, on the last page,
        // finishes onboarding.
        ob.findViewById(R.id.ob_next).performClick();
        ob.findViewById(R.id.ob_next).performClick();
        assertTrue(ob.isFinishing());
        assertTrue(ob.getSharedPreferences("hb", 0).getBoolean("onboarded", false));
        Intent next = shadowOf(ob).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // started again, the launcher now shows the portal
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // This launcher is built from the intent that onboarding started, so the flag written
        // above now lets it load the portal root.
        assertEquals("https://portal.example/", main.web.getUrl());
    }

    @Test
    public void skipFinishesOnboarding() {
        OnboardingActivity ob = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ob.findViewById(R.id.ob_skip).performClick();
        assertTrue(ob.getSharedPreferences("hb", 0).getBoolean("onboarded", false));
        assertTrue(ob.isFinishing());
    }

    @Test
    public void tabTapLoadsItsPage() {
        MainActivity main = onboarded();
        ((NavItemHolder) main.nav.items.get(R.id.nav_works)).root.performClick();
        // Tapping the works holder's root both loads its page and records it as the selected tab.
        assertEquals("https://portal.example/works/", main.web.getUrl());
        assertEquals(R.id.nav_works, main.selectedTab);
        assertEquals(R.id.nav_works, main.nav.getSelectedItemId());
        // settings is a screen of its own: the highlight goes back to the works tab
        ((NavItemHolder) main.nav.items.get(R.id.nav_settings)).root.performClick();
        // Settings opens SettingsActivity rather than a page, so both the remembered tab and the
        // bar's selection stay on works.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.nav_works, main.nav.getSelectedItemId());
    }
}
