/*
 * Base activity that forces a shared font scale on every resources lookup and applies the app skin
 * before creation. getResources overwrites fontScale on each call with the value last passed to
 * setFontScale.
 */
package com.dranozo.note.android.phone.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared by all instances; 1.05 makes text 5% larger than the standard size.
     */
    private static float mFontScale = 1.05f;

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();//获取当前的资源
        Configuration configuration = resources.getConfiguration();//获取当前的配置
        //对配置中的字体缩放比进行设置
        configuration.fontScale = mFontScale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());//更新配置
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so views are created with the skin theme; SwipeBackActivity
        // instances are skipped.
        if (!(this instanceof SwipeBackActivity)) SkinUtil.setTheme(this);
        super.onCreate(savedInstanceState);
    }

    public static void setFontScale(float scale) {
        mFontScale = scale;
    }
}
