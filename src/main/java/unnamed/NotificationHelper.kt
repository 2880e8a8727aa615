/*
 * Builds and posts the app's notifications and keeps its Android notification channels in step
 * with the sound and vibration choices stored in the "hb" shared preferences. Channel ids are
 * derived from those choices, so a changed setting gives new ids; createChannels deletes the stale
 * "hb_" channels and creates the current four. Each show method builds on the matching derived
 * channel id, attaches a PendingIntent into MainActivity with an extra naming what to open, and
 * posts it. createChannels should run with the current settings before posting, so that the
 * derived id names an existing channel.
 */
package unnamed

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.app.NotificationChannel
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.jalleno.boshruyeh.R
import ir.jalleno.boshruyeh.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

object NotificationHelper {
    /**
     * Cached decoded icon, filled lazily by applyDefaults; if decoding fails it stays null and
     * decoding is tried again on the next call.
     */
    var largeIcon: Bitmap? = null

    /**
     * Order matters: selectedSound falls back to sounds[0] for an unknown key. "custom" and
     * "silent" carry 0 ids: custom takes its URI from notif_custom, silent yields no sound. Only
     * ney has a separate chat sound.
     */
    @JvmField
    val sounds = listOf<SoundOption>(
        SoundOption("ney", R.string.sound_ney, SoundResources(R.raw.ney, R.raw.ney_chat)),
        SoundOption("setar", R.string.sound_setar, SoundResources(R.raw.setar, R.raw.setar)),
        SoundOption("santur", R.string.sound_santur, SoundResources(R.raw.santur, R.raw.santur)),
        SoundOption("daf", R.string.sound_daf, SoundResources(R.raw.daf, R.raw.daf)),
        SoundOption("oud", R.string.sound_oud, SoundResources(R.raw.oud, R.raw.oud)),
        SoundOption("kamancheh", R.string.sound_kamancheh, SoundResources(R.raw.kamancheh, R.raw.kamancheh)),
        SoundOption("qanun", R.string.sound_qanun, SoundResources(R.raw.qanun, R.raw.qanun)),
        SoundOption("tombak", R.string.sound_tombak, SoundResources(R.raw.tombak, R.raw.tombak)),
        SoundOption("zang", R.string.sound_zang, SoundResources(R.raw.zang, R.raw.zang)),
        SoundOption("soft", R.string.sound_soft, SoundResources(R.raw.soft, R.raw.soft)),
        SoundOption("custom", R.string.sound_custom, SoundResources(0, 0)),
        SoundOption("silent", R.string.sound_silent, SoundResources(0, 0)),
    )

    @JvmStatic
    fun channelId(context: Context, name: String): String {
        // Example: sound "setar" with vibration on gives "hb_chat_setar"; vibration off gives
        // "hb_chat_setar_nv".
        val soundKey = selectedSound(context).key
        // For a custom sound the URI's hashCode is masked to its low 24 bits and written in hex,
        // e.g. a hash of 0x12345678 gives "_345678", so picking a different file yields a
        // different channel id.
        val suffix = if (soundKey == "custom") {
            "_" + Integer.toHexString(
                (context.getSharedPreferences("hb", 0).getString("notif_custom", "") ?: "").hashCode() and 16777215
            )
        } else {
            ""
        }
        // An unset notif_vibrate counts as on, matching createChannel.
        val vibrateSuffix = if (context.getSharedPreferences("hb", 0).getBoolean("notif_vibrate", true)) {
            ""
        } else {
            "_nv"
        }
        return "${name}_$soundKey$suffix$vibrateSuffix"
    }

    @JvmStatic
    fun createChannels(context: Context) {
        // Channels exist only from API 26; on older versions the builder's own sound settings
        // apply instead.
        if (Build.VERSION.SDK_INT < 26) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val baseIds = listOf("hb_notices", "hb_chat", "hb_content", "hb_update")
        val activeIds = arrayListOf<String>()
        // These ids must come from the same channelId calls that createChannel makes, or the
        // channels just created would be deleted on the next run.
        baseIds.forEach { name -> activeIds.add(channelId(context, name)) }
        val activeSet = activeIds.toSet()
        // Remove channels left over from earlier sound or vibration settings
        manager.getNotificationChannels().forEach { channel ->
            if (channel.id.startsWith("hb_") && !activeSet.contains(channel.id)) {
                manager.deleteNotificationChannel(channel.id)
            }
        }
        // Base names are passed, and createChannel turns them into derived ids; only hb_chat uses
        // the chat sound. The update channel reuses update_notif_text as its description.
        createChannel(manager, context, audioAttributes, "hb_notices", R.string.ch_notices, R.string.ch_notices_desc, NotificationManager.IMPORTANCE_HIGH, false)
        createChannel(manager, context, audioAttributes, "hb_chat", R.string.ch_chat, R.string.ch_chat_desc, NotificationManager.IMPORTANCE_HIGH, true)
        createChannel(manager, context, audioAttributes, "hb_content", R.string.ch_content, R.string.ch_content_desc, NotificationManager.IMPORTANCE_DEFAULT, false)
        createChannel(manager, context, audioAttributes, "hb_update", R.string.ch_update, R.string.update_notif_text, NotificationManager.IMPORTANCE_HIGH, false)
    }

