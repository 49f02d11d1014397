/*
 * Shows a dialog for picking an alias, with two modes chosen per call to show. With no alias yet,
 * each edit asks Listener.isAvailable, shows a spinner while answers are outstanding, and lets the
 * confirm button pass the accepted alias to Listener.save. With an existing alias, the field is
 * read-only and confirm stays disabled. One inflated dialogView, its layout listener and the alias
 * state live across calls, so every closing path removes the listener and detaches the view before
 * the next show attaches it again.
 */
package com.veltania.gasnow.views

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R

class AliasView(private val context: Context) {
    companion object {
        private val TAG = AliasView::class.java.simpleName
    }

    /**
     * Inflated once with no parent and reused by every show; a view can have only one parent, so
     * each close path must detach it.
     */
    private val dialogView: View = LayoutInflater.from(context).inflate(R.layout.alias_view, null)

    /**
     * Lays the bottom row out side by side in landscape and stacked in portrait; any other
     * orientation value leaves it unchanged.
     */
    private fun refreshOrientation() {
        val linearLayout = dialogView.findViewById<LinearLayout>(R.id.bottom_layout)
        when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                linearLayout.orientation = LinearLayout.HORIZONTAL
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                linearLayout.orientation = LinearLayout.VERTICAL
            }
        }
    }

    /**
     * Kept as one instance because removeOnGlobalLayoutListener needs the same reference that was
     * added.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { refreshOrientation() }
    /**
     * Text that a check reported available and that still matched the field; set to null when such
     * a check says unavailable. Confirm does nothing while this is null.
     */
    internal var currentAlias: String? = null
    /**
     * Remembered so a later show removes the old watcher first; otherwise each keystroke would
     * start one check per added watcher.
     */
    private var aliasWatcher: TextWatcher? = null
    /**
     * Count of isAvailable requests whose callback has not come back yet; the spinner runs while
     * it is above zero.
     */
    internal var pendingChecks = 0

    fun show(alias: String?, listener: Listener) {
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        builder.setView(dialogView)

        val dialog = builder.create()

        dialogView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        dialogView.findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            dialog.dismiss()
            dialogView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            val mParent = dialogView.parent as? ViewGroup
            mParent?.removeView(dialogView)
        }
        val warningText = dialogView.findViewById<TextView>(R.id.warning_text)
        val animation = AnimationUtils.loadAnimation(context, R.anim.rotate)
        val aliasEdit = dialogView.findViewById<EditText>(R.id.alias_edit)
        val countText = dialogView.findViewById<TextView>(R.id.count_text)
        val errorText = dialogView.findViewById<TextView>(R.id.error_text)
        val spinImage = dialogView.findViewById<ImageView>(R.id.spin_image)
        val confirmButton = dialogView.findViewById<Button>(R.id.confirm_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        // Reset on each show, since the view and its visibility states carry over from earlier
        // dialogs.
        countText.visibility = View.GONE
        errorText.visibility = View.GONE
        spinImage.visibility = View.GONE

        aliasEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                warningText.visibility = View.GONE
            }
        }

        if (alias.isNullOrBlank()) {
            aliasWatcher?.let { aliasEdit.removeTextChangedListener(it) }
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Each edit disables confirm until a check for this exact text comes back
                    // available.
                    confirmButton.isEnabled = false
                    confirmButton.alpha = 0.5f
                    errorText.visibility = View.GONE
                    val testedAlias = s.toString()
                    // For example, "abc" shows "3/10"; the length is only displayed here, not
                    // limited.
                    countText.text = "${s.length}/10"
                    countText.visibility = View.VISIBLE
                    // One-character or empty text, such as "a", stops here, so no request is sent
                    // and confirm stays disabled.
                    if (testedAlias.length < 2) return

                    // Only the first outstanding request starts the spinner. Typing "ab" then
                    // "abc" quickly makes the count 2, and the spinner stops only when both
                    // callbacks have brought it back to 0.
                    if (pendingChecks <= 0) {
                        spinImage.visibility = View.VISIBLE
                        spinImage.startAnimation(animation)
                    }
                    pendingChecks++
                    listener.isAvailable(testedAlias) { available ->
                        pendingChecks--
                        if (pendingChecks <= 0) {
                            spinImage.visibility = View.GONE
                            spinImage.clearAnimation()
                        }
                        // Only apply result if user hasn't changed text meanwhile
                        if (testedAlias == aliasEdit.text.toString()) {
                            if (available) {
                                confirmButton.isEnabled = true
                                confirmButton.alpha = 1f
                                errorText.visibility = View.GONE
                                currentAlias = testedAlias
                            } else {
                                confirmButton.isEnabled = false
                                confirmButton.alpha = 0.5f
                                errorText.visibility = View.VISIBLE
                                currentAlias = null
                            }
                        }
                    }
                }

                // Required by TextWatcher; all work is done in afterTextChanged.
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            }
            aliasWatcher = watcher
            aliasEdit.addTextChangedListener(watcher)
            confirmButton.setOnClickListener {
                // Locks the field and button while saving so the alias cannot change under the
                // request.
                val newAlias = currentAlias ?: return@setOnClickListener
                aliasEdit.isEnabled = false
                confirmButton.isEnabled = false
                confirmButton.alpha = 0.5f
                // On success, the dialog closes and cleans up like the other close paths. On
                // failure, editing is re-enabled so the user can retry.
                listener.save(newAlias) { success ->
                    if (success) {
                        dialog.dismiss()
                        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                        val mParent = dialogView.parent as? ViewGroup
                        mParent?.removeView(dialogView)
                    } else {
                        aliasEdit.isEnabled = true
                        confirmButton.isEnabled = true
                        confirmButton.alpha = 1f
                    }
                }
            }
        } else {
            // Existing alias is shown read-only; this branch attaches no watcher and no confirm
            // listener.
            warningText.setText(R.string.alias_information)
            aliasEdit.setText(alias, TextView.BufferType.EDITABLE)
            aliasEdit.isEnabled = false
            aliasEdit.setTextColor(CoreHelper.getColor(R.color.secondary_text_color))
            confirmButton.isEnabled = false
            confirmButton.alpha = 0.5f
        }

        // Same cleanup as the close button, so the next show can attach dialogView again.
        cancelButton.setOnClickListener {
            dialog.dismiss()
            dialogView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            val mParent = dialogView.parent as? ViewGroup
            mParent?.removeView(dialogView)
        }

        // Touching outside does not close the dialog. The close and cancel buttons and the back
        // key close it and also detach the listener and view.
        dialog.setOnCancelListener {
            dialogView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            val mParent = dialogView.parent as? ViewGroup
            mParent?.removeView(dialogView)
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Both results arrive through callbacks that change widgets, so callers must run them on the
     * UI thread.
     */
    interface Listener {
        fun isAvailable(alias: String, callback: (Boolean) -> Unit)
        fun save(alias: String, callback: (Boolean) -> Unit)
    }
}
