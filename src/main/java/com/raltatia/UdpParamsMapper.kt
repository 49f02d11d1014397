/*
 * Turns a UdpTestConfig into a string-keyed map of UDP_ parameters. The argument is cast
 * unchecked, so any other type throws ClassCastException. Nullable fields are left out rather than
 * stored as null.
 */
package com.raltatia

import kotlin.math.roundToLong

class UdpParamsMapper : ParamsConverter {

    override fun convert(item: Any): Any {
        val udpTestConfig = item as UdpTestConfig
        return HashMap<String, Any>().apply {
            // roundToLong rounds halves up, so 2.5 becomes 3, and it throws on NaN.
            put("UDP_ECHO_FACTOR", udpTestConfig.echoFactor.roundToLong())
            udpTestConfig.events?.also { put("UDP_EVENTS", it) }
            udpTestConfig.host?.also { put("UDP_HOST", it) }
            udpTestConfig.ip?.also { put("UDP_IP", it) }
            // The boolean is stored as 1 or 0, not as true or false.
            put("UDP_NETWORK_CHANGED", if (udpTestConfig.networkChanged) 1 else 0)
            put("UDP_PACKETS_SENT", udpTestConfig.packetsSent)
            put("UDP_PAYLOAD_SIZE", udpTestConfig.payloadSize)
            udpTestConfig.receivedTimes?.also { put("UDP_RECEIVED_TIMES", it) }
            udpTestConfig.sentTimes?.also { put("UDP_SENT_TIMES", it) }
            put("UDP_TARGET_SEND_KBPS", udpTestConfig.targetSendKbps)
            put("UDP_TEST_NAME", udpTestConfig.testName)
        }
    }
}
