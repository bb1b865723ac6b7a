// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.listener.OnPageErrorListener), whose pdfium renderer cannot load here.
package com.github.barteksc.pdfviewer.listener;

/**
 * Called on the main thread when one page cannot be rendered.
 */
public interface OnPageErrorListener {

    /**
     * @param page the page, counted from 0
     * @param t    the cause
     */
    void onPageError(int page, Throwable t);
}
