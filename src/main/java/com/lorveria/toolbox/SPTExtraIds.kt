package com.lorveria.toolbox

import androidx.annotation.Keep

/**
 * Holder for optional extra identifiers: email, email hash, phone number and ID5 universal id.
 */
@Keep
data class SPTExtraIds(
    var email: String? = null,
    var emailHash: String? = null,
    var phone: String? = null,
    var id5UniversalID: String? = null
)
