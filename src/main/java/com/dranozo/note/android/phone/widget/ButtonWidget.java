/*
 * Drives a home-screen widget of shortcut buttons. It draws the widget_button layout, tints it
 * with a stored theme for each widget, and sends every button tap back to this provider as a
 * broadcast. InitView wires six buttons to broadcasts that each have their own action string, and
 * updateWidget pushes the result to the widget. onReceive maps each action to one of three things:
 * opening the main list, starting a new note in one of four input modes, or flipping the theme.
 * The theme is kept in the widget param list saved through ConfigCenter and read back through
 * WidgetParamStore; toggleTheme saves it first and then redraws that one widget.
 */
package com.dranozo.note.android.phone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.NoteHelper;

import app.widget.list.WidgetParamStore;

import java.util.Calendar;

/**
 * 窗口小部件实现类
 */
public class ButtonWidget extends AppWidgetProvider {

    /**
     * 初始化点击事件对相应配置
     * @param context 上下文
     * @param view 视图
     * @param widgetId 当前窗口对小部件编号
     */
    public static void InitView(Context context,RemoteViews view,int widgetId){

        // With no stored param, applyTheme is not called, so the layout keeps the colours it
        // declares itself.
        ListWidgetParam param=WidgetParamStore.findParam(widgetId);
        if (param!=null) applyTheme(view, param.getTheme()!=0);

        // Every button below uses the same request code, widgetId, yet each gets its own
        // PendingIntent. PendingIntent identity compares the action but not the extras, and each
        // button has its own action. FLAG_UPDATE_CURRENT rewrites the widget id extra whenever the
        // views are rebuilt.
        Intent iTitle = new Intent(context, ButtonWidget.class);
        iTitle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iTitle.setComponent(new ComponentName(context,ButtonWidget.class));
        iTitle.setAction("titleClick");
        iTitle.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pTitle = PendingIntent.getBroadcast(context, widgetId, iTitle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The logo broadcasts titleClick, which onReceive turns into opening the main list rather
        // than a new note.
        view.setOnClickPendingIntent(R.id.btn_logo, pTitle);

        Intent iPhoto = new Intent(context, ButtonWidget.class);
        iPhoto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iPhoto.setComponent(new ComponentName(context,ButtonWidget.class));
        iPhoto.setAction("photoClick");
        iPhoto.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pPhoto = PendingIntent.getBroadcast(context, widgetId, iPhoto, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_phone, pPhoto);

        Intent iAdd = new Intent(context, ButtonWidget.class);
        iAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iAdd.setComponent(new ComponentName(context,ButtonWidget.class));
        iAdd.setAction("addClick");
        iAdd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pAdd = PendingIntent.getBroadcast(context, widgetId, iAdd, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_add, pAdd);

        Intent iSpeech = new Intent(context, ButtonWidget.class);
        iSpeech.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iSpeech.setComponent(new ComponentName(context, ButtonWidget.class));
        iSpeech.setAction("speechClick");
        iSpeech.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pSpeech = PendingIntent.getBroadcast(context, widgetId, iSpeech, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_speech, pSpeech);

        Intent iScan = new Intent(context, ButtonWidget.class);
        iScan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iScan.setComponent(new ComponentName(context, ButtonWidget.class));
        iScan.setAction("scanClick");
        iScan.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pScan = PendingIntent.getBroadcast(context, widgetId, iScan, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_scan, pScan);

        Intent iSet = new Intent(context, ButtonWidget.class);
        iSet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iSet.setComponent(new ComponentName(context, ButtonWidget.class));
        iSet.setAction("setClick");
        iSet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pSet = PendingIntent.getBroadcast(context, widgetId, iSet, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On this widget the config button flips the theme in place instead of opening a settings
        // screen.
        view.setOnClickPendingIntent(R.id.btn_config, pSet);
    }

    /**
     * 更新单一窗口小部件
     * @param context 上下文
     * @param appWidgetManager 窗口小部件管理器
     * @param appWidgetId 小部件编号
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId){
        // 获取窗口对页面布局
        RemoteViews view=new RemoteViews(context.getPackageName(), R.layout.widget_button);
        // InitView must fill the RemoteViews before updateAppWidget, because the manager only
        // applies what the views hold at push time, listeners and tints included.
        InitView(context,view,appWidgetId);

        // 请求管理器更新指定对小部件
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }

    /**
     * 处理打开主页对点击事件
     * @param context 上下文
     */
    public final void openMainActivity(Context context){
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bd=new Bundle();
        // folderId "0" with an empty listType asks MainActivity for the root list with no type
        // filter.
        bd.putString("folderId", "0");
        bd.putString("listType", "");
        intent.putExtras(bd);

        // 开启全新的导航页, 关闭当前应用的任务堆栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // 传入不重复的编号确保页面重设参数
        intent.setData(Uri.parse(Calendar.getInstance().toString()));
        // Launched from the provider's context, which has no activity task, so
        // FLAG_ACTIVITY_NEW_TASK above is required.
        context.startActivity(intent);
    }

    /**
     * 启动新建页面
     * @param context 上下文
     * @param intent Intent
     * @param mode 新建模式
     */
    public final void startAddNote(Context context, Intent intent,NoteHelper.AddMode mode){
        // When the note count limit is reached, the check shows a toast itself and nothing is
        // launched.
        if(UserLimitDialogs.isCountLimitReachedWithToast(context)) return;

        // A missing extra gives -1, which then becomes the intent data "-1".
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Intent noteIntent = new Intent(context, NoteActivity.class);
        noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using the widget id as data makes launches from different widgets distinct intents, so
        // an earlier NoteActivity launch is not reused.
        noteIntent.setData(Uri.parse(String.valueOf(widgetId)));
        Bundle bd = new Bundle();
        // Every mode opens the editor as a new child of the root ("0") with no tags; only addMode
        // changes between buttons.
        bd.putString("doType", NoteHelper.DoType.AddChild.name());
        bd.putString("addMode", mode.name());
        bd.putString("noteId", "");
        bd.putString("parentId","0");
        bd.putString("tagIds", "");
        noteIntent.putExtras(bd);
        context.startActivity(noteIntent);
    }

    /**
     * 切换小组件主题状态
     * @param context 上下文
     * @param intent 当前意图
     */
    public final void toggleTheme(Context context, Intent intent){
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // A broadcast without a widget id changes nothing.
        if(widgetId == -1) return;
        var param = WidgetParamStore.findParam(widgetId);
        var dark=false;
        // The new state is the inverse of the stored one. Stored theme 0 gives dark = true, which
        // is saved as 1; stored 1 gives false, saved as 0. With no stored param, dark stays false
        // and 0 is saved.
        if(param!=null) dark=param.getTheme()==0;
        saveWidgetTheme(widgetId, dark);

        // The save comes first so that the following redraw, which reads the param again in
        // InitView, runs after the new theme is written.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        updateWidget(context, manager, widgetId);
    }

    /**
     * Reads the whole param list fresh from ConfigCenter and drops the first entry with this
     * widget id. It then appends a new entry holding only the id and the theme (1 for dark, 0 for
     * light) and writes the whole list back. An id with no entry yet simply gets one added.
     */
    public static void saveWidgetTheme(int widgetId, boolean dark){
        // 重新加载参数集合
        var list=new ConfigCenter().getListWidgetParams();
        ListWidgetParam curParam=null;
        for(var item:list){
            if(item.getAppWidgetId()==widgetId){
                curParam=item;
                break;
            }
        }
        if(curParam!=null) list.remove(curParam);

        // 设置主题值并保存
        curParam=new ListWidgetParam(widgetId);
        curParam.setTheme(dark ? 1 : 0);
        list.add(curParam);
        new ConfigCenter().saveListWidgetParams(list);
    }

    /**
     * Dark uses white icon tints on blackDrak; light uses black tints on whiteDrak. btn_logo is
     * not tinted in either case.
     */
    public static void applyTheme(RemoteViews view, boolean dark){
        var color = Color.WHITE;
        if(!dark) color = Color.BLACK;

        view.setInt(R.id.ly_main, "setBackgroundResource", dark ? R.color.blackDrak : R.color.whiteDrak);
        view.setInt(R.id.btn_speech, "setColorFilter", color);
        view.setInt(R.id.btn_add, "setColorFilter", color);
        view.setInt(R.id.btn_phone, "setColorFilter", color);
        view.setInt(R.id.btn_scan, "setColorFilter", color);
        view.setInt(R.id.btn_config, "setColorFilter", color);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // 循环更新每一个窗口小部件
        for (int appWidgetId : appWidgetIds) {
            // Each id is rebuilt from scratch, so a widget's theme and click targets are reapplied
            // on every system update.
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first, so standard widget broadcasts such as updates reach onUpdate;
        // the switch then handles this widget's own button actions.
        super.onReceive(context, intent);
        //接收广播判断是哪个动态按钮被点击
        String action = intent.getAction();

        // Actions that match no case, including the system ones the base class already handled,
        // fall through with no effect.
        switch (action) {
            case "titleClick":
                openMainActivity(context);
                break;
            case "photoClick":
                startAddNote(context, intent, NoteHelper.AddMode.Photo);
                break;
            case "addClick":
                startAddNote(context, intent, NoteHelper.AddMode.Input);
                break;
            case "speechClick":
                startAddNote(context, intent, NoteHelper.AddMode.Speech);
                break;
            case "scanClick":
                startAddNote(context, intent, NoteHelper.AddMode.Scan);
                break;
            case "setClick":
                toggleTheme(context, intent);
                break;

        }
    }

}
