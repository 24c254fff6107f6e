/*
 * Pairs a shortcut id with the preset it opens and its label.
 */
package com.galvono.shotset.launch

/**
 * Dynamic shortcut ids are "fav-" followed by the favourite's preset id.
 */
data class ShortcutDefinition(val shortcutId: String, val presetId: String, val shortLabel: String)
