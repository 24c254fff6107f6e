package com.galvono.shotset.launch

/**
 * The single switch deciding whether Pro presets launch unlocked.
 */
object ProLaunchGate {
    /**
     * As a const, this is fixed at compile time and cannot change at runtime.
     */
    const val unlocked: Boolean = true
}
