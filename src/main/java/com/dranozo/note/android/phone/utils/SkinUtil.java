/*
 * Keeps the current skin in static state and applies it to the app: it picks an activity theme, a
 * root-view background, and the day or night set of text and tool colors. setSkin records the
 * skin, and for the six TitleImage skins it also pre-scales a header bitmap. initTextColor fills
 * the two color tables that getColor reads, and setTheme and setBackground are called for each
 * activity to apply the skin. Every public query first checks ConfigCenter.isLightMode; when that
 * is false, setTheme and setBackground return without doing anything, and getColor and
 * isLightTheme use the night values. Static fields cache the scaled header drawable and the status
 * and navigation bar heights across calls and activities.
 */
package com.dranozo.note.android.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;

import java.util.HashMap;
import java.util.Map;

import compat.ColorUtil;

public class SkinUtil {

    /**
     * The seven COLOR_ names are the only keys that initTextColor puts into both color tables, so
     * they are the only names getColor can resolve.
     */
    public static final String COLOR_PRIMARY_DARK = "colorPrimaryDark";
    public static final String COLOR_TEXT = "textColor";
    public static final String COLOR_TEXT_GRAY = "textColorGray";
    public static final String COLOR_TOOL_IMG = "toolImgColor";
    public static final String COLOR_TOOL_GRAY = "toolColorGray";
    public static final String COLOR_BG_ITEM_SELECTED = "bgItemSelected";
    public static final String COLOR_UNDO_ATC = "undoAtcivity";

    /**
     * 皮肤的主题类型
     */
    public enum SkinType {
        /**
         * The dark group is ColorGreen, ColorBlack, ColorPurple, ColoBlue and the twelve
         * FullImageNight values. getColor maps this group to night colors and isLightTheme maps it
         * to false, so the two methods agree; a new dark skin has to be added to both switches.
         */
        ColorWhite,
        ColorGreen,
        ColorPink,
        ColorBlack,
        ColorGray,
        ColorOrange,
        ColorPurple,
        ColoBlue,
        TitleImage1,
        TitleImage2,
        TitleImage3,
        TitleImage4,
        TitleImage5,
        TitleImage6,
        FullImageNight1,
        FullImageNight2,
        FullImageNight3,
        FullImageNight4,
        FullImageNight5,
        FullImageNight6,
        FullImageNight7,
        FullImageNight8,
        FullImageNight9,
        FullImageNight10,
        FullImageNight11,
        FullImageNight12,
        FullImageLight1,
        FullImageLight2,
        FullImageLight3,
        FullImageLight4,
        FullImageLight5,
        FullImageLight6,
        FullImageLight7,
        FullImageLight8,
        FullImageLight9,
        FullImageLight10,
        FullImageLight11,
        FullImageLight12,
        FullImageLight13,
        FullImageLight14,
        FullImageLight15,
        FullImageLight16
    }

    /**
     * Stays ColorWhite until setSkin is first called, so the white theme and day colors apply
     * before any configured skin is loaded.
     */
    private static SkinType mCurrSkin = SkinType.ColorWhite;
    /**
     * Holds the scaled header drawable shared by every TitleImage root view. null means it is
     * rebuilt on the next request.
     */
    private static BitmapDrawable mBackgroudDrawable;
    /**
     * Zero means the height has not been measured yet. If DisplayUtil reports 0, the value is
     * queried again on every call.
     */
    private static int mStatusBarHeight;
    private static int mNavigationBarHeight;
    /**
     * Both tables stay null until initTextColor runs on some instance; getColor needs them filled
     * first.
     */
    private static Map<String, Integer> mTextColorMap = null;
    private static Map<String, Integer> mTextColorNightMap = null;

