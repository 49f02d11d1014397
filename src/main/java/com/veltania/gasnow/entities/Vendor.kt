/*
 * Holds one vendor record for kotlinx serialization, where every property has a default so input
 * may omit any key.
 */
package com.veltania.gasnow.entities

import kotlinx.serialization.Serializable

/**
 * A missing id decodes as -1, missing text and lists as empty, and isDisabled as false.
 */
@Serializable class Vendor(
    val id: Int = -1,
    val name: String = "",
    val policyUrl: String = "",
    val purposeIds: List<Int> = emptyList(),
    val featureIds: List<Int> = emptyList(),
    val isDisabled: Boolean = false,
)
