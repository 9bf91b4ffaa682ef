/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (daimajia AndroidSwipeLayout 1.2.0), which no registry
 * here serves. Only what this app uses: a FrameLayout whose LAST child is the surface and whose
 * first child is the bottom view (the row's actions, laid out at the right edge). Dragging the
 * surface to the left reveals the bottom view ("lay down" mode, right drag edge); on release it
 * settles open or closed. Taps that do not drag still reach the layout's own OnClickListener.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** Open/close events, a subset of the library's SwipeListener. */
    public interface SwipeListener {
        /**
         * Only these three events are declared and fired; the library's listener also has
         * onStartClose, onUpdate and onHandRelease, which nothing here calls.
         */
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    /** Horizontal offset of the surface: 0 closed, -(bottom view width) open. */
    private int surfaceOffset;
    /** The last settled state. */
    private boolean open;
    private float downX;
    /** True once the current gesture has become a horizontal drag (no click then). */
    private boolean dragged;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurfaceView() && getDragRange() > 0;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getDragRange();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(-getDragRange(), Math.min(0, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // The surface never moves vertically, and only the right edge drags; the library's
                // setDragEdge and pull-out show mode have no counterpart here.
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                int before = surfaceOffset;
                surfaceOffset = left;
                if (before == 0 && left != 0 && !open) {
                    for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(SwipeLayout.this);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                int range = getDragRange();
                boolean toOpen;
                if (xvel < -dragHelper.getMinVelocity()) toOpen = true;
                else if (xvel > dragHelper.getMinVelocity()) toOpen = false;
                else toOpen = surfaceOffset < -range / 2;
                dragHelper.settleCapturedViewAt(toOpen ? -range : 0, releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_IDLE) settled();
            }
        });
    }

    /** The surface is the last child (drawn on top). */
    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The bottom view is the first child when there are at least two. */
    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getDragRange() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Opens the row; with smooth false it jumps there without notifying the listeners. */
    public void open(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) return;
        if (smooth && getDragRange() > 0) {
            if (dragHelper.smoothSlideViewTo(surface, -getDragRange(), surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            open = true;
            requestLayout();
        }
    }

    /** Closes the row; with smooth false it jumps there without notifying the listeners. */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) return;
        if (smooth && surfaceOffset != 0) {
            if (dragHelper.smoothSlideViewTo(surface, 0, surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            dragHelper.abort();
            open = false;
            surfaceOffset = 0;
            requestLayout();
        }
    }

    private void settled() {
        int range = getDragRange();
        if (surfaceOffset == 0 && open) {
            open = false;
            for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
        } else if (range > 0 && surfaceOffset == -range && !open) {
            open = true;
            for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface == null || getBottomView() == null) return;
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            surfaceOffset = open ? -getDragRange() : 0;
        }
        surface.offsetLeftAndRight(surfaceOffset);
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragged = false;
        }
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        if (intercept) {
            dragged = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragged = false;
        } else if (action == MotionEvent.ACTION_MOVE && !dragged && Math.abs(ev.getX() - downX) > touchSlop) {
            // A horizontal drag: the press is cancelled so no click follows, and the list may not
            // take the gesture over any more.
            dragged = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!dragged) {
            super.onTouchEvent(ev);
        }
        return true;
    }
}