    /**
     * Resolves the header drawable lazily through a throwaway instance, because
     * initBackgroundDrawable is an instance method that writes the static cache.
     */
    private static BitmapDrawable getBackgroundDrawable(Context context, int resBitmap) {
        // Only the first TitleImage resource asked for is ever decoded and cached. Later calls
        // with another resBitmap get the cached drawable back until setBackgroundDrawableNull
        // clears it or setSkin rebuilds it.
        if (mBackgroudDrawable == null)
            new SkinUtil().initBackgroundDrawable(context, resBitmap);

        return mBackgroudDrawable;
    }

    /**
     * Precondition: initTextColor has run and colorName is one of the COLOR_ keys. Otherwise the
     * map returns null, and unboxing it to int throws a NullPointerException.
     */
    public static int getColor(String colorName) {
        // Outside light mode every skin uses the night colors, whatever mCurrSkin is.
        if (!ConfigCenter.isLightMode()) {
            return mTextColorNightMap.get(colorName);
        }

        // In light mode, dark skins still use the night table. For example, ColorBlack takes its
        // text color from textColorNight, while ColorPink takes it from textColor.
        switch (mCurrSkin) {
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
            case ColorBlack:
            case ColorPurple:
            case ColorGreen:
            case ColoBlue:
                return mTextColorNightMap.get(colorName);

            default:
                return mTextColorMap.get(colorName);
        }
    }

    /**
     * Measured once and then reused. It is only needed for landscape header widths.
     */
    private static int getNavigationBarHeight(Context context) {
        if (mNavigationBarHeight == 0)
            mNavigationBarHeight = DisplayUtil.getNavigationBarHeight(context);

        return mNavigationBarHeight;
    }

    private static int getStatusHeight(Context context) {
        if (mStatusBarHeight == 0)
            mStatusBarHeight = DisplayUtil.getStatusHeight(context);

        return mStatusBarHeight;
    }

    /**
     * Decodes the resource and scales it to cover the status bar plus a 50dp title area across the
     * full screen width. The original bitmap reference is replaced by the scaled copy.
     */
    private void initBackgroundDrawable(Context context, int resBitmap) {
        Bitmap mb = BitmapFactory.decodeResource(context.getResources(), resBitmap);

        // Example: with a 63px status bar and dip2px giving 131px for 50dp, the header is 194px
        // tall.
        int height = getStatusHeight(context) + DisplayUtil.dip2px(context, 50);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Landscape case: widthPixels 2340 with heightPixels 1080 and a 126px navigation bar gives
        // a 2466px wide bitmap, so the header also reaches under the side navigation bar.
        if (width > metrics.heightPixels) {
            width += getNavigationBarHeight(context);
        }
        // The image is stretched to exactly width by height, so its aspect ratio is not kept.
        mb = Bitmap.createScaledBitmap(mb, width, height, true);
        mBackgroudDrawable = new BitmapDrawable(context.getResources(), mb);
        // With TOP gravity the bitmap keeps its own size at the top of the view, and the space
        // below it is left uncovered rather than stretched.
        mBackgroudDrawable.setGravity(Gravity.TOP);
        mBackgroudDrawable.setDither(true);
    }

    /**
     * Returns true only in light mode with a skin outside the dark group. Callers can use it to
     * pick dark-on-light content.
     */
    public static boolean isLightTheme() {
        if (!ConfigCenter.isLightMode())
            return false;

        switch (mCurrSkin) {
            case ColorWhite:
            case ColorPink:
            case ColorGray:
            case ColorOrange:
            case TitleImage1:
            case TitleImage2:
            case TitleImage3:
            case TitleImage4:
            case TitleImage5:
            case TitleImage6:
            case FullImageLight1:
            case FullImageLight2:
            case FullImageLight3:
            case FullImageLight4:
            case FullImageLight5:
            case FullImageLight6:
            case FullImageLight7:
            case FullImageLight8:
            case FullImageLight9:
            case FullImageLight10:
            case FullImageLight11:
            case FullImageLight12:
            case FullImageLight13:
            case FullImageLight14:
            case FullImageLight15:
            case FullImageLight16:
                return true;

            case ColorGreen:
            case ColorBlack:
            case ColorPurple:
            case ColoBlue:
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
            default:
                return false;
        }
    }

