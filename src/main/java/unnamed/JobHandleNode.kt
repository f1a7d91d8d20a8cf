package unnamed

internal abstract class JobHandleNode<out J : Job>(@JvmField val job: J) : HandlerNode(), Disposable, Incomplete {
    override val isActive: Boolean
        get() = true

    override val list: NodeList?
        get() = null

    // Detaches this node from the job's state
    override fun dispose() {
        while (true) {
            val state = (job as JobSupport).state
            if (state !is JobHandleNode<*>) {
                // The state is now a list holding this node, so unlink it from that list.
                if (state is Incomplete && state.list!=null) {
                    remove()
                }
                return
            }
            if (state !== this) return
            // Retry if the state changed between the read and the swap.
            if (JobSupport.stateUpdater.compareAndSet(job, state, EMPTY_ACTIVE)) return
        }
    }
}
