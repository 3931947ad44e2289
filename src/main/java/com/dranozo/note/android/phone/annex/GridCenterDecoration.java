package com.dranozo.note.android.phone.annex;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//使grid项居中而不是填满grid的小于spancount所占的空间//
public class GridCenterDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int itemWidth;

    public GridCenterDecoration(int spanCount, int itemWidthDp) {
        this.spanCount = spanCount;
        // 将 dp 转换为像素
        this.itemWidth = (int) (itemWidthDp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Column is taken from the adapter position, so this assumes every item spans one column.
        int column = position % spanCount;

        int totalWidth = parent.getWidth();
        // Width left over once every column holds one item; for example a 1080 px list with 3
        // items of 300 px leaves 180 px.
        int totalSpace = totalWidth - (itemWidth * spanCount);
        // The leftover is split into spanCount + 1 gaps, so 180 px over 3 columns gives 45 px per
        // gap.
        int spacing = totalSpace / (spanCount + 1);

        // 设置左右间距
        if (column == 0) {
            // The outer edges get a full gap and inner sides share the rest by column, so two
            // neighbours together add one full gap and every cell keeps the same width.
            outRect.left = spacing;
        } else {
            outRect.left = spacing - column * spacing / spanCount;
        }

        if (column == spanCount - 1) {
            outRect.right = spacing;
        } else {
            outRect.right = (column + 1) * spacing / spanCount;
        }

        outRect.bottom = 0;
    }
}
