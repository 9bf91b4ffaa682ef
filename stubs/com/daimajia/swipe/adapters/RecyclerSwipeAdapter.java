/*
 * Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (daimajia AndroidSwipeLayout 1.2.0),
 * which no registry here serves. Only what this app uses: the item manager field mItemManger and the
 * id of each row's SwipeLayout.
 */
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Use this field directly; the library's adapter also forwards the manager's methods.
     */
    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    /** The id of the SwipeLayout inside the row at this position. */
    public abstract int getSwipeLayoutResourceId(int position);
}
