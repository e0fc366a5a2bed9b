/*
 * A SwipeRefreshLayout that decides whether a pull may refresh by checking the children of its
 * first ViewGroup child rather than that child itself. Refresh is allowed as soon as any visible
 * child in that group is at its top. Without such a group it falls back to the default check.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    ViewGroup contentGroup;

	/* (non-Javadoc)
	 * @see androidx.swiperefreshlayout.widget.SwipeRefreshLayout#SwipeRefreshLayout(android.content.Context, android.util.AttributeSet)
	 */
	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private static boolean canScrollUp(View view) {
        // Direction -1 asks whether the view can still scroll toward its top.
        return ViewCompat.canScrollVertically(view, -1);
    }

    private void findContentGroup() {
        // Once found, the group is cached; while it is null the search repeats on each call.
        if (contentGroup == null) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child instanceof ViewGroup) {
                    contentGroup = (ViewGroup) child;
                    break;
                }
            }
        }
    }

    /* (non-Javadoc)
	 * @see androidx.swiperefreshlayout.widget.SwipeRefreshLayout#canChildScrollUp()
	 */
	@Override
	public boolean canChildScrollUp() {
	    findContentGroup();
	    if (contentGroup != null) {
	        int childCount = contentGroup.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            View child = contentGroup.getChildAt(i);
	            // Hidden children are skipped; if none is shown, the loop ends and returns true,
	            // so no refresh starts.
	            if (child != null && child.isShown() && !canScrollUp(child)) {
	                return false;
	            }
	        }
	        return true;
	    } else {
	        return super.canChildScrollUp();
	    }
	}
}
