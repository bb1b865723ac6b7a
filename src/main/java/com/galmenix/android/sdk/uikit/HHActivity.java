package com.galmenix.android.sdk.uikit;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * SDK 页面基类：onCreate 时依次 setContentView(bindContentlayout())、initView()、initData()。
 */
public abstract class HHActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(bindContentlayout());
        initView();
        initData();
    }

    protected abstract int bindContentlayout();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * Uses the toolbar as the action bar, with a back arrow that finishes the page. A null
     * toolbar is ignored.
     */
    protected void initActionBar(Toolbar toolbar) {
        if (null == toolbar) return;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
