/*
 * Lets the first child be dragged down to dismiss the window, using ViewDragHelper. The child
 * stays put until it is pulled more than 100 px down, then follows the finger on both axes. While
 * it moves, the child shrinks and the listener's background dims. On release past 15% of the
 * layout height the listener's closeWindow is called; otherwise the child slides back to where
 * onLayout last placed it.
 */
package com.dranozo.note.android.phone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

public class DragFrameLayout extends FrameLayout {
	private ViewDragHelper mDragHelper;
	private DragFrameLayoutListener mListener;
	/**
	 * When true, the child scales with the drag down to half size and is reset to full size when
	 * it snaps back.
	 */
	private boolean mDragScale = true;
	public int finalTop;
	public int finalLeft;

	public DragFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
			// Set once the child passes 100 px downward; it keeps movement unlocked until the
			// child is released back in place.
			boolean needDrag;
			boolean mNeedRelease;

			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				return true;
			}


			@Override
			public int clampViewPositionVertical(View child, int top, int dy) {
				// Before unlocking, a top of 80 returns 0, while a top of 120 returns 120 and
				// unlocks.
				if (needDrag) {
					return top;
				} else {
					int newtop = 0;
					if (top < 0) {
						newtop = 0;
					} else if (top > 100) {
						needDrag = true;
					}
					if (top > 100) {
						newtop = top;
					}
					return newtop;
				}
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				if (!needDrag) {
					return 0;
				}
				return left;
			}


			@Override
			public int getViewVerticalDragRange(View child) {
				// A nonzero vertical range lets ViewDragHelper start a vertical drag; the
				// horizontal range stays zero.
				return getHeight() / 2;
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				super.onViewPositionChanged(changedView, left, top, dx, dy);
				int mDragHeight = getHeight();
				// With a height of 1000, a top of 200 gives scale 0.8 and alpha 255 * 0.8 * 0.5 =
				// 102, so the buttons hide; at rest alpha is 255 and they show.
				mNeedRelease = top > mDragHeight * 0.15;
				float moveFactor = (top * 1.0f) / mDragHeight;
				float scaleFactor = 1f - moveFactor;
				if (mListener != null) {
					int alpha = Math.min((int) (255 * scaleFactor * (scaleFactor == 1f ? 1 : 0.5)), 255);
					mListener.setBackgroundColor(Color.argb(alpha, 0, 0, 0));

					mListener.setBtnVisible(alpha > 200);
				}
				if (mDragScale) {
					scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 1f));
					changedView.setScaleX(scaleFactor);
					changedView.setScaleY(scaleFactor);
				}
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				super.onViewReleased(releasedChild, xvel, yvel);
				// Closing is left to the listener, and the child keeps its current scale and
				// position.
				if (mNeedRelease) {
					if (mListener != null) {
						mListener.closeWindow();
					}
				} else {
					needDrag = false;
					mDragHelper.settleCapturedViewAt(finalLeft, finalTop);
					if (mDragScale) {
						releasedChild.setScaleX(1f);
						releasedChild.setScaleY(1f);
					}
					invalidate();
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the listener refuses, touches go to the children untouched.
		if (mListener != null && !mListener.canDragOut()) {
			return false;
		}
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true)) {
			invalidate();
		}
	}

	public interface DragFrameLayoutListener {
		public void setBackgroundColor(int bgcolor);

		public void closeWindow();

		public void setBtnVisible(boolean visible);

		public boolean canDragOut();
	}

	public void setListener(DragFrameLayoutListener listener) {
		this.mListener = listener;
	}

	public void setDragScale(boolean dragScale) {
		this.mDragScale = dragScale;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Remembers the child's laid-out place as the spot to settle back to; at least one child
		// is required.
		finalLeft = getChildAt(0).getLeft();
		finalTop = getChildAt(0).getTop();

	}
}
