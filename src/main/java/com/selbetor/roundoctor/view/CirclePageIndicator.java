/*
 * Draws one hollow dot per ViewPager page plus a filled dot that slides between them with the
 * pager's scroll offset. setViewPager registers this view as page-change listener and reads the
 * starting page. The three callbacks then update currentPage and pageOffset and redraw. onMeasure
 * and onDraw read the page count from the pager's adapter on every call, so a changed count shows
 * after the next layout or draw.
 */
package com.selbetor.roundoctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, with the current page's dot filled. The filled
 * dot follows the pager while it is dragged. Attach it with {@link #setViewPager(ViewPager)}
 * after the pager has its adapter.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * At density 2 the radius is 7 px and the gap is 16 px.
     */
    private final float radius;
    private final float gap;

    private ViewPager viewPager;
    /**
     * currentPage plus pageOffset (0 up to 1) gives the filled dot's position, counted in dot
     * steps.
     */
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        radius = 3.5f * density;
        gap = 8f * density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.parseColor("#66FFFFFF"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, density));
        strokePaint.setColor(Color.parseColor("#FFDDDDDD"));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#FF1E88E5"));
    }

    public void setViewPager(ViewPager view) {
        // Re-attaching the same pager does nothing, so the listener is never added twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // The old pager is detached first, so an indicator that is moved or cleared stops
            // following its old pager.
            viewPager.removeOnPageChangeListener(this);
        }
        if (view == null) {
            viewPager = null;
            invalidate();
            return;
        }
        if (view.getAdapter() == null) {
            // The adapter must be set before attaching, because the page count drives measuring
            // and drawing.
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        pageOffset = 0;
        // A new layout is requested because the measured width depends on the page count.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Pulls the page back into range when the adapter has shrunk since the last callback.
        if (currentPage >= count) {
            currentPage = count - 1;
        }
        float step = radius * 2 + gap;
        // With 3 pages at density 2: step = 30 px and rowWidth = 3*14 + 2*16 = 74 px. The row is
        // centred in the padded width, and left is the first dot's centre.
        float rowWidth = count * radius * 2 + (count - 1) * gap;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (contentWidth - rowWidth) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            canvas.drawCircle(cx, cy, radius, pagePaint);
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
        // Dragging from page 1 halfway to page 2 gives left + 1.5 * step, midway between the two
        // dots.
        float cx = left + (currentPage + pageOffset) * step;
        canvas.drawCircle(cx, cy, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The +1 covers the truncation of the (int) cast. Math.max keeps zero pages from
        // subtracting a gap, leaving just the padding.
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * radius * 2
                + Math.max(0, count - 1) * gap + 1);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + strokePaint.getStrokeWidth() * 2 + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called throughout a swipe, so the filled dot follows the finger.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // During a fake drag only onPageScrolled moves the dot.
        if (viewPager != null && viewPager.isFakeDragging()) {
            return;
        }
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once scrolling stops, the pager's current item is taken as final and the offset is
        // cleared.
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            currentPage = viewPager.getCurrentItem();
            pageOffset = 0;
            invalidate();
        }
    }
}
