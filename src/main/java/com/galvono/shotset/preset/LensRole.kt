/*
 * Lists serializable lens roles, each stored under the snake_case name given by its SerialName.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LensRole {
    @SerialName("ultra_wide") UltraWide,
    @SerialName("wide") Wide,
    @SerialName("portrait_tele") PortraitTele,
    @SerialName("tele") Tele,
    @SerialName("macro_capable") MacroCapable,
    @SerialName("any_back") AnyBack,
}
