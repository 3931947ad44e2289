/*
 * Gives a RecyclerView extra space below its last adapter item by setting only the bottom offset
 * for that row; every other row keeps the offsets it was given.
 */
package com.dranozo.note.android.phone.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 在最后一个条目下方留出底部偏移
 */
public class BottomOffsetItemDecoration extends RecyclerView.ItemDecoration {
    private final int bottomOffset;

    public BottomOffsetItemDecoration(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {

        // The adapter position, not the child index, is compared, so the check still finds the
        // last item when only some rows are laid out.
        int position = parent.getChildAdapterPosition(view);
        // Only the row whose position equals state.getItemCount() - 1 gets the extra bottom space.
        if (position == state.getItemCount() - 1) {
            outRect.bottom = bottomOffset;
        }
    }
}
