/*
 * Builds a dialog showing whether the user gave ad consent and, from Android 10 on, whether
 * location is allowed all the time, with a button to change each. OK is enabled only when every
 * shown requirement is met; otherwise a "no thanks" button appears instead. Any button, or the
 * back key, closes the dialog and passes an index to the optional callback: 0 consent, 1
 * authorization, 2 no thanks, 3 OK.
 */
package com.veltania.gasnow.views

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.PrivacyManager
import com.veltania.gasnow.utilities.getActivity

class RemoveAdView(private val context: Context) {

    companion object {
        private val TAG = RemoveAdView::class.java.simpleName
    }

    private val dialogView = LayoutInflater.from(context).inflate(R.layout.remove_ad_view, null)

    fun show(callback: ((Int) -> Unit)? = null) {
        val dlgBuilder = AlertDialog.Builder(context, R.style.DialogTheme)
        dlgBuilder.setView(dialogView)
        val dialog = dlgBuilder.create()

        val consentText = dialogView.findViewById<TextView>(R.id.consent_text)
        val consentImage = dialogView.findViewById<ImageView>(R.id.consent_image)
        val consentButton = dialogView.findViewById<Button>(R.id.change_consent_button)

        val authLayout = dialogView.findViewById<ViewGroup>(R.id.authorization_layout)
        val authText = dialogView.findViewById<TextView>(R.id.authorization_text)
        val authImage = dialogView.findViewById<ImageView>(R.id.authorization_image)
        val authButton = dialogView.findViewById<Button>(R.id.change_authorization_button)

        // The consent change row is shown only while consent is missing.
        val hasConsent = PrivacyManager.instance.hasConsent(context)
        consentText.setText(if (hasConsent) R.string.accepted else R.string.refused)
        consentImage.setImageResource(if (hasConsent) R.drawable.ok else R.drawable.not_ok)
        (consentButton.parent as ViewGroup).visibility = if (hasConsent) View.GONE else View.VISIBLE

        val btnNoThanks = dialogView.findViewById<Button>(R.id.no_thanks_button)
        val spaceView = dialogView.findViewById<Space>(R.id.button_space)
        val btnOk = dialogView.findViewById<Button>(R.id.ok_button)
        // Background location permission exists from Android 10 (Q), so the authorization row is
        // shown only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            authLayout.visibility = View.VISIBLE
            val allTime = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            authText.setText(if (allTime) R.string.all_time else R.string.only_while_using_app)
            // At most one change row is visible: the authorization row appears only once consent
            // is given and location is not allowed all the time.
            authImage.setImageResource(if (allTime) R.drawable.ok else R.drawable.not_ok)
            (authButton.parent as ViewGroup).visibility =
                    if ((consentButton.parent as ViewGroup).visibility != View.VISIBLE && !allTime) View.VISIBLE else View.GONE
            // Example: consent given but location only while in use shows the authorization
            // button, keeps OK disabled and shows "no thanks".
            btnOk.isEnabled = hasConsent && allTime
        } else {
            btnOk.isEnabled = hasConsent
            authLayout.visibility = View.GONE
        }
        // A disabled OK is drawn half transparent, and "no thanks" plus its spacer take its place
        // as the way out.
        btnOk.alpha = if (btnOk.isEnabled) 1f else 0.5f
        btnNoThanks.visibility = if (!btnOk.isEnabled) View.VISIBLE else View.GONE
        spaceView.visibility = btnNoThanks.visibility
        // The array order sets the index passed to the callback, so reordering it changes what
        // callers receive.
        arrayOf(consentButton, authButton, btnNoThanks, btnOk).forEachIndexed { i, btn ->
            btn.setOnClickListener { onOptionClicked(dialog, i, callback, it) }
        }

        // Returns without showing the dialog when the activity behind the context is finishing or
        // destroyed.
        context.getActivity()?.let {
            if (it.isFinishing || it.isDestroyed) {
                return
            }
        }
        dialog.setCanceledOnTouchOutside(false)
        // Closing with back is handled like "no thanks".
        dialog.setOnCancelListener { onOptionClicked(dialog, 2, callback, dialogView) }
        dialog.show()
    }

    private fun onOptionClicked(dialog: AlertDialog, index: Int, callback: ((Int) -> Unit)?, view: View) {
        dialog.dismiss()
        (dialogView.parent as ViewGroup).removeView(dialogView)
        callback?.invoke(index)
    }
}
