/*
 * Collects an email and a comment, validates them and sends them as feedback together with the
 * device location, showing a wait view during the request. Validation rules sit on the edit fields
 * as annotations, and the send handler asks the Validator for failing views before building the
 * request. Location updates run only between onStart and onStop. On success a thank-you message is
 * shown and the screen finishes with FEEDBACK_RESULT_CODE; on failure the error is shown and the
 * screen stays open.
 */
package com.veltania.gasnow.activities

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.FeedbackRequest
import com.veltania.adnow.entities.Feedback
import com.veltania.adnow.utilities.LocationManagerEx
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.validation.Email
import com.veltania.core.validation.Required
import com.veltania.core.validation.Validator
import com.veltania.core.widgets.EditWidget
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.WaitView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class FeedbackActivity : AppCompatActivity() {

    private lateinit var analytics: Analytics
    private lateinit var locationManager: LocationManagerEx

    /**
     * Checked as required first and as an email address second, in the order given.
     */
    @Required(messageResourceId = R.string.error, order = 1)
    @Email(messageResourceId = R.string.error, order = 2)
    private lateinit var emailEdit: EditWidget

    @Required(messageResourceId = R.string.error, order = 1)
    private lateinit var commentEdit: EditWidget

    private fun onBackClicked(view: View) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * Behaves like back and sets no result.
     */
    private fun onCloseClicked(view: View) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CoreHelper.setFullScreen(this.getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.feedback_activity)

        analytics = Analytics(this, Analytics.Screen.FEEDBACK)

        locationManager = LocationManagerEx(this)

        findViewById<ImageButton>(R.id.back_button).setOnClickListener(this::onBackClicked)
        findViewById<ImageButton>(R.id.close_button).setOnClickListener(this::onCloseClicked)

        emailEdit = findViewById(R.id.email_edit)
        commentEdit = findViewById(R.id.comment_edit)

        val savedEmail = AnalyticsManager.instance.email

        // A previously saved email is filled in, and focus moves to the comment, the field still
        // left to type.
        if (savedEmail != null) {
            emailEdit.setText(savedEmail)
            commentEdit.requestFocus()
        }

        val validator = Validator(this)

        validator.initialize()

        val sendButton = findViewById<Button>(R.id.send_button)

        sendButton.setOnClickListener {
            // A null list is taken as valid input; otherwise focus goes to the first view in the
            // list.
            val errors = validator.errorViews

            if (errors != null) {
                errors[0].requestFocus()
            }
            else {
                val email = emailEdit.textString

                // Saved before sending, so the address is pre-filled next time even if the request
                // fails.
                AnalyticsManager.instance.email = email

                val feedback = Feedback()

                feedback.email = email
                feedback.message = commentEdit.textString

                val waitView = WaitView(findViewById<FrameLayout>(R.id.view_layout), false)

                waitView.loading = true

                // Runs in lifecycleScope, so the request is cancelled if the activity is
                // destroyed.
                lifecycleScope.launch {
                    runCatching {
                        FeedbackRequest.query(feedback, locationManager.location)
                    }.also {
                        waitView.loading = false
                    }.onSuccess {
                        MessageView(this@FeedbackActivity).show(MessageInfo(R.string.thank_you, R.string.message_sent)) {
                            // Returns the activity's own launching intent as data, together with
                            // the feedback result code.
                            setResult(Consts.FEEDBACK_RESULT_CODE, intent)
                            finish()
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                        }
                    }.onFailure {
                        // runCatching also catches coroutine cancellation, so it is rethrown
                        // rather than shown as an error.
                        if (it is CancellationException) throw it
                        MessageView(this@FeedbackActivity).show(MessageInfo(it as Exception))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        analytics.setScreen(Analytics.Screen.FEEDBACK)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the stop in onStop, so updates run only while the screen is started.
        locationManager.startLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        locationManager.stopLocationUpdates()
    }
}
