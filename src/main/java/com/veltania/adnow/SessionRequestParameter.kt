/*
 * Holds the inputs for a session request: a UUID identifier, a mutable list of sessions, and two
 * flags asking for small ads, big ads, or both.
 */
package com.veltania.adnow

import com.veltania.adnow.entities.Session
import java.util.ArrayList
import java.util.UUID

class SessionRequestParameter {
    var identifier: UUID
    var sessions: ArrayList<Session>
    var requestSmallAds: Boolean
    var requestBigAds: Boolean

    constructor(identifier: UUID, sessions: ArrayList<Session>, requestSmallAds: Boolean, requestBigAds: Boolean) {
        this.identifier = identifier
        this.sessions = sessions
        this.requestSmallAds = requestSmallAds
        this.requestBigAds = requestBigAds
    }
}
