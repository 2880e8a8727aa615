/*
 * The order NoticeWorker.syncFeed posts new feed items in (kind 2): newest first by ts.
 */
package unnamed

class SortComparator(private val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as FeedItem).ts, (a as FeedItem).ts)
}
