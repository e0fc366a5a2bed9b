/*
 * A RecyclerView that hides itself while its adapter is empty and shows optional loading and empty
 * views instead. Visibility is re-evaluated whenever the adapter, loading state or data changes.
 * Styled attributes can switch it to a grid whose column count follows the available width, and
 * can add spacing between items. initAttributes runs from the constructor and saves the initial
 * top and bottom padding. The grid layout reuses that padding when it rewrites the padding to
 * center its columns.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.mdm.samsung.R;


/**
 * Provides enhanced functionality to the RecyclerView class.
 * 
 *
 */
public class IdentityRecyclerView extends RecyclerView {
    private Context context;
    private View emptyView;
    private int paddingBottom;
    private int paddingTop;

    /**
     * Set by startLoading, and cleared by stopLoading or by updateVisibility once the adapter has
     * items.
     */
    private boolean loading;
    private View loadingView;
   
    private int columnWidth;
    private int verticalSpacing;
    private int horizontalSpacing;

    /* (non-Javadoc)
     * @see androidx.recyclerview.widget.RecyclerView#RecyclerView(android.content.Context, android.util.AttributeSet)
     */
    public IdentityRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Only onChanged is overridden, so only full data-set change notifications re-run
     * updateVisibility; range notifications do not.
     */
    private AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateVisibility();
        }
    };

    /**
     * A grid layout that will fill the available space depending on how much space
     * is available.
     */
    private void setupGridLayout() {
        // The span count starts at 1 and is recomputed from the current size on every layout pass.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1) {
            @Override
            public void onLayoutChildren(Recycler recycler, State state) {
                // Calculate number of columns
                int width = getOrientation() == VERTICAL ? getWidth() : getHeight();
                // Each column needs columnWidth plus horizontalSpacing, and Math.max keeps at
                // least one column; with width 1000, columnWidth 200 and spacing 20, 1000/220
                // gives 4 columns.
                int columns = Math.max(1, width / (columnWidth + horizontalSpacing));
                if (getSpanCount() != columns) {
                   // Padding is recomputed only when the column count changes: the trailing
                   // spacing is dropped, so 4 columns use 4*220-20 = 860 pixels, and the leftover
                   // 140 is split into 70 per side.
                   setSpanCount(columns);
                   // Center columns in available space
                   int padding = (width - (columns * (columnWidth + horizontalSpacing) - horizontalSpacing)) / 2;
                   
                   //Put padding
                   if (getOrientation() == VERTICAL) {
                       // The saved top and bottom paddings are reused so centering never grows the
                       // original vertical padding; in horizontal orientation the centering value
                       // goes to top and bottom instead.
                       setPadding(padding, getTopPadding(), padding, getBottomPadding());
                   } else {
                       setPadding(getTopPadding(), padding, getBottomPadding(), padding); 
                   }
                }
                
                super.onLayoutChildren(recycler, state);
            }
        };
        
        setLayoutManager(layoutManager);
    }

    /**
     * A ItemDecoration that will handle adding space between items
     */
    private void setupItemSpacing() {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // Half the horizontal spacing on each side gives neighbours the full spacing
                // between them, and the vertical spacing is added below each item.
                outRect.left = getHorizontalSpacing() / 2;
                outRect.right = getHorizontalSpacing() / 2;
                outRect.bottom = getVerticalSpacing();
            }
        });
    }

    /**
     * Turns off the loading status and updates the view element visibility.
     */
    public void stopLoading() {
        loading = false;
        updateVisibility();
    }

    public void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        
        if (attrs != null) {
            // Missing attributes read as 0, which keeps the default layout manager and adds no
            // decoration.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IdentityRecyclerView);
            columnWidth = a.getDimensionPixelSize(R.styleable.IdentityRecyclerView_columnWidth, 0);
            verticalSpacing = a.getDimensionPixelSize(R.styleable.IdentityRecyclerView_verticalSpacing, 0);
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.IdentityRecyclerView_horizontalSpacing, 0);
            a.recycle();

            if (columnWidth > 0) {
                setupGridLayout();
            }

            if (verticalSpacing > 0 || horizontalSpacing > 0) {
                setupItemSpacing();
            }
        }

        // These originals are kept because the grid layout later overwrites the view's padding and
        // needs the initial top and bottom values.
        paddingBottom = getPaddingBottom();
        paddingTop = getPaddingTop();
    }

    /**
     * Turns on the loading status and updates the view element visibility.
     */
    public void startLoading() {
        loading = true;
        updateVisibility();
    }

    /**
     * Updates the loading view and empty view visibility based on the current status.
     */
    public void updateVisibility() {
        // Nothing changes until an adapter is set.
        if (getAdapter() != null) {
            boolean hasItems = getAdapter().getItemCount() > 0;
            if (loadingView != null) {
                // Loading is cleared once items appear, so a later empty adapter shows the empty
                // view rather than the loader until startLoading runs again.
                loading = !hasItems && loading;
                loadingView.setVisibility(hasItems || !loading ? GONE : VISIBLE);
            }

            if (emptyView != null) {
                // The empty view shows only when there are no items and no loading view is
                // visible.
                emptyView.setVisibility(hasItems || (loadingView != null && loadingView.getVisibility() == VISIBLE) ? GONE : VISIBLE);
            }

            // The list itself is GONE whenever the adapter is empty, whatever the loading state.
            setVisibility(!hasItems ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            // The observer moves from the old adapter to the new one, so only the current adapter
            // drives visibility.
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        
        super.setAdapter(adapter);
        
        updateVisibility();
    }

    private int getBottomPadding() {
        return paddingBottom;
    }

    private int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    private int getTopPadding() {
        return paddingTop;
    }

    private int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setColumnWidth(int id) {
        // The argument is a dimension resource id that is resolved to pixels here.
        this.columnWidth = getResources().getDimensionPixelSize(id);
        if (columnWidth > 0) {
            setupGridLayout();
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }
}
