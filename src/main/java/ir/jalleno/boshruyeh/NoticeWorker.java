/*
 * Runs one background pass that syncs a content feed, checks for an app update, syncs account
 * notices and fetches a daily item, posting notifications and keeping progress in the "hb" shared
 * preferences. doWork() calls the four static steps in a fixed order, each inside its own try, so one
 * failing step never stops the ones after it. Each step keeps its own marker (feed_ts and
 * feed_etag, upd_check and notified_ver, since and shown_l, daily_last), so later runs notify only
 * about something new. Only a failed feed or notices sync asks for a retry, and only while the
 * attempt count is below three.
 */
package ir.jalleno.boshruyeh;

import android.content.Context;
import android.net.Uri;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.FeedItem;
import unnamed.FeedResponse;
import unnamed.HttpResponse;
import unnamed.NoticeItem;
import unnamed.NoticesResponse;
import unnamed.NotificationHelper;
import unnamed.SortComparator;
import unnamed.ReleaseInfo;
import unnamed.UrlValidator;
import unnamed.WebViewCompatUtils;

public final class NoticeWorker extends CoroutineWorker {

    public NoticeWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public final Object doWork(Continuation<? super Result> continuation) {
        // Every step sends requests through ApiClient, so it is initialised before any of them
        // runs.
        ApiClient.installHttpCache(getApplicationContext());
        // stays set if the feed or the notices sync fails
        boolean retry = true;
        // retry is cleared only when the feed sync finishes, and the notices step sets it again if
        // it throws. The run therefore asks for a retry when either of those two failed, while the
        // update and daily steps never affect it.
        try {
            syncFeed(getApplicationContext());
            retry = false;
        } catch (Exception ignored) {
        }
        try {
            // Both this check and the daily one read preferences that default to true, so these
            // steps run until the user turns them off.
            if (getApplicationContext().getSharedPreferences("hb", 0).getBoolean("notif_update", true)) {
                checkUpdate(getApplicationContext());
            }
        } catch (Exception ignored) {
        }
        try {
            syncNotices(getApplicationContext());
        } catch (Exception ignored) {
            retry = true;
        }
        try {
            if (getApplicationContext().getSharedPreferences("hb", 0).getBoolean("notif_daily", true)) {
                dailyNotice(getApplicationContext());
            }
        } catch (Exception ignored) {
        }
        // Example: if the feed fails on the run whose attempt count is 3, the result is still
        // success, which stops further retries.
        if (!retry || getRunAttemptCount() >= 3) {
            return Result.success();
        }
        return Result.retry();
    }

    /**
     * Fetches notices newer than the stored "since" for the account in the saved token, posts at
     * most four new ones and advances the watermark. It throws when the server reports failure,
     * which is how doWork() learns it should retry.
     */
    public static void syncNotices(Context ctx) throws JSONException {
        syncNotices(ctx, WebViewCompatUtils.getToken(ctx));
    }

