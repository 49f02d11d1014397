/*
 * A coordinator behavior that pins a child to the parent's bottom edge. It gives the ViewPager it
 * depends on bottom padding equal to the child's height, so the pager's content is not hidden
 * beneath the child. It realigns whenever the pager changes and whenever the child is measured.
 */
package io.brilebex.cmp.ui.purposes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.ViewCompat;

public class FixedBottomViewBehavior extends CoordinatorLayout.Behavior<View> {

    private View dependentView;

    public FixedBottomViewBehavior() {
    }

    public FixedBottomViewBehavior(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    // Pins the child to the bottom and pads the pager so its content stays visible above it
    private void alignToBottom(CoordinatorLayout coordinatorLayout, View child) {
        // Skips the work until the parent has been laid out, because its height is not final
        // before then.
        if (ViewCompat.isLaidOut(coordinatorLayout)) {
            // For example, a 1000 px parent and a 120 px child put the child's top at 880.
            child.setY(coordinatorLayout.getHeight() - child.getHeight());

            dependentView.setPadding(
                    dependentView.getPaddingLeft(),
                    dependentView.getPaddingTop(),
                    dependentView.getPaddingRight(),
                    child.getHeight()
            );
        }
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Any ViewPager sibling counts as the dependency.
        return dependency instanceof ViewPager;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        dependentView = dependency;
        alignToBottom(parent, child);

        // Returning false reports to the coordinator that the child's position did not change.
        return false;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        alignToBottom(parent, child);
        // Returning false lets the parent measure the child the normal way.
        return false;
    }

}
