/*
 * Adjusts colors for elevated surfaces by blending them toward a configured target color. The
 * enabled flag, target color, text color and screen density are read once at construction.
 * adjustColor changes only a color that matches the configured text color, blending it by an
 * amount derived from the elevation.
 */
package color.contrast;

import android.content.Context;
import android.graphics.Color;

import keys.PrefKeys;
import prefs.BoolPrefs;
import config.ConfigValues;
import colors.ColorUtil;

public class ColorContrast {

    public final boolean contrastEnabled;
    public final int targetColor;
    public final int textColor;
    public final float density;

    public ColorContrast(Context ctx) {
        this.contrastEnabled = BoolPrefs.getBoolean(ctx, PrefKeys.contrastEnabledKey, false);
        this.targetColor = ConfigValues.getColor(ctx, PrefKeys.targetColorKey, Color.TRANSPARENT);
        this.textColor = ConfigValues.getColor(ctx, PrefKeys.textColorKey, Color.TRANSPARENT);
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    // Blend factor grows logarithmically with the elevation in dp, capped at 1.
    public float computeAlphaFactor(float elevationDp) {
        if (density <= 0 || elevationDp <= 0) {
            return 0f;
        }
        float percentage = 2f + (float) Math.log1p(elevationDp) * 4.5f;
        percentage /= 100f;
        return Math.min(percentage, 1f);
    }

    /**
     * The color is blended with its alpha set to 0xFF, and the original alpha is then reapplied to
     * the result.
     */
    public int blendColor(int color, float elevationDp) {
        float alphaFactor = computeAlphaFactor(elevationDp);
        int alpha = Color.alpha(color);
        int blended = ConfigValues.blend(ColorUtil.setAlpha(color, 0xFF), targetColor, alphaFactor);
        return ColorUtil.setAlpha(blended, alpha);
    }

    public int adjustColor(int rawColor, float elevationDp) {
        if (!contrastEnabled) {
            return rawColor;
        }
        return isTextColor(rawColor) ? blendColor(rawColor, elevationDp) : rawColor;
    }

    public int adjustTextColor(float elevationDp) {
        return adjustColor(textColor, elevationDp);
    }

    public boolean isEnabled() {
        return contrastEnabled;
    }

    public final boolean isTextColor(int color) {
        return ColorUtil.setAlpha(color, 0xFF) == textColor;
    }
}