    /**
     * Does nothing outside light mode, so the view keeps whatever background its layout set. Solid
     * skins use color resources, full-image skins use whole-screen drawables, and TitleImage skins
     * share the one cached, pre-scaled header drawable.
     */
    public static void setBackground(Context context, View rootView) {
        if (!ConfigCenter.isLightMode())
            return;

        switch (mCurrSkin) {
            case FullImageNight1:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night1);
                break;
            case FullImageNight2:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night2);
                break;
            case FullImageNight3:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night3);
                break;
            case FullImageNight4:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night4);
                break;
            case FullImageNight5:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night5);
                break;
            case FullImageNight6:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night6);
                break;
            case FullImageNight7:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night7);
                break;
            case FullImageNight8:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night8);
                break;
            case FullImageNight9:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night9);
                break;
            case FullImageNight10:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night10);
                break;
            case FullImageNight11:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night11);
                break;
            case FullImageNight12:
                rootView.setBackgroundResource(R.drawable.main_bg_full_night12);
                break;
            case ColorWhite:
                rootView.setBackgroundResource(R.color.windowBackground);
                break;
            case ColorBlack:
                rootView.setBackgroundResource(R.color.blackTheme);
                break;
            case ColorGreen:
                rootView.setBackgroundResource(R.color.greenTheme);
                break;
            case ColorPink:
                rootView.setBackgroundResource(R.color.pinkTheme);
                break;
            case ColorGray:
                rootView.setBackgroundResource(R.color.grayTheme);
                break;
            case ColorOrange:
                rootView.setBackgroundResource(R.color.orangeTheme);
                break;
            case ColorPurple:
                rootView.setBackgroundResource(R.color.purpleTheme);
                break;
            case ColoBlue:
                rootView.setBackgroundResource(R.color.blueTheme);
                break;
            case FullImageLight1:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light1);
                break;
            case FullImageLight2:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light2);
                break;
            case FullImageLight3:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light3);
                break;
            case FullImageLight4:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light4);
                break;
            case FullImageLight5:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light5);
                break;
            case FullImageLight6:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light6);
                break;
            case FullImageLight7:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light7);
                break;
            case FullImageLight8:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light8);
                break;
            case FullImageLight9:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light9);
                break;
            case FullImageLight10:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light10);
                break;
            case FullImageLight11:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light11);
                break;
            case FullImageLight12:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light12);
                break;
            case FullImageLight13:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light13);
                break;
            case FullImageLight14:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light14);
                break;
            case FullImageLight15:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light15);
                break;
            case FullImageLight16:
                rootView.setBackgroundResource(R.drawable.main_bg_full_light16);
                break;
            case TitleImage1:
                // Every TitleImage case hands over the same cached drawable. If setSkin already
                // built the drawable for this skin, the resource id passed here is not used.
                rootView.setBackground(getBackgroundDrawable(context, R.drawable.main_bg_title1));
                break;
            case TitleImage2:
                rootView.setBackground(getBackgroundDrawable(context, R.drawable.main_bg_title2));
                break;
            case TitleImage3:
                rootView.setBackground(getBackgroundDrawable(context, R.drawable.main_bg_title3));
                break;
            case TitleImage4:
                rootView.setBackground(getBackgroundDrawable(context, R.drawable.main_bg_title4));
                break;
            case TitleImage5:
                rootView.setBackground(getBackgroundDrawable(context, R.drawable.main_bg_title5));
                break;
            case TitleImage6:
                rootView.setBackground(getBackgroundDrawable(context, R.drawable.main_bg_title6));
                break;
        }
    }

    /**
     * Lets the activity draw behind the status and navigation bars, then paints the navigation bar
     * itself. transparent picks Color.TRANSPARENT, and otherwise the windowBackground color.
     * isLight picks dark status-bar icons; otherwise the layout-stable flag is set.
     */
    private static void setNavBarColor(Activity activity, boolean transparent, boolean isLight) {
        Window window = activity.getWindow();
        // The translucent-navigation flag is cleared so that the explicit color set below takes
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        View decor = window.getDecorView();
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (isLight) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        decor.setSystemUiVisibility(flag);

        // Android applies setNavigationBarColor only when the window draws its own system bar
        // backgrounds, so this flag must be set before the color is.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int navigationColor = Color.TRANSPARENT;
        if (!transparent)
            navigationColor = activity.getResources().getColor(R.color.windowBackground);
        window.setNavigationBarColor(navigationColor);
    }

    /**
     * Has to run before the activity's super.onCreate inflates any views, as SwipeBackActivity
     * does, because a theme set later does not restyle views that already exist. Outside light
     * mode the activity keeps its declared theme.
     */
    public static void setTheme(Activity activity) {
        if (!ConfigCenter.isLightMode())
            return;

        switch (mCurrSkin) {
            case ColorWhite:
                // Each solid skin has a Swipe variant of its style, which SwipeBackActivity
                // subclasses need for their swipe-to-close window.
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.SwipeTheme);
                else
                    activity.setTheme(R.style.AppTheme);
                break;

            case ColorPink:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.PinkSwipeTheme);
                else
                    activity.setTheme(R.style.PinkTheme);
                break;

            case ColorGray:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.GraySwipeTheme);
                else
                    activity.setTheme(R.style.GrayTheme);
                break;

            case ColorOrange:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.OrangeSwipeTheme);
                else
                    activity.setTheme(R.style.OrangeTheme);
                break;

            case ColorPurple:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.PurpleSwipeTheme);
                else
                    activity.setTheme(R.style.PurpleTheme);
                break;

            case ColorBlack:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.BlackSwipeTheme);
                else
                    activity.setTheme(R.style.BlackTheme);
                break;

            case ColorGreen:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.GreenSwipeTheme);
                else
                    activity.setTheme(R.style.GreenTheme);
                break;

            case ColoBlue:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.BlueSwipeTheme);
                else
                    activity.setTheme(R.style.BlueTheme);
                break;

            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.FullImageBackgroundDarkSwipeTheme);
                else
                    activity.setTheme(R.style.FullImageBackgroundDarkTheme);
                // Full-image dark skins draw edge to edge with a transparent navigation bar and
                // light status-bar icons.
                setNavBarColor(activity, true, false);
                break;

            case FullImageLight1:
            case FullImageLight2:
            case FullImageLight3:
            case FullImageLight4:
            case FullImageLight5:
            case FullImageLight6:
            case FullImageLight7:
            case FullImageLight8:
            case FullImageLight9:
            case FullImageLight10:
            case FullImageLight11:
            case FullImageLight12:
            case FullImageLight13:
            case FullImageLight14:
            case FullImageLight15:
            case FullImageLight16:
                if (activity instanceof SwipeBackActivity)
                    activity.setTheme(R.style.FullImageBackgroundLightSwipeTheme);
                else
                    activity.setTheme(R.style.FullImageBackgroundLightTheme);
                // Full-image light skins are also edge to edge, but with dark status-bar icons so
                // the icons stay readable over a light image.
                setNavBarColor(activity, true, true);
                break;

            case TitleImage1:
            case TitleImage2:
            case TitleImage3:
            case TitleImage4:
            case TitleImage5:
            case TitleImage6:
                // Only swipe activities get the system bar flags here, with an opaque
                // windowBackground navigation bar and dark status icons. Other activities rely on
                // TitleImageBackgroundTheme alone.
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.TitleImageBackgroundSwipeTheme);
                    setNavBarColor(activity, false, true);
                } else {
                    activity.setTheme(R.style.TitleImageBackgroundTheme);
                }
                break;
        }
    }

    /**
     * Fills the static day and night tables from color resources. Each call replaces both maps, so
     * it can be re-run after a resource configuration change.
     */
    public void initTextColor(Context context) {
        mTextColorMap = new HashMap<>();
        mTextColorNightMap = new HashMap<>();
        mTextColorMap.put(COLOR_PRIMARY_DARK, ColorUtil.getColor(context, R.color.colorPrimaryDark));
        mTextColorMap.put(COLOR_TEXT, ColorUtil.getColor(context, R.color.textColor));
        mTextColorMap.put(COLOR_TEXT_GRAY, ColorUtil.getColor(context, R.color.textColorGray));
        mTextColorMap.put(COLOR_TOOL_IMG, ColorUtil.getColor(context, R.color.toolImgColor));
        mTextColorMap.put(COLOR_TOOL_GRAY, ColorUtil.getColor(context, R.color.toolColorGray));
        mTextColorMap.put(COLOR_BG_ITEM_SELECTED, ColorUtil.getColor(context, R.color.bgItemSelected));
        // The undo entry reuses textColor in the day table but uses colorAccent in the night
        // table, so it differs in style between the two modes.
        mTextColorMap.put(COLOR_UNDO_ATC, ColorUtil.getColor(context, R.color.textColor));

        mTextColorNightMap.put(COLOR_PRIMARY_DARK, ColorUtil.getColor(context, R.color.colorPrimaryDarkNight));
        mTextColorNightMap.put(COLOR_TEXT, ColorUtil.getColor(context, R.color.textColorNight));
        mTextColorNightMap.put(COLOR_TEXT_GRAY, ColorUtil.getColor(context, R.color.textColorGrayNight));
        mTextColorNightMap.put(COLOR_TOOL_IMG, ColorUtil.getColor(context, R.color.toolImgColorNight));
        mTextColorNightMap.put(COLOR_TOOL_GRAY, ColorUtil.getColor(context, R.color.toolColorGrayNight));
        mTextColorNightMap.put(COLOR_BG_ITEM_SELECTED, ColorUtil.getColor(context, R.color.bgItemSelectedNight));
        mTextColorNightMap.put(COLOR_UNDO_ATC, ColorUtil.getColor(context, R.color.colorAccent));
    }

    /**
     * Sets mCurrSkin before any other step, so that a later setTheme, setBackground or getColor
     * reflects the new skin. For TitleImage skins the header bitmap is rebuilt at once, which
     * overwrites the cache. For other skins the old cached drawable is kept.
     */
    public void setSkin(Context context, SkinType skin, boolean isToUpdateConfig) {
        mCurrSkin = skin;

        switch (mCurrSkin) {
            case TitleImage1:
                initBackgroundDrawable(context, R.drawable.main_bg_title1);
                break;
            case TitleImage2:
                initBackgroundDrawable(context, R.drawable.main_bg_title2);
                break;
            case TitleImage3:
                initBackgroundDrawable(context, R.drawable.main_bg_title3);
                break;
            case TitleImage4:
                initBackgroundDrawable(context, R.drawable.main_bg_title4);
                break;
            case TitleImage5:
                initBackgroundDrawable(context, R.drawable.main_bg_title5);
                break;
            case TitleImage6:
                initBackgroundDrawable(context, R.drawable.main_bg_title6);
                break;
        }

        // When isToUpdateConfig is true, the skin is passed to ConfigCenter.setSkinType, and the
        // main activity is recreated (if one is registered) so that its theme and background are
        // applied again. When it is false, only the static state changes.
        if (isToUpdateConfig) {
            new ConfigCenter().setSkinType(skin);
            Activity activity = NoteApp.mainActivity;
            if (activity != null)
                activity.recreate();
        }
    }

    public static SkinType getSkin() {
        return mCurrSkin;
    }

    /**
     * Drops the cached header, so the next TitleImage request decodes and scales the resource
     * again, for example after the screen size changes.
     */
    public static void setBackgroundDrawableNull() {
        mBackgroudDrawable = null;
    }
}
