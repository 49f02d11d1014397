/*
 * Walks the direct children of a view group for a visitor and reports a view's on-screen bounds as
 * JSON. Children are visited either in child order or grouped by elevation, and the visitor
 * receives this traverser so it can recurse. locationBuffer is reused across getViewBounds calls,
 * so concurrent calls on one instance share that buffer.
 */
package com.zalnenor.android.min;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ViewTraverser implements ViewTraversal {
    public final int[] locationBuffer = new int[2];

    @Override public void traverseChildren(View v, JSONObject obj,
                                           ViewTraversal.Visitor visitor,
                                           boolean honorZOrder, boolean excludeSelf) {
        // A view that is not a ViewGroup has no children, so nothing is visited.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            if (honorZOrder) {
                // group children by z value and visit them in ascending z order
                HashMap<Float, ArrayList<View>> m = new HashMap<>();
                // Views with the same getZ() value go into one list and keep their child-index
                // order. For example, children with z 2, 0, 2 are visited as the z 0 child first,
                // then both z 2 children in index order.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    ArrayList<View> same = m.get(child.getZ());
                    if (same == null) {
                        same = new ArrayList<>();
                        m.put(child.getZ(), same);
                    }
                    same.add(child);
                }
                ArrayList<Float> special = new ArrayList<>(m.keySet());
                Collections.sort(special);
                Iterator<Float> it = special.iterator();
                for(; it.hasNext(); ) {
                    float z = it.next();
                    Iterator<View> listIt = m.get(z).iterator();
                    while(listIt.hasNext()) {
                        View view = listIt.next();
                        visitor.visit(view,this,obj,excludeSelf);
                    }
                }
            } else {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    visitor.visit(child,this,obj,excludeSelf);
                }
            }
        }
    }

    @Override public JSONObject getViewBounds(View v) {
        if (v == null) {
            // A null view yields zero bounds instead of throwing.
            return JsonBounds.create(0, 0, 0, 0);
        }
        int w = v.getWidth();
        int h = v.getHeight();
        // The position is in screen coordinates, while the size is the view's own width and
        // height.
        v.getLocationOnScreen(locationBuffer);
        int x = locationBuffer[0];
        int y = locationBuffer[1];
        return JsonBounds.create(x,y,w,h);
    }
}
