/*
 * Handles clicks for MainActivity, with the action code fixed at construction choosing one
 * behaviour per click: switching the bottom navigation tab, loading a portal page in the
 * activity's WebView, opening the fallback URL outside the app, retrying after the offline screen,
 * showing a search dialog, toggling the stories dock, opening settings, or reloading. Each branch
 * reads the activity's nav or web fields at click time, so those must be set before the listener
 * fires. A missing field is reported by name through AppUtils.throwUninitialized.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.NavBar;
import ir.jalleno.boshruyeh.R;
import ir.jalleno.boshruyeh.SettingsActivity;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 9 each have their own case, and any other value
     * falls to the default reload.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final MainActivity owner = this.activity;
        switch (this.action) {
            case 0: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                // The notices overlay is hidden before switching to the requests tab, so the tab
                // is not shown underneath it.
                owner.setNoticesVisible(false);
                NavBar navBar = owner.nav;
                if (navBar != null) {
                    navBar.setSelectedItemId(R.id.nav_requests);
                    return;
                } else {
                    AppUtils.throwUninitialized("nav");
                    throw null;
                }
            }
            case 1: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                NavBar navBar = owner.nav;
                if (navBar != null) {
                    navBar.setSelectedItemId(R.id.nav_home);
                    return;
                } else {
                    AppUtils.throwUninitialized("nav");
                    throw null;
                }
            }
            case 2: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.setNoticesVisible(false);
                // Hides notices first, then loads the login page in the activity's WebView.
                owner.loadUrl("https://portal.example/login/");
                return;
            }
            case 3: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                // The fallbackUrl string is parsed and the result is checked under the label
                // "parse(...)" before it is handed to openExternal.
                Uri fallbackUri = Uri.parse(owner.fallbackUrl);
                AppUtils.checkNotNullNamed(fallbackUri, "parse(...)");
                owner.openExternal(fallbackUri);
                return;
            }
            case 4: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.setOfflineVisible(false);
                WebView webView = owner.web;
                if (webView == null) {
                    AppUtils.throwUninitialized("web");
                    throw null;
                } else if (webView.getUrl() == null) {
                    owner.handleIntent(owner.getIntent(), true);
                    return;
                } else {
                    WebView currentWebView = owner.web;
                    if (currentWebView != null) {
                        currentWebView.reload();
                        return;
                    } else {
                        AppUtils.throwUninitialized("web");
                        throw null;
                    }
                }
            }
            case 5: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                // The 20 dp padding is converted to pixels. With density 2.0, px is 40, which
                // gives 40 px at the sides, 20 px on top and none at the bottom.
                int px = (int) (20 * owner.getResources().getDisplayMetrics().density);
                FrameLayout frameLayout = new FrameLayout(owner);
                final EditText editText = new EditText(owner);
                editText.setHint(owner.getString(R.string.search_hint));
                editText.setSingleLine();
                // The keyboard shows a search action.
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                frameLayout.setPadding(px, px / 2, px, 0);
                frameLayout.addView(editText);
                AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                builder.setTitle(R.string.search);
                builder.setView(frameLayout);
                // ActionClickListener mode 0 receives the activity and the text field. Cancel has
                // no listener and only closes the dialog.
                builder.setPositiveButton(R.string.search, new ActionClickListener(owner, 0, editText));
                builder.setNegativeButton(R.string.btn_cancel, null);
                final AlertDialog dialog = builder.create();
                // The editor listener is attached only after create(), because it needs the dialog
                // instance, which does not exist before that call.
                editText.setOnEditorActionListener(new SearchEditorListener(owner, editText, dialog));
                dialog.show();
                // Focus is requested after show() so the field is focused once the dialog is on
                // screen.
                editText.requestFocus();
                return;
            }
            case 6: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.setNoticesVisible(false);
                owner.loadUrl("https://portal.example/meet/");
                return;
            }
            case 7: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                WebView webView = owner.web;
                if (webView == null) {
                    AppUtils.throwUninitialized("web");
                    throw null;
                }
                String url = webView.getUrl();
                final Uri pageUri = url != null ? Uri.parse(url) : null;
                // On a page that UrlValidator.isSiteUrl accepts, the story dock is toggled in
                // place by script. The script yields false when window.hbStoryDock is absent, and
                // the result goes to ScriptResultCallback mode 0.
                if (pageUri != null && UrlValidator.isSiteUrl(pageUri)) {
                    WebView currentWebView = owner.web;
                    if (currentWebView != null) {
                        currentWebView.evaluateJavascript("(function(){return window.hbStoryDock?hbStoryDock.toggle():false})()", new ScriptResultCallback(owner, 0));
                        return;
                    } else {
                        AppUtils.throwUninitialized("web");
                        throw null;
                    }
                }
                // If there is no URL or the page is off-site, the home tab is selected and the
                // stories page is loaded instead.
                owner.selectTab(R.id.nav_home);
                owner.loadUrl("https://portal.example/?stories=1");
                return;
            }
            case 8: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.setNoticesVisible(false);
                // The home tab is selected before loading the art news page, so the navigation bar
                // matches the content.
                owner.selectTab(R.id.nav_home);
                owner.loadUrl("https://portal.example/art-news/");
                return;
            }
            case 9: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.startActivity(new Intent(owner, SettingsActivity.class));
                return;
            }
            // Any action outside 0 to 9 just reloads the current page.
            default: {
                AppUtils.checkParameterNotNull(owner, "this$0");
                WebView webView = owner.web;
                if (webView != null) {
                    webView.reload();
                    return;
                } else {
                    AppUtils.throwUninitialized("web");
                    throw null;
                }
            }
        }
    }
}
