/*
 * Checks how MainActivity answers its web page through the WebChromeClient and the HBApp
 * JavaScript bridge: file choosers, camera and microphone requests, fullscreen video, picture
 * sharing and links. Each test builds an onboarded activity and takes the chrome client or the
 * bridge from Robolectric's shadow of the web view. It then plays the system's part, returning a
 * picker result or a permission answer through the activity's result path. The file chooser test
 * swaps the WebView factory's static provider by reflection and clears it again afterwards.
 * Sharing work runs on ApiClient's pool, so those tests wait with NoticesTest.await.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** What the page asks of the app: files, camera and microphone, fullscreen video, sharing and links. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Picture data URL handed to the share bridge; its image/png type is what lets share send it
     * as an image.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    static WebChromeClient chrome(MainActivity a) {
        return shadowOf(a.web).getWebChromeClient();
    }

    /**
     * Chooser parameters for a given mode that accept images. createIntent returns a plain
     * GET_CONTENT intent for images, which the first test expects the app to start.
     */
    static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** A page's request; [answer] records what the app gave it. */
    static PermissionRequest permission(String[] answer, String... resources) {
        // answer[0] stays null until the app decides. It then holds either the granted resources
        // joined by commas or the word denied, so a test can tell a pending request from a decided
        // one.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://portal.example/"); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answer[0] = String.join(",", granted); }
            public void deny() { answer[0] = "denied"; }
        };
    }

    /** Stands in for the WebView renderer's statics, which read a file chooser's result. */
    static void renderer() throws Exception {
        // FileChooserParams.parseResult reads the result through WebViewFactory's provider
        // statics, which Robolectric does not supply, so a proxy provider hands out a proxy
        // Statics.
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // Only parseFileChooserResult with RESULT_OK and a non-null intent returns something,
        // namely the intent's single data URI. Every other call, a cancel included, returns null.
        Object readsResult = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics}, (p, m, args) ->
            m.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK && args[1] != null
                ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Puts the provider into the factory's static field; every method except getStatics
        // returns null. The field stays set until a test clears it.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance",
            Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[] {provider}, (p, m, args) -> m.getName().equals("getStatics") ? readsResult : null));
    }

    @Test
    public void fileChooserGetsThePickedFile() throws Exception {
        // Called before the launch so the provider is in place by the time the picker's result
        // arrives.
        renderer();
        MainActivity a = LaunchTest.onboarded();
        Uri[][] got = new Uri[1][];
        // A true return means the app kept the callback and will answer it later.
        assertTrue(chrome(a).onShowFileChooser(a.web, v -> got[0] = v, chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/picture/7");
        // Delivering the result through the activity runs the app's result handling. That handling
        // passes the parsed URI to the callback and clears filePathCallback, so the next chooser
        // starts fresh.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, got[0]);
        assertNull(a.filePathCallback);
        // Cleared so the proxy provider does not remain for later tests.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", null);
    }

    @Test
    public void sharedFilesGoToTheNextChooserOnTheUploadPage() {
        MainActivity a = LaunchTest.onboarded();
        // commit rather than apply, so the URL is written before onNewIntent reads it.
        a.getSharedPreferences("hb", 0).edit().putString("upload_url", "https://portal.example/dashboard/?tab=submit").commit();
        ArrayList<Uri> files = new ArrayList<>();
        files.add(Uri.parse("content://media/picture/1"));
        files.add(Uri.parse("content://media/picture/2"));
        // A multi-file share opens the stored upload URL and keeps the files in pendingFiles for
        // the page's next chooser.
        a.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        assertEquals("https://portal.example/dashboard/?tab=submit", a.web.getUrl());
        Uri[][] got = new Uri[1][];
        // The multiple-mode chooser is answered at once with the shared files in order, and no
        // picker is started. pendingFiles is emptied so the files are handed over only once.
        chrome(a).onShowFileChooser(a.web, v -> got[0] = v, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        assertArrayEquals(files.toArray(new Uri[0]), got[0]);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertNull(a.pendingFiles);
    }

    /** The system dialog's answer, through the activity's result path; returns what was asked for. */
    static String[] reply(MainActivity a, int result) {
        // Robolectric records a runtime permission request as an activity started for result; its
        // extras carry the requested names.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same result.
        java.util.Arrays.fill(results, result);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    @Test
    public void cameraAndMicrophoneFollowTheUsersAnswer() {
        MainActivity a = LaunchTest.onboarded();
        String[] answer = new String[1];
        String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // The app does not answer the page straight away; it first asks the user for the matching
        // Android permissions.
        chrome(a).onPermissionRequest(permission(answer, both));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer[0]);
        // Video and audio capture become RECORD_AUDIO and CAMERA, in that order.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            reply(a, PackageManager.PERMISSION_GRANTED));
        assertEquals(String.join(",", both), answer[0]);

        // a voice call's microphone alone (with MIDI beside it): only RECORD_AUDIO is asked for, the
        // answer decides, and only the microphone is granted
        String mic = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // Camera is already granted, so only the microphone is left to ask for. MIDI sysex maps to
        // no Android permission and is left out of the grant.
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA);
        // First a denied answer, which must give deny, then a granted one, which must give the
        // microphone alone.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            answer[0] = null;
            chrome(a).onPermissionRequest(permission(answer, mic, PermissionRequest.RESOURCE_MIDI_SYSEX));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(answer[0]);
            assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, reply(a, result));
            assertEquals(result == PackageManager.PERMISSION_GRANTED ? mic : "denied", answer[0]);
        }
    }

    @Test
    public void fullscreenVideoAndBack() {
        MainActivity a = LaunchTest.onboarded();
        View video = new View(a);
        boolean[] hidden = {false};
        // Showing the custom view adds it to the decor view and lets the orientation follow the
        // sensor.
        chrome(a).onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(((FrameLayout) a.getWindow().getDecorView()).indexOfChild(video) >= 0);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        // Back while in fullscreen only leaves fullscreen. The view is removed, the page's hide
        // callback runs and customView is cleared, and the activity keeps running.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(-1, ((FrameLayout) a.getWindow().getDecorView()).indexOfChild(video));
        assertTrue(hidden[0]);
        assertNull(a.customView);
        assertFalse(a.isFinishing());
    }

    void shareAndWait(MainActivity a, String dataUrl, String target) throws Exception {
        // The object the activity registered as HBApp; share finishes its work on ApiClient's
        // pool, which is why the wait follows.
        MainActivity.PageBridge bridge = (MainActivity.PageBridge) shadowOf(a.web).getJavascriptInterface("HBApp");
        bridge.share(dataUrl, "اثر تازه https://portal.example/works/9/", target);
        NoticesTest.await();
    }

    @Test
    public void pageSharesAPictureToTheStoryOrTheChooser() throws Exception {
        MainActivity a = LaunchTest.onboarded();
        // Installing a package of this name makes the story target available, so share sends an
        // ADD_TO_STORY intent.
        PackageInfo insta = new PackageInfo();
        insta.packageName = "com.instagram.android";
        shadowOf(a.getPackageManager()).installPackage(insta);
        shareAndWait(a, PNG, "story");
        Intent story = shadowOf(a).getNextStartedActivity();
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        // The picture goes out as a content URI, and the link found in the text becomes
        // content_url.
        assertEquals("content", story.getData().getScheme());
        assertEquals("https://portal.example/works/9/", story.getStringExtra("content_url"));

        // An unknown target falls back to the system chooser wrapping an image SEND.
        shareAndWait(a, PNG, "unknown");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void shareRefusesWhatIsNoPictureOrTooBig() throws Exception {
        MainActivity a = LaunchTest.onboarded();
        // A data URL whose type is not an image is shared as plain text instead.
        shareAndWait(a, "data:text/html;base64,PGgxPng8L2gxPg==", "unknown");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // 12 * 1024 * 1024 + 1 gives 12,582,913 decoded bytes. The test expects this size to be
        // refused as too big, so it is sent as text too.
        shareAndWait(a, "data:image/png;base64," + Base64.encodeToString(new byte[12 * 1024 * 1024 + 1], Base64.NO_WRAP), "unknown");
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void pageOpensSiteLinksInTheApp() {
        MainActivity a = LaunchTest.onboarded();
        MainActivity.PageBridge bridge = (MainActivity.PageBridge) shadowOf(a.web).getJavascriptInterface("HBApp");
        // A link on the site loads in the web view once the looper runs; a link to another host
        // leaves the URL unchanged.
        bridge.open("https://portal.example/events/3/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/events/3/", a.web.getUrl());
        bridge.open("https://evil.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/events/3/", a.web.getUrl());
    }
}
