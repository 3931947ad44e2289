/*
 * Thin static helpers that pass colour and drawable lookups to ContextCompat and alpha changes to
 * ColorUtils.
 */
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * 颜色与图片资源的取用(兼容各版本 API)
 */
public class ColorUtil {

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * 换掉颜色的透明度,alpha 取 0..255
     */
    public static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and replaces only the top byte: withAlpha(0xFF112233, 0x80) gives
        // 0x80112233.
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
