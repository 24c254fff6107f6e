/*
 * Reinstall restore outcome: entitlement and bound store account, null when restored as free.
 */
package com.galvono.shotset.entitlement

data class RestoreResult(
    val entitlement: String,
    val boundToStoreAccount: String?,
)
