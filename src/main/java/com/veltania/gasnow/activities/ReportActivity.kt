/*
 * Shows the station it was given and lists the labelled note types through a
 * PickerRecyclerAdapter. On a pick, it forwards every incoming extra to the edit screen, with the
 * address turned into a String and the chosen type's ordinal added. The edit screen's answer
 * decides whether this screen stays open: a cancel keeps the list, and any other result closes it.
 * Back slides out to the right, the mirror of the slide-in used to open the editor.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.entities.PickerItem
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.PickerRecyclerAdapter

/**
 * First step of a report: the user picks the note type, then ReportEditActivity gets the station
 * extras this screen received plus "type" (NoteType ordinal). Its result (201 with "note", or a
 * 301 it passed through from the station editor) goes back to the caller (request 200).
 */
class ReportActivity : AppCompatActivity() {

    private lateinit var analytics: Analytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_activity)
        analytics = Analytics(this, Analytics.Screen.REPORT)

        // With no brand extra the id is 0, and setImageResource(0) shows no image.
        findViewById<ImageView>(R.id.brand_image).setImageResource(intent.getIntExtra("brand_resource_id", 0))
        findViewById<TextView>(R.id.name_text).text = intent.getStringExtra("name")
        // The caller passes the address as shown (a CharSequence); the next screen reads a String.
        val address = intent.getCharSequenceExtra("address")?.toString()
        findViewById<TextView>(R.id.address_text).text = address

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }

        // The report types are the note types that have a label.
        val types = NoteType.values().filter { it.toStringId() != 0 }
        val recyclerView = findViewById<RecyclerView>(R.id.type_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // index points into the filtered list, so types[index] maps back to the NoteType whose
        // ordinal travels in the extra.
        recyclerView.adapter = PickerRecyclerAdapter(this, types.map { PickerItem(it.toResourceId(), it.toStringId()) }) { index ->
            val editIntent = Intent(this, ReportEditActivity::class.java)
            // All incoming extras are copied first; the puts after it replace address with its
            // String form and add type.
            editIntent.putExtras(intent)
            editIntent.putExtra("address", address)
            editIntent.putExtra("type", types[index].ordinal)
            startActivityForResult(editIntent, Consts.REPORT_REQUEST_CODE)
            // A forward step slides left; back and finish slide right.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Back on the edit screen returns here to pick another type; any other result ends the
        // report and goes to the caller unchanged.
        if (requestCode == Consts.REPORT_REQUEST_CODE && resultCode != RESULT_CANCELED) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun onBackPressed() {
        // overridePendingTransition follows finish so that it applies to this exit;
        // super.onBackPressed is not called.
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Called only for changes the activity handles itself instead of being recreated.
        // Landscape hides the status bar and portrait shows it.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the edit screen.
        analytics.setScreen(Analytics.Screen.REPORT)
    }
}
