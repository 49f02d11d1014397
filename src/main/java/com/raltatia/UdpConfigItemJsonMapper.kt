/*
 * Converts lists of UDP test settings to and from org.json arrays using fixed snake_case keys. The
 * list methods take and return Any, cast it to the expected list or array, and convert each
 * element through toJsonObject or fromJsonObject. A JSONException is logged and replaced with an
 * empty result instead of being thrown.
 */
package com.raltatia

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UdpConfigItemJsonMapper(
    val crashReporter: ErrorLogger
) : JobTaskMapper {
    override fun serializeList(input: Any): Any {
        return try {
            // The cast is unchecked, and only JSONException is caught below, so input that is not
            // a List throws ClassCastException to the caller.
            val data = input as List<UdpConfigItem>
            JSONArray().apply {
                data.forEach {
                    put(toJsonObject(it))
                }
            }
        } catch (e: JSONException) {
            crashReporter.logThrowable(e)
            JSONArray()
        }
    }

    override fun deserializeList(jsonArray: Any): Any {
        return try {
            val data = jsonArray as JSONArray
            val result = mutableListOf<UdpConfigItem>()
            // If one element is missing a key, the whole loop stops, so the result is an empty
            // list rather than a partial one.
            for (index in 0 until data.length()) {
                val jsonConfig = data.getJSONObject(index)
                result.add(fromJsonObject(jsonConfig))
            }
            result
        } catch (e: JSONException) {
            crashReporter.logThrowable(e)
            listOf<UdpConfigItem>()
        }
    }

    fun fromJsonObject(jsonObject: JSONObject): UdpConfigItem {
        return with(jsonObject) {
            // getInt and getString throw JSONException for a missing key or a value that cannot be
            // converted; getInt also accepts numeric strings, so "5" becomes 5.
            val echoFactor = getInt("echo_factor")
            val localPort = getInt("local_port")
            val numberPacketsToSend = getInt("number_packets_to_send")
            val packetHeaderSizeBytes = getInt("packet_header_size_bytes")
            val payloadLengthBytes = getInt("payload_length_bytes")
            val remotePort = getInt("remote_port")
            val targetSendRateKbps = getInt("target_send_rate_kbps")
            val testName = getString("test_name")
            val url = getString("url")

            UdpConfigItem(
                echoFactor = echoFactor,
                localPort = localPort,
                numberPacketsToSend = numberPacketsToSend,
                packetHeaderSizeBytes = packetHeaderSizeBytes,
                payloadLengthBytes = payloadLengthBytes,
                remotePort = remotePort,
                targetSendRateKbps = targetSendRateKbps,
                testName = testName,
                url = url

            )
        }
    }

    fun toJsonObject(jobTask: UdpConfigItem): JSONObject {
        // These keys match the ones fromJsonObject reads, so calling toJsonObject and then
        // fromJsonObject rebuilds an equal item.
        return JSONObject().apply {
            put("echo_factor", jobTask.echoFactor)
            put("local_port", jobTask.localPort)
            put("number_packets_to_send", jobTask.numberPacketsToSend)
            put("packet_header_size_bytes", jobTask.packetHeaderSizeBytes)
            put("payload_length_bytes", jobTask.payloadLengthBytes)
            put("remote_port", jobTask.remotePort)
            put("target_send_rate_kbps", jobTask.targetSendRateKbps)
            put("test_name", jobTask.testName)
            put("url", jobTask.url)

        }
    }
}