    /**
     * The same for the account of the token given.
     */
    public static void syncNotices(Context ctx, String token) throws JSONException {
        // With no token the method does nothing: no request, no error and no retry.
        if (token.length() != 0) {
            List parts = StringsKt.split(token, new String[]{"."}, false, 0);
            String uid = "";
            // The owner is the second dot-separated part of the token. For example "a.b.c" gives
            // "b", and a token with no dot gives "".
            String uid2 = (String) (1 <= CollectionsKt.getLastIndex(parts) ? parts.get(1) : null);
            if (uid2 != null) {
                uid = uid2;
            }
            String prev = ctx.getSharedPreferences("hb", 0).getString("notice_owner", "");
            if (prev == null) {
                prev = "";
            }
            // a different account starts over with its own notices
            if (!uid.equals(prev)) {
                ctx.getSharedPreferences("hb", 0).edit().putString("notice_owner", uid).apply();
                ctx.getSharedPreferences("hb", 0).edit().putLong("since", 0L).apply();
                ctx.getSharedPreferences("hb", 0).edit().remove("shown").remove("shown_l").apply();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("notices?since=");
            // When the account has just changed, the reset above makes this request ask from 0.
            sb.append(ctx.getSharedPreferences("hb", 0).getLong("since", 0L));
            NoticesResponse inbox = ApiClient.parseInbox(ApiClient.sendRequest(sb.toString(), token));
            // A rejected token is cleared and the method returns normally, so the run is not
            // retried and later runs skip this step until a new token is stored.
            if (inbox.unauthorized) {
                WebViewCompatUtils.saveToken(ctx, "");
                return;
            }
            if (!inbox.success) {
                throw new IllegalStateException("notices");
            }
            long since = ctx.getSharedPreferences("hb", 0).getLong("since", 0L);
            // the first sync only records notices without notifying
            boolean first = true;
            if (since != 0) {
                first = false;
            }
            int shown = 0;
            // Notices without the notify flag are never recorded or shown. The others are recorded
            // as shown before any notification decision, so a notice over the limit of four is not
            // offered again later.
            for (NoticeItem n : inbox.notices) {
                String id = String.valueOf(n.id);
                if (n.notify) {
                    WebViewCompatUtils gateway = WebViewCompatUtils.INSTANCE;
                    List seenList = WebViewCompatUtils.getShownList(ctx);
                    Set seen = new HashSet(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(seenList, 12)));
                    CollectionsKt.toCollection(seenList, seen);
                    if (!seen.contains(id)) {
                        // The list is read again under a lock on the gateway, so two concurrent
                        // syncs cannot both append and lose each other's id. The id check is
                        // repeated for the same reason.
                        synchronized (gateway) {
                            List mutable = new ArrayList(WebViewCompatUtils.getShownList(ctx));
                            if (!mutable.contains(id)) {
                                mutable.add(id);
                                ctx.getSharedPreferences("hb", 0).edit().putString("shown_l", CollectionsKt.joinToString(CollectionsKt.takeLast(mutable, 400), ",", "", "", -1, "...", null)).remove("shown").apply();
                            }
                        }
                        // Notification needs three things: a sync that is not the first one, fewer
                        // than four notices already posted in this pass, and the "notices" channel
                        // enabled.
                        if (!first && shown < 4) {
                            if (WebViewCompatUtils.isNotificationEnabled(ctx, "notices")) {
                                NotificationHelper.showNoticeNotification(ctx, n.id, n.title, n.text);
                                shown++;
                            }
                        }
                    }
                }
            }
            ctx.getSharedPreferences("hb", 0).edit().putInt("unread", inbox.unread).apply();
            long ts = inbox.since;
            // A zero or negative server timestamp leaves the watermark unchanged. Example: a ts of
            // 5000 is stored as 4880.
            if (ts > 0) {
                // step back a little so notices near the boundary are fetched again
                ctx.getSharedPreferences("hb", 0).edit().putLong("since", ts - 120).apply();
            }
        }
    }

    /**
     * Posts the server's daily item once per distinct id, and only during daytime hours.
     */
    public static void dailyNotice(Context ctx) throws JSONException {
        Calendar cal = Calendar.getInstance();
        // h runs from 0 to 23, and hours 9 through 20 pass the check below.
        int h = cal.get(Calendar.HOUR_OF_DAY);
        // only between 9:00 and 21:00
        if (h >= 9 && h < 21) {
            HttpResponse response = ApiClient.sendRequest("daily", null);
            if (response.code == 200) {
                JSONObject o = new JSONObject(response.body);
                String id = o.optString("id");
                if (id.length() != 0) {
                    String prev = ctx.getSharedPreferences("hb", 0).getString("daily_last", "");
                    if (prev == null) {
                        prev = "";
                    }
                    if (!id.equals(prev)) {
                        String u = o.optString("url");
                        // A link that the validator rejects is replaced with a fixed fallback link
                        // and is never opened as given.
                        if (!UrlValidator.isAllowed(Uri.parse(u))) {
                            u = "https://app.example/";
                        }
                        // The id is stored before the notification is posted, so a failure while
                        // posting does not repeat the item on the next run.
                        ctx.getSharedPreferences("hb", 0).edit().putString("daily_last", id).apply();
                        // The mask keeps the low 16 bits, so notification ids fall in
                        // 600000..665535. Example: a hashCode of 0x12345 masks to 0x2345 (9029),
                        // giving 609029.
                        NotificationHelper.showContentNotification(ctx, 600000 + (id.hashCode() & 65535), "", o.optString("title"), o.optString("text"), u, "");
                    }
                }
            }
        }
    }

    /**
     * Notifies once per newer app version, when the update URL uses https.
     */
    public static void checkUpdate(Context ctx) {
        long now = System.currentTimeMillis();
        // check at most every three hours
        if (now - ctx.getSharedPreferences("hb", 0).getLong("upd_check", 0L) < 10800000) {
            return;
        }
        // The check time is saved before the request, so a failed request still waits the full
        // interval.
        ctx.getSharedPreferences("hb", 0).edit().putLong("upd_check", now).apply();
        HttpResponse response = ApiClient.sendRequest("app", null);
        if (response.code != 200) {
            return;
        }
        ReleaseInfo info = ApiClient.parseUpdateInfo(response.body);
        int mine = 74;
        // Only a version above the built-in 74 with an https URL counts as an update.
        if (info.versionCode > mine && StringsKt.startsWith(info.url, "https://", false)) {
            int last = ctx.getSharedPreferences("hb", 0).getInt("notified_ver", 0);
            // notified_ver makes each version notify once. A higher version later notifies again.
            if (last != info.versionCode) {
                ctx.getSharedPreferences("hb", 0).edit().putInt("notified_ver", info.versionCode).apply();
                NotificationHelper.showUpdateNotification(ctx, info.notificationText);
            }
        }
    }

