// Stand-in for campskeleton's org.twak.utils.collections.Loop, for this project: a plain list of the
// items of one closed outline, in order (the last item is followed by the first).
package org.twak.utils.collections

class Loop<E> : Iterable<E> {
    private val items = ArrayList<E>()

    fun append(item: E) { items.add(item) }

    /** This loop as the only loop of a list, the input form of [org.twak.camp.Skeleton]. */
    fun singleton(): List<Loop<E>> = listOf(this)

    override fun iterator(): Iterator<E> = items.iterator()
}
