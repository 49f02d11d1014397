/*
 * Saves the latest public IP and a serialized history in a key-value store, resolves the public
 * address from the configured IP setting, and reports local interface addresses as JSON.
 * savePublicIp writes the single-address keys and then rebuilds the history from the stored string
 * through PublicIpsSerializer. clearPublicIps removes all three keys. The lookups absorb failures
 * and return null or whatever was collected before the error.
 */
package com.raltatia

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PublicIpRepositoryImpl(
    private val configRepository: SettingsStore,
    private val deviceIpResolver: DeviceIpResolver,
    private val keyValueRepository: KeyValueRepository
) : PublicIpRepository {

    override fun savePublicIp(publicIp: PublicIp) {
        keyValueRepository.putString("last_public_ip", publicIp.address)
        keyValueRepository.putLong("last_public_ip_time", publicIp.time)

        // The new entry is merged into the stored history, which is "{}" when nothing has been
        // saved yet.
        val json =
            PublicIpsSerializer.serialize(
                getLastPublicIps(),
                publicIp.id,
                publicIp.address,
                publicIp.time,
                publicIp.source
            )

        keyValueRepository.putString("last_public_ips", json.toString())
    }

    /**
     * Any exception from the config snapshot or from resolution is turned into null.
     */
    override fun getPublicIpAddress(): String? =
        try {
            deviceIpResolver.resolve(
                configRepository.getSnapshot().config.ipAddress
            )
        } catch (e: Exception) {
            null
        }

    override fun getLocalIpAddresses(): String? {
        val interfaces = ArrayList<NetworkInterfaceInfo>()
        try {
            // An exception during enumeration ends it, and the interfaces gathered up to that
            // point are still reported.
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                val displayName = networkInterface.displayName
                val inetAddresses = networkInterface.inetAddresses
                val addresses = ArrayList<IpAddressInfo>()
                while (inetAddresses.hasMoreElements()) {
                    val address = inetAddresses.nextElement()
                    address.toString()
                    // Loopback addresses are skipped, and addresses that are neither IPv4 nor IPv6
                    // are ignored.
                    if (!address.isLoopbackAddress) {
                        if (address is Inet6Address) {
                            // IPv6 host addresses carry the interface as a "%name" scope suffix
                            val hostAddress = address.hostAddress.replace("%$displayName", "")
                            addresses.add(IpAddressInfo(hostAddress, true))
                            continue
                        }
                        if (address is Inet4Address) {
                            addresses.add(IpAddressInfo(address.hostAddress, false))
                        }
                    }
                }
                // Interfaces with no usable address are left out of the output.
                if (addresses.isNotEmpty()) {
                    interfaces.add(NetworkInterfaceInfo(displayName, addresses))
                }
            }
        } catch (e: Exception) {
        }

        val array = JSONArray()
        for (info in interfaces) {
            val json = JSONObject()
            try {
                // The keys are fixed per family, so if an interface has two IPv4 addresses only
                // the last mapped one is kept under "ipv4".
                val addressesJson = JSONObject()
                for (ip in info.addresses) {
                    if (ip.isIpv6) {
                        addressesJson.put("ipv6", deviceIpResolver.ipv6Mapper.map(ip.address))
                        continue
                    }
                    addressesJson.put("ipv4", deviceIpResolver.ipv4Mapper.map(ip.address))
                }
                // Each array element is an object keyed by interface name, such as
                // [{"name":{"ipv4":…,"ipv6":…}}]. After a JSONException the element stays empty.
                json.put(info.name, addressesJson)
            } catch (e: JSONException) {
            }
            array.put(json)
        }
        // When no interface qualifies, the result is "[]" rather than null.
        return array.toString()
    }

    override fun clearPublicIps() {
        keyValueRepository.remove("last_public_ip")
        keyValueRepository.remove("last_public_ip_time")
        keyValueRepository.remove("last_public_ips")
    }

    /**
     * Returns "{}" when no history has been stored.
     */
    fun getLastPublicIps(): String = keyValueRepository
        .getString(
            "last_public_ips",
            "{}"
        )
}
