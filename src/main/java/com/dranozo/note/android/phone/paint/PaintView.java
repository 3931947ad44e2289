/*
 * Finger drawing board that turns touches into DrawShape strokes stored in content coordinates:
 * the image's pixels when a base bitmap is set, otherwise view pixels shifted by the pan offset.
 * contentScale, contentLeft and contentTop define that mapping. onDraw applies it forward,
 * onTouchEvent inverts it, and buildBitmap replays the same strokes without it. The shapes list is
 * shared by drawing, undo and export, and the listener hears when strokes are added or undone.
 */
package com.dranozo.note.android.phone.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 手指画板：在空白画布或一张图片上画线，可撤销，可切换为拖动模式移动画布。
 * 笔画按画布内容的坐标保存(有图片时即图片像素坐标)，生成结果图时按原图大小绘制。
 */
public class PaintView extends View {

    /**
     * 画布监听
     */
    public interface OnDrawListener {
        /** 画板控件尺寸变化 */
        void onCanvasSizeChanged(int width, int height);

        /** 笔画列表变化(新增或撤销) */
        void onShapesChanged(ArrayList<DrawShape> shapes);
    }

    /**
     * Strokes in drawing order; undo removes the last one, and the listener receives this same
     * list object.
     */
    private final ArrayList<DrawShape> shapes = new ArrayList<>();
    private Bitmap bitmap;
    private int color = Color.RED;
    private int bgColor = Color.WHITE;
    /**
     * Width in view pixels; divided by the current scale when a stroke starts, so lines look this
     * thick on screen.
     */
    private int strokeWidth = 5;
    private boolean dragModel = false;
    private OnDrawListener drawListener;

    /** 拖动产生的画布偏移(控件像素) */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Stroke of the current gesture; null between gestures, so moves without a preceding down add
     * nothing.
     */
    private DrawShape currentShape;
    /**
     * Previous point, in content coordinates while drawing and in view pixels while panning.
     */
    private float lastX;
    private float lastY;

    public PaintView(Context context) {
        super(context);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Affects only strokes started afterwards; each existing shape keeps its own Paint.
     * setStrokeWidth works the same way.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    /**
     * @param strokeWidth 画笔粗细(控件像素)
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.drawListener = listener;
    }

    /**
     * 设置底图，笔画画在它上面
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Resets the pan so the new image starts centered; existing strokes are kept.
        offsetX = 0;
        offsetY = 0;
        invalidate();
    }

    /**
     * true 为拖动模式(移动画布)，false 为画笔模式
     */
    public void setDragModel(boolean dragModel) {
        this.dragModel = dragModel;
    }

    /**
     * 撤销最后一笔
     */
    public void undo() {
        if (shapes.isEmpty()) return;
        shapes.remove(shapes.size() - 1);
        invalidate();
        notifyShapesChanged();
    }

    /**
     * 是否画过(撤销到空白即视为未改)
     */
    public boolean isChanged() {
        return !shapes.isEmpty();
    }

    /**
     * 生成结果图
     *
     * @param blank true 为空白画布：按控件大小生成，背景为 bgColor；否则在底图副本上画出笔画
     */
    public Bitmap buildBitmap(boolean blank) {
        Bitmap result;
        // Also taken when there is no base image, producing a view-sized bitmap filled with
        // bgColor.
        if (blank || bitmap == null) {
            int w = Math.max(getWidth(), 1);
            int h = Math.max(getHeight(), 1);
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(result).drawColor(bgColor);
        } else {
            // A mutable ARGB_8888 copy, so the base image itself is not drawn on; strokes are then
            // replayed at scale 1, in the image's own pixels.
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(result);
        for (DrawShape shape : shapes) {
            shape.draw(canvas);
        }
        return result;
    }

    /** 内容到控件的缩放比例：图片按控件大小居中缩放，空白画布为 1 */
    private float contentScale() {
        // E.g. a 2000x1000 image in a 1000x1000 view gives scale 0.5, and contentTop = (1000 -
        // 500)/2 + offsetY = 250 + offsetY.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return 1f;
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float contentLeft() {
        // Without an image the content origin is just the pan offset.
        if (bitmap == null) return offsetX;
        return (getWidth() - bitmap.getWidth() * contentScale()) / 2 + offsetX;
    }

    private float contentTop() {
        if (bitmap == null) return offsetY;
        return (getHeight() - bitmap.getHeight() * contentScale()) / 2 + offsetY;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (drawListener != null) drawListener.onCanvasSizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(bgColor);
        float scale = contentScale();
        canvas.save();
        canvas.translate(contentLeft(), contentTop());
        canvas.scale(scale, scale);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Clipping after the image is drawn hides strokes outside its bounds on screen,
            // matching the export, which is sized to the image.
            canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        for (DrawShape shape : shapes) {
            shape.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (dragModel) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    offsetX += x - lastX;
                    offsetY += y - lastY;
                    lastX = x;
                    lastY = y;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    performClick();
                    break;
            }
            // Every event is consumed so the view receives the whole gesture.
            return true;
        }

        float scale = contentScale();
        // Inverse of onDraw's transform; e.g. at scale 0.5 with contentLeft 0, a touch at x = 300
        // becomes cx = 600.
        float cx = (x - contentLeft()) / scale;
        float cy = (y - contentTop()) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dividing by scale keeps the on-screen width equal to strokeWidth; at scale 0.5 a
                // 5 px stroke is stored as 10 content pixels.
                currentShape = new DrawShape(color, strokeWidth / scale);
                currentShape.path.moveTo(cx, cy);
                // 单击也留下一个点
                currentShape.path.lineTo(cx + 0.1f, cy);
                // Added on down, so the stroke shows and can be undone at once; the listener is
                // notified only here and in undo, not on move or up.
                shapes.add(currentShape);
                lastX = cx;
                lastY = cy;
                invalidate();
                notifyShapesChanged();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentShape != null) {
                    // Each segment uses the previous point as control and the midpoint as end,
                    // which smooths the line; the lineTo on up reaches the final point.
                    currentShape.path.quadTo(lastX, lastY, (cx + lastX) / 2, (cy + lastY) / 2);
                    lastX = cx;
                    lastY = cy;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentShape != null) {
                    currentShape.path.lineTo(cx, cy);
                    currentShape = null;
                    invalidate();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void notifyShapesChanged() {
        if (drawListener != null) drawListener.onShapesChanged(shapes);
    }
}
