/*
 * RecyclerView item decoration that gives every tile the same inset on all four sides.
 */
package com.renterio.offapop.utils.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given spacing (pixels) around every category tile.
 */
public class CategorySpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public CategorySpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring tiles each add their own inset, so the gap between two tiles is twice the
        // spacing while the outer edges get it once.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
