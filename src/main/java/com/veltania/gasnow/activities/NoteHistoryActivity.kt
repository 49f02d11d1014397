/*
 * Shows the notes for one gas station, whose UUID arrives in the launching intent's "id" extra.
 * onCreate wires the close button and gives the recycler a linear layout. It then starts a
 * lifecycle-bound coroutine that shows a wait overlay, runs NoteHistoryRequest.query and installs
 * a NoteRecyclerAdapter when the query succeeds. The close button and system back both finish with
 * the same fade transition, and onResume sets the analytics screen again on each resume.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.requests.NoteHistoryRequest
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.NoteRecyclerAdapter
import com.veltania.gasnow.views.WaitView
import kotlinx.coroutines.launch
import java.util.UUID

class NoteHistoryActivity : AppCompatActivity() {

    private lateinit var _analytics: Analytics

    private fun finishWithTransition(view: View?) {
        finish()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        CoreHelper.setFullScreen(this.getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.note_history_activity)

        this._analytics = Analytics(this, Analytics.Screen.NOTE_HISTORY)

        // The as? cast gives null both when the extra is missing and when it holds something other
        // than a UUID.
        val gasStationId = intent.getSerializableExtra("id") as? UUID
        if (gasStationId == null) {
            // Without a station id the map screen is started as a fresh task, clearing the current
            // one; the return skips all view setup, so no query is made.
            val intent = Intent(this, MapActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            startActivity(intent)

            return
        }

        this.findViewById<View>(R.id.close_button).setOnClickListener { this.finishWithTransition(it) }

        val recyclerView = this.findViewById<RecyclerView>(R.id.note_history_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(
            this
        )

        lifecycleScope.launch {
            // The overlay is attached to the recycler's parent, so the recycler must sit inside a
            // ViewGroup in the layout.
            val waitView = WaitView(recyclerView.parent as ViewGroup, false)
            waitView.loading = true

            // runCatching turns any exception from the query into a failed Result, so an error
            // leaves the recycler without an adapter instead of crashing the activity.
            val result = runCatching { NoteHistoryRequest.query(gasStationId, false) }

            // The overlay is switched off before the result is inspected, so it clears on both
            // success and failure.
            waitView.loading = false
            result.onSuccess { notes ->
                    recyclerView.adapter = NoteRecyclerAdapter(this@NoteHistoryActivity, notes)
                }
        }
    }

    override fun onResume() {
        super.onResume()

        this._analytics.screen = Analytics.Screen.NOTE_HISTORY
    }
}
