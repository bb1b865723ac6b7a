/*
 * Shows a web page chosen by the "title" extra: "help" and "agree" load bundled asset pages, and
 * "banner" loads the URL from the "url" extra. For any other value, the title and page stay as the
 * layout set them.
 */
package com.selbetor.roundoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;

/**
 * 网页 
 *
 */
public class HTMLActivity extends BaseActivity {
	private WebView webView;
	private TextView title;
	String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html);
		Intent intent = getIntent();
		type = intent.getStringExtra("title");
		title = (TextView) findViewById(R.id.title_name);
		webView = (WebView) findViewById(R.id.html_webview);
		
		if (type.equals("help")) {
			title.setText("帮助");
			webView.loadUrl("file:///android_asset/help.html");
		} else if (type.equals("agree")) {
			title.setText("服务协议");
			webView.loadUrl("file:///android_asset/signup_agreement.html");
		} else if (type.equals("banner")) {
			title.setText("如何查看心电仪");
			String url = intent.getStringExtra("url");
			webView.loadUrl(url);
			// JavaScript and the in-view link handling are turned on only for the banner page.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
		}
		
	}
	
	public void onBack(View v){
		finish();
	}
}
