/*
 * Dispatches callbacks for the main screen through one handler, with the branch picked by kind.
 * Kind 0 acts on an update check: it can show release notes, an update notification, a forced or
 * optional update dialog, or a bottom bar about a new notice. Kind 1 rebuilds the notices list,
 * kinds 2 and 3 refresh badge counts from server results, and the last two handle taps on
 * navigation items. Every branch reads and writes the activity's fields and its "hb" shared
 * preferences, so both are shared state across all branches.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.R;
import ir.jalleno.boshruyeh.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

/**
 * One class serves several callback sites, and kind picks the behaviour: 0 for update info, 1 for
 * the notices response, 2 for the manager and pending pair, 3 for the unread count, 4 for a nav
 * tap that records the tab, and any other value for a nav tap that does not record it.
 */
public final class MainCallback extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    /**
     * super(1) declares a single argument, which matches invoke taking one value.
     */
    public MainCallback(MainActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Casts value to the type that the branch for kind expects, so a caller must pair each kind
     * with its matching payload or a ClassCastException follows.
     */
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                ReleaseInfo result = (ReleaseInfo) value;
                AppUtils.checkParameterNotNull(result, "info");
                MainActivity currentActivity = this.activity;
                // A finishing activity gets no dialogs, notifications or preference writes; the
                // method goes straight to the return.
                if (!currentActivity.isFinishing()) {
                    // secure is derived from the update URL's scheme and "https", and every
                    // notification and update-dialog step below requires it.
                    boolean secure = AppUtils.areEqual(Uri.parse(result.url).getScheme(), "https");
                    currentActivity.updateInfo = result;
                    MainActivity activity2 = this.activity;
                    int seenVersion = activity2.getSharedPreferences("hb", 0).getInt("seen_ver", 0);
                    // Release notes are considered once per upgrade to 74. seen_ver is raised to
                    // 74 before the dialog is built, so even a failed or dismissed dialog never
                    // shows again.
                    if (seenVersion < 74) {
                        MainActivity activity3 = this.activity;
                        activity3.getSharedPreferences("hb", 0).edit().putInt("seen_ver", 74).apply();
                        boolean shouldShow = true;
                        // A fresh install without any earlier state only sees the notes once a feed was loaded
                        if (seenVersion == 0 && activity3.getSharedPreferences("hb", 0).getLong("since", 0) <= 0 && activity3.getSharedPreferences("hb", 0).getInt("notified_ver", 0) <= 0) {
                            String feedRev = activity3.getSharedPreferences("hb", 0).getString("feed_rev", "");
                            AppUtils.checkNotNull(feedRev);
                            shouldShow = feedRev.length() > 0;
                        }

                        // Notes appear only when the server's versionCode is exactly 74. For
                        // example, a user coming from seen_ver 73 sees the notes if the server
                        // reports 74, but if it already reports 75, seen_ver still becomes 74 and
                        // no notes dialog appears.
                        if (shouldShow && result.versionCode == 74) {
                            String notes = result.notes;
                            if (!StringsKt.isBlank(notes)) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(activity3);
                                String versionText = activity3.getString(R.string.update_title, AppUpdater.toPersianDigits("1.74"));
                                dialog.setTitle(versionText);
                                dialog.setMessage(StringsKt.take(notes, 1200));
                                dialog.setIcon(R.drawable.ic_ver);
                                // The close button has no listener, so pressing it only dismisses
                                // the dialog.
                                dialog.setPositiveButton(R.string.btn_close, null);
                                dialog.show();
                            }
                        }
                    }
                    // A newer version triggers a notification at most once per version, and only
                    // while the notif_update preference is on, which is the default.
                    if (result.versionCode > 74 && secure) {
                        Context ctx = this.activity;
                        AppUtils.checkParameterNotNull(ctx, "c");
                        boolean notifyEnabled = ctx.getSharedPreferences("hb", 0).getBoolean("notif_update", true);
                        if (notifyEnabled) {
                            Context ctx2 = this.activity;
                            AppUtils.checkParameterNotNull(ctx2, "c");
                            int notifiedVer = ctx2.getSharedPreferences("hb", 0).getInt("notified_ver", 0);
                            if (notifiedVer != result.versionCode) {
                                Context ctx3 = this.activity;
                                AppUtils.checkParameterNotNull(ctx3, "c");
                                // notified_ver is written before the notification is posted, so a
                                // repeated check with the same versionCode is skipped. For
                                // example, with 76 from the server and 75 stored, one notification
                                // goes out and 76 is saved.
                                ctx3.getSharedPreferences("hb", 0).edit().putInt("notified_ver", result.versionCode).apply();
                                NotificationHelper.showUpdateNotification(this.activity, result.notificationText);
                            }
                        }
                    }
                    MainActivity activity5 = this.activity;
                    // A minVersionCode above 74 opens the forced dialog, passing true and no
                    // callback. updatePending ensures that this activity opens at most one update
                    // dialog, forced or optional.
                    if (result.minVersionCode > 74 && secure && !activity5.updatePending) {
                        activity5.updatePending = true;
                        ((AppUpdater) activity5.updater.getValue()).showUpdateDialog(result.toUpdate(), true, () -> Unit.INSTANCE);
                    } else if (result.versionCode > 74 && secure) {
                        Context ctx4 = this.activity;
                        AppUtils.checkParameterNotNull(ctx4, "c");
                        // The optional dialog needs auto_update on (default true) and a
                        // versionCode different from skip_ver. For example, with min 70, version
                        // 76 and skip_ver 76, nothing is shown.
                        if (ctx4.getSharedPreferences("hb", 0).getBoolean("auto_update", true)) {
                            Context ctx5 = this.activity;
                            AppUtils.checkParameterNotNull(ctx5, "c");
                            int skipVer = ctx5.getSharedPreferences("hb", 0).getInt("skip_ver", 0);
                            if (skipVer != result.versionCode) {
                                MainActivity activity7 = this.activity;
                                if (!activity7.updatePending) {
                                    activity7.updatePending = true;
                                    ((AppUpdater) activity7.updater.getValue()).showUpdateDialog(result.toUpdate(), false, new BackgroundTask(this.activity, 3, result));
                                }
                            }
                        }
                    }
                    // An empty noticeKey means there is no notice to announce, so the update
                    // branch ends here.
                    if (result.noticeKey.length() > 0) {
                        MainActivity activity8 = this.activity;
                        // While lastNoticeKey is empty or the activity is not visible, the key is
                        // only stored (see the else branch). The bar is built only for a key that
                        // differs from the stored one.
                        if (activity8.lastNoticeKey.length() != 0 && activity8.visible) {
                            if (!AppUtils.areEqual(result.noticeKey, activity8.lastNoticeKey)) {
                                MainActivity activity9 = this.activity;
                                activity9.lastNoticeKey = result.noticeKey;
                                View swipe = activity9.noticesSwipe;
                                // A null view field makes the method call throwUninitialized with
                                // the field name and then throw, so this branch needs the views to
                                // be initialised before it runs.
                                if (swipe == null) {
                                    AppUtils.throwUninitialized("noticesSwipe");
                                    throw null;
                                }
                                // The bar appears only while noticesSwipe is not VISIBLE and
                                // the web view's current page passes UrlValidator.isAllowed. A
                                // null URL is checked as an empty string.
                                if (swipe.getVisibility() != View.VISIBLE) {
                                    Uri base = UrlValidator.baseUri;
                                    WebView webView = activity9.web;
                                    if (webView == null) {
                                        AppUtils.throwUninitialized("web");
                                        throw null;
                                    }
                                    String url = webView.getUrl();
                                    if (url == null) {
                                        url = "";
                                    }
                                    if (UrlValidator.isAllowed(Uri.parse(url))) {
                                        // Any earlier newContentBar is dismissed before the new
                                        // bar takes its place at the end of this block.
                                        Snackbar snackbarCallback = activity9.newContentBar;
                                        if (snackbarCallback != null) {
                                            snackbarCallback.dismiss();
                                        }
                                        View view = activity9.swipe;
                                        if (view == null) {
                                            AppUtils.throwUninitialized("swipe");
                                            throw null;
                                        }
                                        // The bar stays until it is acted on or replaced; its
                                        // action reloads the page, and it sits above the nav bar.
                                        Snackbar snack = Snackbar.make(view, R.string.swipe_gesture_notice, Snackbar.LENGTH_INDEFINITE)
                                                .setAction(2131886454, v -> activity9.web.reload())
                                                .setActionTextColor(ContextCompat.getColor(activity9, 2131099757))
                                                .setAnchorView(activity9.nav);
                                        snack.show();
                                        // The bar is kept in newContentBar so that the next notice
                                        // can dismiss it before replacing it.
                                        activity9.newContentBar = snack;
                                    }
                                }
                            }
                        } else {
                            // Stores the key without showing anything, so a later call with the
                            // same key is not announced.
                            this.activity.lastNoticeKey = result.noticeKey;
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                // A null response means a connection error, a response with unauthorized set
                // clears the stored token and unread count, and any other response either shows
                // the empty state or fills the list.
                NoticesResponse resp = (NoticesResponse) value;
                MainActivity activity1 = this.activity;
                SwipeRefreshLayout view3 = activity1.noticesSwipe;
                if (view3 == null) {
                    AppUtils.throwUninitialized("noticesSwipe");
                    throw null;
                }
                // The refresh spinner stops and old rows are cleared in every case, so each
                // response replaces the list instead of appending to it.
                view3.setRefreshing(false);
                LinearLayout noticesList = activity1.noticesList;
                if (noticesList == null) {
                    AppUtils.throwUninitialized("noticesList");
                    throw null;
                }
                noticesList.removeAllViews();
                if (resp == null) {
                    String string = activity1.getString(R.string.error_connection);
                    AppUtils.checkNotNullWithMessage(string, "getString(...)");
                    activity1.showNoticesEmpty(string, false);
                } else if (resp.unauthorized) {
                    WebViewCompatUtils.saveToken(activity1, "");
                    WebViewCompatUtils.clearUnreadCount(activity1);
                    String string2 = activity1.getString(R.string.notices_cancelled);
                    AppUtils.checkNotNullWithMessage(string2, "getString(...)");
                    activity1.showNoticesEmpty(string2, true);
                    activity1.setUnreadBadge(0);
                } else {
                    List notices = resp.notices;
                    if (notices.isEmpty()) {
                        View noticesProgress = activity1.findViewById(R.id.noticesProgress);
                        noticesProgress.setVisibility(View.GONE);
                        String string3 = activity1.getString(R.string.notices_empty_title);
                        AppUtils.checkNotNullWithMessage(string3, "getString(...)");
                        activity1.showNoticesEmpty(string3, false);
                        // An empty list also resets the stored unread count and the badge to 0.
                        activity1.getSharedPreferences("hb", 0).edit().putInt("unread", 0).apply();
                        activity1.setUnreadBadge(0);
                    } else {
                        View noticesProgress2 = activity1.findViewById(R.id.noticesProgress);
                        noticesProgress2.setVisibility(View.GONE);
                        View noticesEmpty = activity1.noticesEmpty;
                        if (noticesEmpty == null) {
                            AppUtils.throwUninitialized("noticesEmpty");
                            throw null;
                        }
                        noticesEmpty.setVisibility(View.GONE);
                        LayoutInflater inflater = LayoutInflater.from(activity1);
                        int index = 0;
                        // index drives the stagger delay. The check on index < 0 catches int
                        // overflow on very long lists and throws.
                        for (Object o : notices) {
                            int idx = index + 1;
                            if (index < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            NoticeItem n = (NoticeItem) o;
                            LinearLayout noticesList2 = activity1.noticesList;
                            if (noticesList2 == null) {
                                AppUtils.throwUninitialized("noticesList");
                                throw null;
                            }
                            View v = inflater.inflate(R.layout.item_notice, noticesList2, false);
                            TextView textView = (TextView) v.findViewById(R.id.noticeTitle);
                            String title = n.title;
                            textView.setText(title);
                            ((TextView) v.findViewById(R.id.noticeDate)).setText(n.date);
                            ((TextView) v.findViewById(R.id.noticeSender)).setText(n.sender);
                            // Unread notices use item_surface and read ones use
                            // item_surface_solid, and the dot below follows the same flag.
                            v.setBackgroundResource(n.unread ? R.drawable.item_surface : R.drawable.item_surface_solid);
                            ImageView imageView = (ImageView) v.findViewById(R.id.noticeIcon);
                            int resId = R.drawable.ic_notice;
                            // The icon is chosen from title words in priority order: either of the
                            // first two words gives ic_ticket, then either of the next two gives
                            // ic_mail, then the last word gives ic_folder. Titles with none of
                            // them keep ic_notice.
                            if (!StringsKt.contains(title, "بلیط", false) && !StringsKt.contains(title, "ثبت\u200cنام", false)) {
                                if (!StringsKt.contains(title, "پیام", false) && !StringsKt.contains(title, "پاسخ", false)) {
                                    if (StringsKt.contains(title, "سفارش", false)) resId = R.drawable.ic_folder;
                                } else resId = R.drawable.ic_mail;
                            } else resId = R.drawable.ic_ticket;
                            imageView.setImageResource(resId);
                            v.findViewById(R.id.unreadDot).setBackgroundResource(n.unread ? R.drawable.dot_unread : R.drawable.dot_read);
                            // Rows start transparent and 24 pixels low, then fade and slide in
                            // over 260 ms, each delayed 40 ms more than the one before. For
                            // example, the fourth row (index 3) starts at 120 ms.
                            v.setAlpha(0.0f);
                            v.setTranslationY(24.0f);
                            LinearLayout noticesList3 = activity1.noticesList;
                            if (noticesList3 == null) {
                                AppUtils.throwUninitialized("noticesList");
                                throw null;
                            }
                            noticesList3.addView(v);
                            v.animate().alpha(1.0f).translationY(0.0f).setStartDelay(index * 40L).setDuration(260L).start();
                            index = idx;
                        }
                        ExecutorService executor = ApiClient.executor;
                        ArrayList unreadIds = new ArrayList();
                        // The unread notices are filtered and mapped to their integer ids; only a
                        // non-empty list is sent.
                        for (Object next2 : notices) {
                            if (((NoticeItem) next2).unread) unreadIds.add(next2);
                        }
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(unreadIds, 10));
                        for (Object next3 : unreadIds) {
                            arrayList.add(Integer.valueOf(((NoticeItem) next3).id));
                        }
                        // Report the shown unread notices as read in the background
                        if (!arrayList.isEmpty()) {
                            // The ids go out on ApiClient's executor with the saved token, so the
                            // network call never blocks the UI thread.
                            ApiClient.executor.execute(new BackgroundTask(WebViewCompatUtils.getToken(activity1), 0, arrayList)::invoke);
                        }
                        // The unread count and badge drop to 0 as soon as the list is shown,
                        // without waiting for the background report.
                        activity1.getSharedPreferences("hb", 0).edit().putInt("unread", 0).apply();
                        activity1.setUnreadBadge(0);
                    }
                }
                return Unit.INSTANCE;
            case 2:
                Pair pair = (Pair) value;
                // A null pair or a finishing activity leaves preferences and the badge untouched.
                if (pair != null) {
                    MainActivity activity10 = this.activity;
                    if (!activity10.isFinishing()) {
                        // The manager flag and pending count are saved together in one apply, then
                        // used for the badge and the shortcuts.
                        activity10.getSharedPreferences("hb", 0).edit().putBoolean("manager", ((Boolean) pair.getFirst()).booleanValue()).putInt("pending", ((Number) pair.getSecond()).intValue()).apply();
                        activity10.updateBadge(((Number) pair.getSecond()).intValue(), ((Boolean) pair.getFirst()).booleanValue());
                        activity10.updateShortcuts();
                    }
                }
                return Unit.INSTANCE;
            case 3:
                NoticesResponse resp2 = (NoticesResponse) value;
                // Only a successful response updates the stored unread count and the badge; a null
                // or failed response changes nothing.
                if (resp2 != null && resp2.success) {
                    Context context = this.activity;
                    AppUtils.checkParameterNotNull(context, "c");
                    context.getSharedPreferences("hb", 0).edit().putInt("unread", resp2.unread).apply();
                    this.activity.setUnreadBadge(resp2.unread);
                }
                return Unit.INSTANCE;
            case 4:
                int it = ((Number) value).intValue();
                MainActivity mainActivity = this.activity;
                // Every nav tap hides the notices panel first.
                mainActivity.setNoticesVisible(false);
                // Settings opens SettingsActivity only outside manager mode. Re-selecting
                // selectedTab puts the highlight back on the previous tab, because settings is a
                // separate screen and not a tab.
                if (it == R.id.nav_settings && !mainActivity.managerMode) {
                    mainActivity.selectTab(mainActivity.selectedTab);
                    mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                } else {
                    // This branch records the tapped item as selectedTab, so a later settings tap
                    // returns the highlight to it.
                    mainActivity.selectedTab = it;
                    MainActivity.onNavItem(mainActivity, it);
                }
                return Unit.INSTANCE;
            default:
                // Identical to kind 4 except that selectedTab is never updated, so a later
                // settings tap restores the tab recorded earlier.
                int it2 = ((Number) value).intValue();
                MainActivity mainActivity2 = this.activity;
                mainActivity2.setNoticesVisible(false);
                if (it2 == R.id.nav_settings && !mainActivity2.managerMode) {
                    mainActivity2.selectTab(mainActivity2.selectedTab);
                    mainActivity2.startActivity(new Intent(mainActivity2, SettingsActivity.class));
                } else {
                    MainActivity.onNavItem(mainActivity2, it2);
                }
                return Unit.INSTANCE;
        }
    }
}
