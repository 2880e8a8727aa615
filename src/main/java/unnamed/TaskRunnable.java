/*
 * A single Runnable whose type field picks one of several unrelated jobs; first, second and third
 * hold that job's arguments and are cast inside each case. Background cases return results to the
 * main thread by posting another runnable: type 0 posts a MultiTask to ApiClient.mainHandler,
 * and type 2 schedules a type 3 TaskRunnable on the activity's UI thread. Types 3, 4 and the
 * default case change views, so they run on the UI thread. The
 * constructor does not check arguments against the type, so a mismatch fails at a cast with
 * ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ir.jalleno.boshruyeh.IncomingCallActivity;
import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.SettingsActivity;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The argument order is first, second, third, then type, which differs from the field order.
     */
    public TaskRunnable(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Dispatches on type; every case returns right away, and unknown types fall into the default
     * case, which fills the settings profile header.
     */
    @Override // java.lang.Runnable
    public final void run() {
        Pair status = null;
        switch (this.type) {
            case 0:
                {
                    // Checks the session token and caches the links the server hands out.
                    String token = (String) this.first;
                    // On 200 the body is parsed; on 401 both stored URLs are blanked and status is
                    // a non-managing one with 0 pending; any other code or any exception leaves
                    // status null. A MultiTask is posted in every case, so the callback runs
                    // exactly once.
                    Context ctx = (Context) this.second;
                    Function1 done = (Function1) this.third;
                    try {
                        HttpResponse response = ApiClient.sendRequest("me", token);
                        int code = response.code;
                        if (code != 200) {
                            if (code == 401) {
                                ctx.getSharedPreferences("hb", 0).edit().putString("office_url", "")
                                        .putString("upload_url", "").apply();
                                status = new Pair(Boolean.FALSE, 0);
                            }
                        } else {
                            JSONObject object = new JSONObject(response.body);
                            String officeUrl = object.optString("office");
                            // optString gives an empty string for a missing key, and a URL that
                            // UrlValidator rejects is saved as an empty string, replacing any earlier
                            // stored value.
                            if (!UrlValidator.isAllowed(Uri.parse(officeUrl))) {
                                officeUrl = null;
                            }
                            if (officeUrl == null) {
                                officeUrl = "";
                            }
                            String uploadUrl = object.optString("upload");
                            if (!UrlValidator.isAllowed(Uri.parse(uploadUrl))) {
                                uploadUrl = null;
                            }
                            String savedUploadUrl = uploadUrl != null ? uploadUrl : "";
                            ctx.getSharedPreferences("hb", 0).edit().putString("office_url", officeUrl)
                                    .putString("upload_url", savedUploadUrl).apply();
                            // optBoolean and optInt default to false and 0 when the server leaves
                            // out these fields.
                            status = new Pair(object.optBoolean("manage"), object.optInt("pending"));
                        }
                    } catch (Exception e) {
                    }
                    ApiClient.mainHandler.post(new MultiTask(done, 1, status));
                    return;
                }
            case 2:
                {
                    // Loads the caller's avatar off the main thread.
                    String avatar = (String) this.first;
                    // Runs on a background thread; when loadBitmap returns null, nothing is
                    // scheduled and the view is left unchanged.
                    Activity activity = (IncomingCallActivity) this.second;
                    ImageView photo = (ImageView) this.third;
                    Bitmap bitmap = NotificationHelper.loadBitmap(avatar);
                    if (bitmap != null) {
                        // The argument order activity, photo, bitmap matches what case 3 reads.
                        activity.runOnUiThread(new TaskRunnable(activity, photo, bitmap, 3));
                    }
                    return;
                }
            case 3:
                {
                    // Shows the loaded avatar as a circle.
                    IncomingCallActivity activity = (IncomingCallActivity) this.first;
                    // Skipped while the activity is finishing, so no view of a closing screen is
                    // changed.
                    ImageView photo = (ImageView) this.second;
                    Bitmap bitmap = (Bitmap) this.third;
                    if (!activity.isFinishing()) {
                        Resources resources = activity.getResources();
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                        drawable.setCircular(true);
                        photo.setImageDrawable(drawable);
                        photo.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            case 4:
                {
                    MainActivity activity = (MainActivity) this.second;
                    String host = (String) this.first;
                    if (host != null) {
                        if (UrlValidator.isAllowed(Uri.parse("https://" + host + "/"))) {
                            WebView view = activity.web;
                            String url = view.getUrl();
                            // Only follow the link while the page shown is a trusted one.
                            if (UrlValidator.isAllowed(Uri.parse(url == null ? "" : url))) {
                                activity.loadUrl((String) this.third);
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    // Fills the profile header of the settings screen.
                    SettingsActivity activity = (SettingsActivity) this.first;
                    // The profile is stored before onProfileChanged is called, so that method sees
                    // the new value.
                    JSONObject profile = (JSONObject) this.second;
                    Ref.ObjectRef bitmapRef = (Ref.ObjectRef) this.third;
                    if (!activity.isFinishing()) {
                        activity.profile = profile;
                        activity.onProfileChanged();
                        String icon = profile.optString("icon");
                        // The first 8 characters of the icon follow the name
                        // after a space, and is left out when empty.
                        String iconText = StringsKt.take(icon, 8);
                        ((TextView) activity.findViewById(2131362201))
                                .setText(profile.optString("name") + (iconText.length() > 0 ? " ".concat(iconText) : ""));
                        String handle = profile.optString("handle");
                        TextView view = (TextView) activity.findViewById(2131362202);
                        // The handle gets "@" only when present. Empty parts are then dropped and
                        // the rest are joined with " · ", so an empty handle gives just "formatted
                        // mobile · role".
                        String handleText = handle.length() > 0 ? "@".concat(handle) : "";
                        String[] parts = new String[3];
                        parts[0] = handleText;
                        String mobile = profile.optString("mobile");
                        parts[1] = SettingsActivity.formatMobile(mobile);
                        parts[2] = profile.optString("role");
                        Iterable iterable = ArraysKt.asList(parts);
                        ArrayList list = new ArrayList<>();
                        for (Object o : iterable) {
                            String part = (String) o;
                            if (part.length() > 0) {
                                list.add(o);
                            }
                        }
                        view.setText(CollectionsKt.joinToString(list, " \u00b7 ", "", "", -1, "...", null));
                        ImageView badgeView = (ImageView) activity.findViewById(2131362199);
                        String badge = profile.optString("badge");
                        int badgeColor;
                        // Only these three badge names map to a tint; any other value gives 0,
                        // which hides the badge view.
                        if (badge != null) {
                            switch (badge) {
                                case "gray":
                                    badgeColor = -7628635;
                                    break;
                                case "gold":
                                    badgeColor = -2842601;
                                    break;
                                case "blue":
                                    badgeColor = -14836752;
                                    break;
                                default:
                                    badgeColor = 0;
                                    break;
                            }
                        } else {
                            badgeColor = 0;
                        }
                        if (badgeColor != 0) {
                            badgeView.setVisibility(View.VISIBLE);
                            // mutate keeps the tint from reaching other views that share this
                            // drawable's state.
                            badgeView.getDrawable().mutate().setTint(badgeColor);
                        } else {
                            badgeView.setVisibility(View.GONE);
                        }
                        // The avatar is replaced only when bitmapRef holds a bitmap; any earlier
                        // color filter and tint list are cleared first so they do not color the
                        // photo.
                        if (bitmapRef.element != null) {
                            ImageView avatarView = (ImageView) activity.findViewById(2131362197);
                            avatarView.clearColorFilter();
                            avatarView.setImageTintList(null);
                            avatarView.setImageBitmap((Bitmap) bitmapRef.element);
                        }
                    }
                    return;
                }
        }
    }
}
