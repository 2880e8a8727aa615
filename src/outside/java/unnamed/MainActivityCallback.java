/*
 * Receives background results for the main screen, and kind picks the handler that invoke runs.
 * Kind 0 handles update info: it stores it, may show a one-time what's-new dialog, posts an update
 * notification, and opens an update dialog. When the token changes while notices are hidden, kind
 * 0 also queues an indefinite bar built from a SnackbarContentLayout and anchored to the nav view.
 * Kind 1 renders the notices inbox with staggered animations and reports the ids of new notices.
 * Kinds 2 and 3 save the manager, pending and unread values, and the remaining kinds load a tab
 * URL. Every branch returns EmptyResult.INSTANCE.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;

import ir.jalleno.boshruyeh.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class MainActivityCallback extends TaskBase implements ResultCallback {
    /**
     * Selects the handler in invoke: 0 update info, 1 inbox list, 2 manager state, 3 unread count,
     * 4 tab switch that records the tab, and any other value a tab load that does not record it.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.kind) {
            case 0: {
                ParsedResult info = (ParsedResult) o;
                AppUtils.checkParameterNotNull(info, "info");
                MainActivity a = this.activity;
                // Nothing runs once the activity is finishing, so no dialog, notification or bar
                // is attached to a closing window.
                if (!a.isFinishing()) {
                    // Only https URLs enable the notification and update dialogs; for example an
                    // http url leaves apk false, so only the what's-new and token steps can run.
                    boolean apk = AppUtils.areEqual(Uri.parse(info.url).getScheme(), "https");
                    // Stored before the checks below, whatever they decide.
                    a.pendingUpdate = info;
                    android.content.SharedPreferences p = a.getSharedPreferences("hb", 0);
                    int seen = p.getInt("seen_ver", 0);
                    // seen_ver is raised to 46 on the first pass, so this block runs once per
                    // stored value below 46; for example a stored 45 runs it and writes 46, and
                    // the next result skips it.
                    if (seen < 46) {
                        a.getSharedPreferences("hb", 0).edit().putInt("seen_ver", 46).apply();
                        // a fresh install has no earlier state, so it gets no what's-new dialog
                        boolean firstEver = seen == 0
                                && a.getSharedPreferences("hb", 0).getLong("since", 0L) <= 0
                                && a.getSharedPreferences("hb", 0).getInt("notified_ver", 0) <= 0
                                && p.getString("feed_rev", "").length() <= 0;
                        // The dialog needs an install that is not fresh, a versionCode of exactly
                        // 46 and a non-blank changelog, which is shortened by
                        // StringHelper.truncate with a limit of 1200.
                        if (!firstEver && info.versionCode == 46 && !StringUtils.isBlank(info.changelog)) {
                            AlertDialogBuilder b = new AlertDialogBuilder(a);
                            String title = a.getString(2131820925, MainActivity.toPersianDigits("1.46"));
                            AlertParams params = (AlertParams) b.params;
                            params.title = title;
                            params.message = StringHelper.truncate(info.changelog, 1200);
                            params.iconId = 2131165379;
                            b.setPositiveButton(2131820924, null);
                            b.show();
                        }
                    }
                    // Notifies once per newer versionCode, with notif_update defaulting to on:
                    // notified_ver keeps the last version announced, so receiving 48 twice
                    // notifies once, while a later 49 notifies again.
                    if (info.versionCode > 46 && apk) {
                        Context ctx = a;
                        AppUtils.checkParameterNotNull(ctx, "c");
                        if (ctx.getSharedPreferences("hb", 0).getBoolean("notif_update", true)) {
                            Context ctx2 = a;
                            AppUtils.checkParameterNotNull(ctx2, "c");
                            int nv = ctx2.getSharedPreferences("hb", 0).getInt("notified_ver", 0);
                            if (nv != info.versionCode) {
                                Context ctx3 = a;
                                AppUtils.checkParameterNotNull(ctx3, "c");
                                android.content.SharedPreferences.Editor ed = ctx3.getSharedPreferences("hb", 0).edit();
                                ed.putInt("notified_ver", info.versionCode).apply();
                                NotificationHelper.showUpdateNotification(a, info.versionName);
                            }
                        }
                    }
                    // A minVersionCode above 46 opens the dialog with true and no follow-up
                    // action, and auto_update and skip_ver are not consulted; updateDialogShown
                    // limits either dialog to one per activity instance.
                    if (info.minVersionCode > 46 && apk && !a.updateDialogShown) {
                        a.updateDialogShown = true;
                        UpdateInstaller ui = (UpdateInstaller) a.updateInstaller.getValue();
                        ui.showUpdateDialog(info.updateInfo(), true, null);
                    } else if (info.versionCode > 46 && apk) {
                        Context ctx4 = a;
                        AppUtils.checkParameterNotNull(ctx4, "c");
                        if (ctx4.getSharedPreferences("hb", 0).getBoolean("auto_update", true)) {
                            Context ctx5 = a;
                            AppUtils.checkParameterNotNull(ctx5, "c");
                            if (ctx5.getSharedPreferences("hb", 0).getInt("skip_ver", 0) != info.versionCode
                                    && !a.updateDialogShown) {
                                a.updateDialogShown = true;
                                UpdateInstaller ui2 = (UpdateInstaller) a.updateInstaller.getValue();
                                ui2.showUpdateDialog(info.updateInfo(), false, new DeferredAction(a, 2, info));
                            }
                        }
                    }
                    // An empty token leaves userToken untouched.
                    if (info.token.length() > 0) {
                        // While userToken is empty or the session is not yet restored, the token
                        // is only stored (else branch), so a first token never raises the bar.
                        if (a.userToken.length() != 0 && a.sessionRestored) {
                            if (!AppUtils.areEqual(info.token, a.userToken)) {
                                a.userToken = info.token;
                                View noBanner = a.noticesSwipe;
                                if (noBanner == null) {
                                    AppUtils.throwUninitialized("noticesSwipe");
                                    throw null;
                                }
                                // notices changed: offer to open them unless they are already shown
                                if (noBanner.getVisibility() != View.VISIBLE) {
                                    // The bar is offered only when the WebView's current page
                                    // passes UrlHelper.isSiteUrl; a null URL is parsed as an empty
                                    // string.
                                    WebView web = a.web;
                                    if (web == null) {
                                        AppUtils.throwUninitialized("web");
                                        throw null;
                                    }
                                    String url = web.getUrl();
                                    Uri loaded = Uri.parse(url == null ? "" : url);
                                    if (UrlHelper.isSiteUrl(loaded)) {
                                        BaseBar old = a.permissionLauncherHolder;
                                        // Any bar kept from an earlier change is dismissed, with
                                        // event 3, before a new one is built.
                                        if (old != null) old.dispatchDismiss(3);
                                        View sw = a.swipeRefresh;
                                        if (sw == null) {
                                            AppUtils.throwUninitialized("swipe");
                                            throw null;
                                        }
                                        View textView = sw;
                                        CharSequence msg = textView.getResources().getText(2131820746);
                                        ViewGroup target = null;
                                        // Walks up from the swipe view. A CoordinatorLayout ends
                                        // the search at once, and the android.R.id.content frame
                                        // also ends it. Any other FrameLayout is kept as a
                                        // fallback while climbing. For example, a swipe view
                                        // inside a plain FrameLayout that sits inside the content
                                        // frame ends at the content frame.
                                        do {
                                            if (textView instanceof CoordinatorLayout) {
                                                target = (ViewGroup) textView;
                                                break;
                                            }
                                            if (textView instanceof FrameLayout) {
                                                if (textView.getId() == android.R.id.content) {
                                                    target = (ViewGroup) textView;
                                                    break;
                                                }
                                                target = (ViewGroup) textView;
                                            }
                                            ViewParent parent = textView.getParent();
                                            textView = parent instanceof View ? (View) parent : null;
                                            if (textView == null) {
                                                break;
                                            }
                                        } while (true);
                                        // Reached only when no CoordinatorLayout or FrameLayout
                                        // exists in the chain of parents.
                                        if (target == null) {
                                            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
                                        }
                                        Context host = target.getContext();
                                        LayoutInflater inflater = LayoutInflater.from(host);
                                        // The first layout is chosen only when both styled
                                        // attributes resolve; if either reads as -1, the other
                                        // layout is inflated.
                                        TypedArray ta = host.obtainStyledAttributes(BottomBar.buttonStyleAttrs);
                                        int actionTextColorAlpha = ta.getResourceId(0, -1);
                                        int animationMode = ta.getResourceId(1, -1);
                                        ta.recycle();
                                        int layoutId = (actionTextColorAlpha != -1 && animationMode != -1) ? 2131492952 : 2131492899;
                                        SnackbarContentLayout content = (SnackbarContentLayout) inflater.inflate(layoutId, target, false);
                                        BottomBar km = new BottomBar(host, target, content, content);
                                        ((SnackbarContentLayout) km.view.getChildAt(0)).getMessageView().setText(msg);
                                        // -2 keeps the bar on screen until it is dismissed or
                                        // replaced.
                                        km.duration = -2;
                                        MainClickListener handler = new MainClickListener(a, 10);
                                        CharSequence t = host.getText(2131820880);
                                        Button act = ((SnackbarContentLayout) km.view.getChildAt(0)).getActionView();
                                        // Empty action text hides the button and sets hasAction
                                        // false, which also removes the controls flag from the
                                        // timeout computed below.
                                        if (TextUtils.isEmpty(t)) {
                                            act.setVisibility(8);
                                            act.setOnClickListener(null);
                                            km.hasAction = false;
                                        } else {
                                            km.hasAction = true;
                                            act.setVisibility(0);
                                            act.setText(t);
                                            act.setOnClickListener(new ActionClickListener(km, 1, handler));
                                        }
                                        int a2 = ColorHelper.getColor(a, 2131034219);
                                        ((SnackbarContentLayout) km.view.getChildAt(0)).getActionView().setTextColor(a2);
                                        android.view.View navBar = a.navBar;
                                        if (navBar == null) {
                                            AppUtils.throwUninitialized("nav");
                                            throw null;
                                        }
                                        // Any previous anchor listener is detached so that only
                                        // one tracks navBar. The new one registers for layout
                                        // changes now if navBar is attached, and its attach-state
                                        // listener covers later attach and detach events.
                                        AnchorListener prevLay = km.anchorListener;
                                        if (prevLay != null) prevLay.detach();
                                        AnchorListener lay = new AnchorListener(km, navBar);
                                        if (navBar.isAttachedToWindow())
                                            navBar.getViewTreeObserver().addOnGlobalLayoutListener(lay);
                                        navBar.addOnAttachStateChangeListener(lay);
                                        km.anchorListener = lay;
                                        BarManager manager = BarManager.getInstance();
                                        int dur = km.duration;
                                        // Timeout in milliseconds. -2 stays -2. For other values,
                                        // API 29+ asks AccessibilityManager for a recommended
                                        // timeout with icon and text content flags (3), plus
                                        // controls (4) when there is an action. Below API 29, an
                                        // action combined with touch exploration becomes
                                        // indefinite, and otherwise the duration is kept. Because
                                        // duration was just set to -2, requested is -2 here.
                                        int requested = (dur != -2 ? Build.VERSION.SDK_INT >= 29 ? km.accessibilityManager.getRecommendedTimeoutMillis(dur, (km.hasAction ? 4 : 0) | 3) : km.hasAction && km.accessibilityManager.isTouchExplorationEnabled() ? -2 : dur : -2);
                                        BarCallback cb = km.managerCallback;
                                        Object lock = manager.lock;
                                        // Queue updates run under the manager's lock. If this bar
                                        // is already current, only its duration and timeout are
                                        // refreshed. Otherwise it becomes or updates the next
                                        // record, and showNext runs at once when there is no
                                        // current record or cancelRecord(cur, 4) returns false.
                                        synchronized (lock) {
                                            if (manager.isCurrent(cb)) {
                                                BarRecord rec = (BarRecord) manager.current;
                                                rec.duration = requested;
                                                ((Handler) manager.handler).removeCallbacksAndMessages(rec);
                                                manager.scheduleTimeout((BarRecord) manager.current);
                                            } else {
                                                BarRecord target2 = (BarRecord) manager.next;
                                                // A queued record that already belongs to this bar's
                                                // callback is reused, so repeated shows do not stack
                                                // records.
                                                if (target2 != null && cb != null && target2.callback.get() == cb) {
                                                    ((BarRecord) manager.next).duration = requested;
                                                } else {
                                                    manager.next = new BarRecord(requested, cb);
                                                }
                                                BarRecord cur = (BarRecord) manager.current;
                                                if (cur == null || !manager.cancelRecord(cur, 4)) {
                                                    manager.current = null;
                                                    manager.showNext();
                                                }
                                            }
                                        }
                                        // Kept so that the next token change can dismiss this bar.
                                        a.permissionLauncherHolder = km;
                                    }
                                }
                            }
                        } else {
                            a.userToken = info.token;
                        }
                    }
                    return EmptyResult.INSTANCE;
                }
                return EmptyResult.INSTANCE;
            }
            case 1: {
                InboxData inbox = (InboxData) o;
                MainActivity a = this.activity;
                SwipeRefreshLayout swipe = a.noticesSwipe;
                if (swipe == null) {
                    AppUtils.throwUninitialized("noticesSwipe");
                    throw null;
                }
                // The spinner stops and old rows are cleared before any outcome is handled, so a
                // reload never duplicates rows.
                swipe.setRefreshing(false);
                ViewGroup list = a.noticesList;
                if (list == null) {
                    AppUtils.throwUninitialized("noticesList");
                    throw null;
                }
                list.removeAllViews();
                // A null inbox shows one empty-state message; an expired inbox clears the saved
                // token and shows another, passing true.
                if (inbox == null) {
                    String msg = a.getString(2131820751);
                    AppUtils.checkNotNullNamed(msg, "getString(...)");
                    a.showEmptyState(msg, false);
                } else if (inbox.expired) {
                    AppUtils.saveToken(a, "");
                    String msg2 = a.getString(2131820752);
                    AppUtils.checkNotNullNamed(msg2, "getString(...)");
                    a.showEmptyState(msg2, true);
                } else {
                    List xs = inbox.items;
                    boolean isEmpty = xs.isEmpty();
                    int unread = inbox.unread;
                    // The banner is updated for any inbox that is neither null nor expired,
                    // including an empty one.
                    MainActivity.showNoticeBanner(a, inbox);
                    if (isEmpty) {
                        String msg3 = a.getString(2131820750);
                        AppUtils.checkNotNullNamed(msg3, "getString(...)");
                        a.showEmptyState(msg3, false);
                    } else {
                        View empty = a.noticesEmpty;
                        if (empty == null) {
                            AppUtils.throwUninitialized("noticesEmpty");
                            throw null;
                        }
                        empty.setVisibility(View.GONE);
                        LayoutInflater li = LayoutInflater.from(a);
                        int idx = 0;
                        for (Object raw : xs) {
                            // Guards the index counter against int overflow.
                            if (idx < 0) throw new ArithmeticException("Index overflow has happened.");
                            Notice n = (Notice) raw;
                            ViewGroup parent = a.noticesList;
                            if (parent == null) {
                                AppUtils.throwUninitialized("noticesList");
                                throw null;
                            }
                            android.view.View v = li.inflate(2131492914, parent, false);
                            ((TextView) v.findViewById(2131296549)).setText(n.title);
                            ((TextView) v.findViewById(2131296547)).setText(n.body);
                            ((TextView) v.findViewById(2131296548)).setText(n.date);
                            boolean read = n.isNew;
                            // isNew picks both the row background here and the marker background
                            // further down.
                            v.setBackgroundResource(read ? 2131165321 : 2131165320);
                            ImageView img = (ImageView) v.findViewById(2131296460);
                            int icon;
                            // The icon comes from the first title substring that matches, checked
                            // in this order, with a default icon when none match.
                            if (StringHelper.contains(n.title, "\u0628\u0644\u06cc\u0637")
                                    || StringHelper.contains(n.title, "\u062b\u0628\u062a\u200c\u0646\u0627\u0645")) {
                                icon = 2131165378;
                            } else if (StringHelper.contains(n.title, "\u067e\u06cc\u0627\u0645")
                                    || StringHelper.contains(n.title, "\u067e\u0627\u0633\u062e")) {
                                icon = 2131165349;
                            } else if (StringHelper.contains(n.title, "\u0633\u0641\u0627\u0631\u0634")) {
                                icon = 2131165354;
                            } else {
                                icon = 2131165340;
                            }
                            img.setImageResource(icon);
                            v.findViewById(2131296461).setBackgroundResource(read ? 2131165467 : 2131165466);
                            // Each row starts invisible and 24 pixels lower, then fades up. The
                            // delay grows by 40 ms per index, so the fifth row (idx 4) starts
                            // after 160 ms, and each animation lasts 260 ms.
                            v.setAlpha(0f);
                            v.setTranslationY(24f);
                            ViewGroup parent2 = a.noticesList;
                            if (parent2 == null) {
                                AppUtils.throwUninitialized("noticesList");
                                throw null;
                            }
                            parent2.addView(v);
                            v.animate().alpha(1f).translationY(0f).setStartDelay((long) idx * 40).setDuration(260).start();
                            idx++;
                        }
                        // report the ids of the new notices in the background
                        ArrayList fresh = new ArrayList<>();
                        for (Object raw : xs) {
                            if (((Notice) raw).isNew) {
                                fresh.add(raw);
                            }
                        }
                        ArrayList ids = new ArrayList<>(ListUtils.sizeOrDefault(fresh));
                        for (Notice n : (ArrayList<Notice>) fresh) {
                            ids.add(Integer.valueOf(n.id));
                        }
                        // No request is made when nothing is new; otherwise the ids and the saved
                        // token go to a task run on ApiClient.executor.
                        if (!ids.isEmpty()) {
                            String token = AppUtils.getToken(a);
                            DeferredAction action = new DeferredAction(token, 0, ids);
                            TaskWrapper task = new TaskWrapper(1, action);
                            ApiClient.executor.execute(task);
                        }
                        // The unread value from the inbox is saved only for a non-empty list, but
                        // the badge below is updated in both cases.
                        a.getSharedPreferences("hb", 0).edit().putInt("unread", unread).apply();
                    }
                    a.updateBellBadge(unread);
                }
                return EmptyResult.INSTANCE;
            }
            case 2: {
                ValuePair p = (ValuePair) o;
                // A null result changes nothing.
                if (p == null) return EmptyResult.INSTANCE;
                MainActivity a = this.activity;
                if (!a.isFinishing()) {
                    // first is the manager flag and second the pending count; both are saved to hb
                    // and passed on to setBellState.
                    boolean on = (Boolean) p.first;
                    int v = ((Number) p.second).intValue();
                    android.content.SharedPreferences.Editor e = a.getSharedPreferences("hb", 0).edit();
                    e.putBoolean("manager", on).putInt("pending", v).apply();
                    a.setBellState(((Number) p.second).intValue(), on);
                }
                return EmptyResult.INSTANCE;
            }
            case 3: {
                InboxData inbox = (InboxData) o;
                if (inbox == null) return EmptyResult.INSTANCE;
                // A failed response leaves the stored count alone; for example, extraUnread 2 and
                // unread 3 store and show 5.
                if (!inbox.ok) return EmptyResult.INSTANCE;
                int n = inbox.extraUnread + inbox.unread;
                MainActivity a = this.activity;
                AppUtils.checkParameterNotNull(a, "c");
                a.getSharedPreferences("hb", 0).edit().putInt("unread", n).apply();
                a.updateBellBadge(n);
                return EmptyResult.INSTANCE;
            }
            case 4: {
                int tab = ((Number) o).intValue();
                MainActivity a = this.activity;
                // Notices are hidden before the load, and only this kind records the tab in
                // selectedTabId.
                a.hideNotices();
                a.selectedTabId = tab;
                a.loadUrl(a.urlForTab(tab));
                return EmptyResult.INSTANCE;
            }
            default: {
                // Loads the tab URL without changing selectedTabId.
                int tab = ((Number) o).intValue();
                MainActivity a = this.activity;
                a.hideNotices();
                a.loadUrl(a.urlForTab(tab));
                return EmptyResult.INSTANCE;
            }
        }
    }
}
