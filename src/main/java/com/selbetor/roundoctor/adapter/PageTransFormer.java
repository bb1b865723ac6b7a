package com.selbetor.roundoctor.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.selbetor.roundoctor.interfa.CardAdapter;

/**
 * Card effect of the home banner: while the pager scrolls, the card coming to the centre grows
 * (up to 1.1x, when scaling is enabled) and is raised up to
 * {@link CardAdapter#MAX_ELEVATION_FACTOR} times the base elevation, and the card leaving it
 * shrinks back to 1x and the base elevation. It registers itself as the pager's page-change
 * listener; the work is done in onPageScrolled, where the pager tells which two pages share the
 * screen and how far it has moved.
 */
public class PageTransFormer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private static final float SCALE_ADDITION = 0.1f;

    private final ViewPager viewPager;
    private final CardAdapter cardAdapter;
    private float lastOffset;
    private boolean scalingEnabled;

    public PageTransFormer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        this.cardAdapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Turns the growing of the centred card on or off; the change shows at once on the current
     * card when it is already on screen.
     */
    public void enableScaling(boolean enable) {
        scalingEnabled = enable;
        CardView current = cardAt(viewPager.getCurrentItem());
        if (current != null) {
            float scale = enable ? 1 + SCALE_ADDITION : 1f;
            current.animate().scaleX(scale).scaleY(scale);
        }
    }

    /**
     * Nothing to do per page: the sizes are set in onPageScrolled, which knows which card is
     * arriving and which is leaving.
     */
    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int count = cardAdapter.getCount();
        if (count == 0) {
            return;
        }
        int realCurrent;
        int next;
        float weight;
        // Offsets shrinking means the pager moves back towards position: the page at
        // position + 1 is leaving and the one at position arriving.
        boolean goingLeft = lastOffset > positionOffset;
        if (goingLeft) {
            realCurrent = position + 1;
            next = position;
            weight = 1 - positionOffset;
        } else {
            realCurrent = position;
            next = position + 1;
            weight = positionOffset;
        }
        lastOffset = positionOffset;
        if (positionOffset == 0) {
            // Settled on position: it is the centred card.
            realCurrent = position;
            next = -1;
            weight = 0;
        }
        if (weight > 1) {
            weight = 1;
        }

        apply(realCurrent, 1 - weight);
        apply(next, weight);
        // Cards further away (after a fast fling) go back to rest.
        for (int i = 0; i < count; i++) {
            if (i != realCurrent && i != next) {
                apply(i, 0);
            }
        }
    }

    /**
     * Sets one card between rest (0) and fully raised (1).
     */
    private void apply(int position, float amount) {
        CardView card = cardAt(position);
        if (card == null) {
            return;
        }
        if (scalingEnabled) {
            float scale = 1 + SCALE_ADDITION * amount;
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
        float base = cardAdapter.getBaseElevation();
        card.setCardElevation(base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * amount);
    }

    private CardView cardAt(int position) {
        if (position < 0 || position >= cardAdapter.getCount()) {
            return null;
        }
        return cardAdapter.getCardViewAt(position);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
