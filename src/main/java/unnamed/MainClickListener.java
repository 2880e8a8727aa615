package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.NavBar;
import ir.jalleno.boshruyeh.SettingsActivity;

/**
 * The action index picks the behaviour. Actions that touch navBar or web need them initialised. If
 * throwUninitialized returns, the following throw null still ends the branch with
 * NullPointerException.
 */
public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final MainActivity owner = this.activity;
        switch (this.action) {
            case 0: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                // Notices are hidden before the navigation item changes.
                owner.hideNotices();
                NavBar navBar = owner.navBar;
                if (navBar != null) {
                    navBar.setSelectedItemId(2131296555);
                    return;
                } else {
                    AppUtils.throwUninitialized("nav");
                    throw null;
                }
            }
            case 1: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                NavBar navBar = owner.navBar;
                if (navBar != null) {
                    navBar.setSelectedItemId(2131296554);
                    return;
                } else {
                    AppUtils.throwUninitialized("nav");
                    throw null;
                }
            }
            case 2: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.hideNotices();
                // Notices are hidden first so they do not cover the new page.
                owner.loadUrl("https://portal.example/login/");
                return;
            }
            case 3: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                Uri fallbackUri = Uri.parse(owner.fallbackUrl);
                // The parsed Uri is checked for null before it is handed to openExternal.
                AppUtils.checkNotNullNamed(fallbackUri, "parse(...)");
                owner.openExternal(fallbackUri);
                return;
            }
            case 4: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                // The offline view is hidden before anything loads.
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
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                // Twenty density-independent pixels, truncated to an int. At density 2.0 this is
                // 40 px on the sides and 20 px on top.
                int px = (int) (20 * owner.getResources().getDisplayMetrics().density);
                FrameLayout frameLayout = new FrameLayout(owner);
                final EditText editText = new EditText(owner);
                editText.setHint(owner.getString(2131820793));
                editText.setSingleLine();
                // 3 is EditorInfo.IME_ACTION_SEARCH, so the keyboard shows a search action.
                editText.setImeOptions(3);
                frameLayout.setPadding(px, px / 2, px, 0);
                frameLayout.addView(editText);
                DialogBuilder builder = new DialogBuilder(owner);
                builder.setTitle(2131820792);
                ((DialogParams) builder.params).view = frameLayout;
                builder.setPositiveButton(2131820792, new DialogClickHandler(owner, 0, editText));
                builder.setNegativeButton(2131820612, null);
                // The dialog must exist before the editor listener, because the listener is given
                // it.
                final AppDialog dialog = builder.create();
                editText.setOnEditorActionListener(new SearchEditorListener(owner, editText, dialog));
                dialog.show();
                // Focus is requested after show so the field can take input at once.
                editText.requestFocus();
                return;
            }
            case 6: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.hideNotices();
                owner.loadUrl("https://portal.example/meet/");
                return;
            }
            case 7: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                WebView webView = owner.web;
                if (webView == null) {
                    AppUtils.throwUninitialized("web");
                    throw null;
                }
                String url = webView.getUrl();
                // A page that has not loaded yet counts as not internal and takes the fallback
                // below.
                final Uri pageUri = url != null ? Uri.parse(url) : null;
                if (pageUri != null && UrlHelper.isInternal(pageUri)) {
                    WebView currentWebView = owner.web;
                    if (currentWebView != null) {
                        // The script returns false when the story dock object is missing from the
                        // page.
                        currentWebView.evaluateJavascript("(function(){return window.hbStoryDock?hbStoryDock.toggle():false})()", new ScriptResultCallback(owner, 0));
                        return;
                    } else {
                        AppUtils.throwUninitialized("web");
                        throw null;
                    }
                }
                // The tab is selected before the stories page loads.
                owner.selectTab(2131296554);
                owner.loadUrl("https://portal.example/?stories=1");
                return;
            }
            case 8: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.hideNotices();
                // The tab is switched before the news page loads.
                owner.selectTab(2131296554);
                owner.loadUrl("https://portal.example/art-news/");
                return;
            }
            case 9: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                owner.startActivity(new Intent(owner, SettingsActivity.class));
                return;
            }
            default: {
                boolean running = MainActivity.isRunning;
                AppUtils.checkParameterNotNull(owner, "this$0");
                // Any action number without its own case reloads the current page.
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
