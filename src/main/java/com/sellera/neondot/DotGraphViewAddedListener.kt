package com.sellera.neondot

/**
 * Listener notified when a view has been added.
 */
interface DotGraphViewAddedListener {
    /**
     * Called each time a view is added.
     */
    fun onViewAdded()
}
