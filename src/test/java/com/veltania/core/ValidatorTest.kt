/*
 * Robolectric test of Validator on an activity whose EditText fields carry @Required and @Email.
 * Each rule has a message resource and an order. After initialize(), each read of errorViews
 * checks the current texts again. It lists failing views by the order of their failing rule, sets
 * each failing view's error to that rule's message and clears errors on views that pass. It
 * returns null when nothing fails, and excluded views are skipped.
 */
package com.veltania.core

import android.app.Application
import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import com.veltania.core.validation.Email
import com.veltania.core.validation.Required
import com.veltania.core.validation.Validator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValidatorTest {

    /**
     * A form like the feedback and report screens: annotated private lateinit fields.
     */
    class FormActivity : Activity() {
        @Required(messageResourceId = R.string.error, order = 1)
        @Email(messageResourceId = R.string.information, order = 2)
        lateinit var emailEdit: EditText

        @Required(messageResourceId = R.string.ok, order = 1)
        lateinit var nameEdit: EditText

        @Email(messageResourceId = R.string.error, order = 1)
        lateinit var optionalEmailEdit: EditText

        /**
         * The views are built in code and put into one LinearLayout, so the test needs no layout
         * file.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            emailEdit = EditText(this)
            nameEdit = EditText(this)
            optionalEmailEdit = EditText(this)
            setContentView(LinearLayout(this).apply {
                addView(emailEdit)
                addView(nameEdit)
                addView(optionalEmailEdit)
            })
        }
    }

    @Test
    fun validatesRequiredAndEmailFieldsInRuleOrder() {
        // setup() runs the lifecycle, so onCreate has filled the lateinit fields before the
        // validator reads them.
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        val validator = Validator(activity)
        validator.initialize()

        // A missing required name (blank once trimmed) and a bad address: the name's rule has the
        // lower order, so it comes first; each view shows its own rule's message.
        activity.nameEdit.setText("   ")
        // Only the texts change before errorViews is read again, with no second initialize call.
        activity.emailEdit.setText("not-an-address")
        // emailEdit is declared first, yet nameEdit comes first: its failing rule has order 1, and
        // emailEdit's failing @Email has order 2.
        assertEquals(listOf(activity.nameEdit, activity.emailEdit), validator.errorViews)
        // The failing view shows the message of its own failing rule (R.string.ok).
        assertEquals(activity.getString(R.string.ok), activity.nameEdit.error?.toString())
        assertEquals(activity.getString(R.string.information), activity.emailEdit.error?.toString())
        // An empty optional address passes.
        assertNull(activity.optionalEmailEdit.error)

        // A missing address fails @Required first, not @Email.
        activity.emailEdit.setText("")
        activity.nameEdit.setText("Name")
        assertEquals(listOf(activity.emailEdit), validator.errorViews)
        // The error shown is @Required's message, R.string.error, not @Email's
        // R.string.information.
        assertEquals(activity.getString(R.string.error), activity.emailEdit.error?.toString())
        // A view that now passes has its error cleared on this read.
        assertNull(activity.nameEdit.error)

        // A bad optional address fails; an excluded view is not checked.
        activity.optionalEmailEdit.setText("a@")
        validator.addExcludedView(activity.emailEdit)
        // emailEdit is empty and would fail @Required, but once excluded only optionalEmailEdit is
        // listed.
        assertEquals(listOf(activity.optionalEmailEdit), validator.errorViews)

        // All valid: null, and the errors are cleared.
        activity.emailEdit.setText("driver@mail.example")
        activity.optionalEmailEdit.setText("other@mail.example")
        // A new validator is built, free of the earlier exclusion, so every field is checked
        // again.
        val all = Validator(activity).apply { initialize() }
        // With nothing failing, errorViews is null, not an empty list.
        assertNull(all.errorViews)
        assertNull(activity.emailEdit.error)
        assertNull(activity.optionalEmailEdit.error)
    }
}
