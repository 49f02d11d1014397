/*
 * Builds and shows a modal AlertDialog from a MessageInfo, and reports through an Int callback how
 * the user closed it. The content view is inflated once for each MessageView, and show fills it
 * in. If an exception is present, it replaces the icon, the title resource and the description
 * with network, server or generic error text; otherwise the MessageInfo fields are used as given.
 * While the dialog is up, a global layout listener keeps the bottom layout's orientation in step
 * with the screen orientation. The bottom buttons, the close button and the back key all close
 * through handleButtonClick or dismissOnClose, which remove that listener, detach the root view
 * and call both callbacks.
 */
package com.veltania.gasnow.views

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import com.veltania.adnow.utilities.ApplicationException
import com.veltania.adnow.utilities.ServerException
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.getActivity

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

class MessageView(private val context: Context) {
    /**
     * Mirrors the selected state of the acknowledge button; handleButtonClick reads it to shift
     * the reported index.
     */
    private var optionChecked = false
    /**
     * Inflated with no parent, so its layout params come only from the dialog once setView
     * attaches it.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.message_view, null)
    /**
     * Kept in a field so the same instance can be removed again when the dialog closes.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateLayoutOrientation() }

    companion object {
        private val logTag = MessageView::class.java.simpleName
    }

    /**
     * Runs on every global layout pass: portrait stacks the bottom layout's children vertically,
     * landscape places them side by side, and any other orientation value leaves the current
     * setting.
     */
    private fun updateLayoutOrientation() {
        val bottomLayout = rootView.findViewById<LinearLayout>(R.id.bottom_layout)
        when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> bottomLayout.orientation = LinearLayout.VERTICAL
            Configuration.ORIENTATION_LANDSCAPE -> bottomLayout.orientation = LinearLayout.HORIZONTAL
        }
    }

    /**
     * Closes without choosing a bottom button: the result callback gets -1 whatever the
     * acknowledge state, then the MessageInfo's own callback runs.
     */
    private fun dismissOnClose(dialog: AlertDialog, messageView: MessageView, resultCallback: ((Int) -> Unit)?, messageInfo: MessageInfo, view: View) {
        dialog.dismiss()
        messageView.rootView.viewTreeObserver.removeOnGlobalLayoutListener(messageView.layoutListener)
        (messageView.rootView.parent as ViewGroup).removeView(messageView.rootView)
        resultCallback?.invoke(-1)
        messageInfo.callback?.invoke()
    }

    private fun toggleAcknowledge(button: ImageButton, messageView: MessageView, view: View) {
        // Each click flips the selected state and copies it into optionChecked, so the border and
        // the reported result stay in agreement.
        button.isSelected = !button.isSelected
        messageView.optionChecked = button.isSelected
        // change border
        button.background = CoreHelper.getDrawable(if (messageView.optionChecked) R.drawable.circle_active_button else R.drawable.oval_button)
    }

    /**
     * Reports the zero-based slot of the pressed button; with the acknowledge option checked, the
     * first button reports 10 and the second reports 11.
     */
    fun handleButtonClick(dialog: AlertDialog, messageView: MessageView, resultCallback: ((Int) -> Unit)?, index: Int, messageInfo: MessageInfo, view: View) {
        dialog.dismiss()
        messageView.rootView.viewTreeObserver.removeOnGlobalLayoutListener(messageView.layoutListener)
        (messageView.rootView.parent as ViewGroup).removeView(messageView.rootView)
        // a checked acknowledge option shifts the result by 10
        resultCallback?.invoke(if (messageView.optionChecked) index + 10 else index)
        messageInfo.callback?.invoke()
    }

    @SuppressLint("StringFormatInvalid")
    fun show(messageInfo: MessageInfo, listener: ((Int) -> Unit)? = null) {
        val alertDialog = AlertDialog.Builder(context, R.style.DialogTheme).setView(rootView).create()
        // Removed again only in the two close handlers.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // close button
        with(rootView.findViewById<ImageButton>(R.id.close_button)) {
            // When closing is not allowed, the close button is taken out of the layout, and the
            // dialog is also made non-cancelable further down.
            if (messageInfo.canClose) {
                setOnClickListener { dismissOnClose(alertDialog, messageView = this@MessageView, listener, messageInfo = messageInfo, it) }
            } else {
                visibility = View.GONE
            }
        }
        // These start from MessageInfo and the exception branches below overwrite them; title
        // itself is never overwritten, so a non-empty MessageInfo.title still wins over an error
        // title resource.
        var titleResourceId: Int = messageInfo.titleResourceId
        var title: CharSequence? = messageInfo.title
        var descriptionResourceId: Int = messageInfo.descriptionResourceId
        var description: CharSequence? = messageInfo.description
        val iconType: IconType
        val exception: Throwable? = messageInfo.exception
        if (exception != null) {
            // Each branch sets iconType, description and titleResourceId, so an exception's text
            // takes precedence over MessageInfo.description.
            when (exception) {
                is UnknownHostException -> {
                    iconType = IconType.NETWORK
                    // The format argument is the message of the exception's cause, not of the
                    // exception itself.
                    description = CoreHelper.getString(R.string.network_unavailable_description, exception.cause?.message)
                    titleResourceId = R.string.network_unavailable_title
                }
                is SocketTimeoutException, is SSLHandshakeException -> {
                    iconType = IconType.ERROR
                    description = CoreHelper.getString(R.string.server_unavailable_description) + "\n\n" + "(Error: " + exception.cause?.message + ')'
                    titleResourceId = R.string.server_unavailable_title
                }
                is ServerException -> {
                    iconType = IconType.ERROR
                    description = CoreHelper.getString(R.string.server_unavailable_description) + "\n\n" + "(StatusCode: " + exception.statusCode + ')'
                    titleResourceId = R.string.server_unavailable_title
                }
                is ApplicationException -> {
                    iconType = IconType.ERROR
                    description = CoreHelper.getString(R.string.unknown_error_description, exception.cause?.message)
                    titleResourceId = R.string.unknown_error_title
                }
                else -> {
                    iconType = IconType.ERROR
                    // Falls back to toString, which is the class name plus any message, when the
                    // exception has no localized message.
                    description = if (exception.localizedMessage.isNullOrEmpty()) {
                        CoreHelper.getString(R.string.unknown_error_description, exception.toString())
                    } else {
                        CoreHelper.getString(R.string.unknown_error_description, exception.localizedMessage)
                    }
                    titleResourceId = R.string.unknown_error_title
                }
            }
        } else {
            // Without an exception, the icon type comes straight from MessageInfo.
            iconType = messageInfo.iconType
        }
        // header image
        rootView.findViewById<ImageView>(R.id.header_image).apply {
            // Types not listed here use MessageInfo.iconResourceId when it is positive, otherwise
            // the information drawable.
            when (iconType) {
                IconType.GPS -> setImageResource(R.drawable.gps)
                IconType.NETWORK -> setImageResource(R.drawable.network)
                IconType.INFORMATION -> setImageResource(R.drawable.information)
                IconType.WARNING -> setImageResource(R.drawable.warning)
                IconType.ERROR -> setImageResource(R.drawable.error)
                IconType.ALARM -> setImageResource(R.drawable.bell)
                else -> setImageResource(if (messageInfo.iconResourceId > 0) messageInfo.iconResourceId else R.drawable.information)
            }
        }
        // country image
        if (messageInfo.countryResourceId != 0) {
            // The country image keeps the layout's default visibility unless a resource id is
            // given.
            rootView.findViewById<ImageView>(R.id.country_image).apply {
                setImageResource(messageInfo.countryResourceId)
                visibility = View.VISIBLE
            }
        }
        // title
        with(rootView.findViewById<TextView>(R.id.title_text)) {
            // Literal text wins over the resource: a null or empty title falls back to
            // titleResourceId.
            if (!title.isNullOrEmpty()) text = title else setText(titleResourceId)
        }
        // extra
        with(rootView.findViewById<TextView>(R.id.extra_text)) {
            if (!messageInfo.extra.isNullOrEmpty()) {
                text = messageInfo.extra
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        // description
        with(rootView.findViewById<TextView>(R.id.description_text)) {
            when {
                // Order of precedence: literal description first, then the resource formatted with
                // arguments, then the plain resource.
                !description.isNullOrEmpty() -> text = description
                messageInfo.arguments != null && messageInfo.arguments!!.isNotEmpty() -> {
                    // The arguments are spread as the format varargs of getString.
                    text = this@MessageView.context.getString(descriptionResourceId, *messageInfo.arguments!!)
                }
                else -> setText(descriptionResourceId)
            }
        }
        // check box
        if (messageInfo.mustAcknowledge) {
            // The click target is the button's parent container, so a tap anywhere in it toggles
            // the button; the container is made visible only when acknowledgement is required.
            val imageButton = rootView.findViewById<ImageButton>(R.id.acknowledge_button)
            val framLayout = imageButton.parent as ViewGroup
            framLayout.setOnClickListener { toggleAcknowledge(imageButton, this, it) }
            framLayout.visibility = View.VISIBLE
        }
        // buttons
        val buttonResourceIds = arrayOf(R.id.first_button, R.id.second_button)
        // Only two button slots exist, so ids in buttonResourceIds beyond the second are ignored.
        // With one id, the second button and the space before it are hidden; with none, both
        // buttons are hidden.
        for (index in buttonResourceIds.indices) {
            with(rootView.findViewById<Button>(buttonResourceIds[index])) {
                if (index < messageInfo.buttonResourceIds.size) {
                    setText(messageInfo.buttonResourceIds[index])
                    // index is captured per iteration, so each button reports its own slot.
                    setOnClickListener { handleButtonClick(alertDialog, messageView = this@MessageView, listener, index, messageInfo = messageInfo, it) }
                } else {
                    // space & button
                    rootView.findViewById<Space>(R.id.button_space).visibility = View.GONE
                    visibility = View.GONE
                }
            }
        }

        // show dialog
        val activity = context.getActivity()
        // The dialog is shown only while the hosting activity is alive; otherwise nothing is
        // displayed and no callback runs.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
        } else {
            // Closing by a tap outside would bypass both callbacks, so it is turned off. The back key
            // closes like the close button, and only where that is allowed.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setCancelable(messageInfo.canClose)
            // A back-key cancel goes through dismissOnClose, so the caller gets -1 just as with
            // the close button.
            alertDialog.setOnCancelListener { dismissOnClose(alertDialog, this, listener, messageInfo, rootView) }
            alertDialog.show()
        }
    }
}
