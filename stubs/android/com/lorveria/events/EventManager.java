// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the store of
// recorded locations and visits the SDK reports. Nothing is recorded here (the SDK's geodata engine is not
// rebuilt), so the lists are empty.
package com.lorveria.events;

import java.util.Collections;
import java.util.List;

public class EventManager {
    /** Told when a report of recorded events has finished. */
    public interface CompletionListener {
        void onComplete();
    }

    public List<Object> getLocationList() {
        return Collections.emptyList();
    }

    public List<Object> getVisitList() {
        return Collections.emptyList();
    }
}
