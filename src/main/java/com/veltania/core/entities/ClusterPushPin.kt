/*
 * Groups item push pins that fall together on the map into one cluster pin, starting from an
 * origin pin. The bounds of all members are cached, and each add or remove drops that cache. The
 * map location is the center of those bounds; it is cached on first read and never reset, so it
 * keeps that first center. Equality and hash use size, map location, origin and closest pin, not
 * the member list itself.
 */
package com.veltania.core.entities

import android.graphics.Point
import android.location.Location
import com.google.android.gms.maps.model.LatLngBounds
import com.veltania.core.utilities.CoreHelper
import java.util.UUID

class ClusterPushPin(pushPin: ItemPushPin): PushPinBase() {
    /**
     * The live internal list, so later add or remove calls show through it.
     */
    val pushPins: MutableList<ItemPushPin> = mutableListOf()
    private var boundsCache: LatLngBounds? = null
    private var mapLocation: Location? = null
    /**
     * The id is created on first read and then stays the same for this cluster.
     */
    private val lazyId = lazy { UUID.randomUUID() }
    val id: UUID
        get() = lazyId.value
    val origin: ItemPushPin = pushPin
    var closestPushPin: ItemPushPin? = null
    var mapPoint: Point? = null

    init {
        this.pushPins.add(pushPin)
    }

    fun add(pushPin: ItemPushPin) {
        this.boundsCache = null
        this.pushPins.add(pushPin)
    }

    override fun getMapLocation(): Location {
        if (this.mapLocation == null)
            this.mapLocation = CoreHelper.getLocation(this.bounds.center)
        return this.mapLocation!!
    }

    fun size() = this.pushPins.size

    fun remove(pushPin: ItemPushPin) {
        this.boundsCache = null
        this.pushPins.remove(pushPin)
    }

    val bounds: LatLngBounds
        get() {
            if (this.boundsCache == null)
                this.boundsCache = CoreHelper.getBounds(this.pushPins)
            return this.boundsCache!!
        }

    override fun equals(other: Any?): Boolean {
        if (other !is ClusterPushPin)
            return false
        return this.size() == other.size() &&
                CoreHelper.equals(this.getMapLocation(), other.getMapLocation()) &&
                this.origin == other.origin &&
                CoreHelper.objectEquals(this.closestPushPin, other.closestPushPin)
    }

    override fun hashCode(): Int {
        val mapLocation = getMapLocation()
        // Size and origin hash are xor-ed with both coordinates as their raw double bits, and the
        // 64-bit result is cut to its low 32 bits.
        var ret = this.size().toLong() xor mapLocation.latitude.toBits() xor mapLocation.longitude.toBits() xor this.origin.hashCode().toLong()
        if (this.closestPushPin != null)
            ret = ret xor this.closestPushPin.hashCode().toLong()
        return ret.toInt()
    }
}
