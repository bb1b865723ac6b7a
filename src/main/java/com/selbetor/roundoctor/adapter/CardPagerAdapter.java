/*
 * Supplies a ViewPager with one card page per CardItem, inflating item_viewpager for each page and
 * showing the item's bitmap in its image view. Two lists share the same indices: mData holds the
 * items, and mViews holds the CardView currently on screen for each position, or null while that
 * page is not instantiated. The base elevation read from the first inflated card is kept. Each
 * card's maximum elevation is scaled from it, and both are exposed through getBaseElevation and
 * getCardViewAt.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.domain.CardItem;
import com.selbetor.roundoctor.interfa.CardAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * CardView视图适配器
 */
public class CardPagerAdapter extends PagerAdapter implements CardAdapter {

    private Context context;

    private List<CardItem> mData;
    private List<CardView> mViews;
    private float mBaseElevation;

    public CardPagerAdapter(Context context) {
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
        this.context = context;
    }

    public void addCardItem(CardItem item) {
        // A null placeholder keeps mViews the same length as mData, so mViews.set in
        // instantiateItem and destroyItem always has a slot for the position.
        mViews.add(null);
        mData.add(item);
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_viewpager, container, false);

        container.addView(view);
        bind(mData.get(position), view);
        CardView cardView = (CardView) view.findViewById(R.id.cardView);

        // Captured from the first card whose layout elevation is non-zero; while it is still 0,
        // each newly inflated page tries again.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        view.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mViews.set(position, null);
    }

    private void bind(CardItem item, View view) {
        TextView detail = (TextView) view.findViewById(R.id.card_detail);
        ImageView img = (ImageView) view.findViewById(R.id.card_img);
        img.setImageBitmap(item.getBitmap());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
