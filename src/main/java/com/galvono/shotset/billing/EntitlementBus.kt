package com.galvono.shotset.billing

/**
 * Process-local listener through which entitlement level updates are published.
 */
object EntitlementBus {
    /**
     * Holds a single listener: assigning replaces the previous one, and publish does nothing while
     * it is unset.
     */
    var onLevel: ((String) -> Unit)? = null
    fun publish(level: String) { onLevel?.invoke(level) }
}
