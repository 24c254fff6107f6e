package com.galvono.shotset.launch

/**
 * One widget slot shown on the settings surface: its [index], the id of the preset it targets,
 * the [label] shown for it and whether it is [locked].
 */
data class WidgetSlot(
    val index: Int,
    val presetId: String,
    val label: String,
    val locked: Boolean,
)
