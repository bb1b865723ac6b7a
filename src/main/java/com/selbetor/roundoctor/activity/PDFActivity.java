/*
 * Shows the PDF file whose path arrives in the launching intent's "pdfPath" extra, with a button
 * that closes the screen. onCreate binds the two views, then hands the path to displayFromFile,
 * which configures the PDFView and starts the load. The activity itself is registered as the
 * page-change, load-complete and page-error listener, but only the page-error callback does
 * anything, by logging the failing page.
 */
package com.selbetor.roundoctor.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;

import java.io.File;

public class PDFActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener {

    private PDFView pdfView;
    private TextView overBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        overBtn = findViewById(R.id.pdf_over);
        pdfView = findViewById(R.id.pdfView);

        // The activity depends on the caller putting this string extra in the intent; the path is
        // used as given, with no check that the file exists.
        String filePath = getIntent().getStringExtra("pdfPath");

        displayFromFile(new File(filePath));
        overBtn.setOnClickListener(v -> finish());
    }


    /**
     * Every builder setting must be applied before load(), which starts loading with them; an
     * exception thrown while building the request is only printed, so the view stays blank.
     */
    private void displayFromFile(File file) {
        try {
            pdfView.fromFile(file)
                    .defaultPage(0) // 设置加载时要显示的默认页面
                    .onPageChange(this) // 设置页面变化监听器
                    .enableSwipe(false) // 禁用滑动翻页
                    .enableAnnotationRendering(true) // 设置pdf中的注释(批注，评注，注解)是否显示
                    .onLoad(this) // 添加一个监听器，该监听器将在PDF文件加载完成时返回回调
                    .scrollHandle(new DefaultScrollHandle(this))
                    .spacing(10) // 以dp为单位在页面之间添加间距
                    .onPageError(this) // 设置页面错误监听器
                    .load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //页码改变时回调
    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    //加载PDFView后，将调用此方法
    @Override
    public void loadComplete(int nbPages) {

    }


    @Override
    public void onPageError(int page, Throwable t) {
        // Only the page index reaches the log; the Throwable's message and stack trace are not
        // written.
        Log.e("TAG", "Cannot load page " + page);
    }
}
