/*
 * Two bare constants, with no data or methods of their own.
 */
package com.veltania.core.entities

/**
 * Work the map model runs over its pins: regroup them into clusters, or fit the region to them.
 */
enum class MapOperation {
    CLUSTERING,
    REGION
}
