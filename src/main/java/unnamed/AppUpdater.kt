/*
 * Drives an in-app update from an Activity: a dialog offers the update, the APK is downloaded on a
 * background thread with a progress dialog, and the file is verified and then handed to the system
 * installer. A file already on disk that passes verification is reused without downloading. UI
 * work is posted through a main-looper handler. The cancelled flag is the only channel from the
 * Cancel button to the download loop. Verification returns a user-facing message or null, and that
 * value decides whether the installer runs or a retry dialog appears.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.progressindicator.LinearProgressIndicator
import ir.jalleno.boshruyeh.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class AppUpdater(private val act: Activity) {

    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var cancelled = false
    /**
     * Set when a download starts and cleared in the completion post, so the post dismisses the
     * dialog that belongs to the current attempt.
     */
    private var progressDialog: AlertDialog? = null

    // shows the update dialog
    fun showUpdateDialog(u: UpdateInfo, forced: Boolean, dismissWd: () -> Unit) {
        // Returns before building a dialog for an Activity that is already finishing.
        if (act.isFinishing) return
        val msg = StringBuilder(act.getString(if (forced) R.string.upd_msg_forced else R.string.upd_msg_normal))
        if (u.version.isNotBlank()) msg.append("\n\n").append(act.getString(R.string.upd_version, toPersianDigits(u.version)))
        if (u.notes.isNotBlank()) msg.append("\n\n").append(act.getString(R.string.upd_notes_title)).append("\n").append(u.notes.take(600))
        // A forced dialog cannot be cancelled and has no Later button; dismissWd is called only
        // from Later.
        AlertDialog.Builder(act)
            .setTitle(R.string.upd_available)
            .setMessage(msg)
            .setCancelable(!forced)
            .setPositiveButton(R.string.upd_btn_update) { _, _ -> downloadUpdate(u, forced) }
            .apply { if (!forced) setNegativeButton(R.string.btn_later) { _, _ -> dismissWd() } }
            .show()
    }

    private fun downloadUpdate(u: UpdateInfo, forced: Boolean) {
        val file = UpdateStorage.fileFor(act, u.fileName)
        // already downloaded earlier and still intact? reuse it
        if (file.exists() && verifyApk(file, u) == null) { promptInstall(file, forced); return }
        // Reset before each attempt, so a cancel from a previous download does not stop this one.
        cancelled = false

        val view = LayoutInflater.from(act).inflate(R.layout.dialog_update_progress, null)
        val bar = view.findViewById<LinearProgressIndicator>(R.id.barProgress)
        val status = view.findViewById<TextView>(R.id.txtStatus)
        bar.isIndeterminate = true

        progressDialog = AlertDialog.Builder(act)
            .setTitle(R.string.upd_downloading)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.btn_cancel) { _, _ -> cancelled = true }
            .show()

        // err ends as null on success, as "cancelled" after the Cancel button, or as any other
        // string: a verification message or "error" for a thrown exception.
        Thread {
            val err = try {
                downloadFile(u.apkUrl, file) { done, total ->
                    handler.post {
                        if (total > 0) {
                            bar.isIndeterminate = false
                            // For 5 MiB done of 20 MiB the bar shows 25. When the length is
                            // unknown the bar stays indeterminate and only the amount received is
                            // shown.
                            bar.progress = (done * 100 / total).toInt()
                            status.text = act.getString(R.string.upd_downloading_mb,
                                mb(done), mb(total))
                        } else {
                            bar.isIndeterminate = true
                            status.text = act.getString(R.string.upd_downloading_mb_nototal, mb(done))
                        }
                    }
                }
                // Verification also runs on this thread, because hashing and parsing the archive
                // can take a while.
                verifyApk(file, u)
            } catch (_: InterruptedException) { "cancelled" }
              catch (e: Exception) { "error" }

            handler.post {
                progressDialog?.dismiss()
                progressDialog = null
                when (err) {
                    null -> promptInstall(file, forced)
                    "cancelled" -> { /* user cancelled; dialog gone */ }
                    else -> {
                        // The failed file is removed so the next attempt cannot reuse it through
                        // the check at the top of this method.
                        try { file.delete() } catch (_: Exception) {}
                        // A thrown exception is a failed download; otherwise err is verifyApk's message.
                        val reason = when (err) { "error" -> act.getString(R.string.upd_fail_network); else -> err }
                        AlertDialog.Builder(act)
                            .setTitle(R.string.upd_fail_title)
                            .setMessage(reason)
                            .setCancelable(!forced)
                            .setPositiveButton(R.string.btn_retry) { _, _ -> downloadUpdate(u, forced) }
                            .apply { if (forced) setNegativeButton(R.string.btn_cancel) { _, _ -> } }
                            .show()
                    }
                }
            }
        }.start()
    }

    // checks the file: minimum size, expected checksum, same package, newer version and a shared signing cert.
    // returns an error message, or null when the apk may be installed
    private fun verifyApk(file: File, u: UpdateInfo): String? {
        // A missing file or one under 100,000 bytes fails before any hashing or parsing.
        if (!file.exists() || file.length() < 100_000) return act.getString(R.string.upd_fail_size)
        val expectedHash = u.sha256
        val hasHash = expectedHash.isNotBlank()
        // A blank sha256 skips the checksum, but the package, version and signature checks still
        // run.
        if (hasHash) {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buf = ByteArray(65536); var n: Int
                // Reads in 64 KiB chunks until read returns -1 and feeds each chunk to the digest.
                while (fis.read(buf).also { n = it } >= 0) digest.update(buf, 0, n)
            }
            val hex = digest.digest().hex()
            // Compared without regard to case after trimming, so upper-case or padded hashes from
            // the server still match.
            if (!hex.equals(expectedHash.trim(), ignoreCase = true)) return act.getString(R.string.upd_fail_checksum)
        }
        val pm = act.packageManager
        val flags = if (android.os.Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // An archive that PackageManager cannot parse gives null and is reported with the size
        // message.
        val info = pm.getPackageArchiveInfo(file.absolutePath, flags)
            ?: return act.getString(R.string.upd_fail_size)
        if (info.packageName != act.packageName) return act.getString(R.string.upd_fail_identity)
        val versionCode = if (android.os.Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt()
            else @Suppress("DEPRECATION") info.versionCode
        if (versionCode <= 74) return act.getString(R.string.upd_fail_notnewer)
        val installed = pm.getPackageInfo(act.packageName, flags)
        var newSigs = collectSignatureDigests(info)
        val oldSigs = collectSignatureDigests(installed)
        // fall back to the legacy signatures of the archive when its signing info gave no digests
        if (newSigs.isEmpty() && Build.VERSION.SDK_INT >= 28) {
            @Suppress("DEPRECATION")
            val legacy = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
            if (legacy != null) {
                newSigs = legacy.signatures.orEmpty()
                    .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }.toSet()
            }
        }
        // At least one certificate digest must appear in both the archive and the installed app.
        // An empty set on either side fails.
        if (newSigs.isEmpty() || oldSigs.isEmpty() || newSigs.intersect(oldSigs).isEmpty())
            return act.getString(R.string.upd_fail_identity)
        return null
    }

    // SHA-256 digests of the signing certificates (api 28+: the current signers, or the signing history for a single signer)
    private fun collectSignatureDigests(pi: PackageInfo): Set<String> {
        val sigs: Array<Signature> = (if (android.os.Build.VERSION.SDK_INT >= 28) {
            val si = pi.signingInfo ?: return emptySet()
            // With a single signer, the certificate history also holds earlier certificates of a
            // rotated key, so a match on any of them passes.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") pi.signatures
        }) ?: emptyArray<Signature>()
        return sigs.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }.toSet()
    }

    /**
     * Each byte prints as two lower-case hex digits; the byte -1 becomes "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    // streams file from url into target with progress callback; https only, also after redirects
    private fun downloadFile(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        var location = URL(url)
        var redirects = 0
        while (true) {
            // Checked on every pass, so a redirect to plain http throws here. downloadUpdate
            // catches it and reports it as "error".
            require(location.protocol == "https") { "https only" }
            val conn = location.openConnection() as HttpURLConnection
            conn.connectTimeout = 20000; conn.readTimeout = 30000
            // Redirects are followed by hand so that each hop goes through the https check above.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "SampleApp/1.74")
            val code = conn.responseCode
            if (code in 300..399) {
                val next = conn.getHeaderField("Location") ?: throw IllegalStateException("redirect")
                conn.disconnect()
                // A relative Location is resolved against the current URL.
                location = URL(location, next)
                // The seventh redirect throws, so at most six are followed.
                if (++redirects > 6) throw IllegalStateException("redirects")
                continue
            }
            if (code != 200) { conn.disconnect(); throw IllegalStateException("http $code") }
            // -1 when the server sends no length. The length cap applies only to a known length,
            // and the byte count below enforces the same 200 MiB during the copy.
            val total = conn.contentLengthLong
            if (total > 200L * 1024 * 1024) { conn.disconnect(); throw IllegalStateException("too big") }
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(65536); var n: Int; var done = 0L; var lastReport = 0L
                    while (true) {
                        // The download thread throws InterruptedException here, and downloadUpdate
                        // maps it to "cancelled".
                        if (cancelled) throw InterruptedException()
                        n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        if (done > 200L * 1024 * 1024) throw IllegalStateException("too big")
                        // throttle progress reports to every 64 KiB and the end
                        if (done - lastReport > 65536 || done == total) { lastReport = done; onProgress(done, total) }
                    }
                }
            }
            conn.disconnect()
            return
        }
    }

    // hands the apk to the system installer; on api 26+ first asks to allow installs from this source if needed
    private fun promptInstall(file: File, forced: Boolean) {
        // Without install permission this method only shows the settings prompt and returns; the
        // installer is not launched until promptInstall is called again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            !act.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(act)
                .setTitle(R.string.upd_perm_title)
                .setMessage(R.string.upd_perm_msg)
                .setCancelable(!forced)
                .setPositiveButton(R.string.btn_continue) { _, _ ->
                    act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.packageName)))
                    Toast.makeText(act, R.string.upd_perm_back, Toast.LENGTH_LONG).show()
                }
                .show()
            return
        }
        act.getSharedPreferences("hb", 0).edit().putString("pending_install", "").apply()
        // The authority must match a FileProvider declared for this package, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the file.
        val uri = FileProvider.getUriForFile(act, act.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A failure to start the installer is ignored, and no dialog reports it.
        try { act.startActivity(intent) } catch (_: Exception) {}
    }

    /**
     * Formats with Locale.US so the separator is always a dot. 1,572,864 bytes gives "1.5" before
     * the digits are converted.
     */
    private fun mb(bytes: Long): String =
        toPersianDigits(String.format(java.util.Locale.US, "%.1f", bytes / (1024.0 * 1024.0)))

    companion object {
        /**
         * Each ASCII digit is replaced by the character at the same index in the mapping string; all
         * other characters pass through unchanged.
         */
        @JvmStatic
        fun toPersianDigits(s: String): String =
            s.map { c -> if (c in '0'..'9') ("۰۱۲۳۴۵۶۷۸۹"[c - '0']) else c }.joinToString("")
    }
}

/** Where downloaded updates are kept: the cache's updates/ folder, which the FileProvider shares. */
object UpdateStorage {
    @JvmStatic
    fun fileFor(context: Context, name: String): File = File(context.cacheDir, "updates").also { it.mkdirs() }.resolve(name)
}
