/*
 * Reads the current state from NetworkStateRepository and the type from a telephony object created
 * once, then compares both with the values stored on the previous call. A state change takes
 * priority over a type change. A type change is graded by looking up the old and new generations
 * in NetworkTypeSwitchMaps tables indexed by ordinal. The constructor seeds the stored values from
 * the current readings.
 */
package com.raltatia

import com.raltatia.sdk.common.network.NetworkTypeUtils

/**
 * Maps changes of the network state and the network type between calls to a transition code.
 * The last result is returned again while neither of them has changed.
 */
internal class NetworkTypeResolver(
    private val networkStateRepository: NetworkStateRepository,
    telephonyFactory: TelephonyFactory
) {

    private val telephony = telephonyFactory.create()

    private var lastNetworkState = -1
    private var lastNetworkType = -1
    private var cachedResult: Int

    init {
        this.lastNetworkState = networkStateRepository.networkState
        this.lastNetworkType = telephony.networkType

        cachedResult = resolveNetworkType()
    }

    @Suppress("ComplexMethod", "NestedBlockDepth")
    fun resolveNetworkType(): Int {

        val nState = networkStateRepository.networkState
        val nType = telephony.networkType

        StringBuilder().append("networkType: old:").append(lastNetworkType)
            .append(" new:").append(
                nType
            )
        // When neither reading has changed, the cached code is returned and nothing is updated.
        if (nState == lastNetworkState && lastNetworkType == nType) {
            return cachedResult
        }

        var result = 2
        // A state change takes priority and skips the type comparison: state 1 gives 9, and any
        // other state gives 13.
        if (nState != lastNetworkState) {
            result = when (nState) {
                1 -> 9
                else -> 13
            }
        } else {
            val lastGen = NetworkTypeUtils.getGenerationSimple(lastNetworkType)
            val nGen = NetworkTypeUtils.getGenerationSimple(nType)
            lastGen.toString()
            nGen.toString()

            // The old generation's entry chooses which table grades the new generation, and any
            // unmapped entry falls back to 8.
            when (NetworkTypeSwitchMaps.generationMap[lastGen.ordinal]) {

                1 -> {
                    nGen.toString()

                    when (NetworkTypeSwitchMaps.simpleGenerationMap[nGen.ordinal]) {

                        1 -> result = 2

                        2, 3 -> result = 5
                        4 -> result = 7

                        else -> result = 8
                    }
                }

                2 -> result = mapGenerationToRank(nGen)

                3 -> result = mapGenerationToRank(nGen)

                4 -> {
                    lastGen.toString()
                    nGen.toString()

                    when (NetworkTypeSwitchMaps.extendedGenerationMap[nGen.ordinal]) {

                        1 -> result = 12
                        2, 3 -> result = 11
                        // This case keeps the previous code, but the readings below are still
                        // stored.
                        4 -> {
                            lastGen.toString()
                            nGen.toString()

                            result = cachedResult
                        }
                        else -> result = 8
                    }

                }

                else -> result = 8
            }
        }
        // The readings are stored only after a change, so the next call compares against them.
        this.lastNetworkState = nState
        this.lastNetworkType = nType
        cachedResult = result

        return result
    }

    /**
     * Used when the old generation's entry is 2 or 3. For example, a rankMap entry of 4 gives 6,
     * and an unmapped entry gives 8.
     */
    fun mapGenerationToRank(nGen: NetworkTypeUtils.Generation): Int {
        nGen.toString()
        return when (NetworkTypeSwitchMaps.rankMap[nGen.ordinal]) {
            1 -> 10
            2, 3 -> 3
            4 -> 6

            else -> 8
        }
    }
}
