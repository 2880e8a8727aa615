/*
 * sf is an abstract node bound to a job; c() detaches it from that job's state. When this node is
 * the job's whole state, the state is swapped to ru.h; otherwise the node is unlinked from its
 * successor with compare-and-set retries. Subclasses supply o(cause).
 */
package unnamed

abstract class sf : Mg(), ma, He, Hd {
    lateinit var job: wf

    final override fun b(): Boolean = true

    final override fun f(): kj? = null

    final override fun c() {
        val owner = job
        while (true) {
            val state = owner.F()
            if (state !is sf) {
                // Another state still lists this node: unlink it from its neighbours.
                if (state is He && state.f() != null) {
                    while (true) {
                        val next = k()
                        // The loop stops when the successor is a gm or this node itself.
                        if (next is gm) return
                        if (next === this) return
                        val node = next as Mg
                        var removed = Mg.d.get(node)
                        if (removed == null) {
                            removed = gm(node)
                            Mg.d.lazySet(node, removed)
                        }
                        do {
                            // Retries only while the link still points at next; otherwise the
                            // outer loop reads k() again.
                            if (Mg.b.compareAndSet(this, next, removed)) {
                                node.g()
                                return
                            }
                        } while (Mg.b.get(this) === next)
                    }
                }
                return
            }
            // Another sf as state means this node is not the job's state, so nothing changes.
            if (state !== this) return
            // This node is the job's whole state: swap in the empty state.
            val empty = ru.h
            do {
                if (wf.b.compareAndSet(owner, state, empty)) return
            } while (wf.b.get(owner) === state)
        }
    }

    abstract fun o(cause: Throwable?)

    /**
     * Shows the class name, this node's identity and the job's, both via e9.p.
     */
    final override fun toString(): String = "${this::class.java.simpleName}@${e9.p(this)}[job@${e9.p(job)}]"
}
