// Stand-in for the Raltatia SDK's callback of a forget request, which the first commit lacks.
package com.raltatia.sdk.data.rtbf

interface OnForgetResettableIdListener {
    fun onForgetResettableId(forgetResettableId: Boolean)
}
