/*
 * Downloads an update APK on a background thread, checks it, and hands it to the system installer,
 * posting all UI work back to the main thread. offerInstall shows the prompt, and its positive
 * button calls startUpdate. startUpdate either reuses an existing file that passes
 * verifyDownloadedApk, or shows a progress dialog and runs download and then verifyDownloadedApk
 * on a new thread before calling installApk. The cancelled flag is shared by the dialog's cancel
 * button and the download loop, and startUpdate resets it before each download. The dialog field
 * lets the worker's posted callbacks dismiss the progress dialog.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Downloads (with progress + cancel), verifies, and installs a release APK. */
class UpdateInstaller(
    val activity: Activity
) {
    /**
     * Bound to the main looper so the worker thread can post progress, toasts and dialog changes
     * where views may be touched.
     */
    val handler = Handler(Looper.getMainLooper())
    var dialog: AppDialog? = null
    @Volatile var cancelled = false

    /**
     * Stream the file over HTTPS, following redirects manually but only ever
     * onto https. Rejects anything over 200 MiB and aborts on cancel.
     */
    fun download(url: String, file: File, listener: DownloadListener) {
        var current = URL(url)
        var redirects = 0
        // The loop condition is the https gate: a redirect onto any other scheme ends the loop and
        // reaches the IllegalArgumentException below.
        while (current.protocol == "https") {
            val conn = (current.openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 30000
                // Automatic redirects are off so every Location passes through the loop's scheme
                // check.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "JalleNoApp/1.46")
            }
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location") ?: error("redirect")
                conn.disconnect()
                current = URL(current, loc)
                // The count is checked after incrementing, so six redirects are followed and a
                // seventh throws.
                redirects++
                if (redirects > 6) error("redirects")
                continue
            }
            if (code != 200) { conn.disconnect(); error("http $code") }
            // When the length is unknown this is -1, so the size check here passes and only the
            // running total below enforces the limit.
            val total = conn.contentLengthLong
            if (total > 209715200L) { conn.disconnect(); error("too big") }
            conn.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastW = 0L
                    while (true) {
                        // Checked before each read, so a cancel takes effect after at most one
                        // blocking read; startUpdate's catch turns the exception into the generic
                        // error toast.
                        if (cancelled) throw InterruptedException()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (done > 209715200L) error("too big")
                        // Reports once more than 64 KiB has arrived since the last report, and on
                        // the final chunk when the length is known; with total -1, done never
                        // equals total.
                        if (done - lastW > 64 * 1024 || done == total) {
                            listener.onProgress(done, total); lastW = done
                        }
                    }
                }
            }
            conn.disconnect()
            return
        }
        throw IllegalArgumentException("https only")
    }

    /**
     * Show the update prompt. The "later" button is only offered when the
     * update is not forced.
     */
    fun offerInstall(info: UpdateInfo, forced: Boolean, result: PendingResult) {
        // Avoids attaching a dialog to an activity that is being torn down.
        if (activity.isFinishing) return
        val sb = StringBuilder(
            activity.getString(if (forced) R.string.upd_forced_msg else R.string.upd_new_available)
        )
        val ver = info.version
        if (!ver.isBlank()) sb.append("\n\n").append(
            activity.getString(R.string.upd_version, toPersianDigits(ver))
        )
        val ch = info.changes
        // Only the first 600 characters of the change notes are shown.
        if (!ch.isBlank()) sb.append("\n\n").append(activity.getString(R.string.upd_changes)).append("\n").append(ch.take(600))
        // A forced prompt cannot be cancelled and has no negative button, so result is completed
        // only through "later".
        AlertDialogBuilder(activity)
            .setTitle(R.string.upd_title)
            .setMessage(sb).setCancelable(!forced)
            .setPositiveButton(R.string.update_now) { _, _ ->
                startUpdate(info, forced)
            }
            .apply { if (!forced) setNegativeButton(R.string.later) { _, _ -> result.complete(Unit) } }
            .show()
    }

    /** Download (or reuse an already-downloaded file) then install. */
    fun startUpdate(info: UpdateInfo, forced: Boolean) {
        val file = FileLocator.resolve(activity, info.fileName)
        // Reuse only a file verified now; otherwise re-download.
        if (file.exists() && verifyDownloadedApk(file, info) == null) {
            installApk(file, forced); return
        }
        // Reset so that a cancel from an earlier download does not abort this one.
        cancelled = false
        val body = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        val bar = body.findViewById<LinearProgressIndicator>(R.id.progress)
        val txt = body.findViewById<TextView>(R.id.text)
        // Stays indeterminate until a progress report arrives with a known total.
        bar.isIndeterminate = true

        // Not cancelable, so the back key cannot close the dialog without also setting cancelled
        // through the cancel button.
        dialog = AlertDialogBuilder(activity)
            .setTitle(R.string.update_downloading)
            .setView(body).setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled = true }
            .show()

        Thread {
            try {
                download(info.url, file, object : DownloadListener {
                    override fun onProgress(done: Long, total: Long) {
                        handler.post {
                            // Computed in Long before toInt to avoid overflow: done = 3,145,728
                            // and total = 10,485,760 give 314,572,800 / 10,485,760 = 30.
                            if (total > 0) { bar.isIndeterminate = false; bar.progress = (done * 100 / total).toInt() }
                            txt.text = if (total > 0) "${done * 100 / total}٪" else "..."
                        }
                    }
                })
                // Runs on the worker because hashing and archive parsing read the whole file.
                val problem = verifyDownloadedApk(file, info)
                if (problem != null) {
                    // The rejected file is removed so the next startUpdate downloads it again
                    // instead of re-checking it.
                    file.delete()
                    handler.post {
                        dialog?.dismiss(); dialog = null
                        Toast.makeText(activity, problem, Toast.LENGTH_LONG).show()
                    }
                } else {
                    handler.post { dialog?.dismiss(); dialog = null; installApk(file, forced) }
                }
            } catch (e: Exception) {
                handler.post {
                    dialog?.dismiss(); dialog = null
                    Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Integrity gate. The hash is advisory, so authenticity is enforced by the
     * APK signing certificate instead:
     *  1. size sanity,
     *  2. if the manifest carries a hash, the file must match it,
     *  3. the APK parses and names OUR package,
     *  4. its signing certificates intersect the installed app's certs.
     * Also rejects anything not newer than version code 46. Returns null when
     * valid, else a message.
     */
    fun verifyDownloadedApk(file: File, info: UpdateInfo): String? {
        // Files under 100,000 bytes are rejected before any hashing or parsing.
        if (!file.exists() || file.length() < 100_000) return activity.getString(R.string.err_invalid_apk)
        val expected = info.hash
        if (!expected.isBlank()) {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { inp -> val buf = ByteArray(64 * 1024); while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
            // Lowercase hex of the digest is compared case-insensitively with the trimmed expected
            // value.
            if (!md.digest().joinToString("") { "%02x".format(it) }.equals(expected.trim(), true))
                return activity.getString(R.string.err_hash_fail)
        }
        val pm = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val pi = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return activity.getString(R.string.err_invalid_apk)
        if (pi.packageName != activity.packageName) return activity.getString(R.string.err_pkg_mismatch)
        // toInt keeps only the low 32 bits of longVersionCode.
        val newCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        if (newCode <= 46) return activity.getString(R.string.err_downgrade)
        // The installed app is read with the same flags as the archive so both digest sets come
        // from the same API.
        val installedPi = pm.getPackageInfo(activity.packageName, flags)
        val installed = getSignatureDigests(installedPi)
        var incoming = getSignatureDigests(pi)
        // If no certificates were read, retry with the legacy GET_SIGNATURES flag.
        if (incoming.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // Produces uppercase hex exactly as getSignatureDigests does, so the two sets can be
            // compared.
            pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)?.let {
                incoming = it.signatures.orEmpty().map {
                        s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                                .joinToString("") { b -> "%02X".format(b) } }.toSet()
            }
        // Passes when at least one certificate digest is shared; an empty set on either side is a
        // mismatch.
        if (installed.isEmpty() || incoming.isEmpty()
            || installed.toMutableSet().apply { retainAll(incoming) }.isEmpty()
        ) return activity.getString(R.string.err_pkg_mismatch)
        return null
    }

    /** Hand the file to the system package installer, asking for the
     *  "install unknown apps" permission first where needed. */
    fun installApk(file: File, forced: Boolean) {
        // Permission check first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            // After sending the user to settings it returns without installing; a later
            // startUpdate reuses the file if it still verifies.
            AlertDialogBuilder(activity)
                .setTitle(R.string.perm_unknown_title)
                .setMessage(R.string.perm_unknown_msg)
                .setCancelable(!forced)
                .setPositiveButton(R.string.perm_unknown_open) { _, _ ->
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                }
                .show()
            return
        }
        // Clear the pending-install marker before handing off to the system installer.
        activity.getSharedPreferences("hb", 0).edit().putString("pending_install", "").apply()

        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK runs it as a
            // separate task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try { activity.startActivity(intent) } catch (e: Exception) {}
    }

    companion object {

        /** SHA-256 (hex, uppercase) of every signing cert on the package. */
        @JvmStatic
        fun getSignatureDigests(pi: PackageInfo): Set<String> {
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val si = pi.signingInfo ?: return emptySet()
                // With one signer, the full rotation history is used, so an APK signed with an
                // older certificate in that lineage can still match.
                if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
            } else @Suppress("DEPRECATION") pi.signatures
            return (sigs ?: emptyArray()).map { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { "%02X".format(it) }
            }.toSet()
        }

        /** Convert ASCII digits in a string to Persian digits. */
        @JvmStatic
        fun toPersianDigits(s: String): String = buildString(s.length) {
            // c - '0' gives an index from 0 to 9 into the digit string; other characters are
            // copied unchanged.
            for (c in s) append(if (c in '0'..'9') "۰۱۲۳۴۵۶۷۸۹"[c - '0'] else c)
        }
    }
}
