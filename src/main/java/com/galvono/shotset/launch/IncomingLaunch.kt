package com.galvono.shotset.launch

/**
 * The launch-relevant fields of an inbound intent, stripped to plain strings.
 */
data class IncomingLaunch(
    val action: String?,
    val presetId: String? = null,
    val source: String? = null,
)
