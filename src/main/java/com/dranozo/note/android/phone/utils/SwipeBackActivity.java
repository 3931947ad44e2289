/*
 * Base activity that applies the current skin theme and wraps itself in a SwipeBackLayout.
 */
package com.dranozo.note.android.phone.utils;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.BaseActivity;

public class SwipeBackActivity extends BaseActivity {

    private SwipeBackLayout mSlideBackLayout;

    public enum SwipeModel {
        leftNotSwipe,
        OnlyLeftSwipe,
        AllSwipe
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applies the skin theme before super.onCreate, so the swipe-variant theme is in place
        // before any views are inflated.
        SkinUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        // The layout is inflated without a parent.
        mSlideBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swipe_back_layout, null);
        mSlideBackLayout.attachToActivity(this);
    }

    /**
     * Needs onCreate to have run, because mSlideBackLayout is null before it.
     */
    public void setSwipeModel(SwipeModel swipeModel){
        mSlideBackLayout.setSwipeMode(swipeModel);
    }
}
