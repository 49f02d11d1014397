// Stand-in for the Raltatia SDK's kinds of registered broadcast receiver, which the first commit lacks.
package com.raltatia.sdk.data.receiver

enum class ReceiverType { SCREEN_STATE, POWER_STATE, NETWORK_STATE }
