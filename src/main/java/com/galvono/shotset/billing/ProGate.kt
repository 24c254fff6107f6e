package com.galvono.shotset.billing

/**
 * Decides whether a preset is blocked: only "pro"-tier presets are blocked,
 * only while [lockProPresets] is true, and only when [entitlement] is not "pro".
 */
object ProGate {
    /**
     * Unknown tier strings are never blocked, and any entitlement other than exactly "pro" is
     * blocked.
     */
    fun blocksPreset(lockProPresets: Boolean, tier: String, entitlement: String): Boolean {
        if (!lockProPresets) return false
        if (tier != "pro") return false
        return entitlement != "pro"
    }
}
