/*
 * Turns vertical RecyclerView drags into two kinds of events for a DragSortListener: "cover", when
 * the dragged item lines up with another item, and "move", when it passes clearly beyond it.
 * ItemTouchHelper never swaps rows here, because canDropOver runs the checks and always returns
 * false; the listener does any reordering. mCoverTargetPos and mSortTargetPos remember the last
 * target of each kind, so the same event is not sent twice in a row. Both reset in
 * onSelectedChanged.
 */
package com.dranozo.note.android.phone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DragSortTouchCallback extends ItemTouchHelper.Callback {
	private static final String TAG = "DragSortTouchCallback";
	/**
	 * -1 means there is no current target; the same holds for mSortTargetPos.
	 */
	public int mCoverTargetPos = -1;
	public int mSortTargetPos = -1;
	private int mCoverPx = 10;
	private int mMovePx = 100;
	private boolean mIsSwipe = false;
	private Drawable mDrItemBackground;
	private Drawable mDrItemChildBackground;
	private DragSortListener mTreeDragSortListener;

	public DragSortTouchCallback(Context context, DragSortListener listener) {
		mTreeDragSortListener = listener;
		// 5dp converted to pixels; the move distance is twice that.
		mCoverPx = DisplayUtil.dip2px(context, 5);
		mMovePx = mCoverPx * 2;
	}


	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}


	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		//Item被拖拽的时候回调
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mTreeDragSortListener.onSwiped(viewHolder, direction);
	}

	@Override
	public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
		//当拖动到有效区域的时候回调，判断是否是我们需要移动的位置，true则为可以放置，false则不行
		int srcPos = current.getLayoutPosition();
		int iPos = target.getLayoutPosition();
		View srcView = current.itemView;
		View targetView = target.itemView;
		int[] sl = new int[2];
		srcView.getLocationInWindow(sl);
		int[] il = new int[2];
		targetView.getLocationInWindow(il);

		// Dragging upward compares tops. A mov under mCoverPx either way is a cover, and a mov
		// between -5*mMovePx and -mMovePx is a move. With mMovePx 20, a top 30 px above the
		// target's top moves, 3 px covers, and 50 px below cancels an active cover.
		if (srcPos > iPos) {//从下往上
			int mov = sl[1] - il[1];
			if (mCoverTargetPos != iPos && Math.abs(mov) < mCoverPx) {
				dragCover(current, target, iPos);
			} else if (mSortTargetPos == iPos || mov >= -mMovePx || mov <= -mMovePx * 5) {
				if (mCoverTargetPos != -1 && (mov > mMovePx && mov < mMovePx * 5)) {
					mCoverTargetPos = -1;
					mTreeDragSortListener.onCancelCover(current);
				}
			} else {
				dragMove(current, target, iPos);
			}
		} else {//从上往下
			// Dragging downward compares bottoms with the signs mirrored, so a mov between mMovePx
			// and 5*mMovePx is a move.
			int mov = (sl[1] + srcView.getHeight()) - (il[1] + targetView.getHeight());
			if (mCoverTargetPos != iPos && Math.abs(mov) < mCoverPx) {
				dragCover(current, target, iPos);
			} else if (mSortTargetPos == iPos || mov <= mMovePx || mov >= mMovePx * 5) {
				if (mCoverTargetPos != -1 && (mov < -mMovePx && mov > -mMovePx * 5)) {
					mCoverTargetPos = -1;
					mTreeDragSortListener.onCancelCover(current);
				}
			} else {
				dragMove(current, target, iPos);
			}
		}
		// Always false, so ItemTouchHelper never picks a drop target or calls onMove.
		return false;
	}

	@Override
	public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
		//选择合适的位置
		return super.chooseDropTarget(selected, dropTargets, curX, curY);
	}

	@Override
	public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
	                    RecyclerView.ViewHolder target, int toPos, int x, int y) {
		super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
	                        int actionState, boolean isCurrentlyActive) {
		// Swipe drawing is left to the listener instead of the default translation.
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			mTreeDragSortListener.onSwiping(viewHolder, dX, isCurrentlyActive);

		} else {
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		super.onSelectedChanged(viewHolder, actionState);
		// Each new drag or swipe starts with no cover target and no sort target.
		mCoverTargetPos = -1;
		mSortTargetPos = -1;
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			mIsSwipe = false;
		} else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			mIsSwipe = true;
			if (viewHolder != null) {
				// The swipe backgrounds saved here are put back in clearView; the item view must
				// be a ViewGroup with at least one child.
				mDrItemBackground = viewHolder.itemView.getBackground();
				mDrItemChildBackground = ((ViewGroup) viewHolder.itemView).getChildAt(0).getBackground();
			}
		}
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// After a swipe the view is scrolled back and its backgrounds are restored; after a drag
		// the listener is told that it ended.
		if (mIsSwipe) {
			viewHolder.itemView.setScrollX(0);
			viewHolder.itemView.setBackground(mDrItemBackground);
			((ViewGroup) viewHolder.itemView).getChildAt(0).setBackground(mDrItemChildBackground);
		} else {
			mTreeDragSortListener.onDragEnd(viewHolder);
		}
	}

	@Override
	public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
		return 0.3f;
	}

	@Override
	public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
		// ItemTouchHelper looks for targets only after the item has moved half its own height.
		return 0.5f;
	}

	private void dragMove(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target, int newTargetPos) {
		mSortTargetPos = newTargetPos;
		mCoverTargetPos = -1;
		// When a move is refused, the listener is told to clear any cover instead.
		if (mTreeDragSortListener.canDropMove(current, target)) {
			mTreeDragSortListener.onDragMove(current, target);
		} else {
			mTreeDragSortListener.onCancelCover(current);
		}
	}

	private void dragCover(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target, int newTargetPos) {
		mSortTargetPos = -1;
		mCoverTargetPos = newTargetPos;
		// mCoverTargetPos is set even when the cover is refused, so the same target is not asked
		// again until a move, a reset or another target replaces it.
		if (mTreeDragSortListener.canDropCover(current, target)) {
			mTreeDragSortListener.onDragCover(current, target);
		}
	}
}