    /**
     * Fetches up to ten feed items with an ETag and notifies about items newer than the stored
     * feed_ts watermark. On the first run it only sets the watermark.
     */
    public static void syncFeed(Context ctx) throws JSONException {
        String tag = ctx.getSharedPreferences("hb", 0).getString("feed_etag", "");
        if (tag == null) {
            tag = "";
        }
        // The stored ETag goes with the request. Any non-200 reply leaves feed null, so the method
        // returns below without changing rev or the watermark.
        HttpResponse response = ApiClient.sendRequest("feed?limit=10", null, "GET", null, tag);
        FeedResponse feed = null;
        if (response.code == 200) {
            String e = response.etag;
            if (e != null) {
                ctx.getSharedPreferences("hb", 0).edit().putString("feed_etag", e).apply();
            }
            JSONObject o = new JSONObject(response.body);
            JSONArray arr = o.optJSONArray("items");
            if (arr == null) {
                arr = new JSONArray();
            }
            List items = new ArrayList();
            int count = arr.length();
            for (int idx = 0; idx < count; idx++) {
                JSONObject item = arr.getJSONObject(idx);
                String url = item.optString("url");
                // Items whose URL the validator rejects are dropped. They are neither shown nor
                // counted when finding the newest timestamp.
                if (UrlValidator.isAllowed(Uri.parse(url))) {
                    int id = item.optInt("id");
                    String type = item.optString("label");
                    String title = item.optString("title");
                    String preview = item.optString("text");
                    items.add(new FeedItem(id, type, title, preview, url, item.optLong("ts"), item.optString("image")));
                }
            }
            String rev = o.optString("rev");
            feed = new FeedResponse(rev, o.optBoolean("notify", true), items);
        }
        if (feed == null) {
            return;
        }
        // rev is stored on every 200 reply, even when the item list is empty.
        ctx.getSharedPreferences("hb", 0).edit().putString("feed_rev", feed.rev).apply();
        long last = ctx.getSharedPreferences("hb", 0).getLong("feed_ts", 0);
        Iterable allItems = feed.items;
        Object maxItem = null;
        Iterator iterator2 = allItems.iterator();
        if (iterator2.hasNext()) {
            Object candidate = iterator2.next();
            long candidateTs = ((FeedItem) candidate).ts;
            // The strict comparison keeps the first item among equal timestamps.
            while (iterator2.hasNext()) {
                Object other = iterator2.next();
                long v1 = ((FeedItem) other).ts;
                if (candidateTs < v1) {
                    candidate = other;
                    candidateTs = v1;
                }
            }
            maxItem = candidate;
        }
        FeedItem newest = (FeedItem) maxItem;
        // An empty item list gives no maximum, so neither the watermark nor any notification
        // changes.
        if (newest != null) {
            long maxTs = newest.ts;
            // first run: remember the newest item without notifying
            if (last == 0) {
                ctx.getSharedPreferences("hb", 0).edit().putLong("feed_ts", maxTs).apply();
                return;
            }
            if (feed.notify && ctx.getSharedPreferences("hb", 0).getBoolean("notif_content", true)) {
                Collection newer = new ArrayList();
                Iterator iterator = allItems.iterator();
                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    if (((FeedItem) element).ts > last) {
                        newer.add(element);
                    }
                }
                // Newer items are ordered by SortComparator(2), and only the first three in that
                // order are posted.
                SortComparator comparator = new SortComparator(2);
                List sorted;
                if (newer.size() <= 1) {
                    sorted = CollectionsKt.toList(newer);
                } else {
                    Object[] array = newer.toArray(new Object[0]);
                    if (array.length > 1) {
                        Arrays.sort(array, comparator);
                    }
                    sorted = ArraysKt.asList(array);
                }
                for (Object element : CollectionsKt.take(sorted, 3)) {
                    FeedItem item = (FeedItem) element;
                    NotificationHelper.showContentNotification(ctx, item.id, item.label, item.title, item.text, item.url, item.image);
                }
            }
            // The watermark only moves forward. Example: with last=100 and items at 90, 120 and
            // 150, the items at 120 and 150 are eligible and feed_ts becomes 150.
            if (maxTs > last) {
                ctx.getSharedPreferences("hb", 0).edit().putLong("feed_ts", maxTs).apply();
            }
        }
    }
}
