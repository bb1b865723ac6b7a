/*
 * Holds a title and a bitmap given at construction and returns them through getters; neither can
 * be changed afterwards.
 */
package com.selbetor.roundoctor.domain;

import android.graphics.Bitmap;

public class CardItem {
    
    private String mTitle;
    private Bitmap bitmap;
    
    public CardItem(String title, Bitmap bitmap){
        mTitle = title;
        this.bitmap = bitmap;
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public String getTitle() {
        return mTitle;
    }
}
