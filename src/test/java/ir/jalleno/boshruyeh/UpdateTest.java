/*
 * Drives the update flow end to end against StandIn, which serves the files this test writes into
 * its directory, chiefly the app.json manifest. Each test launches an onboarded MainActivity and
 * waits for the dialog the update check raises. archive() sets what the package manager reports
 * for the downloaded file (package, version code, signer) and resets the installed app's own
 * signer, so verification compares the two. update() taps the positive button and waits out the
 * progress dialog. Tests then read dialog text, the posted notification, the "hb" preferences and
 * the next started activity.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.snackbar.Snackbar;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import unnamed.UpdateStorage;

/** The update check, its dialogs and notification, download, verify and install; the new-content bar. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Directory from StandIn.start(); writing app.json or the APK here changes what the app
     * fetches in the running test.
     */
    Path data;

    @Before
    public void setUp() throws Exception {
        data = StandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    /**
     * Overwrites the manifest. The fields these tests use are versionCode, minVersion,
     * versionName, notes, apk, sha256 and rev.
     */
    void app(String json) throws Exception {
        Files.writeString(data.resolve("app.json"), json);
    }

    /**
     * Polls up to 200 rounds of await plus 20 ms. It returns the latest dialog even if nothing
     * showed, which is null after ShadowDialog.reset(); the "no dialog" assertions rely on that.
     */
    static AlertDialog dialog() throws Exception {
        for (int i = 0; i < 200; i++) {
            NoticesTest.await();
            // Requires isShowing, because an earlier dismissed dialog can still be the latest one.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) break;
            Thread.sleep(20);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        // Assumes the dialog set a message; without one, findViewById returns null and this
        // throws.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** How this device's installer reads the downloaded file: package, version and signer. */
    static void archive(String pkg, int version, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.signingInfo = signing(signer);
        // The shadow answers only for this path, the file UpdateStorage names "update-75.apk". So
        // whatever version is passed, the info attaches to the version-75 download.
        String path = UpdateStorage.fileFor(RuntimeEnvironment.getApplication(), "update-75.apk").getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, info);
        PackageInfo mine = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ir.jalleno.boshruyeh");
        // Reset on every call. A signer argument of "0a0b0c" therefore matches the installed app,
        // and any other text counts as a different signer.
        mine.signingInfo = signing("0a0b0c");
    }

    static SigningInfo signing(String cert) {
        // Made through Robolectric's Shadow so its shadow can hold exactly one Signature, parsed
        // from the hex text in cert.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(cert)});
        return info;
    }

    /** Taps "update" and waits for the download's outcome. */
    static AlertDialog update(AlertDialog offer) throws Exception {
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling once lets the click post the progress dialog, which is then the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // Waits at most 300 × 20 ms. Sleeping lets the download progress, and idling runs what it
        // posts back to the main looper. On failure the returned dialog is the error dialog, and
        // its positive button retries.
        for (int i = 0; i < 300 && progress.isShowing(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionalUpdateDownloadsVerifiesAndInstalls() throws Exception {
        // Matching package, version 75 and the installed signer, so every check passes.
        archive("ir.jalleno.boshruyeh", 75, "0a0b0c");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = LaunchTest.onboarded();
        AlertDialog offer = dialog();
        // The dialog shows the version name in Persian digits; the notification text below uses
        // "1.75".
        assertTrue(message(offer).contains("۱.۷۵"));
        assertTrue(message(offer).contains("رفع اشکال"));
        // An optional offer keeps its negative ("later") button, unlike the forced case.
        assertNotNull(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getNotification(990001).extras.getString("android.text").contains("1.75"));
        // notified_ver records the version the 990001 notification was posted for.
        assertEquals(75, a.getSharedPreferences("hb", 0).getInt("notified_ver", 0));
        update(offer);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void laterSkipsThisVersion() throws Exception {
        MainActivity a = LaunchTest.onboarded();
        // Choosing later stores skip_ver = 75, so the second launch raises no dialog and dialog()
        // returns null after its polls.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75, a.getSharedPreferences("hb", 0).getInt("skip_ver", 0));
        ShadowDialog.reset();
        LaunchTest.onboarded();
        assertNull(dialog());
    }

    @Test
    public void whatsNewShowsOncePerVersion() throws Exception {
        // A manifest at 74 with seen_ver 73 yields a dialog holding only the notes text. seen_ver
        // moves to 74, so the second launch shows nothing.
        app("{\"versionCode\": 74, \"minVersion\": 70, \"versionName\": \"1.74\", \"notes\": \"نوار پایین تازه\", \"apk\": \"app-75.apk\"}");
        RuntimeEnvironment.getApplication().getSharedPreferences("hb", 0).edit().putInt("seen_ver", 73).commit();
        MainActivity a = LaunchTest.onboarded();
        AlertDialog d = dialog();
        assertEquals("نوار پایین تازه", message(d));
        assertEquals(74, a.getSharedPreferences("hb", 0).getInt("seen_ver", 0));
        d.dismiss();
        ShadowDialog.reset();
        LaunchTest.onboarded();
        assertNull(dialog());
    }

    @Test
    public void forcedUpdateCannotBePutOff() throws Exception {
        // minVersion 75 marks the update as forced. The negative button still exists but is GONE.
        app("{\"versionCode\": 76, \"minVersion\": 75, \"versionName\": \"1.76\", \"apk\": \"app-75.apk\"}");
        LaunchTest.onboarded();
        AlertDialog d = dialog();
        assertTrue(message(d).contains(RuntimeEnvironment.getApplication().getString(R.string.upd_msg_forced)));
        assertEquals(android.view.View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void verifyRefusesWrongFiles() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        archive("ir.jalleno.boshruyeh", 75, "0a0b0c");
        // sha256 "00ff" cannot match the served file, so verification stops at the checksum and no
        // install intent starts.
        app("{\"versionCode\": 75, \"minVersion\": 70, \"versionName\": \"1.75\", \"apk\": \"app-75.apk\", \"sha256\": \"00ff\"}");
        MainActivity a = LaunchTest.onboarded();
        assertEquals(a.getString(R.string.upd_fail_checksum), message(update(dialog())));
        assertNull(shadowOf(a).getNextStartedActivity());
        // the server's real checksum; each retry the installer reads the file differently
        app("{\"versionCode\": 75, \"minVersion\": 70, \"versionName\": \"1.75\", \"apk\": \"app-75.apk\"}");
        ShadowDialog.reset();
        MainActivity b = LaunchTest.onboarded();
        // Each retry re-reads the archive info, so changing it between retries walks through the
        // checks. Another package gives identity, version 74 gives not-newer, and another signer
        // also gives identity.
        archive("ir.other.app", 75, "0a0b0c");
        AlertDialog failed = update(dialog());
        assertEquals(b.getString(R.string.upd_fail_identity), message(failed));
        archive("ir.jalleno.boshruyeh", 74, "0a0b0c");
        failed = update(failed);
        assertEquals(b.getString(R.string.upd_fail_notnewer), message(failed));
        archive("ir.jalleno.boshruyeh", 75, "0d0e0f");
        failed = update(failed);
        assertEquals(b.getString(R.string.upd_fail_identity), message(failed));
        // 1000 zero bytes replace the served APK while the archive info matches again, so only the
        // size check fails.
        Files.write(data.resolve("app-75.apk"), new byte[1000]);
        archive("ir.jalleno.boshruyeh", 75, "0a0b0c");
        failed = update(failed);
        assertEquals(b.getString(R.string.upd_fail_size), message(failed));
        // gone from the server: a failed download, not a refused file
        Files.delete(data.resolve("app-75.apk"));
        assertEquals(b.getString(R.string.upd_fail_network), message(update(failed)));
        // No failure along the way started the installer.
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void newContentShowsTheBarWhoseActionReloads() throws Exception {
        MainActivity a = LaunchTest.onboarded();
        dialog().dismiss();
        // lastNoticeKey is "a75" after the first check; serving rev "a76" and checking again shows
        // newContentBar.
        assertEquals("a75", a.lastNoticeKey);
        app("{\"versionCode\": 75, \"minVersion\": 70, \"versionName\": \"1.75\", \"apk\": \"app-75.apk\", \"rev\": \"a76\"}");
        a.checkUpdate();
        NoticesTest.await();
        Snackbar bar = a.newContentBar;
        assertNotNull(bar);
        assertTrue(bar.isShownOrQueued());
        int reloads = shadowOf(a.web).getReloadInvocations();
        bar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The bar's action reloads the web view exactly once.
        assertEquals(reloads + 1, shadowOf(a.web).getReloadInvocations());
        // A new page starting clears the bar reference to null.
        MainScreenTest.client(a).onPageStarted(a.web, "https://portal.example/works/", null);
        assertNull(a.newContentBar);
    }
}
