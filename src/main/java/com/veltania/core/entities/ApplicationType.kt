/*
 * Numbers each application type through getValue(), which returns its position in the declaration.
 * Reordering or inserting constants therefore changes the numbers sent to servers and the image
 * names built from them.
 */
package com.veltania.core.entities

import com.veltania.adnow.entities.EnumValue

/**
 * The applications the servers know. The value is sent in request headers and picks the
 * application's image on the resource server.
 */
enum class ApplicationType: EnumValue<ApplicationType> {
    NOT_DEFINED,
    GAS_NOW,
    PARKING,
    CHARGING;

    override fun getValues(): Array<ApplicationType> {
        return values()
    }

    override fun getValue(): Int {
        return ordinal
    }
}
