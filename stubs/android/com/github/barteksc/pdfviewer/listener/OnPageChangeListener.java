// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.listener.OnPageChangeListener), whose pdfium renderer cannot load here.
package com.github.barteksc.pdfviewer.listener;

/**
 * Called on the main thread when the shown page changes.
 */
public interface OnPageChangeListener {

    /**
     * @param page      the new page, counted from 0
     * @param pageCount number of pages of the document
     */
    void onPageChanged(int page, int pageCount);
}
