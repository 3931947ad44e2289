/*
 * Wraps an activity's window content so that a rightward drag slides it right and, past half the
 * width or on a fast fling, finishes the activity. attachToActivity moves the decor view's first
 * child into this layout and puts the layout in its place. onLayout records the size and collects
 * the ViewPagers and HorizontalScrollViews in the tree. onInterceptTouchEvent decides whether a
 * gesture becomes a swipe, leaving touches over a ViewPager past page 0 or over a collected
 * horizontal scroller to the children. onTouchEvent then moves the content, and on release a
 * Scroller, stepped by computeScroll, animates it back or out.
 */
package com.dranozo.note.android.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.dranozo.note.android.phone.R;

import java.util.LinkedList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {
    /**
     * Set by attachToActivity, which must run before any touch handling, because onTouchEvent and
     * computeScroll both dereference it.
     */
    private Activity mActivity;

    // 控件的宽高
    private int viewWidth, viewHeight;

    // 用于滑动时的屏幕效果
    private Scroller mScroller;

    // 判定为拖动的最小移动像素数
    private int mTouchSlop;

    // 手指按下时的屏幕坐标
    private int downX, downY;

    // 临时坐标
    private int tempX;

    // 记录是否正在滑动
    private boolean isSliding;

    // 是否结束Activity
    private boolean isFinish;

    /**
     * Used by drawShadow, which overwrites the colour and style on every call, so the grey set in
     * the constructor does not reach the drawn line.
     */
    private Paint mPaint;

    //不允许滑动的左边宽度
    private int leftNoSwipeX=0;
    //滑动模式
    private SwipeBackActivity.SwipeModel mSwipeMode= SwipeBackActivity.SwipeModel.AllSwipe;

    /**
     * Filled by getAllOutsideView during onLayout and read on every intercepted event.
     */
    private List<ViewPager> mViewPagers=new LinkedList<>();
    private List<View> mOutsideViews=new LinkedList<>();

    // 定义VelocityTracker对象
    private VelocityTracker vTracker = null;

    /**
     * The parent of the moved decor child, which is this layout itself. Scrolling it therefore
     * moves all of its content, and a negative scrollX shifts the content to the right.
     */
    private View mContentView;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Device-scaled minimum drag distance, used both to start intercepting and to start
        // sliding.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mScroller = new Scroller(context);

        mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.GRAY);

        // Converts a 70dp edge width to pixels. leftNotSwipe ignores drags that start inside it,
        // and OnlyLeftSwipe only takes drags that start within twice it.
        leftNoSwipeX=DisplayUtil.dip2px(getContext(),70);

    }

    public void setSwipeMode(SwipeBackActivity.SwipeModel swipeModel){
        mSwipeMode=swipeModel;
    }

    /**
     * 绑定activity
     *
     * @param activity
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        decorChild.setBackgroundResource(R.color.windowBackground);
        // The child must leave the decor first, because a view can have only one parent and
        // addView would otherwise throw.
        decor.removeView(decorChild);
        addView(decorChild);//decorChild成为了此类中唯一一个控件
        // Runs after addView so that getParent returns this layout.
        setContentView(decorChild);
        // The layout takes the child's old place, so the whole window content now lives inside it.
        decor.addView(this);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * drawShadow:在内容左侧绘制一条阴影线. <br/>
     *
     * @param canvas
     * @return void
     */
    private void drawShadow(Canvas canvas) {
        canvas.save();
        int left = mContentView.getLeft();
        mPaint.setColor(Color.parseColor("#3BC7C7C7"));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The rectangle is one pixel wide, ends at the content's left edge and spans the full
        // recorded height.
        canvas.drawRect(new RectF(left - 1, 0, left, viewHeight), mPaint);
        canvas.restore();
    }

    /*********************
     * 覆写相应的事件，处理自己的逻辑
     ***************************************/

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // A pager under the finger that is past page 0 keeps the gesture, so the drag pages back
        // instead of closing the activity.
        ViewPager viewPager=getTouchViewPager(this.mViewPagers,ev);
        // 只有在ViewPager滑动到了第一页，才允许滑动退出
        if (viewPager!=null) {
            int ind = viewPager.getCurrentItem();
            if (ind != 0) {//不在第一页
                return super.onInterceptTouchEvent(ev);
            }
        }

        // The check uses raw screen coordinates against each view's global visible rectangle.
        View touchOutsideView=null;
        touchOutsideView=getTouchOutsideView(ev);
        if (touchOutsideView!=null){
            return super.onInterceptTouchEvent(ev);
        }

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // tempX starts at the down point so the first move delta in onTouchEvent is
                // measured from there. ACTION_DOWN itself is never intercepted, so children still
                // receive it.
                downX = tempX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // AllSwipe matches no case and applies no edge restriction.
                switch (mSwipeMode){
                    case leftNotSwipe:
                        if (downX<leftNoSwipeX){
                            return false;
                        }
                        break;
                    case OnlyLeftSwipe:
                        if (downX>leftNoSwipeX*2){
                            return super.onInterceptTouchEvent(ev);
                        }
                        Log.d("aaa", "onInterceptTouchEvent: "+downX );
                        break;
                }
                int moveX = (int) ev.getRawX();

                // Takes the gesture only for a rightward move beyond slop with vertical drift
                // under slop. For example, with slop 24, down at (300,500) and a move to (330,510)
                // give 30>24 and 10<24, so it intercepts.
                if (moveX - downX > mTouchSlop
                        && Math.abs((int) ev.getRawY() - downY) < mTouchSlop){
                    return true;
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 递归查到所有外面的控件
     * @param vGroup
     */
    private void getAllOutsideView(ViewGroup vGroup) {
        // Searches depth-first. A ViewPager or HorizontalScrollView is recorded but not descended
        // into.
        int count=vGroup.getChildCount();
        for (int i=0;i<count;i++){
            View view=vGroup.getChildAt(i);
            if (view instanceof ViewPager){
                mViewPagers.add((ViewPager)view);
            }
            else if (view instanceof HorizontalScrollView){
                mOutsideViews.add(view);
            }
            else if (view instanceof ViewGroup){
                getAllOutsideView((ViewGroup)view);
            }
        }
    }

    /**
     * 检测是否在ViewPager内操作
     * @param vPagers ViewPagers
     * @param ev 事件
     * @return ViewPager
     */
    private ViewPager getTouchViewPager(List<ViewPager> vPagers, MotionEvent ev){
        if (vPagers==null || vPagers.size()==0) return null;

        Rect rect=new Rect();
        for (ViewPager viewPager : vPagers) {
            viewPager.getHitRect(rect);

            // Returns the first pager in list order whose hit rectangle contains the point.
            if (rect.contains((int)ev.getX(), (int)ev.getY()))
                return viewPager;
        }
        return null;
    }

    /**
     * 检测是否在外部控件内操作
     * @param ev
     * @return View
     */
    private View getTouchOutsideView( MotionEvent ev){
        if (mOutsideViews==null || mOutsideViews.size()==0) return null;

        Rect rect=new Rect();
        for (View view : mOutsideViews) {
            view.getGlobalVisibleRect(rect);

            if (rect.contains((int)ev.getRawX(), (int)ev.getRawY()))
                return view;
        }
        return null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is recorded and the tree scanned only when the bounds changed.
        if (changed) {
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
            //递归查到所有外面的控件
            getAllOutsideView(this);
        }
    }

    private void setContentView(View decorChild) {
        mContentView = (View) decorChild.getParent();
    }

    /**
     * 重写该方法，达到跟随手指移动的效果
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mContentView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Requesting another frame makes computeScroll run again until computeScrollOffset
            // reports the animation done.
            postInvalidate();

            // finish() is called once, on the last frame of the slide-out animation.
            if (isFinish && mScroller.isFinished()) {
                mActivity.finish();
            }
        }
    }

    /**
     * Always returns true so the whole gesture keeps arriving here once intercepted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 每次有新的屏幕事件进来时立马拷贝一次给VelocityTracker
        if (vTracker == null) {
            vTracker = VelocityTracker.obtain();
        }
        vTracker.addMovement(event);

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getRawX();
                // The delta is the previous x minus the current x. Going from 300 to 320 gives
                // -20, and scrollBy(-20) shifts the content 20px right.
                int deltaX = tempX - moveX;
                tempX = moveX;

                // 当屏幕完全显示当前界面的时候，当迅速滑动还是会出现跟随手指移动的效果，此处判定，只有非完全显示的时候或者迅速滑动的时候才移动视图
                if (moveX - downX > mTouchSlop)
                    isSliding = true;

                // Once set, isSliding stays true until ACTION_UP, so only crossing left of the
                // down point stops the movement.
                if (moveX - downX >= 0 && isSliding) {
                    mContentView.scrollBy(deltaX, 0);
                }

                // 求当前屏幕滑动的速度
                vTracker.computeCurrentVelocity(1000);
                // 向右滑动的速度
                float xVelocity = vTracker.getXVelocity();
                // 向右滑动的速度大于3000，直接滑出当前页面
                if (xVelocity > 3000) {
                    // The tracker is freed before finishing, so any later event in this gesture
                    // obtains a new one.
                    releaseVelocityTracker();
                    mActivity.finish();
                }

                break;

            case MotionEvent.ACTION_UP:
                isSliding = false;
                // Finishes once the content has moved at least half the width. With a width of
                // 1080, that means scrollX of -540 or less.
                if (mContentView.getScrollX() <= -viewWidth / 2) {
                    // The flag is set before the animation so that computeScroll calls finish when
                    // the animation ends.
                    isFinish = true;
                    scrollRight();
                } else {
                    scrollOrigin();
                    isFinish = false;
                }

                releaseVelocityTracker();

                break;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();

                break;

        }

        return true;
    }

    /**
     * 回到开始状态
     */
    private void scrollOrigin() {
        // Animates scrollX back to 0, with the duration in ms equal to the distance: scrollX -300
        // moves by 300 over 300ms.
        int delta = mContentView.getScrollX();
        mScroller.startScroll(mContentView.getScrollX(), 0, -delta, 0, Math.abs(delta));
        postInvalidate();
    }

    /**
     * 滑出界面
     */
    private void scrollRight() {
        // This is the distance still needed to slide fully out. With width 1080 and scrollX -600,
        // delta is 480, so the scroller moves by -479 to -1079 over 480ms, stopping one pixel
        // short of the width.
        final int delta = (viewWidth + mContentView.getScrollX());
        // 调用startScroll方法来设置一些滚动的参数，我们在computeScroll()方法中调用scrollTo来滚动View
        mScroller.startScroll(mContentView.getScrollX(), 0, -delta + 1, 0, Math.abs(delta));
        postInvalidate();
    }

    /**
     * 释放
     */
    private void releaseVelocityTracker() {
        // The null check lets this be called repeatedly, and resetting to null makes the next
        // onTouchEvent obtain a fresh tracker.
        if (null != vTracker) {
            vTracker.clear();
            vTracker.recycle();
            vTracker = null;
        }
    }

}
