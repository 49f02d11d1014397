/*
 * Loads a banner view and, once one exists with no reload wanted, stops treating that adapter
 * position as loading and redraws the row.
 */
package com.veltania.gasnow.views

import com.veltania.gasnow.utilities.AdManager

internal class BannerRefreshTask(private val model: AdManager.BannerModel, private val adapter: GasStationRecyclerAdapter, private val position: Int): Runnable {
   override fun run() {
      model.loadView()
      if (model.view != null && !model.shouldReload) {
         adapter.loadingAdPositions.remove(position)
         adapter.notifyItemChanged(position)
      }
   }
}
