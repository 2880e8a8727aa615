/*
 * Gathers several unrelated helpers that share static state. The token path runs saveToken, which
 * checks the token and encrypts it with the key from getOrCreateSecretKey into the "hb_secure"
 * preferences, and getToken, which decrypts it again. Both hold TOKEN_LOCK around storage and both
 * fill cachedToken. getToken also requires isTrustedSigner, whose answer is computed once and
 * cached. acquire and release keep a process-wide count of active holders and clear sessionTime
 * after a long idle gap, while the remaining methods are standalone text, style and preference
 * helpers.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.text.Editable;
import android.text.Selection;
import android.util.Base64;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import java.nio.charset.StandardCharsets;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public class WebViewCompatUtils {
    /**
     * Reset to 0 by acquire when the count leaves zero after more than 60 s idle; nothing else in
     * this class writes it.
     */
    public static volatile long sessionTime;
    /**
     * Elapsed-realtime milliseconds when activeCount last fell to zero; 0 means no idle period is
     * being timed.
     */
    public static volatile long backgroundedAt;
    /**
     * Number of acquire calls not yet matched by release; release never lets it drop below 0.
     */
    public static int activeCount;
    /**
     * null until the first getToken or saveToken; afterwards it holds the last token, including ""
     * for none, so later reads skip storage.
     */
    public static volatile String cachedToken;
    /**
     * null until isTrustedSigner has run once; the computed answer, false after any error, is then
     * reused for the rest of the process.
     */
    public static volatile Boolean trustedSigner;
    public static final WebViewCompatUtils INSTANCE = new WebViewCompatUtils();
    public static final WebViewCompatUtils DEFAULT = new WebViewCompatUtils();
    public static final WebViewCompatUtils SHARED = new WebViewCompatUtils();
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final WebViewCompatUtils COMMON = new WebViewCompatUtils();
    public static final WebViewCompatUtils STANDARD = new WebViewCompatUtils();
    public static final WebViewCompatUtils BASIC = new WebViewCompatUtils();
    public static final WebViewCompatUtils PLAIN = new WebViewCompatUtils();
    /**
     * Monitor that keeps the writes in saveToken and the read and decrypt in getToken from
     * overlapping.
     */
    public static final WebViewCompatUtils TOKEN_LOCK = new WebViewCompatUtils();
    public static final WebViewCompatUtils SIMPLE = new WebViewCompatUtils();
    public static final WebViewCompatUtils GENERIC = new WebViewCompatUtils();
    public static final WebViewCompatUtils NEUTRAL = new WebViewCompatUtils();
    public static final WebViewCompatUtils ORDINARY = new WebViewCompatUtils();

    public synchronized void acquire() {
        // Only the 0-to-1 step checks the gap: released at t=10 000 ms and acquired at t=75 000 ms
        // gives 65 000 > 60 000, so sessionTime is cleared.
        if (activeCount == 0) {
            if (backgroundedAt > 0 && SystemClock.elapsedRealtime() - backgroundedAt > 60000) {
                sessionTime = 0L;
            }
            // Cleared on every 0-to-1 step so that a later acquire never measures from an old
            // release.
            backgroundedAt = 0L;
        }
        activeCount++;
    }

    public synchronized void release() {
        int i = activeCount - 1;
        // Extra release calls clamp at zero instead of going negative, so the next acquire still
        // sees the idle state.
        if (i < 0) {
            i = 0;
        }
        activeCount = i;
        if (i == 0) {
            backgroundedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Reuses the AndroidKeyStore entry "hb_token_key" when it holds a secret key; otherwise it
     * generates a 256-bit AES key for GCM without padding under that alias. saveToken and getToken
     * both depend on it, so a lost or replaced key makes any stored ciphertext fail to decrypt.
     */
    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        SecretKey secretKey;
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        KeyStore.Entry entry = instance.getEntry("hb_token_key", null);
        // An entry of another type counts as missing, so a new key is generated under the same
        // alias.
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        if (secretKeyEntry != null) {
            secretKey = secretKeyEntry.getSecretKey();
            AppUtils.checkNotNullWithMessage(secretKey, "getSecretKey(...)");
        } else {
            KeyGenerator instance2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            instance2.init(new KeyGenParameterSpec.Builder("hb_token_key", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            secretKey = instance2.generateKey();
            AppUtils.checkNotNullWithMessage(secretKey, "generateKey(...)");
        }
        return secretKey;
    }

    /**
     * Each str has its own "notif_" flag in the "hb" preferences, and an unset flag counts as
     * enabled.
     */
    public static boolean isNotificationEnabled(Context context, String str) {
        AppUtils.checkParameterNotNull(context, "c");
        return context.getSharedPreferences("hb", 0).getBoolean("notif_".concat(str), true);
    }

    /**
     * Answers once per process whether any signer of this package has a SHA-256 digest that,
     * formatted as upper-case hex, equals the fixed string; every later call returns the cached
     * Boolean.
     */
    public static boolean isTrustedSigner(Context context) {
        AppUtils.checkParameterNotNull(context, "c");
        Boolean bool = trustedSigner;
        if (bool != null) {
            return bool.booleanValue();
        }
        // Reading the field makes sure UrlValidator is initialised.
        Uri baseUri = UrlValidator.baseUri;
        boolean z2 = false;
        try {
            Signature[] signatures = null;
            // From API 28 the signing info is used: the current signers when there are several,
            // otherwise the certificate history.
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                if (signingInfo != null) {
                    signatures = signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners()
                            : signingInfo.getSigningCertificateHistory();
                }
            } else {
                signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures;
            }
            // One matching signer is enough to stop the loop.
            if (signatures != null) {
                for (Signature signature : signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    AppUtils.checkNotNullWithMessage(digest, "digest(...)");
                    if (ArraysKt.joinToString(digest, "", "", "", -1, "", TransformFunction.TO_UPPER_HEX).equals("E558C89D6237A3129B7BD38EC55C4AC4A8B7B0FE239CEB82B11C705CFF1D9D07")) {
                        z2 = true;
                        break;
                    }
                }
            }
        } catch (Exception unused) {
        }
        // Cached even when false or after an exception, so the check never reruns in this process.
        trustedSigner = z2;
        return z2;
    }

    /**
     * Always removes the plain "token" entry from "hb" first. A non-empty token that fails the
     * UrlValidator.tokenPattern is treated as empty, which deletes the encrypted copy. cachedToken
     * takes the resulting token even if encryption fails, so getToken returns it until the next
     * saveToken.
     */
    public static void saveToken(Context context, String token) {
        AppUtils.checkParameterNotNull(context, "c");
        context.getSharedPreferences("hb", 0).edit().remove("token").apply();
        if (token.length() != 0) {
            if (!UrlValidator.tokenPattern.matcher(token).matches()) {
                token = "";
            }
        }
        // Holding TOKEN_LOCK keeps this write from interleaving with the read and decrypt in
        // getToken.
        synchronized (TOKEN_LOCK) {
            if (token.length() == 0) {
                context.getSharedPreferences("hb_secure", 0).edit().remove("token").apply();
            } else {
                try {
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    // Mode 1 encrypts; with no IV supplied, the cipher creates a new one, which
                    // getIV() reads back for storage.
                    instance.init(1, getOrCreateSecretKey());
                    byte[] bytes = token.getBytes(StandardCharsets.UTF_8);
                    AppUtils.checkNotNullWithMessage(bytes, "getBytes(...)");
                    byte[] encrypted = instance.doFinal(bytes);
                    // Stored as "<iv>:<ciphertext>", both Base64 without line wraps.
                    String stored = Base64.encodeToString(instance.getIV(), 2) + ":" + Base64.encodeToString(encrypted, 2);
                    context.getSharedPreferences("hb_secure", 0).edit().putString("token", stored).apply();
                } catch (Exception unused) {
                    // On any failure the stored entry is dropped rather than left holding an older
                    // token.
                    context.getSharedPreferences("hb_secure", 0).edit().remove("token").apply();
                }
            }
            cachedToken = token;
        }
    }

    public static void clearUnreadCount(Context context) {
        AppUtils.checkParameterNotNull(context, "c");
        // Sets the "unread" counter in "hb" to 0.
        context.getSharedPreferences("hb", 0).edit().putInt("unread", 0).apply();
    }

    /**
     * The "shown_l" string takes priority: a non-empty value is split at ',', and an empty one
     * gives an empty list. Only when "shown_l" is absent is the older "shown" string set read,
     * with an empty set as default, and turned into a list.
     */
    public static List getShownList(Context context) {
        String string = context.getSharedPreferences("hb", 0).getString("shown_l", null);
        List list = CollectionsKt.emptyList();
        if (string != null) {
            return string.length() != 0 ? StringsKt.split(string, new char[]{','}, false, 0) : list;
        }
        Set<String> stringSet = context.getSharedPreferences("hb", 0).getStringSet("shown", SetsKt.emptySet());
        return stringSet != null ? CollectionsKt.toList(stringSet) : list;
    }

    /**
     * Returns "" unless isTrustedSigner passes; that check runs before the cache, so an untrusted
     * signature never reaches the stored token. Otherwise it returns cachedToken, or decrypts the
     * stored value once and caches the result.
     */
    public static String getToken(Context context) {
        AppUtils.checkParameterNotNull(context, "c");
        if (!isTrustedSigner(context)) {
            return "";
        }
        String str = cachedToken;
        if (str != null) {
            return str;
        }
        String token;
        synchronized (TOKEN_LOCK) {
            String string = context.getSharedPreferences("hb_secure", 0).getString("token", null);
            if (string != null) {
                try {
                    // Part 0 is the GCM IV and part 1 the ciphertext with its 128-bit tag. A
                    // missing ":" part, bad Base64, a changed key or a failed tag check all end in
                    // the catch.
                    List parts = StringsKt.split(string, new String[]{":"}, false, 0);
                    byte[] decode = Base64.decode((String) parts.get(0), 2);
                    byte[] decode2 = Base64.decode((String) parts.get(1), 2);
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    instance.init(2, getOrCreateSecretKey(), new GCMParameterSpec(128, decode));
                    byte[] doFinal = instance.doFinal(decode2);
                    AppUtils.checkNotNullWithMessage(doFinal, "doFinal(...)");
                    token = new String(doFinal, StandardCharsets.UTF_8);
                } catch (Exception unused) {
                    // A value that cannot be decrypted is deleted, so later calls never retry it.
                    context.getSharedPreferences("hb_secure", 0).edit().remove("token").apply();
                    token = "";
                }
            } else {
                token = "";
            }
            // An empty result is cached too, so a missing token is not looked up again until
            // saveToken runs. Cached under the lock, so a saveToken waiting on it caches last.
            cachedToken = token;
        }
        return token;
    }

    public WebViewCompatUtils() {
    }
}
