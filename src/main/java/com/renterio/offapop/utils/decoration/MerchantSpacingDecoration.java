/*
 * RecyclerView item decoration that splits the spacing between columns, so every gap and every
 * edge of a grid has the same width.
 */
package com.renterio.offapop.utils.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the merchant grid evenly: the given spacing (pixels) between cards and along the edges.
 */
public class MerchantSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public MerchantSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A layout manager that is not a grid is treated as a single column.
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position and gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;
        // Example with spacing 12 and 3 columns: column 0 gets left 12 and right 4, column 1 left
        // 8 and right 8, column 2 left 4 and right 12. Each right inset and the next left inset
        // add up to 12.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first row gets a top inset; every row's bottom inset makes the gap below it.
        outRect.top = position < spanCount ? spacing : 0;
        outRect.bottom = spacing;
    }
}
