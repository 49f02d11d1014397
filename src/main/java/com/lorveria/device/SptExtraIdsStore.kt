/*
 * Saves SPTExtraIds as JSON in shared preferences under one key. Loading returns a new empty
 * instance when nothing is stored, so the result is never null.
 */
package com.lorveria.device

import android.content.Context
import com.lorveria.helper.SharedPrefHelper
import com.lorveria.toolbox.SPTExtraIds

object SptExtraIdsStore {

  private const val SPT_ID_KEY = "SPT_EXTRA_IDS"

  @JvmStatic
  fun saveExtraIds(context: Context, ids: SPTExtraIds) =
      SharedPrefHelper.storeObjectAsJson(context, SPT_ID_KEY, ids)

  @JvmStatic
  fun loadExtraIds(context: Context): SPTExtraIds {
    return SharedPrefHelper.getObject(context, SPT_ID_KEY, SPTExtraIds::class.java) ?: SPTExtraIds()
  }
}
