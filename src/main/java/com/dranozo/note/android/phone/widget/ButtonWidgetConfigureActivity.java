/*
 * Runs when a button widget is placed and needs setup. It first sets a cancelled result, then
 * reads the widget id from the launching intent, and finishes at once if the id is invalid. Save
 * returns RESULT_OK with that id and draws the widget through ButtonWidget.updateWidget before
 * finishing. Close finishes with the cancelled result still set, so the widget is not added. The
 * settings link opens this app's page in the system app settings.
 */
package com.dranozo.note.android.phone.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.note.android.phone.R;

public class ButtonWidgetConfigureActivity extends AppCompatActivity
        implements View.OnClickListener
{
    /**
     * This stays INVALID_APPWIDGET_ID unless the intent carries an id, and returnWidgetResult
     * sends whatever value it holds.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 首先设置结果为 CANCELED 。这样如果在完成之前用户返回，窗口小部件将不会被添加。
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_list_configure);
        findViewById(R.id.ly_close).setOnClickListener(this);
        findViewById(R.id.txt_set).setOnClickListener(this);
        // The configure layout includes a list area, which this button widget does not use, so it
        // is hidden.
        findViewById(R.id.lyList).setVisibility(View.GONE);
        findViewById(R.id.ly_save).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.appButton);

        // The id is read from the launching intent, which is kept across recreation.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // 如果这个活动是由一个无效的应用小部件ID启动的，完成了它
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing here keeps the RESULT_CANCELED set above, so the host drops the widget.
            finish();
        }
    }

    public final void returnWidgetResult(){
        // 返回确认结果，带上小部件ID
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        // 配置页存在时系统不发送首次 onUpdate，这里绘制小部件并设置按钮事件
        ButtonWidget.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ly_close) {
            // Closing leaves the cancelled result from onCreate in place.
            finish();
        } else if (v.getId() == R.id.ly_save) {
            returnWidgetResult();
        }else if (v.getId() == R.id.txt_set) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI built from this app's package name makes the details action open
            // this app's page.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }
}
