/*
 * Shows an about screen with the app name and version, and turns taps on its back button and link
 * rows into either closing the screen or opening a web address in another app. onCreate loads the
 * layout, applies the current skin background, fills the version label and registers the activity
 * as the click listener for five views. onClick then dispatches on the tapped view's id. When the
 * orientation changes, the title-image skins have their background cleared and applied again.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;

import app.sync.AppInfo;

public class AboutActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Wraps the address in an ACTION_VIEW intent so the system chooses an installed app that can
     * show it.
     */
    public final void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * 打开网址
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Ids not listed below fall to default and do nothing.
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.ly_server:
                //跳转到服务条款
                openUrl(new ConfigCenter().getServerTermsUrl());
                break;
            case R.id.ly_private:
                //跳转到隐私条款
                openUrl(new ConfigCenter().getPrivacyTermsUrl());
                break;
            case R.id.ly_open_code:
                //跳转到开源代码
                openUrl(new ConfigCenter().getOpenCodeTermsUrl());
                break;
            case R.id.txt_icp:
                //跳转到网站备案号
                openUrl("https://beian.miit.gov.cn");
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape trigger the reset; an undefined orientation leaves the
        // background as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only the six title-image skins are cleared and reapplied to ly_main; any other skin
            // keeps the background set in onCreate.
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        View lyMain = findViewById(R.id.ly_main);
        SkinUtil.setBackground(this, lyMain);

        TextView txtVer = (TextView) findViewById(R.id.txtVer);
        // The label is the app name, a space, "v" and the version name.
        txtVer.setText(getString(R.string.app_name) + " v" + AppInfo.getVersionName());

        // All five clickable views share this activity as listener, so onClick must tell them
        // apart by id.
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.ly_server).setOnClickListener(this);
        findViewById(R.id.ly_private).setOnClickListener(this);
        findViewById(R.id.ly_open_code).setOnClickListener(this);
        findViewById(R.id.txt_icp).setOnClickListener(this);
    }
}
