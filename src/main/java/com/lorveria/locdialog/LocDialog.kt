package com.lorveria.locdialog

import android.annotation.SuppressLint
import com.lorveria.toolbox.SPTLocDialog
import java.util.Locale

/**
 * Configuration options of the location permission pre-popup dialog.
 *
 * @property isDefaultConfig Whether the default configuration is used.
 * @property iconImage A string representing the icon image for the dialog.
 * @property iconTintColor A string representing the tint color for the icon.
 * @property backgroundImage A string representing the background image for the dialog.
 * @property titleFont A string representing the font for the dialog title.
 * @property messageFont A string representing the font for the dialog message.
 * @property messageColor A string representing the color for the dialog message.
 * @property titleColor A string representing the color for the dialog title.
 * @property okButtonBackgroundColor The background color of the positive action button.
 * @property okButtonTextColor A string representing the text color for the positive action button.
 * @property okButtonFont A string representing the font for the positive action button.
 * @property cancelButtonFont A string representing the font for the negative action button.
 * @property cancelButtonBackgroundColor A string representing the background color of the negative action button.
 * @property cancelButtonTextColor A string representing the text color for the negative action button.
 * @property title A string representing the title text of the dialog.
 * @property message A string representing the message text of the dialog.
 * @property okButText A string representing the text for the positive action button.
 * @property nokButText A string representing the text for the negative action button.
 */
class LocDialog(
    private val isDefaultConfig: Boolean = true,
    private val iconImage: String = "",
    private val iconTintColor: String = "",
    private val backgroundImage: String = "",
    private val titleFont: String = "",
    private val messageFont: String = "",
    private val messageColor: String = "",
    private val titleColor: String = "",
    private val okButtonBackgroundColor: String = "",
    private val okButtonTextColor: String = "",
    private val okButtonFont: String = "",
    private val cancelButtonFont: String = "",
    private val cancelButtonBackgroundColor: String = "",
    private val cancelButtonTextColor: String = "",
    val title: String = defaultTitle,
    val message: String = defaultMessage,
    val okButText: String = defaultOkText,
    val nokButText: String = defaultNokText
) {
    /**
     * Secondary constructor that builds the configuration from a custom dialog.
     *
     * @param config The custom dialog; empty texts fall back to the default texts.
     */
    constructor(config: SPTLocDialog) : this(
        isDefaultConfig = false,
        iconImage = "",
        iconTintColor = "",
        backgroundImage = "",
        titleFont = "",
        messageFont = "",
        messageColor = "",
        titleColor = "",
        okButtonBackgroundColor = "",
        okButtonTextColor = "",
        okButtonFont = "",
        cancelButtonFont = "",
        cancelButtonBackgroundColor = "",
        cancelButtonTextColor = "",
        title = if ("" == config.title) defaultTitle else config.title,
        message = if ("" == config.message) defaultMessage else config.message,
        okButText = if ("" == config.okButText) defaultOkText else config.okButText,
        nokButText = if ("" == config.nokButText) defaultNokText else config.nokButText
    )

    /**
     * These defaults are chosen once, when the companion is initialised, from the device language.
     * French gives French texts and any other language gives English. A later locale change does
     * not update them.
     */
    companion object {
        // Lint flags locale-dependent constants; the one-time choice is kept on purpose here.
        @SuppressLint("ConstantLocale")
        private val defaultTitle = if (Locale.getDefault().language == Locale.FRENCH.language) "Permission Nécessaire" else "Permission Necessary"

        @SuppressLint("ConstantLocale")
        private val defaultMessage = if (Locale.getDefault().language == Locale.FRENCH.language) "L'application a besoin d'accéder à la localisation en arrière plan pour utiliser cette fonctionnalité" else "The app needs the permission to the background location to use this feature"

        @SuppressLint("ConstantLocale")
        private val defaultOkText = if (Locale.getDefault().language == Locale.FRENCH.language) "Accepter" else "Accept"

        @SuppressLint("ConstantLocale")
        private val defaultNokText = if (Locale.getDefault().language == Locale.FRENCH.language) "Refuser" else "Refuse"
    }

    /**
     * All eighteen fields are compared, including the private styling ones. A config built from an
     * SPTLocDialog never equals LocDialog(), even with identical texts, because isDefaultConfig
     * differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocDialog) return false

        return isDefaultConfig == other.isDefaultConfig &&
                iconImage == other.iconImage &&
                iconTintColor == other.iconTintColor &&
                backgroundImage == other.backgroundImage &&
                titleFont == other.titleFont &&
                messageFont == other.messageFont &&
                messageColor == other.messageColor &&
                titleColor == other.titleColor &&
                okButtonBackgroundColor == other.okButtonBackgroundColor &&
                okButtonTextColor == other.okButtonTextColor &&
                okButtonFont == other.okButtonFont &&
                cancelButtonFont == other.cancelButtonFont &&
                cancelButtonBackgroundColor == other.cancelButtonBackgroundColor &&
                cancelButtonTextColor == other.cancelButtonTextColor &&
                title == other.title &&
                message == other.message &&
                okButText == other.okButText &&
                nokButText == other.nokButText
    }

    /**
     * This must stay consistent with equals: the same fields, folded in the same order. Int
     * overflow wraps, which is harmless for a hash.
     */
    override fun hashCode(): Int {
        // The Boolean seeds the hash as 1 or 0.
        var result = if (isDefaultConfig) 1 else 0
        // For example, a default config with iconImage "a" (hash 97) gives 31 * 1 + 97 = 128 here.
        result = 31 * result + iconImage.hashCode()
        result = 31 * result + iconTintColor.hashCode()
        result = 31 * result + backgroundImage.hashCode()
        result = 31 * result + titleFont.hashCode()
        result = 31 * result + messageFont.hashCode()
        result = 31 * result + messageColor.hashCode()
        result = 31 * result + titleColor.hashCode()
        result = 31 * result + okButtonBackgroundColor.hashCode()
        result = 31 * result + okButtonTextColor.hashCode()
        result = 31 * result + okButtonFont.hashCode()
        result = 31 * result + cancelButtonFont.hashCode()
        result = 31 * result + cancelButtonBackgroundColor.hashCode()
        result = 31 * result + cancelButtonTextColor.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + okButText.hashCode()
        result = 31 * result + nokButText.hashCode()
        return result
    }

    /**
     * Every field is printed, including the user-facing texts.
     */
    override fun toString(): String = "LocDialog(" +
            "isDefaultConfig=$isDefaultConfig, " +
            "iconImage=$iconImage, " +
            "iconTintColor=$iconTintColor, " +
            "backgroundImage=$backgroundImage, " +
            "titleFont=$titleFont, " +
            "messageFont=$messageFont, " +
            "messageColor=$messageColor, " +
            "titleColor=$titleColor, " +
            "okButtonBackgroundColor=$okButtonBackgroundColor, " +
            "okButtonTextColor=$okButtonTextColor, " +
            "okButtonFont=$okButtonFont, " +
            "cancelButtonFont=$cancelButtonFont, " +
            "cancelButtonBackgroundColor=$cancelButtonBackgroundColor, " +
            "cancelButtonTextColor=$cancelButtonTextColor, " +
            "title=$title, " +
            "message=$message, " +
            "okButText=$okButText, " +
            "nokButText=$nokButText)"
}
