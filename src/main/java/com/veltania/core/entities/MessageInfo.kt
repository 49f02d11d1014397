package com.veltania.core.entities

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.veltania.core.R

// ========================================================================================

/**
 * Message
 */
class MessageInfo(

	@DrawableRes val iconResourceId: Int,
	val iconType: IconType,

	@StringRes val countryResourceId: Int = 0,
	@StringRes val titleResourceId: Int,
	val title: String?,

	val extra: String?,

	@StringRes val descriptionResourceId: Int,
	val arguments: Array<String>?,
	val description: String?,

	val exception: Exception?,

	@StringRes val buttonResourceIds: Array<Int> = arrayOf(R.string.ok),
	val canClose: Boolean = true,
	val mustAcknowledge: Boolean = false,
	
	val callback: (() -> Unit)? = null

)

{
	/**
	 * [titleResourceId]
	 * [descriptionResourceId]
	 */
	constructor(@StringRes titleResourceId: Int, @StringRes descriptionResourceId: Int)
			: this(
		iconResourceId = 0,
		iconType = IconType.INFORMATION,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = descriptionResourceId,
		arguments = null,
		description = null,
		exception = null)

	/**
	 * [titleResourceId]
	 * [descriptionResourceId]
	 * [mustAcknowledge]
	 */
	constructor(@StringRes titleResourceId: Int, @StringRes descriptionResourceId: Int, mustAcknowledge: Boolean)
			: this(
		iconResourceId = 0,
		iconType = IconType.WARNING,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = descriptionResourceId,
		arguments = null,
		description = null,
		exception = null,
		buttonResourceIds = arrayOf(R.string.ok),
		canClose = false,
		mustAcknowledge = mustAcknowledge)

	/**
	 * [countryResourceId]
	 * [titleResourceId]
	 * [descriptionResourceId]
	 * [arguments]
	 * [mustAcknowledge]
	 */
	constructor(@StringRes countryResourceId: Int, @StringRes titleResourceId: Int, @StringRes descriptionResourceId: Int, arguments: Array<String>, mustAcknowledge: Boolean)
			: this(
		iconResourceId = 0,
		iconType = IconType.WARNING,
		countryResourceId = countryResourceId,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = descriptionResourceId,
		arguments = arguments,
		description = null,
		exception = null,
		buttonResourceIds = arrayOf(R.string.ok),
		canClose = false,
		mustAcknowledge = mustAcknowledge)

	/**
	 * [iconType]
	 * [titleResourceId]
	 * [descriptionResourceId]
	 */
	constructor(iconType: IconType, @StringRes titleResourceId: Int, @StringRes descriptionResourceId: Int)
			: this(
		iconResourceId = 0,
		iconType = iconType,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = descriptionResourceId,
		arguments = null,
		description = null,
		exception = null)

	/**
	 * [iconType]
	 * [titleResourceId]
	 * [descriptionResourceId]
	 * [canClose]
	 */
	constructor(iconType: IconType, @StringRes titleResourceId: Int, @StringRes descriptionResourceId: Int, canClose: Boolean)
			: this(
		iconResourceId = 0,
		iconType = iconType,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = descriptionResourceId,
		arguments = null,
		description = null,
		exception = null,
		buttonResourceIds = arrayOf(R.string.ok),
		canClose = canClose,
		mustAcknowledge = false)

	/**
	 * [iconType]
	 * [titleResourceId]
	 * [descriptionResourceId]
	 * [buttonResourceIds]
	 * [canClose]
	 */
	constructor(iconType: IconType, @StringRes titleResourceId: Int, @StringRes descriptionResourceId: Int, buttonResourceIds: Array<Int>, canClose: Boolean)
			: this(
		iconResourceId = 0,
		iconType = iconType,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = descriptionResourceId,
		arguments = null,
		description = null,
		exception = null,
		buttonResourceIds = buttonResourceIds,
		canClose = canClose,
		mustAcknowledge = false)

	/**
	 * [type]
	 * [title]
	 * [description]
	 * [buttonResIds]
	 * [cancelable]
	 */
	constructor(type: IconType, title: String, description: String, buttonResIds: Array<Int>, cancelable: Boolean)
			: this(
		iconResourceId = 0,
		iconType = type,
		titleResourceId = 0,
		title = title,
		extra = null,
		descriptionResourceId = 0,
		arguments = null,
		description = description,
		exception = null,
		buttonResourceIds = buttonResIds,
		canClose = cancelable,
		mustAcknowledge = false)

	/**
	 * [iconResourceId]
	 * [titleResourceId]
	 * [extra]
	 * [descriptionResourceId]
	 * [buttonResourceIds]
	 * [canClose]
	 */
	constructor(@DrawableRes iconResourceId: Int, @StringRes titleResourceId: Int, extra: String, @StringRes descriptionResourceId: Int, buttonResourceIds: Array<Int>, canClose: Boolean)
			: this(
		iconResourceId = iconResourceId,
		iconType = IconType.NOT_DEFINED,
		titleResourceId = titleResourceId,
		title = null,
		extra = extra,
		descriptionResourceId = descriptionResourceId,
		arguments = null,
		description = null,
		exception = null,
		buttonResourceIds = buttonResourceIds,
		canClose = canClose,
		mustAcknowledge = false)

	/**
	 * [exception]
	 */
	constructor(exception: Exception)
			: this(
		iconResourceId = 0,
		iconType = IconType.NOT_DEFINED,
		titleResourceId = R.string.error,
		title = null,
		extra = null,
		descriptionResourceId = 0,
		arguments = null,
		description = null,
		exception = exception)

	/**
	 * [exception]
	 * [callback]
	 */
	constructor(exception: Exception, callback: () -> Unit)
			: this(
		iconResourceId = 0,
		iconType = IconType.NOT_DEFINED,
		titleResourceId = R.string.error,
		title = null,
		extra = null,
		descriptionResourceId = 0,
		arguments = null,
		description = null,
		exception = exception,
		buttonResourceIds = arrayOf(R.string.ok),
		canClose = true,
		mustAcknowledge = false,
		callback = callback)

	/**
	 * [exception]
	 * [buttonResourceIds]
	 */
	constructor(exception: Exception, buttonResourceIds: Array<Int>)
			: this(
		iconResourceId = 0,
		iconType = IconType.NOT_DEFINED,
		titleResourceId = R.string.error,
		title = null,
		extra = null,
		descriptionResourceId = 0,
		arguments = null,
		description = null,
		exception = exception,
		buttonResourceIds = buttonResourceIds)

	/**
	 * [exception]
	 * [titleResourceId]
	 * [description]
	 */
	constructor(exception: Exception, @StringRes titleResourceId: Int, description: String)
			: this(
		iconResourceId = 0,
		iconType = IconType.ERROR,
		titleResourceId = titleResourceId,
		title = null,
		extra = null,
		descriptionResourceId = 0,
		arguments = null,
		description = description,
		exception = exception)
}
// ========================================================================================
