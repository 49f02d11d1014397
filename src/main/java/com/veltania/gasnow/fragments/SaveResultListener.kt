/*
 * Handles the outcome of a photo save, passed as a nullable exception, on the UI thread. It first
 * stops the wait indicator, then either closes the fragment on success or shows a message with
 * retry and cancel on failure.
 */
package com.veltania.gasnow.fragments

import android.content.Context
import android.view.ViewGroup
import com.veltania.core.entities.MessageInfo
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.WaitView

class SaveResultListener(private val waitView: WaitView, private val fragment: StationFragment,
                                  private val context: Context, private val viewLayout: ViewGroup) :
    (Exception?) -> Unit {
    fun onSaveResult(error: Exception?) {
        Utilities.runOnUiThread {
            handleSaveResult(waitView, error, fragment, context, viewLayout)
        }
    }

    override fun invoke(error: Exception?) = onSaveResult(error)

    private fun handleSaveResult(waitView: WaitView, error: Exception?, fragment: StationFragment,
                                 context: Context, viewLayout: ViewGroup) {
        waitView.loading = false

        if (error == null) {
            // A null error means success, and finish(true) adds the close extra to the intent it
            // sends to StationActivity.
            fragment.finish(true)
        }
        else {
            class SaveRetryListener : (Int) -> Unit {
                fun onRetryChoice(choice: Int) {
                    if (choice == 0) {
                        // Retrying goes back to saveStation, so the station save itself runs again
                        // before the photo upload, not just the upload.
                        fragment.saveStation(viewLayout)
                    }
                }

                override fun invoke(choice: Int) = onRetryChoice(choice)
            }

            val messageView = MessageView(context)
            messageView.show(MessageInfo(error, arrayOf(R.string.retry, R.string.cancel)),
                SaveRetryListener()
            )
        }
    }
}
