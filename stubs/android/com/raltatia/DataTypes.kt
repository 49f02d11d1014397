// Stand-ins for Raltatia SDK types that the first commit's data and helper classes name and that the
// first commit lacks: plain interfaces and value holders with only the members those classes use.
package com.raltatia

/** Downloads a test file; the first commit's URL filters take one. */
interface Downloader

/** Maps the video test configuration items from and to the stored form. */
interface VideoConfigItemMapper

interface InnerTubeConfigMapper

interface AdaptiveConfigMapper

/** Settings of the video test's InnerTube requests. */
class InnerTubeConfig

/** Settings of the video test's adaptive streaming. */
class AdaptiveConfig

/** A stored configuration value. */
class Config2(val value: String?)

/** When a job runs. */
class JobSchedule(val intervalMs: Long)

interface KeyValueRepository {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}

interface ConsentStore {
    fun isGdprConsentGiven(): Boolean
    fun setGdprConsentGiven(given: Boolean)
}

interface VideoConfigListener {
    fun onVideoConfigItem(videoConfigItem: VideoConfigItem)
}

interface JobTaskMapper {
    fun serializeList(input: Any): Any
    fun deserializeList(jsonArray: Any): Any
}

interface ParamsConverter {
    fun convert(item: Any): Any
}

class UdpTestConfig(
    val echoFactor: Double,
    val events: String?,
    val host: String?,
    val ip: String?,
    val networkChanged: Boolean,
    val packetsSent: Int,
    val payloadSize: Int,
    val receivedTimes: String?,
    val sentTimes: String?,
    val targetSendKbps: Int,
    val testName: String
)

interface ReceiverRegistryApi {
    fun registerReceiver(receiverType: com.raltatia.sdk.data.receiver.ReceiverType, broadcastReceiver: android.content.BroadcastReceiver)
    fun unregisterReceiver(receiverType: com.raltatia.sdk.data.receiver.ReceiverType)
    fun getReceiver(receiverType: com.raltatia.sdk.data.receiver.ReceiverType): android.content.BroadcastReceiver?
}

/** The stored settings as read at one moment. */
class ConfigSnapshot(val values: Map<String, Config2>)

/** Which networks a measurement may use. */
enum class NetworkPolicy { ANY, WIFI_ONLY }
