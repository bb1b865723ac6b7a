// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener), whose pdfium renderer cannot load here.
package com.github.barteksc.pdfviewer.listener;

/**
 * Called on the main thread once the document is open.
 */
public interface OnLoadCompleteListener {

    /**
     * @param nbPages number of pages of the document
     */
    void loadComplete(int nbPages);
}
