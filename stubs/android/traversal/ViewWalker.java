// Stand-in for an interface of the view-measurement SDK that the first commit's ViewTreeTraverser implements
// (the SDK is not here): walks a view's children and gives a view's bounds on screen as JSON.
package traversal;

import android.view.View;

import org.json.JSONObject;

public interface ViewWalker {
    JSONObject getBoundsJson(View view);

    void traverse(View root, JSONObject parentMetadata, ViewCallback callback, boolean hasVisibilityInfo, boolean hasZOrder);
}
