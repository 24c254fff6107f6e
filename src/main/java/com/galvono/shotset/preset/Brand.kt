/*
 * Loads brand, legal, device-policy and plan settings from the bundled product.json once, when
 * Brand is first accessed, and exposes them as read-only values. Each property is computed from
 * root in declaration order, so root must stay first; a missing required key or a malformed number
 * throws during initialization.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Brand identity / commercial / device-policy constants, parsed from the `/product.json`
 * resource on the classpath.
 */
object Brand {
    /**
     * Throws IllegalStateException with the given message if the resource is absent; use closes
     * the reader after the text is read.
     */
    private val root: JsonObject =
        Json.parseToJsonElement(
            checkNotNull(Brand::class.java.getResourceAsStream("/product.json")) {
                "product.json is missing from the classpath. preset-manager processResources should " +
                    "copy shared/brand/product.json."
            }
                .bufferedReader().use { it.readText() }
        ).jsonObject

    /**
     * getValue throws if the key is missing, so every field read this way is required in
     * product.json.
     */
    val name: String = root.getValue("name").jsonPrimitive.content
    val tagline: String = root.getValue("tagline").jsonPrimitive.content
    val applicationId: String = root.getValue("applicationId").jsonPrimitive.content
    val apiBase: String = root.getValue("apiBase").jsonPrimitive.content
    val albumName: String = root.getValue("albumName").jsonPrimitive.content
    val publisher: String = root.getValue("publisher").jsonPrimitive.content
    val gstin: String = root.getValue("gstin").jsonPrimitive.content
    /**
     * A value whose text is not an integer makes toInt throw NumberFormatException.
     */
    val copyrightYear: Int = root.getValue("copyrightYear").jsonPrimitive.content.toInt()

    val maxActiveDevices: Int =
        root.getValue("devicePolicy").jsonObject.getValue("maxActiveDevices").jsonPrimitive.content.toInt()
    val offlineGraceDays: Int =
        root.getValue("devicePolicy").jsonObject.getValue("offlineGraceDays").jsonPrimitive.content.toInt()

    /** "Under <publisher> | GST: <gstin> | © <copyrightYear> <name>. All rights reserved." */
    val legalFooter: String =
        "Under $publisher | GST: $gstin | © $copyrightYear $name. All rights reserved."

    /**
     * Commercial plans in the order `product.json` lists them. A missing or null optional field
     * becomes null; a missing `trialDays` becomes 0.
     */
    val plans: List<PlanOffer> = root.getValue("plans").jsonArray.map { element ->
        val o = element.jsonObject
        // Skipping JsonNull matters because its content is the text "null", which would otherwise
        // come back as the string "null" instead of null.
        fun str(key: String): String? =
            o[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        // A trialDays that is null or non-numeric also yields 0, since intOrNull returns null for
        // it.
        PlanOffer(
            id = o.getValue("id").jsonPrimitive.content,
            displayName = o.getValue("displayName").jsonPrimitive.content,
            entitlement = str("entitlement"),
            productId = str("productId"),
            period = str("period"),
            priceMinorUnits = o["priceMinorUnits"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull,
            displayPrice = str("displayPrice"),
            trialDays = o["trialDays"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }
}
