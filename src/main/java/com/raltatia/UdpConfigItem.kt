/*
 * Settings for one UDP test: ports, packet count and sizes, send rate, name and target url.
 */
package com.raltatia

data class UdpConfigItem(
    val echoFactor: Int,
    val localPort: Int,
    val numberPacketsToSend: Int,
    val packetHeaderSizeBytes: Int,
    val payloadLengthBytes: Int,
    val remotePort: Int,
    val targetSendRateKbps: Int,
    val testName: String,
    val url: String
)
