/*
 * Callbacks that DragSortTouchCallback sends for a dragged list item: moving it, dropping it onto
 * another item ("cover"), cancelling that, swipe progress and the end of the drag.
 */
package com.dranozo.note.android.phone.utils;

import androidx.recyclerview.widget.RecyclerView;

public interface DragSortListener {
	void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

	void onDragMove(RecyclerView.ViewHolder draggedViewHolder, RecyclerView.ViewHolder toViewHolder);

	void onDragCover(RecyclerView.ViewHolder draggedViewHolder, RecyclerView.ViewHolder toViewHolder);

	void onSwiping(RecyclerView.ViewHolder viewHolder, float dX, boolean isCurrentlyActive);

	void onCancelCover(RecyclerView.ViewHolder viewHolder);

	void onDragEnd(RecyclerView.ViewHolder viewHolder);

	/**
	 * A false answer leads to onCancelCover instead of onDragMove.
	 */
	boolean canDropMove(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder toViewHolder);

	boolean canDropCover(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder toViewHolder);

	public enum DoType {Move, Cover, Null}
}
