package text

/**
 * An iterator on substrings of a char sequence.
 * Instances of this class use [matcher] to find the next match.
 *
 * @property state Iterator state.
 *  * -1 = Not initialized. (Not calculated the next element yet)
 *  * 0 = No more elements.
 *  * 1 = Has next element.
 * @property matchResult Next found range, null if not found.
 * @property lastEnd End index of the previous match.
 * @property nextSearch Next start index.
 * @property matcher Supplies the input and returns (start, length) of the next match or null if there are none.
 */
class MatchIterator(private val matcher: MatcherInput):MutableIterator<IntRange> {
    private var matchResult: IntRange? = null
    private var state = -1
    private var lastEnd = 0.coerceIn(0, matcher.input.length)
    private var nextSearch = lastEnd

    private fun calculateNext() {
        val input = matcher.input
        if (nextSearch < 0) {
            state = 0
            matchResult = null
            return
        }
        if (nextSearch > input.length) {
            matchResult = lastEnd..input.lastIndex
            this.nextSearch = -1
            this.state = 1
            return
        }
        val match = matcher.nextMatch(input, nextSearch)
        if (match == null) {
            matchResult = lastEnd..input.lastIndex
            nextSearch = -1
        } else {
            val (index, length) = match
            matchResult = lastEnd until index
            lastEnd = index + length
            nextSearch = lastEnd + if (length == 0) 1 else 0
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1)
            calculateNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1)
            calculateNext()

        if (state == 0)
            throw NoSuchElementException()
        val result = matchResult!!
        matchResult = null
        state = -1
        return result
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

}
