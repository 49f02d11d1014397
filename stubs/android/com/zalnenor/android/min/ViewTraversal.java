// Stand-in for the zalnenor ad SDK's view tree walker interface, which the first commit lacks.
package com.zalnenor.android.min;

import android.view.View;

import org.json.JSONObject;

public interface ViewTraversal {
    void traverseChildren(View v, JSONObject obj, Visitor visitor, boolean honorZOrder, boolean excludeSelf);

    JSONObject getViewBounds(View v);

    interface Visitor {
        void visit(View v, ViewTraversal traversal, JSONObject obj, boolean excludeSelf);
    }
}
