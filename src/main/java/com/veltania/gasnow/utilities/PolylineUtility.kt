/*
 * Decodes encoded polyline strings into LatLng lists cut by distance travelled, optionally with
 * their bounding box, and encodes Location lists back into that string format. The constructor
 * does all the decoding, filling segmentPolylines with one SegmentList per string and regionBounds
 * when asked. encode in the companion object works without an instance.
 */
package com.veltania.gasnow.utilities

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import kotlin.math.roundToInt

class PolylineUtility(encodedStrings: Array<String>, distances: Array<Int>, processRegion: Boolean) {
    class SegmentList(initialCapacity: Int): ArrayList<CoordinateList>(initialCapacity)
    class CoordinateList(initialCapacity: Int): ArrayList<com.google.android.gms.maps.model.LatLng>(initialCapacity)

    val segmentPolylines = ArrayList<SegmentList>()
    var regionBounds: LatLngBounds? = null

    init {
        val builder = if (processRegion) LatLngBounds.Builder() else null
        try {
            // Decodes each encoded polyline, cutting it into segments of about a tenth of its distance
            encodedStrings.withIndex().forEach {
                val encoded = it.value
                val distance = distances[it.index]
                val segmentList = SegmentList(10)
                val len = encoded.length
                // Capacity hint only: a 400-character string gives 20 slots, and short strings get
                // at least 8.
                val coordinateInterval = (len / 20).coerceAtLeast(8)
                var coordinateList = CoordinateList(coordinateInterval)
                var lastLatLng: LatLng? = null
                var index = 0
                var lat = 0
                var lng = 0
                var intervalDistance = 0
                while (index < len) {
                    var result = 0
                    var shift = 0
                    var b: Int
                    do {
                        // Each character carries 5 payload bits after subtracting 63; bit 0x20
                        // means another chunk follows, lowest bits first.
                        b = encoded[index++].code - 63
                        result = result or (b and 0x1f shl shift)
                        shift += 5
                    } while (b >= 0x20)
                    // The low bit is the sign: odd results are negative and are restored by
                    // inverting the halved value.
                    val dLat = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                    lat += dLat
                    result = 0
                    shift = 0
                    do {
                        b = encoded[index++].code - 63
                        result = result or (b and 0x1f shl shift)
                        shift += 5
                    } while (b >= 0x20)
                    val dLng = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                    lng += dLng
                    val latLng = LatLng(lat / 1E5, lng / 1E5)
                    lastLatLng?.let {
                        // Each point is added one step late, once the next point is known, so that
                        // the hop between them can be measured.
                        coordinateList.add(it)
                        intervalDistance += SphericalUtil.computeDistanceBetween(it, latLng).toInt()
                        // With a distance of 5000, a list closes once its summed hops, each
                        // truncated to whole meters, exceed 500.
                        if (intervalDistance > (distance / 10)) {
                            segmentList.add(coordinateList)
                            coordinateList = CoordinateList(coordinateInterval)
                            // The boundary point also opens the next list, so consecutive segments
                            // join without a gap.
                            coordinateList.add(it)
                            intervalDistance = 0
                        }
                    }
                    builder?.include(latLng)
                    lastLatLng = latLng
                }
                // Adds the final point, which the loop never added, and closes the last list.
                lastLatLng?.let {
                    coordinateList.add(it)
                    segmentList.add(coordinateList)
                }
                segmentPolylines.add(segmentList)
            }
        } catch (exception: Exception) { }
        // Bounds are built only when the first polyline has at least one point, because
        // LatLngBounds.Builder.build throws when it holds no points.
        regionBounds = if ((segmentPolylines.firstOrNull()?.size ?: 0) > 0) builder?.build() else null
    }

    companion object {
        // Encodes the locations in Google's encoded polyline format
        fun encode(locations: List<Location>): String {
            val str = StringBuilder()

            var prevLatitude = 0.0
            var prevLongitude = 0.0

            locations.forEach { location ->
                var num: Int = (location.latitude - prevLatitude).times(100000).roundToInt()
                // Doubling frees the low bit for the sign, and negatives are inverted, so -1
                // becomes 1 and 1 becomes 2.
                num = (if (num < 0) (num shl 1).inv() else num.shl(1))

                // Emits 5-bit chunks, lowest first, each flagged with 0x20 while more remain; a
                // delta of 40 becomes 80, written as 'o' then 'A'.
                while (num >= 0x20) {
                    val nextVal = (0x20 or num.and(0x1F)) + 63
                    str.append(Character.toChars(nextVal))
                    num = num.shr(5)
                }

                num += 63

                str.append(Character.toChars(num))

                num = (location.longitude - prevLongitude).times(100000).roundToInt()
                num = (if (num < 0) (num shl 1).inv() else num.shl(1))

                while (num >= 0x20) {
                    val nextVal = (0x20 or num.and(0x1F)) + 63
                    str.append(Character.toChars(nextVal))
                    num = num.shr(5)
                }

                num += 63

                str.append(Character.toChars(num))

                prevLatitude = location.latitude
                prevLongitude = location.longitude
            }

            return str.toString()
        }
    }
}
