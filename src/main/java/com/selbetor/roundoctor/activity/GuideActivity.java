package com.selbetor.roundoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：首次使用时由启动页打开，左右滑动看几页功能介绍，"立即体验"进入登录页。
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Title and text of each guide page, in order.
     */
    private static final String[][] PAGES = {
            {"家庭心电监测", "绑定十二导联心电记录仪，在家即可测量心电图，测量完成自动分析并生成报告。"},
            {"家人健康档案", "为家人建立健康档案，按月份查看心电记录，报告可上传并分享给医生。"},
            {"视频医生", "购买视频医生服务包，随时呼叫成人或儿童医生，在线问诊更安心。"}
    };

    private ViewPager guidePager;
    private Button startBtn;
    private final List<View> pageViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        guidePager = (ViewPager) findViewById(R.id.guide_pager);
        startBtn = (Button) findViewById(R.id.guide_start);

        for (int i = 0; i < PAGES.length; i++) {
            pageViews.add(createPage(i));
        }
        guidePager.setAdapter(new GuidePagerAdapter());
        startBtn.setOnClickListener(this);
    }

    /**
     * One page: its number, a title and a short text, centred.
     */
    private View createPage(int index) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        page.setPadding(padding, padding, padding, padding);

        TextView titleTV = new TextView(this);
        titleTV.setText(PAGES[index][0]);
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleTV.setTextColor(getResources().getColor(R.color.title_back_color));
        titleTV.setGravity(Gravity.CENTER);
        page.addView(titleTV);

        TextView contentTV = new TextView(this);
        contentTV.setText(PAGES[index][1]);
        contentTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentTV.setTextColor(getResources().getColor(R.color.color_666666));
        contentTV.setGravity(Gravity.CENTER);
        contentTV.setPadding(0, padding, 0, padding);
        page.addView(contentTV);

        TextView numberTV = new TextView(this);
        numberTV.setText((index + 1) + "/" + PAGES.length);
        numberTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        numberTV.setTextColor(getResources().getColor(R.color.color_999999));
        numberTV.setGravity(Gravity.CENTER);
        page.addView(numberTV);
        return page;
    }

    @Override
    public void onClick(View v) {
        if (v == startBtn) {
            // The guide is shown once: the flag is cleared before leaving for the login screen.
            PreferUtils.getIntance().setIsFirstUse(false);
            startActivity(new Intent(GuideActivity.this, LoginActivity.class));
            finish();
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pageViews.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
