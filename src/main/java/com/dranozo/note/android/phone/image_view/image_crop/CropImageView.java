/*
 * Shows an image scaled to fit and centered in the view, with a crop box over it that the user
 * drags by its corners or its body, and returns the pixels inside the box. setImageUriAsync
 * decodes the image on a worker thread and hands it to setBitmap on the main thread. rotateImage
 * also goes through setBitmap, which resets cropRect to the whole image. cropRect is kept in image
 * pixels: scale, offsetX and offsetY map it to view pixels for drawing and hit testing, and touch
 * deltas are divided by scale to map them back. A down event picks dragPart, and moveCrop applies
 * later moves to that part.
 */
package com.dranozo.note.android.phone.image_view.image_crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * 图片裁剪控件：图片按控件大小居中显示，上面是一个可拖动的裁剪框(拖四角调整大小，拖框内移动)，
 * 可按 90 度旋转，取出裁剪框内的图片。
 */
public class CropImageView extends View {
    /** 载入图片的最大边长(像素)，超过时按 2 的幂缩小 */
    private static final int MAX_SIZE = 2048;

    /**
     * Posts decode results back to the main thread, where bitmap and cropRect are read and drawn.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Semi-transparent black (alpha 0x99) laid over the image outside the crop box.
     */
    private final Paint maskPaint = new Paint();

