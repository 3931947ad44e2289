/*
 * Paints a black rectangle the drawable's width and height and centers one line of white error
 * text on it. The text is loaded once from a string resource at construction. Alpha and color
 * filter changes go to both paints, so background and text change together.
 */
package com.dranozo.note.android.phone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BlackBgTextErrorDrawable extends Drawable {
    private final Paint bgPaint = new Paint();
    private final Paint textPaint;
    private final String errorText;

    public BlackBgTextErrorDrawable(Context context, int errorStringResId) {
        bgPaint.setColor(Color.BLACK);
        bgPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        float textSize = 14f;
        // The 14sp size is converted to pixels with the display metrics, so at a scaled density of
        // 2 the text size is 28px.
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        errorText = context.getString(errorStringResId);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        // Draw black background
        canvas.drawRect(0, 0, width, height, bgPaint);

        // Draw text
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centers the glyphs vertically: top is negative and bottom positive, so with height 100,
        // top -40 and bottom 10 the baseline is 50 - (-15) = 65.
        float baseline = height / 2f - (metrics.top + metrics.bottom) / 2f;
        canvas.drawText(errorText, width / 2f, baseline, textPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        bgPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        bgPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }
}
