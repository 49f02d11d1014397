/*
 * Carries the four texts of a location dialog (confirm button, cancel button, title and message).
 * Its private constructor means instances come only from the nested Builder. The Builder's setters
 * store values and return the same Builder so calls can be chained, and build() copies them into a
 * new immutable dialog.
 */
package com.lorveria.toolbox

import androidx.annotation.Keep

/**
 * Class allowing to customize a location dialog.
 */
class SPTLocDialog private constructor(
    internal val okButText: String = "",
    internal val nokButText: String = "",
    internal val title: String = "",
    internal val message: String = ""
) {

    interface ResultCallback {
        /**
         * Receives a boolean result.
         */
        fun onResult(result: Boolean)
    }

    /**
     * Allow to build a [SPTLocDialog] in a more fluent way
     */
    @Keep
    data class Builder @JvmOverloads constructor(
        private var mOkButtonText: String? = null,
        private var mNokButtonText: String? = null,
        private var mTitle: String? = null,
        private var mMessage: String? = null
    ) {
        fun okButtonText(text: String): Builder {
            this.mOkButtonText = text
            return this
        }

        /**
         * Sets the value that build() passes as nokButText, the cancel-side button label.
         */
        fun cancelButtonText(text: String): Builder {
            this.mNokButtonText = text
            return this
        }

        fun title(title: String): Builder {
            this.mTitle = title
            return this
        }

        fun message(message: String): Builder {
            this.mMessage = message
            return this
        }

        /**
         * Any text never set becomes "", so every field is non-null. For example, a builder with
         * only title("Allow") set gives okButText, nokButText and message all equal to "". Each
         * call makes a new instance, so one builder can build several dialogs.
         */
        fun build(): SPTLocDialog {
            return SPTLocDialog(
                okButText = mOkButtonText ?: "" ,
                nokButText = mNokButtonText ?: "",
                title = mTitle ?: "",
                message = mMessage ?: ""
            )
        }
    }
}
