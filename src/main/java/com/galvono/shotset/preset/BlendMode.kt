package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Values for a preset's `blend_mode` technical param, serialized as `none`, `average` and
 * `lighten`.
 */
@Serializable
enum class BlendMode {
    /**
     * The SerialName strings are the serialized form; renaming a constant leaves them unchanged.
     */
    @SerialName("none") None,
    @SerialName("average") Average,
    @SerialName("lighten") Lighten,
}
