/*
 * Custom View that draws page dots for a ViewPager. setViewPager links it to a pager, after which
 * the indicator reads the page count from the pager's adapter at each measure and draw. It follows
 * the selected page through a page-change listener and re-measures when the adapter reports a data
 * change. Colours and radius come from the setters, each of which redraws; setRadius also
 * re-measures because the radius changes the view's size.
 */
package com.renterio.offapop.utils.pageindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one circle per page of a ViewPager in a centred row: the current page's circle filled with
 * the fill colour, the others with the page colour and a stroke. Radius is in pixels.
 */
public class CirclePageIndicator extends View {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to 4 pixels until setRadius changes it.
     */
    private float radius = 4;
    private ViewPager viewPager;
    /**
     * Updated by the pager's listener; onDraw clamps it to the current page count.
     */
    private int currentPage;

    /**
     * A change in the adapter's pages changes the width of the row, hence requestLayout as well as
     * invalidate.
     */
    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 1 pixel outlines each circle.
        strokePaint.setStrokeWidth(1);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Only an adapter already set on the pager is observed; the count itself is read from
        // whatever adapter the pager has at measure and draw time.
        if (pager.getAdapter() != null) {
            pager.getAdapter().registerDataSetObserver(pagesObserver);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // Starts from the pager's current page, so the right dot is filled before any swipe.
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Circles are 2r wide with a gap of r between them.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 2);
        // Example: 3 pages, radius 4 and no padding give a width of 3·8 + 2·4 + 2 = 34 pixels and
        // a height of 8 + 2 = 10; the extra 2 leave room for the stroke.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        // resolveSize keeps these sizes unless the parent's measure spec requires otherwise.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) return;
        // Guards against a page index left over from a larger adapter.
        int current = Math.min(currentPage, count - 1);
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        // Centres the row in the space inside the padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Centres are 3r apart, one diameter plus the gap; with radius 4 they sit at left + 4,
            // 16, 28.
            float cx = left + radius + i * 3 * radius;
            canvas.drawCircle(cx, cy, radius, i == current ? fillPaint : pagePaint);
            // The outline is drawn on top of every circle, filled or not.
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }
}
