/*
 * Serializable country record; the three-letter code, dial code and date format use snake_case
 * JSON names, two with defaults.
 */
package com.veltania.gasnow.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Country(val name: String, val code: String, @SerialName("code_3") val codeIso3: String = "", @SerialName("dial_code") var dialCode: String, @SerialName("date_format") var dateFormat: String = "yyyy-MM-dd")
