// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.scroll.ScrollHandle), whose pdfium renderer cannot load here.
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * A page indicator that a PDFView shows over the document.
 */
public interface ScrollHandle {

    /** Adds the handle to the view; called once the document is loaded. */
    void setupLayout(PDFView pdfView);

    /** Removes the handle from the view. */
    void destroyLayout();

    /** Shows the page number, counted from 1. */
    void setPageNum(int pageNum);
}
