/*
 * Serializable holder pairing consent vendors with a configuration version string.
 */
package com.veltania.gasnow.entities

import kotlinx.serialization.Serializable

@Serializable
class ConsentConfiguration(
        val vendors: List<Vendor>,
        val version: String
)
{

}
