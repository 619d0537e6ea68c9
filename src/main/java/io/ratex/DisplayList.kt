/*
 * Bundles display items with overall width, height and depth, serializable together.
 */
package io.ratex

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder and decoder for this class.
 */
@Serializable
public data class DisplayList(
    val width: Double,
    val height: Double,
    val depth: Double,
    val items: List<DisplayItem>,
)
