/*
 * What the JSON API's answers are turned into: ApiClient builds them, the main screen, the
 * workers and the updater read them.
 */
package unnamed

/** Status, body and ETag of one request; [body] is "" when the server sent none. */
class HttpResponse(@JvmField val code: Int, @JvmField val body: String, @JvmField val etag: String?)

class NoticeItem(
    @JvmField val id: Int,
    @JvmField val title: String,
    @JvmField val text: String,
    @JvmField val date: String,
    @JvmField val unread: Boolean,
    @JvmField val notify: Boolean,
    @JvmField val sender: String,
)

/** The `notices` answer; [since] is the server's `now` in seconds. */
class NoticesResponse(
    @JvmField val success: Boolean,
    @JvmField val unauthorized: Boolean,
    @JvmField val unread: Int,
    @JvmField val notices: List<NoticeItem>,
    @JvmField val since: Long,
    @JvmField val chats: List<Any>,
    @JvmField val inboxUrl: String,
) {
    /** A failed request: [unauthorized] when the server refused the token. */
    constructor(unauthorized: Boolean) : this(false, unauthorized, 0, emptyList(), 0L, emptyList(), "")
}

/** The `app` answer: the newest version and the APK that installs it. */
class ReleaseInfo(
    @JvmField val versionCode: Int,
    @JvmField val minVersionCode: Int,
    @JvmField val url: String,
    @JvmField val noticeKey: String,
    @JvmField val sha256: String,
    @JvmField val notes: String,
    @JvmField val notificationText: String,
    @JvmField val apkAlt: String,
) {
    fun toUpdate() = UpdateInfo(notificationText, notes, url, sha256, "update-$versionCode.apk")
}

/** What AppUpdater downloads and verifies; [version] is the version name shown to the user. */
class UpdateInfo(val version: String, val notes: String, val apkUrl: String, val sha256: String, val fileName: String)

class FeedItem(
    @JvmField val id: Int,
    @JvmField val label: String,
    @JvmField val title: String,
    @JvmField val text: String,
    @JvmField val url: String,
    @JvmField val ts: Long,
    @JvmField val image: String,
)

class FeedResponse(@JvmField val rev: String, @JvmField val notify: Boolean, @JvmField val items: List<FeedItem>)
