/*
 * Splits an input into the ranges between successive matches, computing each range lazily. hasNext
 * and next share one computed-ahead slot, and computeNext fills it only when state is -1.
 */
package unnamed

/** [Iterator] over the ranges of the input that lie between matches. */
class MatchIterator(val sequence: MatchSequence) : Iterator<IntRange> {
    private var nextRange: IntRange? = null
    /** `-1` before the next step is computed, `1` when [nextRange] is ready, `0` when done. */
    private var state = -1
    /** Start of the next range. */
    private var position = 0
    /** Index from which the next match is searched, `-1` when done. */
    private var nextItem: Int
    /** Number of ranges computed, checked against the sequence's limit. */
    private var matchCount = 0

    init {
        // Clamping lets a start that is negative or past the end still give a valid first search
        // position.
        nextItem = sequence.start.coerceIn(0, sequence.input.length)
        position = nextItem
    }

    private fun computeNext() {
        if (nextItem < 0) {
            state = 0
            nextRange = null
        } else {
            val rangeLimit = sequence.limit
            val input = sequence.input
            // `&&` binds tighter than `||`, so the limit applies only when it is positive. With
            // limit 2, the second range is the rest of the input from position onward, with no
            // further search.
            if (rangeLimit > 0 && ++matchCount >= rangeLimit || nextItem > input.length) {
                nextRange = IntRange(position, input.lastIndex)
                nextItem = -1
            } else {
                // Example: for "a,b" with a comma found at 1 (length 1), this gives 0 until 1,
                // then position 2. The next search fails, so the final range is 2..2, and the
                // third call ends the iteration.
                val result = sequence.finder(input, nextItem)
                if (result != null) {
                    val index = result.first
                    val matchedLength = result.second
                    nextRange = position until index
                    position = index + matchedLength
                    // An empty match would otherwise be found again at the same index, so the
                    // search moves forward by one while position stays at the match.
                    nextItem = position + (if (matchedLength == 0) 1 else 0)
                } else {
                    nextRange = IntRange(position, input.lastIndex)
                    nextItem = -1
                }
            }
            state = 1
        }
    }

    override fun hasNext(): Boolean {
        if (state == -1) { computeNext() }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) { computeNext() }
        if (state == 0) { throw NoSuchElementException() }
        val result = nextRange as IntRange
        nextRange = null
        state = -1
        return result
    }
}
