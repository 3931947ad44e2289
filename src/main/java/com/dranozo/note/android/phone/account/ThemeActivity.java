/*
 * Settings screen for skins and font size. The seek bar maps five positions to font scales, and
 * each tile click maps a view id to a SkinUtil.SkinType that applySkin applies. Image skins (title
 * and full-screen light and night) pass pro as true, so users whose type value is at or below the
 * free tier get a purchase dialog instead. Plain colour skins pass false and are open to everyone.
 * Applying a skin also switches the app to light mode and closes this screen. A font change saves
 * the scale and recreates both this screen and NoteApp.mainActivity so they are rebuilt with it.
 */
package com.dranozo.note.android.phone.account;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.BaseActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;

public class ThemeActivity extends SwipeBackActivity implements View.OnClickListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_activity);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));
        findViewById(R.id.imgBack).setOnClickListener(this);


        SeekBar seekBar = findViewById(R.id.seekBar_font);

        // The saved scale picks the starting position: 1.05, 1.1, 1.2 and 1.3 give positions 1 to
        // 4, and any other value, including 1.0, gives 0. The comparisons use exact float
        // equality.
        float scaleCurr = new ConfigCenter().getFontScale();
        if (scaleCurr == 1.05F) {
            seekBar.setProgress(1);
        } else if (scaleCurr == 1.1F) {
            seekBar.setProgress(2);
        } else if (scaleCurr == 1.2F) {
            seekBar.setProgress(3);
        } else if (scaleCurr == 1.3F) {
            seekBar.setProgress(4);
        } else {
            seekBar.setProgress(0);
        }
        // This listener is attached only after the initial setProgress, and the fromUser guard
        // also ignores programmatic changes. So restoring the position on create never saves the
        // scale again or triggers another recreate.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (progress == 1) {//尺寸1
                    scaleFont(ThemeActivity.this, 1.05F);
                } else if (progress == 2) {//尺寸2
                    scaleFont(ThemeActivity.this, 1.1F);
                } else if (progress == 3) {//尺寸3
                    scaleFont(ThemeActivity.this, 1.2F);
                } else if (progress == 4) {//尺寸4
                    scaleFont(ThemeActivity.this, 1.3F);
                } else {
                    scaleFont(ThemeActivity.this, 1.0F);
                }
            }
        });

        // The colour tiles are handled in onClick with pro set to false, so they are never gated.
        findViewById(R.id.ly_color_pink).setOnClickListener(this);
        findViewById(R.id.ly_color_white).setOnClickListener(this);
        findViewById(R.id.ly_color_black).setOnClickListener(this);
        findViewById(R.id.ly_color_blue).setOnClickListener(this);
        findViewById(R.id.ly_color_gray).setOnClickListener(this);
        findViewById(R.id.ly_color_yellow).setOnClickListener(this);
        findViewById(R.id.ly_color_purple).setOnClickListener(this);
        findViewById(R.id.ly_color_green).setOnClickListener(this);

        // Title image tiles apply TitleImage skins with pro set to true.
        findViewById(R.id.img_title1).setOnClickListener(this);
        findViewById(R.id.img_title2).setOnClickListener(this);
        findViewById(R.id.img_title3).setOnClickListener(this);
        findViewById(R.id.img_title4).setOnClickListener(this);
        findViewById(R.id.img_title5).setOnClickListener(this);
        findViewById(R.id.img_title6).setOnClickListener(this);

        // The twelve night full-image tiles are pro skins.
        findViewById(R.id.img_full_night1).setOnClickListener(this);
        findViewById(R.id.img_full_night2).setOnClickListener(this);
        findViewById(R.id.img_full_night3).setOnClickListener(this);
        findViewById(R.id.img_full_night4).setOnClickListener(this);
        findViewById(R.id.img_full_night5).setOnClickListener(this);
        findViewById(R.id.img_full_night6).setOnClickListener(this);
        findViewById(R.id.img_full_night7).setOnClickListener(this);
        findViewById(R.id.img_full_night8).setOnClickListener(this);
        findViewById(R.id.img_full_night9).setOnClickListener(this);
        findViewById(R.id.img_full_night10).setOnClickListener(this);
        findViewById(R.id.img_full_night11).setOnClickListener(this);
        findViewById(R.id.img_full_night12).setOnClickListener(this);

        // The sixteen light full-image tiles are pro skins. The registration order has no effect,
        // because onClick dispatches by id.
        findViewById(R.id.img_full_light1).setOnClickListener(this);
        findViewById(R.id.img_full_light2).setOnClickListener(this);
        findViewById(R.id.img_full_light3).setOnClickListener(this);
        findViewById(R.id.img_full_light4).setOnClickListener(this);
        findViewById(R.id.img_full_light5).setOnClickListener(this);
        findViewById(R.id.img_full_light6).setOnClickListener(this);
        findViewById(R.id.img_full_light7).setOnClickListener(this);
        findViewById(R.id.img_full_light8).setOnClickListener(this);
        findViewById(R.id.img_full_light9).setOnClickListener(this);
        findViewById(R.id.img_full_light10).setOnClickListener(this);
        findViewById(R.id.img_full_light11).setOnClickListener(this);
        findViewById(R.id.img_full_light12).setOnClickListener(this);
        findViewById(R.id.img_full_light16).setOnClickListener(this);
        findViewById(R.id.img_full_light13).setOnClickListener(this);
        findViewById(R.id.img_full_light14).setOnClickListener(this);
        findViewById(R.id.img_full_light15).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each case maps one view id to one SkinType. A new tile needs both a listener
        // registration in onCreate and a case here, or its clicks fall through to default and do
        // nothing.
        switch (v.getId()) {

            case R.id.img_full_light1:
                applySkin(SkinUtil.SkinType.FullImageLight1, true);
                break;
            case R.id.img_full_light2:
                applySkin(SkinUtil.SkinType.FullImageLight2, true);
                break;
            case R.id.img_full_light3:
                applySkin(SkinUtil.SkinType.FullImageLight3, true);
                break;
            case R.id.img_full_light4:
                applySkin(SkinUtil.SkinType.FullImageLight4, true);
                break;
            case R.id.img_full_light5:
                applySkin(SkinUtil.SkinType.FullImageLight5, true);
                break;
            case R.id.img_full_light6:
                applySkin(SkinUtil.SkinType.FullImageLight6, true);
                break;
            case R.id.img_full_light7:
                applySkin(SkinUtil.SkinType.FullImageLight7, true);
                break;
            case R.id.img_full_light8:
                applySkin(SkinUtil.SkinType.FullImageLight8, true);
                break;
            case R.id.img_full_light9:
                applySkin(SkinUtil.SkinType.FullImageLight9, true);
                break;
            case R.id.img_full_light10:
                applySkin(SkinUtil.SkinType.FullImageLight10, true);
                break;
            case R.id.img_full_light11:
                applySkin(SkinUtil.SkinType.FullImageLight11, true);
                break;
            case R.id.img_full_light12:
                applySkin(SkinUtil.SkinType.FullImageLight12, true);
                break;
            case R.id.img_full_light13:
                applySkin(SkinUtil.SkinType.FullImageLight13, true);
                break;
            case R.id.img_full_light14:
                applySkin(SkinUtil.SkinType.FullImageLight14, true);
                break;
            case R.id.img_full_light15:
                applySkin(SkinUtil.SkinType.FullImageLight15, true);
                break;
            case R.id.img_full_light16:
                applySkin(SkinUtil.SkinType.FullImageLight16, true);
                break;



            case R.id.img_full_night1:
                applySkin(SkinUtil.SkinType.FullImageNight1, true);
                break;
            case R.id.img_full_night2:
                applySkin(SkinUtil.SkinType.FullImageNight2, true);
                break;
            case R.id.img_full_night3:
                applySkin(SkinUtil.SkinType.FullImageNight3, true);
                break;
            case R.id.img_full_night4:
                applySkin(SkinUtil.SkinType.FullImageNight4, true);
                break;
            case R.id.img_full_night5:
                applySkin(SkinUtil.SkinType.FullImageNight5, true);
                break;
            case R.id.img_full_night6:
                applySkin(SkinUtil.SkinType.FullImageNight6, true);
                break;
            case R.id.img_full_night7:
                applySkin(SkinUtil.SkinType.FullImageNight7, true);
                break;
            case R.id.img_full_night8:
                applySkin(SkinUtil.SkinType.FullImageNight8, true);
                break;
            case R.id.img_full_night9:
                applySkin(SkinUtil.SkinType.FullImageNight9, true);
                break;
            case R.id.img_full_night10:
                applySkin(SkinUtil.SkinType.FullImageNight10, true);
                break;
            case R.id.img_full_night11:
                applySkin(SkinUtil.SkinType.FullImageNight11, true);
                break;
            case R.id.img_full_night12:
                applySkin(SkinUtil.SkinType.FullImageNight12, true);
                break;
            case R.id.img_title1:
                applySkin(SkinUtil.SkinType.TitleImage1, true);
                break;
            case R.id.img_title2:
                applySkin(SkinUtil.SkinType.TitleImage2, true);
                break;
            case R.id.img_title3:
                applySkin(SkinUtil.SkinType.TitleImage3, true);
                break;
            case R.id.img_title4:
                applySkin(SkinUtil.SkinType.TitleImage4, true);
                break;
            case R.id.img_title5:
                applySkin(SkinUtil.SkinType.TitleImage5, true);
                break;
            case R.id.img_title6:
                applySkin(SkinUtil.SkinType.TitleImage6, true);
                break;
            case R.id.ly_color_green:
                applySkin(SkinUtil.SkinType.ColorGreen, false);
                break;
            case R.id.ly_color_black:
                applySkin(SkinUtil.SkinType.ColorBlack, false);
                break;
            case R.id.ly_color_blue:
                applySkin(SkinUtil.SkinType.ColoBlue, false);
                break;
            case R.id.ly_color_gray:
                applySkin(SkinUtil.SkinType.ColorGray, false);
                break;
            case R.id.ly_color_purple:
                applySkin(SkinUtil.SkinType.ColorPurple, false);
                break;
            case R.id.ly_color_white:
                applySkin(SkinUtil.SkinType.ColorWhite, false);
                break;
            // The yellow tile applies ColorOrange.
            case R.id.ly_color_yellow:
                applySkin(SkinUtil.SkinType.ColorOrange, false);
                break;
            case R.id.ly_color_pink:
                applySkin(SkinUtil.SkinType.ColorPink, false);
                break;
            // Back closes the screen without changing the skin or font.
            case R.id.imgBack:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Applies the chosen skin and then closes the screen. Free users are stopped before anything
     * is saved when pro is true.
     */
    public final void applySkin(SkinUtil.SkinType skinType, boolean pro) {
        // Only pro skins are gated. When the account's type value is at or below UserTypeFree's,
        // the purchase dialog is shown and the method returns early, so the skin is unchanged and
        // the screen stays open.
        if (pro && ConfigCenter.getUserType().value() <= ConfigCenter.UserType.UserTypeFree.value()) {
            UserLimitDialogs.showBuyFragment(getSupportFragmentManager(), getString(R.string.buyThemeMsg), false);
            return;
        }
        new SkinUtil().setSkin(this, skinType, true);
        // If the app is currently in dark mode, this block saves light mode in ConfigCenter,
        // clears the NoteHelper image cache and sets the app-wide default night mode to
        // MODE_NIGHT_NO. The saved flag is written before the night-mode switch.
        if (!ConfigCenter.isLightMode()) {
            new ConfigCenter().setLightMode(true);
            new NoteHelper().setImgCacheNull();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }


        // For these four colour skins, the main activity's system UI visibility is set to zero,
        // which clears any flags previously set on its decor view. Every other skin leaves those
        // flags untouched.
        switch (skinType) {
            case ColoBlue:
            case ColorGreen:
            case ColorBlack:
            case ColorPurple:
                // mainActivity is a static reference that can be null, and in that case the call
                // is skipped.
                if (NoteApp.mainActivity != null) {
                    NoteApp.mainActivity.
                            getWindow().
                            getDecorView().
                            setSystemUiVisibility(0x00000000);
                }
                break;
            default:
                break;
        }
        // The screen closes whenever the skin was applied; it stays open only when the purchase
        // dialog was shown.
        finish();
    }

    /**
     * Static entry point used by the seek bar's anonymous listener; it forwards to the activity's
     * changeFont.
     */
    public static void scaleFont(ThemeActivity activity, float scale) {
        activity.changeFont(scale);
    }

    /**
     * Saves the scale in ConfigCenter, passes it to BaseActivity.setFontScale, then recreates this
     * screen and the main activity.
     */
    public final void changeFont(float scale) {
        new ConfigCenter().setFontScale(scale);
        BaseActivity.setFontScale(scale);
        // After recreate, onCreate reads the new scale back from ConfigCenter to place the seek
        // bar.
        recreate();
        // The main activity is recreated as well, so it is rebuilt after the new scale has been
        // set. It is skipped when the static reference is null.
        if (NoteApp.mainActivity != null) {
            NoteApp.mainActivity.recreate();
        }
    }


}