    fun createChannel(
        manager: NotificationManager,
        context: Context,
        audioAttributes: AudioAttributes,
        name: String,
        titleRes: Int,
        descRes: Int,
        importance: Int,
        isChat: Boolean,
    ) {
        // Android keeps a channel's sound and vibration once created, so re-creating an existing
        // id only refreshes its name and description; that is why settings are baked into the id.
        val channel = NotificationChannel(channelId(context, name), context.getString(titleRes), importance)
        channel.setDescription(context.getString(descRes))
        // isChat picks chatSound instead of defaultSound.
        val soundUri = soundUri(context, isChat)
        if (soundUri != null) {
            channel.setSound(soundUri, audioAttributes)
        } else {
            // Silent, or custom with no stored URI, gives a channel with no sound at all.
            channel.setSound(null, null)
        }
        channel.enableVibration(context.getSharedPreferences("hb", 0).getBoolean("notif_vibrate", true))
        if (context.getSharedPreferences("hb", 0).getBoolean("notif_vibrate", true)) {
            // Pattern: no delay, vibrate 120 ms, pause 80 ms, vibrate 120 ms.
            channel.setVibrationPattern(longArrayOf(0L, 120L, 80L, 120L))
        }
        manager.createNotificationChannel(channel)
    }

    fun applyDefaults(builder: NotificationCompat.Builder, context: Context) {
        if (largeIcon == null) {
            largeIcon = try {
                BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_large)
            } catch (e: Exception) {
                null
            }
        }
        largeIcon?.let(builder::setLargeIcon)
        if (context.getSharedPreferences("hb", 0).getBoolean("notif_quiet", false)) {
            // Quiet hours: 22:00 to 07:00
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // The window wraps midnight, hence OR: hour 23 or 6 is silenced, hour 7 or 21 is not.
            // The hour is read in the device's default time zone.
            if (hour >= 22 || hour < 7) {
                builder.setSilent(true)
            }
        }
        builder.setGroupSummary(false)
        builder.setLocalOnly(true)
        builder.setShowWhen(true)
    }

    @JvmStatic
    fun loadBitmap(url: String): Bitmap? {
        // This blocks on network I/O. On the main thread Android throws, and the catch below turns
        // that into null.
        return try {
            // Only https URLs that pass isAllowed are fetched; any other URL, or any exception,
            // gives null.
            if (!url.startsWith("https://") || !UrlValidator.isAllowed(Uri.parse(url))) {
                null
            } else {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 10000
                connection.inputStream.use { stream ->
                    val bytes = stream.readBytes()
                    // The whole body is read before the size check; anything over 1,500,000 bytes
                    // is dropped as null.
                    if (bytes.size > 1500000) {
                        null
                    } else {
                        // decodeByteArray returns null for bytes it cannot decode, which the
                        // caller treats like a missing image.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun showNoticeNotification(context: Context, id: Int, title: String, message: String) {
        val intent = Intent(context, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("open_tab", "notices")
        // Using id as the request code keeps each notice's PendingIntent distinct.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(
            context, channelId(context, "hb_notices")
        )
        // From API 26 the channel's sound governs; this call matters only on older versions.
        builder.setSound(soundUri(context, false))
        builder.setSmallIcon(R.drawable.ic_stat_hb)
        builder.setColor(ContextCompat.getColor(context, R.color.notif_accent))
        builder.setContentTitle(title)
        builder.setContentText(message)
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(message)
        builder.setStyle(bigTextStyle)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        applyDefaults(builder, context)
        val notification = builder.build()
        try {
            // A SecurityException, such as from a missing notification permission, is swallowed
            // and the notification is simply dropped. Posting again with the same id replaces the
            // earlier notice.
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
        }
    }

    @JvmStatic
    fun showContentNotification(
        context: Context,
        id: Int,
        category: String,
        title: String,
        message: String,
        link: String,
        imageUrl: String,
    ) {
        val intent = Intent(context, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("open_url", link)
        // Offset keeps content notifications apart from notices: content id 7 becomes notification
        // id and request code 500007, so it does not replace notice 7.
        val notificationId = id + 500000
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(
            context, channelId(context, "hb_content")
        )
        builder.setSound(soundUri(context, false))
        builder.setSmallIcon(R.drawable.ic_stat_hb)
        builder.setColor(ContextCompat.getColor(context, R.color.notif_accent))
        builder.setContentTitle(
            if (category.length > 0) "$category تازه: $title" else title
        )
        builder.setContentText(message)
        builder.setAutoCancel(true)
        builder.setGroup("hb_content")
        builder.setContentIntent(pendingIntent)
        // The "open" action reuses the tap intent, so both open the same link.
        builder.addAction(0, context.getString(R.string.notif_open), pendingIntent)
        // Runs before the image step so a fetched picture overrides the cached large icon.
        applyDefaults(builder, context)
        // The image is fetched synchronously here, so this method needs a background thread for
        // the picture to load; any failure falls back to big text.
        val bitmap = if (imageUrl.length > 0) loadBitmap(imageUrl) else null
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
            val style = NotificationCompat.BigPictureStyle()
            style.bigPicture(bitmap)
            // Hiding the large icon in the expanded view keeps the picture from showing twice.
            style.bigLargeIcon(null as Bitmap?)
            style.setSummaryText(message)
            builder.setStyle(style)
        } else {
            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText(message)
            builder.setStyle(bigTextStyle)
        }
        val notification = builder.build()
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: SecurityException) {
        }
    }

    @JvmStatic
    fun showUpdateNotification(context: Context, version: String) {
        val intent = Intent(context, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("open_update", true)
        // A fixed request code and notification id (990001) mean each update notification replaces
        // the previous one. applyDefaults is not called, so quiet hours and the cached large icon
        // don't apply here.
        val pendingIntent = PendingIntent.getActivity(context, 990001, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(
            context, channelId(context, "hb_update")
        )
        builder.setSound(soundUri(context, false))
        builder.setSmallIcon(R.drawable.ic_stat_hb)
        builder.setColor(ContextCompat.getColor(context, R.color.notif_accent))
        builder.setContentTitle(context.getString(R.string.update_notif_title))
        builder.setContentText(
            context.getString(R.string.update_notif_text) + if (!version.isBlank()) " (نسخه $version)" else ""
        )
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.addAction(R.drawable.ic_download, context.getString(R.string.update_notif_action), pendingIntent)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        val notification = builder.build()
        try {
            NotificationManagerCompat.from(context).notify(990001, notification)
        } catch (e: SecurityException) {
        }
    }

    @JvmStatic
    fun selectedSound(context: Context): SoundOption {
        // An unset key reads as "ney"; a stored key matching no option also falls back to the
        // first entry.
        val key = context.getSharedPreferences("hb", 0).getString("notif_sound", "ney") ?: "ney"
        return sounds.firstOrNull { it.key == key } ?: sounds[0]
    }

    fun soundUri(context: Context, isChat: Boolean): Uri? {
        if (selectedSound(context).key != "custom") {
            // Example: ney for a chat channel gives R.raw.ney_chat, as an android.resource URI
            // built from the package name and resource id; silent has id 0 and gives null.
            val soundResId = if (isChat) selectedSound(context).resources.chatSound else selectedSound(context).resources.defaultSound
            return if (soundResId != 0) {
                Uri.parse("android.resource://${context.getPackageName()}/$soundResId")
            } else {
                null
            }
        }
        // Custom sound: the stored URI string is used as is, and an empty string means no sound.
        val uriString = context.getSharedPreferences("hb", 0).getString("notif_custom", "") ?: ""
        return if (uriString.isNotEmpty()) Uri.parse(uriString) else null
    }
}

/** A notification sound: [key] as stored in notif_sound, its label, and its raw sounds. */
class SoundOption(@JvmField val key: String, @JvmField val label: Int, @JvmField val resources: SoundResources)

/** Raw sound ids for ordinary notices and for chat; 0 means none. */
class SoundResources(@JvmField val defaultSound: Int, @JvmField val chatSound: Int)
