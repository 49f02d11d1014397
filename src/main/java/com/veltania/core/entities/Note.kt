/*
 * Abstract base for note entities that implement the JSON entity interfaces and hold account,
 * dates, confirmation count, remark, closure flag and duration as mutable properties. Its
 * companion function masks an email address into a short account code.
 */
package com.veltania.core.entities

import android.text.TextUtils
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import java.util.Date

// ========================================================================================

abstract class Note() : EntityFromJson, EntityToJson {

	companion object {

		fun getAccountCodeFromEmail(email: String): String? {

			if (TextUtils.isEmpty(email))
				return null

			// Trailing empty pieces are dropped, so "@" alone yields no pieces and the function
			// returns null, while "ab@" yields only the local part and gives "ab@".
			val emailSplit = email.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

			var code: String? = null
			if (emailSplit.isNotEmpty()) {
				var s1 = emailSplit[0]
				// Each part is cut to two characters plus "...": local part "abcd" and domain
				// "xyz" give "ab...@xy...".
				if (s1.length > 2)
					s1 = s1.substring(0, 2) + "..."
				code = "$s1@"

				// Any text after a second "@" is ignored.
				if (emailSplit.size > 1) {
					var s2 = emailSplit[1]
					if (s2.length > 2)
						s2 = s2.substring(0, 2) + "..."
					code += s2
				}
			}
			return code
		}
	}

	// -----------------------------------------------------------------------------------

	/**
	 * AccountCode
	 */
	var accountCode: String? = null

	/**
	 * Data
	 */
	var date: Date? = null

	/**
	 * ConfirmAccountCode
	 */
	var confirmAccountCode: String? = null

	/**
	 * ConfirmDate
	 */
	var confirmDate: Date? = null

	/**
	 * ConfirmCount
	 */
	var confirmCount: UInt = 0u

	/**
	 * DataScad
	 */
	var expirationDate: Date? = null

	/**
	 * Remark
	 */
	var remark: String? = null

	/**
	 * PermanentlyClosed
	 */
	var isPermanentlyClosed: Boolean = false

	/**
	 * EstimatedDuration
	 */
	var estimatedDuration: Int = 0

	/**
	 * DurationType
	 */
	var durationType: DurationType = DurationType.NOT_DEFINED
}
// ========================================================================================
