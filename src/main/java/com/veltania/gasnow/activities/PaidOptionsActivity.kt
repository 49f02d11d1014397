/*
 * Lets the user buy a premium unlock and shows its yearly price and the current expiration date.
 * onCreate installs onUpdate and onMessage callbacks on the shared PurchaseManager.instance. These
 * switch to the UI thread to refresh the expiration text or show a MessageView, and onDestroy
 * clears both. loadPrice keeps the unlock button disabled until queryProducts delivers product
 * details, and the button then starts the purchase through buy(this). As in the other screens,
 * only the close button sets a result code.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veltania.adnow.AnalyticsSettings
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.PurchaseManager
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.WaitView
import java.text.DateFormat
import java.util.Locale

@Suppress("PropertyName")
class PaidOptionsActivity : AppCompatActivity() {

    companion object {

        private val TAG = PaidOptionsActivity::class.java.simpleName
    }

    private lateinit var _analytics: Analytics

    private fun onBackButtonClicked(view: View?) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun onCloseButtonClicked(view: View?) {
        // The result code is set before finish so the caller receives it; back navigation leaves
        // the default result.
        this.setResult(Consts.PAID_OPTIONS_RESULT_CODE)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun loadPrice(priceTextView: TextView, unlockButton: Button) {
        // Set initial UI state
        priceTextView.text = null
        // The button starts disabled and half transparent, so a purchase cannot begin before a
        // price has been shown.
        unlockButton.isEnabled = false
        unlockButton.alpha = 0.5f

        // Query for product details
        val wait = WaitView(this.findViewById(R.id.view_layout), false)
        wait.loading = true

        // queryProducts returns a Boolean at once and delivers the details later through this
        // callback, which is moved to the UI thread before any view is touched.
        val result = PurchaseManager.instance.queryProducts { productDetails ->
            this@PaidOptionsActivity.runOnUiThread {
                // The overlay clears whenever the callback runs; if productDetails is null, the
                // price stays empty and the button stays disabled.
                wait.loading = false

                // Update text views with product details
                productDetails?.let {
                    // The product's price string is inserted into the price_for_one_year text.
                    priceTextView.text = CoreHelper.getString(R.string.price_for_one_year, productDetails.price)

                    // Enable unlock button
                    unlockButton.isEnabled = true
                    unlockButton.alpha = 1.0f
                }
            }
        }

        // When the query is accepted, the expiration text is filled right away; otherwise the user
        // is sent to a fresh MapActivity task that replaces the current back stack.
        if (result) {
            this.updateExpirationText()
        }
        else {
            val intent = Intent(this, MapActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            startActivity(intent)
        }
    }

    private fun updateExpirationText() {
        val expirationTextView = this.findViewById<TextView>(R.id.expiration_text)

        // The line is shown only when premium is active and an expiration date is known; a premium
        // state without a date and a non-premium state both hide it.
        if (AnalyticsSettings.isPremiumVersion) {
            AnalyticsSettings.premiumVersionExpirationDate?.let { premiumVersionExpirationDate ->
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                expirationTextView.text =
                    this.resources.getString(R.string.features_expiration, dateFormat.format(premiumVersionExpirationDate))
                expirationTextView.visibility = View.VISIBLE
            }
            ?:run {
                expirationTextView.visibility = View.GONE
            }
        }
        else {
            expirationTextView.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        CoreHelper.setFullScreen(this.getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paid_options_activity)

        this._analytics = Analytics(this, Analytics.Screen.PAID_OPTIONS)

        this.findViewById<View>(R.id.back_button).setOnClickListener { this.onBackButtonClicked(it) }
        this.findViewById<View>(R.id.close_button).setOnClickListener { this.onCloseButtonClicked(it) }

        val priceTextView = this.findViewById<TextView>(R.id.price_text)
        val unlockButton = this.findViewById<Button>(R.id.unlock_button)

        // Each onUpdate from PurchaseManager re-reads the premium state into the expiration text,
        // so the date changes without reopening the screen.
        PurchaseManager.instance.onUpdate = {
            this.runOnUiThread {
                this.updateExpirationText()
            }
        }

        PurchaseManager.instance.onMessage = { message ->
            this.runOnUiThread {
                MessageView(this).show(message)
            }
        }

        unlockButton.setOnClickListener { this.onUnlockButtonClicked(it) }

        this.loadPrice(priceTextView, unlockButton)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The callbacks live on a shared instance and hold this activity, so they are cleared
        // here. Because they are shared, this also removes callbacks installed later by any other
        // screen.
        PurchaseManager.instance.onUpdate = null
        PurchaseManager.instance.onMessage = null
    }

    override fun onResume() {
        super.onResume()

        this._analytics.screen = Analytics.Screen.PAID_OPTIONS
    }

    //region User Interface

    private fun onUnlockButtonClicked(view: View?) {
        // This call does not hand back the outcome; changes reach this screen through the onUpdate
        // and onMessage callbacks installed in onCreate.
        PurchaseManager.instance.buy(this)
    }

    //endregion
}
