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

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public class WebViewCompatUtils implements C8, kt, xi {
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

    @Override
    public void a(gi menu, boolean z) {
    }

    @Override
    public boolean s(gi menu) {
        return false;
    }

    public boolean isDhInstance() {
        return this instanceof Dh;
    }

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
     * Scans the first i chars and stops at the first strong or embedding character: directionality
     * 0, 14 or 15 (left-to-right) gives 1, and 1, 2, 16 or 17 (right-to-left) gives 0. 2 means
     * nothing decided it; for "12ab" with i=4 the digits keep 2 and 'a' ends the loop with 1.
     */
    public int getParagraphDirection(int i, CharSequence charSequence) {
        int i2 = 2;
        for (int i3 = 0; i3 < i && i2 == 2; i3++) {
            byte directionality = Character.getDirectionality(charSequence.charAt(i3));
            V4 heuristic = Zp.a;
            if (directionality != 0) {
                if (directionality != 1 && directionality != 2) {
                    switch (directionality) {
                        case 14:
                        case 15:
                            i2 = 1;
                            break;
                        case 16:
                        case 17:
                            i2 = 0;
                            break;
                        default:
                            i2 = 2;
                            break;
                    }
                } else {
                    i2 = 0;
                }
            } else {
                i2 = 1;
            }
        }
        return i2;
    }

    /**
     * Only f reaches sn.c, paired with 0; f2 and f3 are ignored.
     */
    public void setAlphaFor(float f, float f2, float f3, Sn sn) {
        sn.c(f, 0.0f);
    }

    @Override
    public String[] c() {
        return EMPTY_STRINGS;
    }

    /**
     * PackageManager throws NameNotFoundException when no package named str is installed.
     */
    public Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    /**
     * Qu.d receives the check styleResId != 0 together with its message before any attribute is
     * read. The inset rectangle takes indices 0, 2, 1 and 3 as left, top, right and bottom. Every
     * read must come before recycle(), as it does here.
     */
    public static WebViewCompatUtils createCalendarItemStyle(Context context, int styleResId) {
        Qu.d("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0);
        TypedArray array = context.obtainStyledAttributes(styleResId, rl.p);
        Rect insets = new Rect(array.getDimensionPixelOffset(0, 0), array.getDimensionPixelOffset(2, 0),
                array.getDimensionPixelOffset(1, 0), array.getDimensionPixelOffset(3, 0));
        wl.k(context, array, 4);
        wl.k(context, array, 9);
        wl.k(context, array, 7);
        array.getDimensionPixelSize(8, 0);
        In.a(context, array.getResourceId(5, 0), array.getResourceId(6, 0), new e(0)).a();
        array.recycle();
        WebViewCompatUtils style = new WebViewCompatUtils();
        Qu.e(insets.left);
        Qu.e(insets.top);
        Qu.e(insets.right);
        Qu.e(insets.bottom);
        return style;
    }

    /**
     * Deletes around a collapsed cursor only when the range touches at least one span of type or,
     * and then widens the range to take each such span whole. With z, the counts i and i2 are code
     * points; otherwise they are chars clamped to the text. Returns true only if something was
     * deleted: null arguments, negative counts, a selection, or in z mode an unpaired surrogate
     * all give false.
     */
    public static boolean deleteSpannedText(InputConnection inputConnection, Editable editable, int i, int i2, boolean z) {
        boolean deleted = false;
        if (editable != null && inputConnection != null && i >= 0 && i2 >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // A real selection (start != end) or no cursor (-1) leaves the text untouched.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                int end;
                if (z) {
                    int max = Math.max(i, 0);
                    int length = editable.length();
                    // Walk back over "max" code points; -1 marks an invalid surrogate pair.
                    startSearch: {
                        // Example: text "a" plus one emoji, cursor 3, max 1; index 2 is a low
                        // surrogate, index 1 its high half, so the walk stops at 1.
                        if (selectionStart >= 0 && length >= selectionStart && max >= 0) {
                            invalidStart: while (true) {
                                boolean z2 = false;
                                while (true) {
                                    if (max == 0) {
                                        break startSearch;
                                    }
                                    // Running past index 0 while a low surrogate waits for its
                                    // high half is invalid; otherwise the walk stops at 0, having
                                    // covered fewer than max code points.
                                    if (--selectionStart < 0) {
                                        if (z2) {
                                            break invalidStart;
                                        }
                                        selectionStart = 0;
                                        break startSearch;
                                    }
                                    char charAt = editable.charAt(selectionStart);
                                    if (z2) {
                                        if (!Character.isHighSurrogate(charAt)) {
                                            break invalidStart;
                                        }
                                        max--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt)) {
                                        max--;
                                        continue;
                                    }
                                    // Walking backwards, a high surrogate must come after its low
                                    // half, so meeting one first means it is unpaired.
                                    if (Character.isHighSurrogate(charAt)) {
                                        break invalidStart;
                                    }
                                    z2 = true;
                                }
                            }
                        }
                        selectionStart = -1;
                    }
                    int max2 = Math.max(i2, 0);
                    end = editable.length();
                    // Walk forward over "max2" code points; -1 marks an invalid surrogate pair.
                    endSearch: {
                        if (selectionEnd >= 0 && end >= selectionEnd && max2 >= 0) {
                            invalidEnd: while (true) {
                                boolean z3 = false;
                                while (true) {
                                    if (max2 == 0) {
                                        end = selectionEnd;
                                        break endSearch;
                                    }
                                    // At the end of the text, end keeps the text length, unless a
                                    // high surrogate is still waiting for its low half.
                                    if (selectionEnd >= end) {
                                        if (z3) {
                                            break invalidEnd;
                                        }
                                        break endSearch;
                                    }
                                    char charAt2 = editable.charAt(selectionEnd);
                                    if (z3) {
                                        if (!Character.isLowSurrogate(charAt2)) {
                                            break invalidEnd;
                                        }
                                        max2--;
                                        selectionEnd++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt2)) {
                                        max2--;
                                        selectionEnd++;
                                        continue;
                                    }
                                    // Walking forward, a low surrogate with no high half before it
                                    // is unpaired.
                                    if (Character.isLowSurrogate(charAt2)) {
                                        break invalidEnd;
                                    }
                                    selectionEnd++;
                                    z3 = true;
                                }
                            }
                        }
                        end = -1;
                    }
                    // Either walk failing returns false before any span lookup.
                    if (selectionStart == -1 || end == -1) {
                        return deleted;
                    }
                } else {
                    // Char mode: cursor 5, i=2 and i2=3 in a 6-char text give [3, 6].
                    selectionStart = Math.max(selectionStart - i, 0);
                    end = Math.min(selectionEnd + i2, editable.length());
                }
                or[] spans = editable.getSpans(selectionStart, end, or.class);
                if (spans != null && spans.length > 0) {
                    for (or orVar : spans) {
                        int spanStart = editable.getSpanStart(orVar);
                        int spanEnd = editable.getSpanEnd(orVar);
                        // Each span widens the range to the union, so a span that is only partly
                        // inside is removed whole: [3,5] with a span [2,7] becomes [2,7].
                        selectionStart = Math.min(spanStart, selectionStart);
                        end = Math.max(spanEnd, end);
                    }
                    // Clamped to the text bounds again before the deletion.
                    int max3 = Math.max(selectionStart, 0);
                    int min = Math.min(end, editable.length());
                    // The deletion sits inside one batch edit on the input connection.
                    inputConnection.beginBatchEdit();
                    editable.delete(max3, min);
                    inputConnection.endBatchEdit();
                    deleted = true;
                }
            }
        }
        return deleted;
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
            df.f(secretKey, "getSecretKey(...)");
        } else {
            KeyGenerator instance2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            instance2.init(new KeyGenParameterSpec.Builder("hb_token_key", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            secretKey = instance2.generateKey();
            df.f(secretKey, "generateKey(...)");
        }
        return secretKey;
    }

    /**
     * Each str has its own "notif_" flag in the "hb" preferences, and an unset flag counts as
     * enabled.
     */
    public static boolean isNotificationEnabled(Context context, String str) {
        df.g(context, "c");
        return context.getSharedPreferences("hb", 0).getBoolean("notif_".concat(str), true);
    }

    /**
     * Answers once per process whether any signer of this package has a SHA-256 digest that,
     * formatted by E3.a0 with E8.g, equals the fixed string; every later call returns the cached
     * Boolean.
     */
    public static boolean isTrustedSigner(Context context) {
        df.g(context, "c");
        Boolean bool = trustedSigner;
        if (bool != null) {
            return bool.booleanValue();
        }
        // Reading the field makes sure UrlValidator is initialised.
        Uri baseUri = UrlValidator.a;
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
                    df.f(digest, "digest(...)");
                    if (E3.a0(digest, E8.g).equals("E558C89D6237A3129B7BD38EC55C4AC4A8B7B0FE239CEB82B11C705CFF1D9D07")) {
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
     * Any exception while building or starting the request calls dismissCallback2.a() instead of
     * propagating.
     */
    public static void initiateRequest(BaseActivity baseActivity, String str, String str2, DismissCallback dismissCallback, DismissCallback dismissCallback2) {
        df.g(baseActivity, "a");
        try {
            // From API 28 the executor comes from n8.a; older releases get an F4 built around a
            // Handler on the activity's main looper.
            Executor f4 = Build.VERSION.SDK_INT >= 28 ? n8.a(baseActivity) : new F4(2, new Handler(baseActivity.getMainLooper()));
            N4 n4 = new N4(baseActivity, f4, new q3(dismissCallback, dismissCallback2));
            M4 m4 = new M4();
            m4.a = str;
            m4.b = str2;
            m4.d = 33023;
            m4.c = false;
            n4.a(m4.a());
        } catch (Exception unused) {
            dismissCallback2.a();
        }
    }

    /**
     * Always removes the plain "token" entry from "hb" first. A non-empty token that fails the
     * UrlValidator.c pattern is treated as empty, which deletes the encrypted copy. cachedToken
     * takes the resulting token even if encryption fails, so getToken returns it until the next
     * saveToken.
     */
    public static void saveToken(Context context, String token) {
        df.g(context, "c");
        context.getSharedPreferences("hb", 0).edit().remove("token").apply();
        if (token.length() != 0) {
            cm tokenRegex = UrlValidator.c;
            if (!((Pattern) tokenRegex.c).matcher(token).matches()) {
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
                    byte[] bytes = token.getBytes(Z5.a);
                    df.f(bytes, "getBytes(...)");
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
        }
        cachedToken = token;
    }

    public static void clearUnreadCount(Context context) {
        df.g(context, "c");
        // Sets the "unread" counter in "hb" to 0.
        context.getSharedPreferences("hb", 0).edit().putInt("unread", 0).apply();
    }

    /**
     * The "shown_l" string takes priority: a non-empty value goes to Ro.a0 with ',' as delimiter,
     * and an empty one gives vb.b. Only when "shown_l" is absent is the "shown" string set read,
     * with xb.b as default, and passed to H6.d0.
     */
    public static List getShownList(Context context) {
        String string = context.getSharedPreferences("hb", 0).getString("shown_l", null);
        List list = vb.b;
        if (string != null) {
            return string.length() != 0 ? Ro.a0(string, String.valueOf((new char[]{','})[0]), false, 0) : list;
        }
        Set<String> stringSet = context.getSharedPreferences("hb", 0).getStringSet("shown", xb.b);
        return stringSet != null ? H6.d0(stringSet) : list;
    }

    /**
     * Returns "" unless isTrustedSigner passes; that check runs before the cache, so an untrusted
     * signature never reaches the stored token. Otherwise it returns cachedToken, or decrypts the
     * stored value once and caches the result.
     */
    public static String getToken(Context context) {
        df.g(context, "c");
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
                    List parts = Ro.b0(string, new String[]{":"});
                    byte[] decode = Base64.decode((String) parts.get(0), 2);
                    byte[] decode2 = Base64.decode((String) parts.get(1), 2);
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    instance.init(2, getOrCreateSecretKey(), new GCMParameterSpec(128, decode));
                    byte[] doFinal = instance.doFinal(decode2);
                    df.f(doFinal, "doFinal(...)");
                    token = new String(doFinal, Z5.a);
                } catch (Exception unused) {
                    // A value that cannot be decrypted is deleted, so later calls never retry it.
                    context.getSharedPreferences("hb_secure", 0).edit().remove("token").apply();
                    token = "";
                }
            } else {
                token = "";
            }
        }
        // An empty result is cached too, so a missing token is not looked up again until saveToken
        // runs.
        cachedToken = token;
        return token;
    }

    public WebViewCompatUtils() {
    }
}
