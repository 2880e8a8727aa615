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
import androidx.core.graphics.drawable.IconCompat
import ir.jalleno.boshruyeh.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

object NotificationHelper {
    var largeIcon: Bitmap? = null

    val sounds = listOf<SoundOption>(
        SoundOption("ney", 2131820887, SoundResources(2131755010, 2131755011)),
        SoundOption("setar", 2131820891, SoundResources(2131755015, 2131755015)),
        SoundOption("santur", 2131820890, SoundResources(2131755014, 2131755014)),
        SoundOption("daf", 2131820885, SoundResources(2131755008, 2131755008)),
        SoundOption("oud", 2131820888, SoundResources(2131755012, 2131755012)),
        SoundOption("kamancheh", 2131820886, SoundResources(2131755009, 2131755009)),
        SoundOption("qanun", 2131820889, SoundResources(2131755013, 2131755013)),
        SoundOption("tombak", 2131820894, SoundResources(2131755017, 2131755017)),
        SoundOption("zang", 2131820895, SoundResources(2131755018, 2131755018)),
        SoundOption("soft", 2131820893, SoundResources(2131755016, 2131755016)),
        SoundOption("custom", 2131820884, SoundResources(0, 0)),
        SoundOption("silent", 2131820892, SoundResources(0, 0)),
    )

    /**
     * The id encodes sound and vibration settings, since a channel keeps its sound and vibration
     * once created. Changing a setting therefore yields a new channel. For example, "hb_chat" with
     * "ney" and vibration on gives "hb_chat_ney", and with vibration off gives "hb_chat_ney_nv".
     */
    fun channelId(context: Context, name: String): String {
        val soundKey = selectedSound(context).key
        val suffix = if (soundKey == "custom") {
            "_" + Integer.toHexString(
                (context.getSharedPreferences("hb", 0).getString("notif_custom", "") ?: "").hashCode() and 16777215
            )
        } else {
            ""
        }
        val vibrateSuffix = if (context.getSharedPreferences("hb", 0).getBoolean("notif_vibrate", true)) {
            ""
        } else {
            "_nv"
        }
        return "${name}_$soundKey$suffix$vibrateSuffix"
    }

    fun createChannels(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(5)
            .setContentType(4)
            .build()
        val baseIds = listOf("hb_notices", "hb_chat", "hb_content", "hb_update")
        val activeIds = arrayListOf<String>()
        baseIds.forEach { name -> activeIds.add(channelId(context, name)) }
        val activeSet = activeIds.toSet()
        // Remove channels left over from earlier sound or vibration settings
        manager.getNotificationChannels().forEach { channel ->
            if (channel.id.startsWith("hb_") && !activeSet.contains(channel.id)) {
                manager.deleteNotificationChannel(channel.id)
            }
        }
        // These ids are recomputed by channelId with the same settings, so they match activeSet
        // and survive the cleanup above.
        createChannel(manager, context, audioAttributes, "hb_notices", 2131820598, 2131820597, 4, false)
        createChannel(manager, context, audioAttributes, "hb_chat", 2131820602, 2131820603, 4, true)
        createChannel(manager, context, audioAttributes, "hb_content", 2131820613, 2131820614, 3, false)
        createChannel(manager, context, audioAttributes, "hb_update", 2131820906, 2131820913, 4, false)
    }

    fun createChannel(
        manager: NotificationManager,
        context: Context,
        audioAttributes: AudioAttributes,
        name: String,
        titleRes: Int,
        descRes: Int,
        importance: Int,
        isBot: Boolean,
    ) {
        ChannelFactory.prepare()
        val channel = ChannelFactory.create(importance, channelId(context, name), context.getString(titleRes))
        channel.setDescription(context.getString(descRes))
        // isBot picks chatSound instead of defaultSound.
        val soundUri = soundUri(context, isBot)
        if (soundUri != null) {
            channel.setSound(soundUri, audioAttributes)
        } else {
            // A null sound leaves the channel silent, as for "silent" or an empty custom URI.
            channel.setSound(null, null)
        }
        channel.enableVibration(context.getSharedPreferences("hb", 0).getBoolean("notif_vibrate", true))
        if (context.getSharedPreferences("hb", 0).getBoolean("notif_vibrate", true)) {
            // The pattern is no delay, 120 ms on, 80 ms off, then 120 ms on.
            channel.setVibrationPattern(longArrayOf(0L, 120L, 80L, 120L))
        }
        ChannelHelper.configure(channel)
        ChannelHelper.configureExtras(channel)
        manager.createNotificationChannel(channel)
    }

    fun applyDefaults(builder: NotificationBuilder, context: Context) {
        // The icon is decoded once and cached; a failed decode leaves null, so the next call tries
        // again.
        if (largeIcon == null) {
            largeIcon = try {
                BitmapFactory.decodeResource(context.getResources(), 2131165465)
            } catch (e: Exception) {
                null
            }
        }
        largeIcon?.let(builder::setLargeIcon)
        if (context.getSharedPreferences("hb", 0).getBoolean("notif_quiet", false)) {
            // Quiet hours: 22:00 to 07:00
            val hour = Calendar.getInstance().get(11)
            // The window wraps past midnight, hence OR: hours 23 and 3 are quiet, hour 7 is not.
            if (hour >= 22 || hour < 7) {
                builder.silent = true
            }
        }
        builder.groupSummary = false
        builder.localOnly = true
        builder.showWhen = true
    }

