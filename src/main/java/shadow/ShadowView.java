/*
 * Contract for views that report whether shadows are on and accept a shadow background drawable
 * and shadow padding.
 */
package shadow;

import android.graphics.drawable.Drawable;

public interface ShadowView {
    boolean isShadowEnabled();
    void setShadowBackground(Drawable shadowBackground);
    void setShadowPadding(int left, int top, int right, int bottom);
}
