/*
 * Records at most one BroadcastReceiver per ReceiverType, registering a type again replaces the
 * earlier one. Every method locks on the map. It only stores references and does not register
 * anything with the system.
 */
package com.raltatia

import android.content.BroadcastReceiver
import com.raltatia.sdk.data.receiver.ReceiverType
import java.util.HashMap

class ReceiverRegistry : ReceiverRegistryApi {

    val receivers: HashMap<ReceiverType, BroadcastReceiver> = HashMap()

    override fun registerReceiver(receiverType: ReceiverType, broadcastReceiver: BroadcastReceiver) {
        synchronized(receivers) {
            receivers[receiverType] = broadcastReceiver
        }
    }

    override fun unregisterReceiver(receiverType: ReceiverType) {
        synchronized(receivers){
            // Removing a type with no entry does nothing.
            receivers.remove(receiverType)
        }
    }

    override fun getReceiver(receiverType: ReceiverType): BroadcastReceiver?  {
        synchronized(receivers){

            return receivers[receiverType]
        }
    }
}