    fun loadBitmap(url: String): Bitmap? {
        return try {
            // Only https URLs that pass isAllowedUrl are fetched; any other URL, or any exception,
            // gives null.
            if (!url.startsWith("https://") || !UrlHelper.isAllowedUrl(Uri.parse(url))) {
                null
            } else {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 10000
                connection.inputStream.use { stream ->
                    val bytes = stream.readBytes()
                    // The whole body is read before the size check; more than 1,500,000 bytes is
                    // discarded.
                    if (bytes.size > 1500000) {
                        null
                    } else {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun showNoticeNotification(context: Context, id: Int, title: String, message: String) {
        val intent = Intent(context, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("open_tab", "notices")
        // 67108864 is FLAG_IMMUTABLE and 134217728 is FLAG_UPDATE_CURRENT. Using id as the request
        // code keeps each notice's PendingIntent distinct.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, 67108864 or 134217728)
        val builder = NotificationBuilder(
            context, channelId(context, "hb_notices")
        )
        builder.setSound(soundUri(context, false))
        builder.notification.icon = 2131165371
        builder.color = ColorUtils.getColor(context, 2131034208)
        builder.contentTitle = NotificationBuilder.limitLength(title)
        builder.contentText = NotificationBuilder.limitLength(message)
        val bigTextStyle = BigTextStyle()
        bigTextStyle.bigText = NotificationBuilder.limitLength(message)
        builder.setStyle(bigTextStyle)
        builder.priority = 1
        builder.setFlags(16)
        builder.contentIntent = pendingIntent
        applyDefaults(builder, context)
        val notification = builder.build()
        try {
            // A SecurityException drops the notification silently.
            NotifyHelper(context).notify(id, notification)
        } catch (e: SecurityException) {
        }
    }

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
        // Offsetting by 500000 keeps content ids apart from notice ids passed the same id; 42
        // becomes 500042. It serves as both request code and notification id.
        val type = id + 500000
        val pendingIntent = PendingIntent.getActivity(context, type, intent, 67108864 or 134217728)
        val builder = NotificationBuilder(
            context, channelId(context, "hb_content")
        )
        builder.setSound(soundUri(context, false))
        builder.notification.icon = 2131165371
        builder.color = ColorUtils.getColor(context, 2131034208)
        builder.contentTitle = NotificationBuilder.limitLength(
            if (category.length > 0) "$category تازه: $title" else title
        )
        builder.contentText = NotificationBuilder.limitLength(message)
        builder.setFlags(16)
        builder.groupKey = "hb_content"
        builder.contentIntent = pendingIntent
        // The action button opens the same link as tapping the notification.
        builder.addAction(0, context.getString(2131820758), pendingIntent)
        applyDefaults(builder, context)
        // The image is fetched on the calling thread; with no image, or a failed fetch, big text
        // is shown instead.
        val bitmap = if (imageUrl.length > 0) loadBitmap(imageUrl) else null
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
            val style = BigPictureStyle()
            style.picture = IconCompat.createWithBitmap(bitmap)
            style.bigLargeIcon = null
            style.bigLargeIconSet = true
            style.summaryText = NotificationBuilder.limitLength(message)
            style.summaryTextSet = true
            builder.setStyle(style)
        } else {
            val bigTextStyle = BigTextStyle()
            bigTextStyle.bigText = NotificationBuilder.limitLength(message)
            builder.setStyle(bigTextStyle)
        }
        val notification = builder.build()
        try {
            NotifyHelper(context).notify(type, notification)
        } catch (e: SecurityException) {
        }
    }

    fun showUpdateNotification(context: Context, version: String) {
        val intent = Intent(context, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("open_update", true)
        // A fixed id means a newer update notification replaces the previous one.
        val pendingIntent = PendingIntent.getActivity(context, 990001, intent, 67108864 or 134217728)
        val builder = NotificationBuilder(
            context, channelId(context, "hb_update")
        )
        builder.setSound(soundUri(context, false))
        builder.notification.icon = 2131165371
        builder.color = ColorUtils.getColor(context, 2131034208)
        builder.contentTitle = NotificationBuilder.limitLength(context.getString(2131820914))
        builder.contentText = NotificationBuilder.limitLength(
            context.getString(2131820913) + if (!version.isBlank()) " (نسخه $version)" else ""
        )
        builder.priority = 1
        builder.category = "recommendation"
        builder.addAction(2131165354, context.getString(2131820915), pendingIntent)
        builder.setFlags(16)
        builder.contentIntent = pendingIntent
        // applyDefaults is not called here, so quiet hours and the cached large icon do not apply.
        val notification = builder.build()
        try {
            NotifyHelper(context).notify(990001, notification)
        } catch (e: SecurityException) {
        }
    }

    fun selectedSound(context: Context): SoundOption {
        val key = context.getSharedPreferences("hb", 0).getString("notif_sound", "ney") ?: "ney"
        // An unknown stored key falls back to the first entry, "ney".
        return sounds.firstOrNull { it.key == key } ?: sounds[0]
    }

    fun soundUri(context: Context, isBot: Boolean): Uri? {
        if (selectedSound(context).key != "custom") {
            val soundResId = if (isBot) selectedSound(context).resources.chatSound else selectedSound(context).resources.defaultSound
            // Entries with resource 0, such as "silent", give no sound.
            return if (soundResId != 0) {
                Uri.parse("android.resource://${context.getPackageName()}/$soundResId")
            } else {
                null
            }
        }
        val uriString = context.getSharedPreferences("hb", 0).getString("notif_custom", "") ?: ""
        // An empty custom URI gives null, leaving the channel silent.
        return if (!uriString.length.equals(0)) Uri.parse(uriString) else null
    }
}
