package com.selbetor.roundoctor.interfa;

import android.support.v7.widget.CardView;

/**
 * 卡片式布局数据适配器
 */
public interface CardAdapter {

    /**
     * 放大因子
     */
    int MAX_ELEVATION_FACTOR = 8;

    /**
     * 获取基本海拔高度
     * @return 返回基本海拔高度
     */
    float getBaseElevation();

    /**
     * 根据位置获取卡片view
     * @param position 位置
     * @return 返回对应的卡片view
     */
    CardView getCardViewAt(int position);

    /**
     * 获取数据个数
     * @return 返回数据个数
     */
    int getCount();

}
