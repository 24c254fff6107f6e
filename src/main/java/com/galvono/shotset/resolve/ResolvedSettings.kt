/*
 * Carries the result of turning a preset into concrete capture settings: whether it was applied
 * and met, chosen lens, shutter, ISO, focus, white balance and flags, plus fallback, guidance and
 * explanation lists. A derived key condenses the camera-facing fields into one string.
 */
package com.galvono.shotset.resolve

data class ResolvedSettings(
    val presetId: String,
    val presetName: String,
    val applied: Boolean,
    val minimumMet: Boolean,
    val preferredMet: Boolean,
    val method: CaptureMethod,
    val exposureMode: ExposureMode,
    val lens: ResolvedLens?,
    val shutterNs: Long?,
    val iso: Int?,
    val evCompensation: Double,
    val evIndex: Int?,
    val stackFrames: Int,
    val blend: String,
    val focus: ResolvedFocus,
    val whiteBalance: ResolvedWhiteBalance,
    val oisEnabled: Boolean,
    val requestRaw: Boolean,
    val tripodRecommended: Boolean,
    val fallbacks: List<String>,
    val guidance: List<String>,
    val explanations: List<SettingExplanation>,
) {
    /**
     * Rebuilt on every read by joining the values below with "|", a null showing as the text null;
     * stack frames, blend, RAW request and EV compensation are left out, so settings differing
     * only there share a key.
     */
    val cameraKey: String
        get() = listOf(
            lens?.id,
            exposureMode.name,
            method.name,
            shutterNs,
            iso,
            focus.afMode,
            focus.diopters,
            whiteBalance.mode,
            whiteBalance.preset,
            whiteBalance.lock,
            oisEnabled,
            evIndex,
        ).joinToString("|")
}