    /**
     * Null until a load succeeds, and null again if a decode fails; drawing, touch handling,
     * rotation and cropping all check it first.
     */
    private Bitmap bitmap;
    /** 裁剪框，按图片像素坐标 */
    private final RectF cropRect = new RectF();
    /** 正在拖动的部位：0 无，1-4 左上/右上/右下/左下角，5 整个框 */
    private int dragPart = 0;
    /**
     * Previous touch position in view pixels, so each move applies only the delta since the last
     * event.
     */
    private float lastX;
    private float lastY;
    /**
     * Incremented by each load request; a finished decode is applied only if no newer request has
     * started since, so a slow earlier load cannot replace a later image.
     */
    private int loadCount = 0;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The border stroke is 2 dp converted to pixels with the display density.
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(Color.WHITE);
        maskPaint.setColor(0x99000000);
    }

    /**
     * 在后台线程载入图片，载入后裁剪框为整张图片
     */
    public void setImageUriAsync(final Uri uri) {
        // This request's number, compared with loadCount on the main thread.
        final int load = ++loadCount;
        final Context context = getContext();
        new Thread("CropImageView-load") {
            @Override
            public void run() {
                // Runs off the main thread and yields null on any failure; a null result still
                // reaches setBitmap and clears the shown image.
                final Bitmap loaded = decode(context, uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == loadCount) setBitmap(loaded);
                    }
                });
            }
        }.start();
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the dimensions into outWidth and outHeight without
            // allocating pixels; the stream is then reopened because this decode has consumed it.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // Doubles the sample size until both sides fit in MAX_SIZE; e.g. a 5000x3000 image:
            // 5000/2 = 2500 is still too wide, 5000/4 = 1250 fits, so sample is 4 and the result
            // is about 1250x750.
            while (options.outWidth / sample > MAX_SIZE || options.outHeight / sample > MAX_SIZE) {
                sample *= 2;
            }
            // Fresh options so inJustDecodeBounds is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A new image always starts with the crop box covering all of it.
        if (bitmap != null) cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    /**
     * 旋转图片(正数顺时针)，多次旋转累加；裁剪框恢复为整张图片
     */
    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        // The matrix rotates about the origin; createBitmap sizes the result to the rotated
        // bounds, so a 90-degree turn swaps width and height.
        matrix.postRotate(degrees);
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * 取出裁剪框内的图片；图片未载入时为 null
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        // Rounds the float box to whole pixels and clamps it so createBitmap stays inside the
        // image: left and top are at least 0, and width and height are at least 1 and no larger
        // than what lies right of left or below top. E.g. box (10.4, 0, 110.6, 50) on a 100-wide
        // image gives left 10 and width min(90, 100) = 90.
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(cropRect.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(cropRect.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** 图片到控件的缩放比例(居中完整显示) */
    private float scale() {
        // Returns 1 with no image or before layout (zero size), so dividing by it elsewhere stays
        // finite. Otherwise it takes the smaller ratio so the whole image fits; e.g. a 1000x500
        // image in a 400x400 view gives min(0.4, 0.8) = 0.4.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return 1f;
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float offsetX() {
        // Centers the scaled image; in the example above this is (400 - 1000*0.4)/2 = 0 across and
        // (400 - 500*0.4)/2 = 100 down. Requires a non-null bitmap.
        return (getWidth() - bitmap.getWidth() * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - bitmap.getHeight() * scale()) / 2;
    }

    /** 裁剪框在控件上的位置 */
    private RectF viewRect() {
        float s = scale();
        float ox = offsetX();
        float oy = offsetY();
        // Maps each edge as view = offset + image * scale.
        return new RectF(ox + cropRect.left * s, oy + cropRect.top * s, ox + cropRect.right * s, oy + cropRect.bottom * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        float s = scale();
        canvas.save();
        // Translating and then scaling lets the bitmap be drawn at its own coordinates while it
        // lands centered at the fitted size.
        canvas.translate(offsetX(), offsetY());
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();

        RectF r = viewRect();
        float ox = offsetX();
        float oy = offsetY();
        float right = ox + bitmap.getWidth() * s;
        float bottom = oy + bitmap.getHeight() * s;
        // 框外变暗
        canvas.drawRect(ox, oy, right, r.top, maskPaint);
        canvas.drawRect(ox, r.bottom, right, bottom, maskPaint);
        canvas.drawRect(ox, r.top, r.left, r.bottom, maskPaint);
        canvas.drawRect(r.right, r.top, right, r.bottom, maskPaint);
        canvas.drawRect(r, borderPaint);
        // Corner handles are 12 dp squares centered on each corner.
        float c = 6 * getResources().getDisplayMetrics().density;
        canvas.drawRect(r.left - c, r.top - c, r.left + c, r.top + c, cornerPaint);
        canvas.drawRect(r.right - c, r.top - c, r.right + c, r.top + c, cornerPaint);
        canvas.drawRect(r.right - c, r.bottom - c, r.right + c, r.bottom + c, cornerPaint);
        canvas.drawRect(r.left - c, r.bottom - c, r.left + c, r.bottom + c, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPart = hitPart(x, y);
                lastX = x;
                lastY = y;
                // Keeps a scrolling parent from taking over once a corner or the box is grabbed; a
                // down outside the box returns false, so the view gets no further events from that
                // gesture.
                if (dragPart != 0) getParent().requestDisallowInterceptTouchEvent(true);
                return dragPart != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragPart != 0) {
                    // Converts the view-pixel delta to image pixels before moving.
                    moveCrop((x - lastX) / scale(), (y - lastY) / scale());
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragPart != 0) performClick();
                dragPart = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragPart = 0;
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Tests corners 1 to 4 before the interior, so when the box is small enough that a touch is
     * within slop (24 dp) of two corners, the first in that order wins; each corner's hit zone
     * also reaches outside the box.
     */
    private int hitPart(float x, float y) {
        RectF r = viewRect();
        float slop = 24 * getResources().getDisplayMetrics().density;
        if (Math.abs(x - r.left) < slop && Math.abs(y - r.top) < slop) return 1;
        if (Math.abs(x - r.right) < slop && Math.abs(y - r.top) < slop) return 2;
        if (Math.abs(x - r.right) < slop && Math.abs(y - r.bottom) < slop) return 3;
        if (Math.abs(x - r.left) < slop && Math.abs(y - r.bottom) < slop) return 4;
        if (r.contains(x, y)) return 5;
        return 0;
    }

    /** 按图片坐标的位移移动框或拖动一角，框保持在图片内且不小于最小边长 */
    private void moveCrop(float dx, float dy) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // The smallest allowed side is 32 view pixels expressed in image pixels, never under 1; at
        // scale 0.4 that is 80 image pixels.
        float min = Math.max(1f, 32 / scale());
        switch (dragPart) {
            case 1:
                // Each moved edge is clamped between the image border and the opposite edge minus
                // min, so the box stays inside the image and never turns inside out.
                cropRect.left = clamp(cropRect.left + dx, 0, cropRect.right - min);
                cropRect.top = clamp(cropRect.top + dy, 0, cropRect.bottom - min);
                break;
            case 2:
                cropRect.right = clamp(cropRect.right + dx, cropRect.left + min, w);
                cropRect.top = clamp(cropRect.top + dy, 0, cropRect.bottom - min);
                break;
            case 3:
                cropRect.right = clamp(cropRect.right + dx, cropRect.left + min, w);
                cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + min, h);
                break;
            case 4:
                cropRect.left = clamp(cropRect.left + dx, 0, cropRect.right - min);
                cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + min, h);
                break;
            case 5:
                // Clamps the delta instead of each edge, so the box keeps its size: it can move
                // left until left is 0 and right until right reaches w.
                float mx = clamp(dx, -cropRect.left, w - cropRect.right);
                float my = clamp(dy, -cropRect.top, h - cropRect.bottom);
                cropRect.offset(mx, my);
                break;
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
