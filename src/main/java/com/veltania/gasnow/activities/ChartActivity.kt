/*
 * Shows a landscape price-history chart for one station. The launching intent supplies the station
 * UUID, a JSON list of current fuel prices and the fuel type to chart; without a valid station id
 * the map screen is started as a fresh task instead. A lifecycle-bound coroutine shows a wait view
 * while PriceHistoryRequest.query runs, then passes the history, prices and fuel type to
 * ChartHelper.update. On failure it only hides the wait view and leaves the chart empty.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.github.mikephil.charting.charts.LineChart
import com.veltania.adnow.utilities.Helper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.requests.PriceHistoryRequest
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.ChartHelper
import com.veltania.gasnow.views.WaitView

import java.util.UUID

import kotlinx.coroutines.launch

class ChartActivity : AppCompatActivity() {

    private lateinit var _analytics: Analytics

    private fun closeChart(view: View) {
        finish()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.chart_activity)
        // Landscape is forced regardless of how the device is held.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        _analytics = Analytics(this, Analytics.Screen.CHART)

        // The safe cast gives null when the extra is missing or is not a UUID, which triggers the
        // fallback below.
        val stationId = intent.getSerializableExtra("id") as? UUID

        if (stationId == null) {
            val intent = Intent(this, MapActivity::class.java)
            // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the map
            // becomes the only screen in the task.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            return
        }

        val fuelPricesJson = intent.getStringExtra("fuel_prices")
        var fuelPrices = Helper.getList<FuelPrice>(fuelPricesJson, FuelPrice::class.java)

        // If Helper.getList returns null, an empty list is used so ChartHelper.update still gets a
        // non-null list and can draw the history alone.
        if (fuelPrices == null) {
            fuelPrices = emptyList()
        }

        // Callers must always pass chart_fuel_type as a FuelType; unlike the id, this is a hard
        // cast and throws otherwise.
        val chartFuelType = intent.getSerializableExtra("chart_fuel_type") as FuelType

        val closeButton = findViewById<View>(R.id.close_button)
        closeButton.setOnClickListener { view: View ->
            closeChart(view)
        }

        val chart: LineChart = findViewById(R.id.line_chart)
        // Empty no-data text keeps the chart blank while loading and after a failed request.
        chart.setNoDataText("")

        ChartHelper.initialize(chart, false)

        // lifecycleScope cancels the request if the activity is destroyed before it completes.
        lifecycleScope.launch {
            val waitView = WaitView(chart.parent as ViewGroup, false)
            waitView.setLoading(true)

            // runCatching turns any exception from the query into a failed Result instead of
            // letting it escape the coroutine.
            val result = runCatching {
                PriceHistoryRequest.query(stationId, false)
            }
            if (result.isSuccess) {
                waitView.setLoading(false)
                ChartHelper.update(
                    chart,
                    false,
                    result.getOrThrow(),
                    fuelPrices,
                    chartFuelType
                )
            }
            // On failure only the loading indicator is removed; the chart keeps its blank state.
            if (result.exceptionOrNull() != null) {
                waitView.setLoading(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        _analytics.setScreen(Analytics.Screen.CHART)
    }
}
