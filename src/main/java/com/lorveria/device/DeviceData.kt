/*
 * Holds the device identifiers, but toJson serializes only the extra ids, not gaid, sptid or
 * uuidV.
 */
package com.lorveria.device

import com.lorveria.toolbox.SPTExtraIds
import org.json.JSONObject

data class DeviceData(
  var gaid: String? = null,
  var sptid: String? = null,
  var uuidV: String = UUID_DEFAULT,
  var extraIds: SPTExtraIds? = null
) {

  fun toJson(): JSONObject = DeviceDataUtils.extraIdsToJson(extraIds)

  companion object {
    const val UUID_DEFAULT = "00000000-0000-0000-0000-000000000000"
  }
}
