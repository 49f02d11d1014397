// Stand-in for the AATKit SDK's list of native features an MRAID creative may use, which the first commit lacks.
package com.taltator.addapptr.mraid.internal

object MRAIDNativeFeatureManager {
    enum class Feature { CALENDAR, INLINE_VIDEO, SMS, STORE_PICTURE, TEL }
}
