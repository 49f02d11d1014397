/*
 * Background task that turns a JSON object into a string. It passes that string and the task's
 * timestamp to the state publisher of each tracked OMID session whose id is in the task's id set,
 * and then runs the base class's own post-execute handling.
 */
package com.zalnenor.android.min;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public class OmSessionPostTask extends AsyncTaskBase {

    public OmSessionPostTask(final OmidAsyncTask.Callback callback, HashSet<String> sessionIds, JSONObject object, long timestamp) {
        super(callback, sessionIds, object, timestamp);
    }

    @Override
    public void onPostExecute(final String message) {
        final OmSessionTracker tracker = OmSessionTracker.instance;
        // With no tracker instance, no session is updated, but the base handling still runs.
        if (tracker != null) {
            for (com.iab.omid.library.feedad.adsession.a_2 adSession : Collections.unmodifiableCollection(tracker.sessions)) {
                if (sessionIds.contains(adSession.getAdSessionId())) {
                    adSession.getAdSessionStatePublisher().a(message, timestamp);
                }
            }
        }

        super.onPostExecute(message);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // map json object to string
        return object.toString();
    }
}
