/*
 * Catalogue item: id, display name and whether it needs pro.
 */
package com.galvono.shotset.launch

data class CatalogueEntry(
    val id: String,
    val name: String,
    val pro: Boolean,
)
