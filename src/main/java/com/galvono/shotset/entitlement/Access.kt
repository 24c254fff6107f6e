/*
 * Entitlement check result: the granted level and whether camera launches are allowed.
 */
package com.galvono.shotset.entitlement

data class Access(
    val level: String,          // "free" | "pro"
    val cameraLaunches: Boolean,
)
