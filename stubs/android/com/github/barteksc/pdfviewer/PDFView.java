// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.PDFView). The published view renders
// through the native pdfium library, which cannot load here; this plain view opens the file with
// android.graphics.pdf.PdfRenderer and reports its page count.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one page of a PDF file at a time.
 * <ul>
 * <li>load() opens the file with PdfRenderer. When that fails, or gives no pages (PdfRenderer has
 * no native part under Robolectric), the pages are counted by scanning the file for
 * "/Type /Page" objects (not "/Pages"), or else the "/Count" of the page tree.</li>
 * <li>The listeners are called on the main thread after load() has returned: first
 * loadComplete(pages), then onPageChanged(page, pages) for the default page (counted from 0 and
 * kept within the document). A file with no pages found is logged as a load error.</li>
 * <li>With PdfRenderer the current page is drawn to fit the width (a page that fails to render
 * goes to onPageError); without it the view writes "PDF: n pages" and the page number.</li>
 * <li>With swiping enabled a horizontal drag turns the page.</li>
 * </ul>
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = "PDFView";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    private static final Pattern PAGE_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)"
            + "|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final long MAX_SCAN_BYTES = 64L * 1024 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private int pageCount;
    private int currentPage;
    private boolean loaded;
    private int loadId;

    private boolean swipeEnabled = true;
    private int spacingPx;
    private OnPageChangeListener onPageChangeListener;
    private OnPageErrorListener onPageErrorListener;
    private ScrollHandle scrollHandle;

    private Bitmap pageBitmap;
    private int pageBitmapPage = -1;
    private int pageBitmapWidth;
    private float downX;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Starts the configuration of a document read from a file. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The page shown, counted from 0. */
    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isRecycled() {
        return !loaded;
    }

    /** Closes the document. */
    public void recycle() {
        loadId++;
        loaded = false;
        pageCount = 0;
        currentPage = 0;
        closeRenderer();
        if (scrollHandle != null) {
            scrollHandle.destroyLayout();
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        pageBitmapPage = -1;
        invalidate();
    }

    /** Shows a page (counted from 0), kept within the document. */
    public void jumpTo(int page) {
        if (!loaded || pageCount <= 0) {
            return;
        }
        int p = Math.max(0, Math.min(page, pageCount - 1));
        if (p == currentPage) {
            return;
        }
        currentPage = p;
        if (scrollHandle != null) {
            scrollHandle.setPageNum(p + 1);
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(p, pageCount);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || !loaded) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float min = 48 * getResources().getDisplayMetrics().density;
                if (dx <= -min) {
                    jumpTo(currentPage + 1);
                } else if (dx >= min) {
                    jumpTo(currentPage - 1);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - 2 * spacingPx;
        if (loaded && renderer != null && w > 0) {
            if (pageBitmap == null || pageBitmapPage != currentPage || pageBitmapWidth != w) {
                renderPage(currentPage, w);
            }
            if (pageBitmap != null && pageBitmapPage == currentPage) {
                canvas.drawBitmap(pageBitmap, spacingPx, spacingPx, null);
                return;
            }
        }
        String text = loaded ? "PDF: " + pageCount + " pages  (" + (currentPage + 1) + "/" + pageCount + ")" : "PDF";
        canvas.drawText(text, spacingPx + textPaint.getTextSize(), spacingPx + 2 * textPaint.getTextSize(), textPaint);
    }

    private void renderPage(int page, int width) {
        PdfRenderer.Page p = null;
        try {
            p = renderer.openPage(page);
            int pw = Math.max(1, p.getWidth());
            int ph = Math.max(1, p.getHeight());
            int h = Math.max(1, (int) ((long) width * ph / pw));
            Bitmap bitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            p.render(bitmap, new Rect(0, 0, width, h), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            pageBitmap = bitmap;
            pageBitmapPage = page;
            pageBitmapWidth = width;
        } catch (Throwable t) {
            pageBitmapPage = -1;
            closeRenderer();
            if (onPageErrorListener != null) {
                onPageErrorListener.onPageError(page, t);
            } else {
                Log.e(TAG, "Cannot render page " + page, t);
            }
        } finally {
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable ignored) {
                    // the page is gone with the renderer
                }
            }
        }
    }

    private void closeRenderer() {
        if (renderer != null) {
            try {
                renderer.close();
            } catch (Throwable ignored) {
                // already closed
            }
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
                // already closed
            }
            descriptor = null;
        }
    }

    private void load(final File file, final int defaultPage, final OnLoadCompleteListener onLoad,
                      OnPageChangeListener onPageChange, OnPageErrorListener onPageError,
                      final ScrollHandle handle, boolean swipe, int spacingDp) {
        recycle();
        final int id = ++loadId;
        onPageChangeListener = onPageChange;
        onPageErrorListener = onPageError;
        swipeEnabled = swipe;
        spacingPx = (int) (spacingDp * getResources().getDisplayMetrics().density);
        scrollHandle = handle;

        int count = 0;
        Throwable error = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            count = renderer.getPageCount();
        } catch (Throwable t) {
            error = t;
            count = 0;
        }
        if (count <= 0) {
            closeRenderer();
            try {
                count = countPages(file);
            } catch (IOException e) {
                error = e;
                count = 0;
            }
        }
        if (count <= 0) {
            Log.e(TAG, "load pdf error: " + file, error);
            return;
        }
        pageCount = count;
        loaded = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (id != loadId) {
                    return;
                }
                if (handle != null) {
                    handle.setupLayout(PDFView.this);
                }
                if (onLoad != null) {
                    onLoad.loadComplete(pageCount);
                }
                currentPage = -1;
                jumpTo(defaultPage);
            }
        });
        currentPage = Math.max(0, Math.min(defaultPage, pageCount - 1));
        invalidate();
    }

    /** Pages found in the file's text: page objects, or else the page tree's count. */
    static int countPages(File file) throws IOException {
        long length = file.length();
        if (length > MAX_SCAN_BYTES) {
            throw new IOException("file too large to scan: " + length);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.max(0, length));
        InputStream in = new FileInputStream(file);
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        String text = new String(buf.toByteArray(), "ISO-8859-1");
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
        int pages = 0;
        Matcher m = PAGE_OBJECT.matcher(text);
        while (m.find()) {
            pages++;
        }
        if (pages > 0) {
            return pages;
        }
        Matcher c = PAGE_COUNT.matcher(text);
        int max = 0;
        while (c.find()) {
            String g = c.group(1) != null ? c.group(1) : c.group(2);
            max = Math.max(max, Integer.parseInt(g));
        }
        return max;
    }

    /**
     * Collects the settings of one document; load() opens it.
     */
    public class Configurator {
        private final File file;
        private int defaultPage = 0;
        private boolean enableSwipe = true;
        private int spacing = 0;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageErrorListener onPageErrorListener;
        private ScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        /** The page shown first, counted from 0. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /**
         * Accepted for the published API and otherwise ignored: PdfRenderer's display mode always
         * draws what it draws.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Space around the page, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(file, defaultPage, onLoadCompleteListener, onPageChangeListener,
                    onPageErrorListener, scrollHandle, enableSwipe, spacing);
        }
    }
}
