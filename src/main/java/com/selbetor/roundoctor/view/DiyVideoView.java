package com.selbetor.roundoctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView whose size can be fixed by the screen: after {@link #setMeasure(int, int)} it reports
 * that width and height from onMeasure (e.g. to keep the clip's aspect ratio); until then it
 * measures like a plain VideoView.
 */
public class DiyVideoView extends VideoView {

    private int measureWidth = 0;
    private int measureHeight = 0;

    public DiyVideoView(Context context) {
        super(context);
    }

    public DiyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the size to report; the caller requests a new layout.
     */
    public void setMeasure(int width, int height) {
        this.measureWidth = width;
        this.measureHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureWidth > 0 && measureHeight > 0) {
            setMeasuredDimension(measureWidth, measureHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
