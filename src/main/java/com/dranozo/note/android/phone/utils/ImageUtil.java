package com.dranozo.note.android.phone.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片处理
 */
public class ImageUtil {

    /**
     * 旋转图片
     *
     * @param bitmap 原图
     * @param degree 旋转角度，正数顺时针，负数逆时针
     * @return 旋转后的新图
     */
    public Bitmap bitmapRotation(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
