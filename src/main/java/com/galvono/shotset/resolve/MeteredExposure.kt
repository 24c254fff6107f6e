package com.galvono.shotset.resolve

/** A metered exposure: exposure time in nanoseconds and ISO. */
data class MeteredExposure(
    val exposureTimeNs: Long,
    val iso: Int,
)
