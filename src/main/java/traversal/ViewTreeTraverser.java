/*
 * Walks one level of a view hierarchy for a ViewCallback. traverse hands each direct child of a
 * ViewGroup to the callback, either in child order or grouped by ascending z, and passes this
 * walker along so the callback can descend further. getBoundsJson builds bounds JSON from a view's
 * screen position and size.
 */
package traversal;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

import bounds.RectJson;

public class ViewTreeTraverser implements ViewWalker{

    /**
     * Scratch buffer overwritten by every getBoundsJson call; its values are passed into the JSON
     * before the method returns.
     */
    private final int location[] = new int[2];

    private void visitChildren(ViewGroup parent, JSONObject parentMetadata, ViewCallback callback, boolean hasVisibilityInfo) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            callback.visit(child, this, parentMetadata, hasVisibilityInfo);
        }
    }

    // Visits the children grouped by their z value, lowest z first
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private void visitByZOrder(ViewGroup parent, JSONObject parentMetadata, ViewCallback callback, boolean hasVisibilityInfo) {
        // Children that share a z value keep their child index order inside their bucket: A at z
        // 0, B at z 4 and C at z 0 are visited A, C, B. getZ requires API 21, which is why the
        // method carries its target annotation.
        HashMap<Float,ArrayList<View>> views = new HashMap<>();
        for(int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            ArrayList<View> valueList = views.get(child.getZ());
            if(valueList == null) {
                valueList =  new ArrayList<>();
                views.put(child.getZ(),valueList);
            }
            valueList.add(child);
        }

        ArrayList<Float> keys = new ArrayList<>(views.keySet());
        Collections.sort(keys);
        for(Float z : keys) {
            ArrayList<View> valueList = views.get(z);
            for(View child: valueList) {
                callback.visit(child, this, parentMetadata, hasVisibilityInfo);
            }
        }
    }

    @Override
    public JSONObject getBoundsJson(View view) {
        // A null view yields a zero rectangle instead of throwing.
        if(view==null) return RectJson.create(0,0,0,0);
        int w = view.getWidth();
        int h = view.getHeight();
        view.getLocationOnScreen(location);
        return RectJson.create(location[0],location[1],w,h);
    }

    @Override
    public void traverse(View root, JSONObject parentMetadata, ViewCallback callback, boolean hasVisibilityInfo, boolean hasZOrder) {
        // A view that is not a ViewGroup has no children, so nothing is visited.
        if(!(root instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) root;
        if (hasZOrder) {
            visitByZOrder(parent, parentMetadata, callback, hasVisibilityInfo);
        }
        else {
            visitChildren(parent, parentMetadata, callback, hasVisibilityInfo);
        }
    }
}
