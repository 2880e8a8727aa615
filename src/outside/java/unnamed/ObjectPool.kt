/*
 * Keeps reusable objects in a fixed-size array used as a stack. release and tryRelease push onto
 * slot size, and acquire pops from slot size-1, so the most recently returned object comes out
 * first. The array never grows, so returns beyond capacity are dropped or rejected.
 */
package unnamed

/**
 * Pooling of objects with given generic type.
 */
open class ObjectPool<T : Any> {

    /** Number of items in the pool. */
    var size = 0

    /** `0` for a pool created with a given capacity, `1` for the default 256-slot pool. */
    val mode: Int
    val items: Array<Any?>

    /** Creates a pool with 256 slots. */
    constructor() {
        mode = 1
        items = arrayOfNulls(256)
    }

    /**
     * Creates new pool with [maxPoolSize].
     *
     * @param maxPoolSize Pool capacity.
     */
    constructor(maxPoolSize: Int) {
        mode = 0
        if (maxPoolSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
        items = arrayOfNulls(maxPoolSize)
    }

    /**
     * Attempts to acquire item from pool or returns null if pool is empty.
     *
     * @return Item from the pool or null.
     */
    open fun acquire(): T? = when (mode) {
        // Both branches clear the vacated slot so the pool stops referencing a handed-out object;
        // they differ only in how size is decremented.
        0 -> { if (size <= 0) null else { val i = size - 1; @Suppress("UNCHECKED_CAST") val item = items[i] as T; items[i] = null; size--; item } }
        else -> { if (size <= 0) null else { val i = size - 1; val r = items[i]; items[i] = null; size = i; @Suppress("UNCHECKED_CAST") (r as T?) } }
    }

    /**
     * Adds the given [instance] to the pool unless the pool is full.
     */
    open fun release(instance: PoolEntry) {
        val si = size
        // When the pool is full the instance is dropped silently. Unlike tryRelease, this method
        // does not check for duplicates.
        if (si < items.size) { items[si] = instance; size = si + 1 }
    }

    /**
     * Attempts to release the given [instance]. If the pool is full (no place left
     * for the item) the instance is not added to the pool and `false` is returned.
     *
     * @throws IllegalStateException if this instance is already in the pool.
     * @return `true` if the instance was added to the pool successfully or `false`
     * otherwise.
     */
    open fun tryRelease(instance: T): Boolean {
        // The duplicate check compares identity across all held items, so each release costs
        // O(size). For example, releasing the same object twice into a pool with capacity 2 throws
        // on the second call.
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        // With capacity 2 and size 2, the instance is refused and the caller keeps it.
        if (size >= items.size) {
            // The pool is full.
            return false
        }
        items[size] = instance
        size++
        return true
    }
}
