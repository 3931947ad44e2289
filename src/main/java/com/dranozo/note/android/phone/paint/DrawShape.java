/*
 * One stroke on the paint board: a Path with a round-capped, round-joined stroke Paint, drawn onto
 * whatever canvas the caller has already mapped into content coordinates.
 */
package com.dranozo.note.android.phone.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * 画板上的一笔：一条路径及其颜色、粗细(坐标与粗细都按画布内容计)。
 */
public class DrawShape {
    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawShape(int color, float strokeWidth) {
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
