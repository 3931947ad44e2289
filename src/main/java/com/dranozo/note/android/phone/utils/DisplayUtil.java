/*
 * Static helpers built on the context's DisplayMetrics and system resources: unit conversion,
 * screen and system-bar heights, and placing a popup so it stays on screen.
 */
package com.dranozo.note.android.phone.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 屏幕尺寸与单位换算
 */
public class DisplayUtil {

    /**
     * dp 转 px(四舍五入)
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative values; e.g. 10 dp at
        // density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * sp 转 px(四舍五入)
     */
    public static int sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度,取系统 dimen status_bar_height,没有时为 0
     */
    public static int getStatusHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    /**
     * 导航栏高度,取系统 dimen navigation_bar_height,没有时为 0
     */
    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        // Looks up the platform dimen by name; an id of 0 means there is none, which gives 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * 计算弹出菜单的位置:默认在触点右下方,超出屏幕右边或下边时改到触点左边或上方。
     * touchPos 为触点的屏幕坐标(rawX, rawY),返回 {x, y},配合 Gravity.START|TOP 的 showAtLocation。
     */
    public static int[] calculatePopWindowPos(Context context, View contentView, float[] touchPos) {
        // UNSPECIFIED specs let the content report its natural size before it is shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int x = (int) touchPos[0];
        int y = (int) touchPos[1];
        // Moves the popup to the left of the touch when it would cross the right edge, never below
        // 0; e.g. touch x 900 and width 300 on a 1080 px screen: 1200 > 1080, so x becomes 600.
        // The vertical case works the same way.
        if (x + width > dm.widthPixels) {
            x = Math.max(0, x - width);
        }
        if (y + height > dm.heightPixels) {
            y = Math.max(0, y - height);
        }
        return new int[]{x, y};
    }
}
