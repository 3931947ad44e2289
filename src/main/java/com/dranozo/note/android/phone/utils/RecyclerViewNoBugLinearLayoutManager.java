/*
 * Lays out items as a default LinearLayoutManager does, except that an IndexOutOfBoundsException
 * thrown in a layout pass is printed and dropped instead of propagating.
 */
package com.dranozo.note.android.phone.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager：数据在布局过程中被替换时，RecyclerView 会抛出
 * "Inconsistency detected" 的 IndexOutOfBoundsException；这里捕获它，不让列表刷新把程序带崩。
 */
public class RecyclerViewNoBugLinearLayoutManager extends LinearLayoutManager {

    public RecyclerViewNoBugLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false turns off predictive item animations, so RecyclerView runs no pre-layout
        // pass for them.
        return false;
    }
}
