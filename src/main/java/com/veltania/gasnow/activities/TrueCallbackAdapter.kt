/*
 * Adapts a Boolean callback to an Int listener, reporting true for every value received.
 */
package com.veltania.gasnow.activities

private class TrueCallbackAdapter(private val callback: (Boolean) -> Unit): (Int) -> Unit {

    override fun invoke(value: Int) {
        onResultTrue(value)
    }

    private fun onResultTrue(value: Int) {
        callback.invoke(true)
    }
}
