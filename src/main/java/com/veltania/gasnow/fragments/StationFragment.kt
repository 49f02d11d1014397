/*
 * Shows a station's brand, name and address and drives its submission to a save request. A
 * confirmed submit saves the station, marks it CREATED and then uploads the optional photo. Both
 * steps show a WaitView over the layout while running in lifecycleScope, and any failure offers a
 * retry that re-enters saveStation. The host must be a MapActivity and must set pushPin and
 * onClose first. finish hands control back to StationActivity, deletes the photo file and removes
 * the fragment unless the manager's state is already saved.
 */
package com.veltania.gasnow.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.entities.PushPinAction
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.StationActivity
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.requests.StationSaveRequest
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.WaitView
import java.io.File
import java.util.EnumSet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class StationFragment : Fragment() {
    /**
     * Must be assigned before onCreateView runs; its actionState decides whether submit saves the
     * station or only uploads the photo.
     */
    lateinit var pushPin: StationPushPin
    /**
     * Optional local photo path; when null, no upload happens, and when set, finish deletes the
     * file.
     */
    var photoFilePath: String? = null
    /**
     * Invoked at the end of finish after the removal is committed; it is not reached when the
     * fragment manager's state is already saved.
     */
    lateinit var onClose: () -> Unit

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.station_fragment, container, false)

        context as Context
        val activity = activity as MapActivity
        view.findViewById<ImageButton>(R.id.quit_button).setOnClickListener {
            confirmQuit(activity, this, it)
        }

        val brandImageView = view.findViewById<ImageView>(R.id.brand_image)
        val nameView = view.findViewById<TextView>(R.id.brand_text)
        val addressView = view.findViewById<TextView>(R.id.address_text)

        // The drawable is looked up by name, built as "button_" followed by the brand's resource
        // name.
        brandImageView.setImageResource(CoreHelper.getDrawableIdentifier(
            "button_" + pushPin.brand.toResourceName()))
        nameView.text = pushPin.name
        // For example, address "1 Main St", postcode "75001" and city "Paris" display as "1 Main
        // St, 75001 Paris".
        addressView.text = String.format("%s, %s %s", pushPin.address,
            pushPin.postcode, pushPin.city)

        view.findViewById<Button>(R.id.back_button).setOnClickListener {
            onBackClicked(this, it)
        }

        view.findViewById<Button>(R.id.submit_button).setOnClickListener {
            confirmSubmit(activity, this, view, it)
        }

        return view
    }

    private fun confirmQuit(activity: MapActivity, fragment: StationFragment, view: View) {
        class QuitConfirmListener : (Int) -> Unit {
            fun onQuitChoice(choice: Int) {
                if (choice == 0) {
                    // Choice 0 ends the flow with close = true; any other choice leaves the
                    // fragment open.
                    fragment.finish(true)
                }
            }

            override fun invoke(choice: Int) = onQuitChoice(choice)
        }

        val messageView = MessageView(activity)
        messageView.show(MessageInfo(IconType.INFORMATION, R.string.attention,
            R.string.quit_procedure, arrayOf(R.string.quit, R.string.cancel), true),
            QuitConfirmListener()
        )
    }

    private fun confirmSubmit(activity: MapActivity, fragment: StationFragment, layout: View,
                              clickedView: View) {
        class SubmitConfirmListener : (Int) -> Unit {
            fun onSubmitChoice(choice: Int) {
                if (choice == 0) {
                    // Once the station is created, only the photo remains to be uploaded
                    if (pushPin.actionState != EnumSet.of(PushPinAction.CREATED)) {
                        // EnumSet equality means any state other than exactly {CREATED}, including
                        // an empty set, still counts as unsaved.
                        fragment.saveStation((layout as ViewGroup))
                    }
                    else {
                        fragment.uploadPhoto((layout as ViewGroup))
                    }
                }
            }

            override fun invoke(choice: Int) = onSubmitChoice(choice)
        }

        val messageView = MessageView(activity)
        messageView.show(MessageInfo(IconType.WARNING, R.string.attention,
            R.string.add_station_warning, arrayOf(R.string.submit, R.string.cancel), true),
            SubmitConfirmListener()
        )
    }

    /**
     * Saves the station with the current location and then continues with uploadPhoto; both retry
     * dialogs call back into this method.
     */
    internal fun saveStation(viewLayout: ViewGroup) {
        val context = this.context as Context
        val waitView = WaitView(viewLayout, false)
        waitView.loading = true

        lifecycleScope.launch {
            // runCatching turns any exception from reading the location or saving, except a
            // cancellation, into the retry dialog instead of a crash.
            val result = runCatching {
                // When the location manager has no fix, a blank Location object is sent instead of
                // failing.
                val location = (activity as MapActivity).locationManager.location ?: Location("")
                StationSaveRequest.save(pushPin, location)
            }
            result.onSuccess {
                waitView.loading = false
                // Marking the pin CREATED makes a later submit skip straight to uploadPhoto, so a
                // failed upload does not resubmit via the confirm dialog.
                pushPin.actionState = EnumSet.of(PushPinAction.CREATED)
                uploadPhoto(viewLayout)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                waitView.loading = false

                val messageView = MessageView(context)
                messageView.show(MessageInfo(error as Exception,
                        arrayOf(R.string.retry, R.string.cancel)),
                    RetryChoiceListener(this@StationFragment, viewLayout)
                )
            }
        }
    }

    private fun uploadPhoto(viewLayout: ViewGroup) {
        // The whole photo is read into memory at once; a null path skips the upload and finishes
        // directly.
        val fileBytes = photoFilePath?.let { File(it).readBytes() }

        if (fileBytes != null) {
            val context = this.context as Context

            val waitView = WaitView(viewLayout, false)
            waitView.loading = true

            lifecycleScope.launch {
                // SaveResultListener receives the upload's error or null and either finishes or
                // offers a retry through saveStation.
                StationSaveRequest.save(fileBytes, pushPin.id,
                    SaveResultListener(waitView, this@StationFragment, context, viewLayout)
                )
            }
        }
        else {
            finish(true)
        }
    }

    /**
     * Brings StationActivity to the front if it is already running, instead of starting it anew.
     * It then deletes the photo and removes this fragment.
     */
    fun finish(close: Boolean) {
        val intent = Intent(activity, StationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // Only close = true adds the "close" extra; the back button passes false, so its intent
        // carries no extra.
        if (close == true) {
            intent.putExtra("close", true)
        }

        startActivity(intent)

        if (photoFilePath != null) {
            val file = File(photoFilePath!!)
            file.delete()
        }

        val manager = parentFragmentManager
        // Once state is saved, the fragment stays attached and onClose is skipped, although the
        // activity start and photo deletion have already happened.
        if (manager.isStateSaved) {
            return
        }

        manager.beginTransaction().remove(this).commitAllowingStateLoss()

        onClose?.invoke()
    }

    private fun onBackClicked(fragment: StationFragment, view: View) {
        fragment.finish(false)
    }

    companion object {
        private val tag: String = StationFragment::class.java.simpleName
    }
}
