/*
 * Paints soft shadows with gradient shaders: a radial gradient for the curved corner of a shadow
 * and a vertical linear gradient for a straight edge, each drawn under a matrix the caller
 * supplies. setShadowColor derives three alpha levels of one base color, and each draw copies them
 * into static color arrays before building its gradient. Those arrays are static, so every
 * instance shares them and each draw rewrites them; two draws must not run at once on different
 * threads. Both draw methods change the RectF they are given.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import compat.ColorUtil;

public class ShadowPainter {
    /**
     * Linear positions stay fixed at 0, 0.5 and 1; radial positions 1 and 2 are rewritten on every
     * arc draw.
     */
    public static final int[] LINEAR_COLORS = new int[3];
    public static final float[] LINEAR_POSITIONS = new float[] { 0f, 0.5f, 1f };
    public static final int[] RADIAL_COLORS = new int[4];
    public static final float[] RADIAL_POSITIONS = new float[] { 0f, 0f, 0.5f, 1f };

    /**
     * Reused wedge path that the arc shadow clips out, rewound before each use.
     */
    public final Path path = new Path();

    public int lightColor, mediumColor, darkColor;
    public Paint clipPaint = new Paint();
    public final Paint backgroundPaint = new Paint();

    public final Paint arcPaint, rectPaint;

    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int color) {
        setShadowColor(color);
        clipPaint.setColor(Color.TRANSPARENT);

        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);

        rectPaint = new Paint(arcPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF arcRect,
                       int shadowRadius, float startAngle, float sweepAngle) {

        // A negative sweepAngle takes the first branch: no wedge is clipped, the rect is not
        // widened, and the colors run dark, light, medium instead of medium, light, dark.
        boolean over180 = sweepAngle < 0;

        Path path = this.path;
        if (over180) {
            RADIAL_COLORS[0] = Color.TRANSPARENT;
            RADIAL_COLORS[1] = darkColor;
            RADIAL_COLORS[2] = lightColor;
            RADIAL_COLORS[3] = mediumColor;
        } else {
            path.rewind();
            path.moveTo(arcRect.centerX(), arcRect.centerY());
            path.arcTo(arcRect, startAngle, sweepAngle);
            path.close();
            // Widens the caller's rect by shadowRadius on every side, so the caller sees the
            // larger rect afterwards.
            arcRect.inset(-shadowRadius, -shadowRadius);
            RADIAL_COLORS[0] = Color.TRANSPARENT;
            RADIAL_COLORS[1] = mediumColor;
            RADIAL_COLORS[2] = lightColor;
            RADIAL_COLORS[3] = darkColor;
        }

        float radius = arcRect.width() / 2f;

        // Guards the division below against a zero or negative width.
        if (radius <= 0f) {
            return;
        }

        // Example: width 100 gives radius 50; with shadowRadius 10, stop1 = 0.8 and stop2 = 0.9,
        // so the positions are 0, 0.8, 0.9, 1 and the color bands sit in the outer tenth of the
        // radius.
        float stop1 = 1f - (shadowRadius / radius);
        float stop2 = stop1 + ((1f - stop1) / 2f);

        RADIAL_POSITIONS[1] = stop1;
        RADIAL_POSITIONS[2] = stop2;

        RadialGradient gradient = new RadialGradient(arcRect.centerX(), arcRect.centerY(),
                radius, RADIAL_COLORS, RADIAL_POSITIONS, Shader.TileMode.CLAMP);

        arcPaint.setShader(gradient);

        canvas.save();
        canvas.concat(matrix);

        // Scaling y by height/width stretches the circular gradient to the rect's aspect ratio.
        float sy = arcRect.height() / arcRect.width();
        canvas.scale(1f, sy);

        if (!over180) {
            // Clipping out the wedge leaves only the ring outside the original arc to receive the
            // shadow.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clipPaint);
        }

        canvas.drawArc(arcRect, startAngle, sweepAngle, true, arcPaint);
        canvas.restore();
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rect, int height) {
        // Net effect: top moves up by height and bottom stays put, e.g. top 100, bottom 120,
        // height 10 becomes top 90, bottom 120; the caller's rect is changed.
        rect.bottom += height;
        rect.offset(0, -height);

        LINEAR_COLORS[0] = darkColor;
        LINEAR_COLORS[1] = lightColor;
        LINEAR_COLORS[2] = mediumColor;

        // A vertical gradient from rect top to bottom: dark at the top, light in the middle,
        // medium at the bottom.
        Shader shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                LINEAR_COLORS, LINEAR_POSITIONS, Shader.TileMode.CLAMP);

        rectPaint.setShader(shader);

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, rectPaint);
        canvas.restore();
    }

    public void setShadowColor(int color) {
        // Alphas are 68 for medium, 20 for light and 0 for dark, all keeping the base RGB; the
        // background paint takes the medium color.
        this.mediumColor = ColorUtil.withAlpha(color, 68);
        this.lightColor = ColorUtil.withAlpha(color, 20);
        this.darkColor = ColorUtil.withAlpha(color, 0);
        backgroundPaint.setColor(this.mediumColor);
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }
}
