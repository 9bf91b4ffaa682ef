/*
 * Stand-in for com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl (daimajia AndroidSwipeLayout
 * 1.2.0), the item manager of RecyclerSwipeAdapter, which no registry here serves. Only the members
 * this app calls, in the library's default single mode: at most one row is open; opening one closes
 * the others; the open position survives recycling.
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeItemRecyclerMangerImpl {

    private static final int INVALID_POSITION = -1;

    private final RecyclerSwipeAdapter<?> adapter;
    /**
     * Only one open position is tracked: there is no setMode for the library's multiple mode,
     * where several rows can stay open.
     */
    private int openPosition = INVALID_POSITION;
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();
    /** The position each row's SwipeLayout was last bound to. */
    private final Map<SwipeLayout, Integer> positions = new WeakHashMap<>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /** Ties the row's SwipeLayout to this position and shows it open only if this position is open. */
    public void bindView(View target, int position) {
        SwipeLayout swipeLayout = target.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (swipeLayout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        if (!positions.containsKey(swipeLayout)) {
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    closeAllExcept(layout);
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    Integer p = positions.get(layout);
                    openPosition = p == null ? INVALID_POSITION : p;
                    closeAllExcept(layout);
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    Integer p = positions.get(layout);
                    if (p != null && p == openPosition) openPosition = INVALID_POSITION;
                }
            });
        }
        positions.put(swipeLayout, position);
        shownLayouts.add(swipeLayout);
        if (position == openPosition) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }

    private void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout s : new ArrayList<>(shownLayouts)) {
            if (s != layout) s.close(true);
        }
    }

    public void closeAllItems() {
        openPosition = INVALID_POSITION;
        for (SwipeLayout s : new ArrayList<>(shownLayouts)) {
            s.close(true);
        }
    }

    public void closeItem(int position) {
        if (openPosition == position) openPosition = INVALID_POSITION;
        for (SwipeLayout s : new ArrayList<>(shownLayouts)) {
            Integer p = positions.get(s);
            if (p != null && p == position) s.close(true);
        }
    }

    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }
}
