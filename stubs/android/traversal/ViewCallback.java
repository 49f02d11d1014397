// Stand-in for an interface of the view-measurement SDK (the SDK is not here): told of each view a
// ViewWalker visits.
package traversal;

import android.view.View;

import org.json.JSONObject;

public interface ViewCallback {
    void visit(View view, ViewWalker walker, JSONObject parentMetadata, boolean hasVisibilityInfo);
}
