package com.selbetor.roundoctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Draws three ECG leads stacked on ECG paper (1 mm and 5 mm grid), one lead per third of the
 * height, each around its own mean as baseline.
 *
 * <p>Amplitude: samples are ADC counts. Int samples (record version 1, the 24-bit recorder) have
 * {@link #INT_COUNTS_PER_MV} counts per mV, the same scale the analysis library is set up with
 * (EcgAnalyse.initEcgAnalyseLib(10485.76F)); short samples (record version 0) have
 * {@link #SHORT_COUNTS_PER_MV} (5 µV per count). The wave gain is a divisor of 20 mm/mV, as the
 * screen uses it: 1 = 20 mm/mV, 2 = 10 mm/mV (default), 4 = 5 mm/mV. Millimetres come from the
 * screen's dpi.
 *
 * <p>Time: when the layout fixes the width, the longest lead is spread over the whole width; when
 * the width is left open (e.g. in a HorizontalScrollView) the view is one pixel per sample wide.
 * A null lead leaves its band empty.
 */
public class LineIntReadView extends View {

    /** ADC counts per mV of int samples (24-bit recorder). */
    public static final float INT_COUNTS_PER_MV = 10485.76f;
    /** ADC counts per mV of short samples (older 16-bit records, 5 µV per count). */
    public static final float SHORT_COUNTS_PER_MV = 200f;

    private static final int LEADS = 3;

    private final Paint smallGridPaint = new Paint();
    private final Paint bigGridPaint = new Paint();
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float pxPerMm;

    /** Samples in mV, one array per band; null = nothing to draw. */
    private float[][] leads = new float[LEADS][];
    private int waveGain = 2;

    public LineIntReadView(Context context) {
        this(context, null);
    }

    public LineIntReadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineIntReadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dpi = dm.ydpi > 0 ? dm.ydpi : dm.densityDpi;
        pxPerMm = Math.max(2f, dpi / 25.4f);

        smallGridPaint.setColor(Color.parseColor("#FCE4E4"));
        smallGridPaint.setStrokeWidth(1f);
        bigGridPaint.setColor(Color.parseColor("#F5B7B7"));
        bigGridPaint.setStrokeWidth(Math.max(1f, dm.density));
        wavePaint.setColor(Color.BLACK);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(Math.max(1.5f, 1.2f * dm.density));
        wavePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Sets the gain divisor (1, 2 or 4 = 20, 10 or 5 mm/mV); values below 1 are taken as 1.
     * Takes effect with the next draw.
     */
    public void setWaveGain(int gain) {
        this.waveGain = Math.max(1, gain);
        invalidate();
    }

    /**
     * Removes all leads.
     */
    public void clearView() {
        for (int i = 0; i < LEADS; i++) {
            leads[i] = null;
        }
        requestLayout();
        invalidate();
    }

    /**
     * Shows three leads from a version-0 record (short samples); any of them may be null.
     */
    public void setLinePoint(short[] lead1, short[] lead2, short[] lead3) {
        leads[0] = toMv(lead1);
        leads[1] = toMv(lead2);
        leads[2] = toMv(lead3);
        requestLayout();
        invalidate();
    }

    /**
     * Shows three leads from a version-1 record (int samples); any of them may be null.
     */
    public void setLinePoint(int[] lead1, int[] lead2, int[] lead3) {
        leads[0] = toMv(lead1);
        leads[1] = toMv(lead2);
        leads[2] = toMv(lead3);
        requestLayout();
        invalidate();
    }

    private static float[] toMv(short[] data) {
        if (data == null) {
            return null;
        }
        float[] mv = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            mv[i] = data[i] / SHORT_COUNTS_PER_MV;
        }
        return centre(mv);
    }

    private static float[] toMv(int[] data) {
        if (data == null) {
            return null;
        }
        float[] mv = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            mv[i] = data[i] / INT_COUNTS_PER_MV;
        }
        return centre(mv);
    }

    /** Subtracts the mean, so the lead sits on its band's middle line. */
    private static float[] centre(float[] mv) {
        if (mv.length == 0) {
            return mv;
        }
        double sum = 0;
        for (float v : mv) {
            sum += v;
        }
        float mean = (float) (sum / mv.length);
        for (int i = 0; i < mv.length; i++) {
            mv[i] -= mean;
        }
        return mv;
    }

    private int maxSamples() {
        int max = 0;
        for (float[] lead : leads) {
            if (lead != null && lead.length > max) {
                max = lead.length;
            }
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = Math.max(getSuggestedMinimumWidth(), maxSamples() + getPaddingLeft() + getPaddingRight());
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int desiredHeight = (int) (LEADS * 30 * pxPerMm) + getPaddingTop() + getPaddingBottom();
        int height = resolveSize(Math.max(getSuggestedMinimumHeight(), desiredHeight), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        drawGrid(canvas, left, top, width, height);

        int samples = maxSamples();
        if (samples < 2) {
            return;
        }
        float step = (float) width / (samples - 1);
        float pxPerMv = pxPerMm * 20f / waveGain;
        float band = (float) height / LEADS;

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        for (int l = 0; l < LEADS; l++) {
            float[] lead = leads[l];
            if (lead == null || lead.length < 2) {
                continue;
            }
            float baseline = top + band * l + band / 2f;
            path.reset();
            path.moveTo(left, baseline - lead[0] * pxPerMv);
            for (int i = 1; i < lead.length; i++) {
                path.lineTo(left + i * step, baseline - lead[i] * pxPerMv);
            }
            canvas.drawPath(path, wavePaint);
        }
        canvas.restore();
    }

    private void drawGrid(Canvas canvas, int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        int columns = (int) (width / pxPerMm);
        for (int i = 0; i <= columns; i++) {
            float x = left + i * pxPerMm;
            canvas.drawLine(x, top, x, bottom, i % 5 == 0 ? bigGridPaint : smallGridPaint);
        }
        int rows = (int) (height / pxPerMm);
        for (int i = 0; i <= rows; i++) {
            float y = top + i * pxPerMm;
            canvas.drawLine(left, y, right, y, i % 5 == 0 ? bigGridPaint : smallGridPaint);
        }
    }
}
