package com.galvono.shotset.resolve

// Resolved white balance: the mode, the preset label, whether it is locked, and why.
data class ResolvedWhiteBalance(
    val mode: String,
    val preset: String,
    val lock: Boolean,
    val reason: String,
)
