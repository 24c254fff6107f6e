/*
 * Plain record with no serialization annotation; only id, displayName and trialDays are non-null.
 */
package com.galvono.shotset.preset

data class PlanOffer(
    val id: String,
    val displayName: String,
    val entitlement: String?,
    val productId: String?,
    val period: String?,
    val priceMinorUnits: Int?,
    val displayPrice: String?,
    val trialDays: Int,
)
