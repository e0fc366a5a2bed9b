/*
 * Extends RecyclerView so it can show or hide separate empty and loading views from the adapter's
 * item count and a loading flag. It can also lay items out as a centered grid whose column count
 * comes from a column width. init reads the columnWidth, columnSpacing and bottomSpacing
 * attributes. A positive column width installs the grid layout manager, and any positive spacing
 * installs the item decoration. An adapter observer re-runs updateVisibility after data changes,
 * and setAdapter moves that observer from the old adapter to the new one. The empty and loading
 * views only take part once their setters have been called.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.mdm.samsung.R;

public class TelravioRecyclerView extends RecyclerView {

    private Context context;
    private View emptyView;
    private View loadingView;
    private boolean loading;
    private int bottomSpacing;
    private int columnSpacing;
    private int columnWidth;
    /**
     * The top and bottom padding are saved at init so the grid can apply them again each time it
     * recomputes the centering padding.
     */
    private int paddingBottom;
    private int paddingTop;

    /**
     * Full changes and item-range inserts and removals update the empty and loading views.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateVisibility();
        }
    };

    public TelravioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void setupGridLayout() {
        // The span count starts at 1 and is recomputed on layout passes from the space available.
        setLayoutManager(new GridLayoutManager(context, 1) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Measures the cross axis: the width for vertical scrolling, the height for
                // horizontal.
                int width = getOrientation() == LinearLayout.VERTICAL
                        ? getWidth()
                        : getHeight();

                int elementWidthAndGap = columnWidth + columnSpacing;
                // Example: width 1000, columnWidth 300 and spacing 20 give 320 per column and 1000
                // / 320 = 3 columns. Math.max keeps at least one column when the view is narrower
                // than one. The divisor is never zero because this manager is only installed when
                // columnWidth > 0.
                int availableElements = Math.max(1, width / elementWidthAndGap);
                // Padding is recomputed only when the column count changes, so a resize that keeps
                // the same count keeps the old padding.
                if (getSpanCount() != availableElements) {
                    // The gap after the last column is dropped and the space left over is split
                    // evenly. With the numbers above: (1000 - (3 * 320 - 20)) / 2 = 30.
                    int leftPadding = (width - (availableElements * elementWidthAndGap - columnSpacing)) / 2;
                    setSpanCount(availableElements);
                    if (getOrientation() == LinearLayout.VERTICAL) {
                        setPadding(leftPadding, paddingTop, leftPadding, paddingBottom);
                    } else {
                        // For horizontal scrolling the centering padding goes on the top and
                        // bottom, and the saved top and bottom values are placed on the left and
                        // right sides.
                        setPadding(paddingTop, leftPadding, paddingBottom, leftPadding);
                    }
                }

                super.onLayoutChildren(recycler, state);
            }
        });
    }

    private void setupItemDecoration() {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each side gets half the spacing, so neighbouring items end up a full
                // columnSpacing apart, while the outer edges get only half.
                outRect.right = outRect.left = columnSpacing / 2;
                outRect.bottom = bottomSpacing;
            }
        });
    }

    public void hideLoading() {
        this.loading = false;
        updateVisibility();
    }

    public void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Without attributes no grid or decoration is set up, but the padding is still saved
        // below.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TelravioRecyclerView);
            columnWidth = a.getDimensionPixelSize(R.styleable.TelravioRecyclerView_columnWidth, 0);
            bottomSpacing = a.getDimensionPixelSize(R.styleable.TelravioRecyclerView_bottomSpacing, 0);
            columnSpacing = a.getDimensionPixelSize(R.styleable.TelravioRecyclerView_columnSpacing, 0);

            a.recycle();

            if (columnWidth > 0) {
                setupGridLayout();
            }

            if (bottomSpacing > 0 || columnSpacing > 0) {
                setupItemDecoration();
            }
        }

        // Read after the super constructor has applied the XML attributes, so these include any
        // padding set in the layout.
        paddingBottom = this.getPaddingBottom();
        paddingTop = this.getPaddingTop();
    }

    public void showLoading() {
        this.loading = true;
        updateVisibility();
    }

    public void updateVisibility() {
        if (getAdapter() != null) {
            // Nothing changes while no adapter is set, including calls to showLoading or
            // hideLoading.
            boolean itemsVisible = getAdapter().getItemCount() > 0;

            if (loadingView != null) {
                boolean showLoading = !itemsVisible && loading;
                loadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                // Writing the result back clears the loading flag once items exist, so a list that
                // later empties shows the empty view, not the loading view, until showLoading is
                // called again.
                loading = showLoading;
            }

            if (emptyView != null) {
                // The empty view appears only when there are no items and the loading view is not
                // visible; without a loading view, no items always means the empty view.
                boolean showEmpty = !itemsVisible && !(loadingView != null && loadingView.getVisibility() == VISIBLE);
                emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            }

            // The list itself is hidden whenever the adapter has no items.
            setVisibility(itemsVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Detaching from the old adapter stops its later changes from driving this view's
        // visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        super.setAdapter(adapter);
        updateVisibility();
    }

    /**
     * Takes a dimension resource id, not pixels. Unlike init it keeps the current decoration, and
     * each call with a positive width installs a new grid layout manager.
     */
    public void setColumnWidth(int resId) {
        columnWidth = getResources().getDimensionPixelSize(resId);
        if (columnWidth > 0) {
            setupGridLayout();
        }
    }

    /**
     * Neither setter calls updateVisibility, so the new view takes effect on the next update.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }
}
