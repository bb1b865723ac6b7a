// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle), whose pdfium renderer cannot load here.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * A small box at the right edge of the PDFView showing the current page number.
 */
public class DefaultScrollHandle extends RelativeLayout implements ScrollHandle {

    private final TextView textView;
    private PDFView pdfView;

    /**
     * Unlike the library's DefaultScrollHandle, which the user can drag to scroll through the
     * document, this stub handles no touch input and only displays the page number.
     */
    public DefaultScrollHandle(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.LTGRAY);
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        if (this.pdfView == pdfView && getParent() == pdfView) {
            return;
        }
        destroyLayout();
        this.pdfView = pdfView;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_TOP);
        pdfView.addView(this, lp);
    }

    @Override
    public void destroyLayout() {
        if (pdfView != null && getParent() == pdfView) {
            pdfView.removeView(this);
        }
        pdfView = null;
    }

    @Override
    public void setPageNum(int pageNum) {
        textView.setText(String.valueOf(pageNum));
    }
}
