/*
 * Tests MainActivity's page handling by calling its WebViewClient directly with hand-built
 * requests and errors, then reading the WebView's shadow, started intents, dialogs, toasts and the
 * bottom bar. Each test starts from LaunchTest.onboarded(), so the portal root is already showing.
 * request() builds a main-frame GET with a user gesture, client() fetches the client MainActivity
 * installed, and searchField() pulls the text field out of the search dialog's custom panel.
 * Robolectric's shadows let the tests read what the activity started and what JavaScript it
 * evaluated, and feed that JavaScript's result back in by hand.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Page routing and lifecycle, the offline screen, back, deep links, quick buttons and search. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The main-frame, no-redirect and gesture values stay fixed, so only the URL differs between
     * calls and any branch on these flags sees a plain link tap.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The field is taken as the first child of the first child inside the dialog's custom panel,
     * so a change to that dialog layout breaks this lookup.
     */
    static EditText searchField(AlertDialog d) {
        return (EditText) ((ViewGroup) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    /**
     * The client is read through the WebView's shadow, so the tests call its callbacks themselves
     * instead of loading real pages.
     */
    static WebViewClient client(MainActivity a) {
        return shadowOf(a.web).getWebViewClient();
    }

    @Test
    public void routingKeepsSitePagesAndSendsTheRestOut() {
        MainActivity a = LaunchTest.onboarded();
        WebViewClient c = client(a);
        // False lets the WebView load the URL itself, while true means the client handled it.
        // Portal pages stay in the view, the site's auth API path is taken over, and app-settings
        // opens SettingsActivity instead of a page.
        assertFalse(c.shouldOverrideUrlLoading(a.web, request("https://portal.example/works/")));
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("https://site.example/wp-json/hb/v1/auth/x")));
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("https://portal.example/app-settings/")));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // An http portal URL is taken over and loaded again as https.
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("http://portal.example/events/")));
        assertEquals("https://portal.example/events/", a.web.getUrl());
        // The payment and video hosts stay inside the WebView, while a foreign page is handed out
        // as an ACTION_VIEW intent carrying the same URL.
        assertFalse(c.shouldOverrideUrlLoading(a.web, request("https://www.zarinpal.com/pg/StartPay/1")));
        assertFalse(c.shouldOverrideUrlLoading(a.web, request("https://www.aparat.com/video/video/embed/x")));
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("https://example.org/page")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page", out.getDataString());
        // an unknown scheme is dropped: nothing opens
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("intent://x#Intent;end")));
        // getNextStartedActivity removes what it returns, and the earlier intents were already
        // read, so null here means this call started nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheSessionAndBadges() {
        MainActivity a = LaunchTest.onboarded();
        // Both the stored preferences and the on-screen badges are set, so the logout check can
        // see each of them reset.
        a.getSharedPreferences("hb", 0).edit().putBoolean("manager", true).putInt("pending", 3).putInt("unread", 5).commit();
        a.updateBadge(3, true);
        a.setUnreadBadge(5);
        // The logout URL still loads (false), but first the manager flag and unread count are
        // cleared. With manager mode off, the requests item leaves the bar entirely (null), and
        // the forms badge is hidden.
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, request("https://portal.example/wp-login.php?action=logout")));
        assertFalse(a.getSharedPreferences("hb", 0).getBoolean("manager", true));
        assertEquals(0, a.getSharedPreferences("hb", 0).getInt("unread", -1));
        assertFalse(a.managerMode);
        assertEquals(null, a.nav.items.get(R.id.nav_requests));
        assertEquals(View.GONE, ((unnamed.NavItemHolder) a.nav.items.get(R.id.nav_forms)).badge.getVisibility());
    }

    @Test
    public void pageStartFollowsThePath() {
        MainActivity a = LaunchTest.onboarded();
        // Visibility is read on the toolbar's parent, the box that is hidden on admin pages, not
        // on the toolbar itself.
        View toolbarBox = (View) a.findViewById(R.id.toolbar).getParent();
        // The highlighted item follows the path, so /events/5/ marks events while selectedTab
        // stays home; the highlight and the remembered tab can differ.
        client(a).onPageStarted(a.web, "https://portal.example/events/5/", null);
        assertEquals(R.id.nav_events, a.nav.getSelectedItemId());
        assertEquals(R.id.nav_home, a.selectedTab);
        // A wp-admin path hides the toolbar box and sets formPageOpen. The dashboard with
        // tab=notices then marks the forms item and shows the box again.
        client(a).onPageStarted(a.web, "https://portal.example/wp-admin/edit.php", null);
        assertEquals(View.GONE, toolbarBox.getVisibility());
        assertTrue(a.formPageOpen);
        client(a).onPageStarted(a.web, "https://portal.example/dashboard/?tab=notices", null);
        assertEquals(R.id.nav_forms, a.nav.getSelectedItemId());
        assertEquals(View.VISIBLE, toolbarBox.getVisibility());
        // Loading is switched on so that onPageFinished has a spinner to hide. The logged_in
        // cookie on the portal root counts as a site session, which makes the page get the app's
        // state.
        a.setLoading(true);
        android.webkit.CookieManager.getInstance().setCookie("https://portal.example/", "wordpress_logged_in_x=1");
        client(a).onPageFinished(a.web, "https://portal.example/dashboard/?tab=notices");
        assertEquals(View.GONE, a.progress.getVisibility());
        assertTrue(a.pageLoaded);
        // with a site session the page gets the app's state, and the stories dock reports its unseen count
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("hbStoryDock.unseen()"));
        // The JavaScript result arrives as the text "3", and the stories badge shows it in Persian
        // digits as "۳".
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        TextView stories = ((unnamed.NavItemHolder) a.nav.items.get(R.id.pickerTab)).badge;
        assertTrue(stories.isShown());
        assertEquals("۳", stories.getText().toString());
    }

    @Test
    public void loadErrorShowsOfflineScreenAndRetryReloads() {
        MainActivity a = LaunchTest.onboarded();
        // A host-lookup error on a main-frame request shows the offline screen, copies the error
        // description into offlineDetail and keeps the failed URL as fallbackUrl.
        client(a).onReceivedError(a.web, request("https://portal.example/works/"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, a.offline.getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.offlineDetail)).getText().toString().contains("ERR_NAME_NOT_RESOLVED"));
        assertEquals("https://portal.example/works/", a.fallbackUrl);
        // Counting reloads before the click checks that Retry hides the offline view and reloads
        // exactly once. Open outside then sends fallbackUrl to another app.
        int reloads = shadowOf(a.web).getReloadInvocations();
        a.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, a.offline.getVisibility());
        assertEquals(reloads + 1, shadowOf(a.web).getReloadInvocations());
        a.findViewById(R.id.btnOpenOutside).performClick();
        assertEquals("https://portal.example/works/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backWalksHistoryThenNeedsTwoPresses() {
        MainActivity a = LaunchTest.onboarded();
        a.loadUrl("https://portal.example/works/");
        // the renderer's history: home, then works
        shadowOf(a.web).pushEntryToHistory("https://portal.example/");
        shadowOf(a.web).pushEntryToHistory("https://portal.example/works/");
        a.setNoticesVisible(true);
        // With the notices panel open, the first press only hides the panel and leaves the page
        // where it is.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.noticesSwipe.getVisibility());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://portal.example/", a.web.getUrl());
        // With no history left, a first press only shows the ai_back_app toast, and the next press
        // finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.ai_back_app), ShadowToast.getTextOfLatestToast());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backDuringACallKeepsTheCall() {
        MainActivity a = LaunchTest.onboarded();
        // In call mode back never finishes the activity; without the picture-in-picture feature it
        // moves the task to the back instead.
        a.setCallMode(true, false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        // this device has no picture-in-picture: the call goes to the background
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // Once the package manager reports the feature, the same press enters picture-in-picture
        // instead.
        shadowOf(a.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test
    public void deepLinksOpenValidatedPagesAndThePanel() {
        MainActivity a = LaunchTest.onboarded();
        // An open_url on the portal host loads directly. onPageStarted is then called by hand to
        // apply the tab that route selects.
        a.onNewIntent(new Intent(a, MainActivity.class).putExtra("open_url", "https://portal.example/works/"));
        assertEquals("https://portal.example/works/", a.web.getUrl());
        client(a).onPageStarted(a.web, a.web.getUrl(), null);
        assertEquals(R.id.nav_works, a.nav.getSelectedItemId());
        // An open_url from another host is ignored, leaving works loaded, while a portal URL sent
        // with a widget action loads.
        a.onNewIntent(new Intent("widget_3").putExtra("open_url", "https://evil.example/x"));
        assertEquals("https://portal.example/works/", a.web.getUrl());
        a.onNewIntent(new Intent("widget_5").putExtra("open_url", "https://portal.example/events/"));
        assertEquals("https://portal.example/events/", a.web.getUrl());
        // open_tab "notices" opens the notices panel instead of loading a page.
        a.onNewIntent(new Intent(a, MainActivity.class).putExtra("open_tab", "notices"));
        assertEquals(View.VISIBLE, a.noticesSwipe.getVisibility());
    }

    @Test
    public void quickButtonsAndSearch() {
        MainActivity a = LaunchTest.onboarded();
        // The meet and news buttons load fixed portal paths.
        a.findViewById(R.id.btnMeet).performClick();
        assertEquals("https://portal.example/meet/", a.web.getUrl());
        a.findViewById(R.id.btnNews).performClick();
        assertEquals("https://portal.example/art-news/", a.web.getUrl());
        // the stories button toggles the page's dock; a page without one opens the stories page
        a.findViewById(R.id.btnStories).performClick();
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("hbStoryDock.toggle()"));
        // A toggle result of "false" means the page has no dock, so the client falls back to
        // loading ?stories=1.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("https://portal.example/?stories=1", a.web.getUrl());
        a.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnSearch).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        searchField(d).setText("نقاشی");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued before the URL is read. The query
        // goes through Uri.encode under the s parameter, so Persian text arrives percent-encoded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/?s=" + Uri.encode("نقاشی"), a.web.getUrl());
        // the keyboard's search action does the same and closes the dialog
        a.findViewById(R.id.btnSearch).performClick();
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input2 = searchField(d2);
        input2.setText("تئاتر");
        // The search action on the field runs the same search and dismisses d2, and no looper idle
        // is needed before the checks.
        input2.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(d2.isShowing());
        assertEquals("https://portal.example/?s=" + Uri.encode("تئاتر"), a.web.getUrl());
    }
}
