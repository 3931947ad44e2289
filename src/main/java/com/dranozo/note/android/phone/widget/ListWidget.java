/*
 * Runs a home-screen widget that shows a note list for each placed widget and turns taps into app
 * screens. updateWidget builds the widget_list layout through InitView, which binds the list to
 * ListRemoteViewsService and sets a mutable click template for rows and fixed broadcasts for the
 * header buttons. It then pushes the views and starts a WidgetUpdateTask. onReceive sorts
 * broadcasts by action; a row tap carries a doType and an itemPosition, which are resolved against
 * the item list that ListWidgetFactory caches for each widget. When that cache is missing, a row
 * handler reloads the params once and retries after 200 ms, and loadRetry stops a second retry.
 * Data for one widget is dropped in onDeleted, and all cached lists are dropped in onDisabled.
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
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.main.MainListItemData;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.note.NoteTreeListActivity;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import app.widget.list.ListWidgetFactory;
import app.widget.list.WidgetItemList;
import app.widget.list.WidgetListItem;
import app.widget.list.WidgetParamStore;
import app.widget.list.WidgetUpdateTask;

public class ListWidget extends AppWidgetProvider {

    // 错误重试标志值, 防止出现死循环
    public int loadRetry = 0;

    /// region ==========列表管理==========

    /**
     * 重设列表项数据
     * @param context 上下文
     */
    public static void notifyDataChanged(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        if (manager == null) return;

        // Marks the listView of every placed instance of this provider as stale, so each widget's
        // factory reloads its rows; refreshList below does the same for one widget only.
        manager.notifyAppWidgetViewDataChanged(
                manager.getAppWidgetIds(new ComponentName(context, ListWidget.class))
                , R.id.listView
        );
    }

    /// endregion

    /**
     * 初始化点击事件对相应配置
     * @param context 上下文
     * @param view 视图
     * @param widgetId 当前窗口对小部件编号
     */
    public static void InitView(Context context,RemoteViews view,int widgetId){

        ListWidgetParam param=WidgetParamStore.findParam(widgetId);
        if (param!=null){
            // The title text and theme are set only when a stored param exists; otherwise the
            // layout's own defaults stay.
            view.setTextViewText(R.id.tv_title, param.getListParam().getName(context));
            applyTheme(view, param.getTheme()!=0);
        }

        // 初始化列表数据工厂
        Intent iList = new Intent(context, ListRemoteViewsService.class);
        iList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iList.setComponent(new ComponentName(context, ListRemoteViewsService.class));
        iList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id is put into the data because RemoteViewsService matches binding intents by
        // their filter fields and not by extras. Without it, all widgets would share one factory
        // and show the same rows.
        iList.setData(Uri.parse(String.valueOf(widgetId)));
        view.setRemoteAdapter(R.id.listView, iList);
        // ly_empty is shown whenever the adapter reports zero rows.
        view.setEmptyView(R.id.listView,R.id.ly_empty); //根据id设置空视图

        // 初始化列表项点击事件
        Intent iItem = new Intent(context, ListWidget.class);
        iItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iItem.setComponent(new ComponentName(context, ListWidget.class));
        iItem.setAction("com.dranozo.widget.list.click");
        // The template's data is its own URI form, which gives it a fixed data value separate from
        // the header buttons' intents.
        iItem.setData(Uri.parse(iItem.toUri(Intent.URI_INTENT_SCHEME)));
        // This PendingIntent must be mutable: rows supply fill-in intents whose extras (doType,
        // itemPosition and the widget id read later) are merged into this template, and an
        // immutable one would ignore them.
        PendingIntent pItem = PendingIntent.getBroadcast(context, widgetId, iItem, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        view.setPendingIntentTemplate(R.id.listView, pItem);

        // region 各点击事件

        Intent iTitle = new Intent(context, ListWidget.class);
        iTitle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iTitle.setComponent(new ComponentName(context,ListWidget.class));
        iTitle.setAction("titleClick");
        iTitle.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // All header buttons share the request code widgetId; their differing actions keep the
        // PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes the widget id extra on each
        // rebuild.
        PendingIntent pTitle = PendingIntent.getBroadcast(context, widgetId, iTitle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.ly_title, pTitle);

        Intent iPhoto = new Intent(context, ListWidget.class);
        iPhoto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iPhoto.setComponent(new ComponentName(context, ListWidget.class));
        iPhoto.setAction("photoClick");
        iPhoto.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pPhoto = PendingIntent.getBroadcast(context, widgetId, iPhoto, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_phone, pPhoto);

        Intent iAdd = new Intent(context, ListWidget.class);
        iAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iAdd.setComponent(new ComponentName(context, ListWidget.class));
        iAdd.setAction("addClick");
        iAdd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pAdd = PendingIntent.getBroadcast(context, widgetId, iAdd, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_add, pAdd);

        Intent iSet = new Intent(context, ListWidget.class);
        iSet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iSet.setComponent(new ComponentName(context, ListWidget.class));
        iSet.setAction("setClick");
        iSet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pSet = PendingIntent.getBroadcast(context, widgetId, iSet, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Unlike the button widget, setClick here opens ListWidgetConfigureActivity (see
        // onReceive) instead of toggling the theme.
        view.setOnClickPendingIntent(R.id.btn_config, pSet);

        Intent iSpeech = new Intent(context, ListWidget.class);
        iSpeech.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iSpeech.setComponent(new ComponentName(context, ListWidget.class));
        iSpeech.setAction("speechClick");
        iSpeech.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pSpeech = PendingIntent.getBroadcast(context, widgetId, iSpeech, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_speech, pSpeech);

        Intent iScan = new Intent(context, ListWidget.class);
        iScan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iScan.setComponent(new ComponentName(context, ListWidget.class));
        iScan.setAction("scanClick");
        iScan.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pScan = PendingIntent.getBroadcast(context, widgetId, iScan, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.btn_scan, pScan);

        // endregion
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
        RemoteViews view=new RemoteViews(context.getPackageName(), R.layout.widget_list);
        // The layout is first pushed with listeners and theme, and the rows are then filled
        // asynchronously by WidgetUpdateTask, so the widget appears before its data is loaded.
        InitView(context,view,appWidgetId);

        // 请求管理器更新指定对小部件
        appWidgetManager.updateAppWidget(appWidgetId, view);

        // 执行异步数据更新
        new WidgetUpdateTask(context, appWidgetManager, appWidgetId).execute("");
    }


    /**
     * 应用主题
     * @param view 当前窗口视图
     * @param dark 主题状态
     */
    public static void applyTheme(RemoteViews view, boolean dark){
        var color = Color.WHITE;
        // The light theme uses a mid grey, rgb(100,100,100), for text and icons rather than pure
        // black.
        if(!dark) color = Color.rgb(100, 100, 100);

        // The header and body have separate backgrounds: blackHead/blackDrak for dark,
        // whiteHead/whiteDrak for light.
        view.setInt(R.id.ly_head, "setBackgroundResource", dark ? R.color.blackHead : R.color.whiteHead);
        view.setInt(R.id.ly_main, "setBackgroundResource", dark ? R.color.blackDrak : R.color.whiteDrak);
        view.setInt(R.id.tv_title, "setTextColor", color);
        view.setInt(R.id.btn_speech, "setColorFilter", color);
        view.setInt(R.id.btn_add, "setColorFilter", color);
        view.setInt(R.id.btn_phone, "setColorFilter", color);
        view.setInt(R.id.btn_scan, "setColorFilter", color);
        view.setInt(R.id.btn_config, "setColorFilter", color);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The try surrounds the whole loop, so an exception on one id skips the ids after it, but
        // super.onUpdate still runs.
        try {
            // 循环更新每一个窗口小部件
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();

        switch (action) {
            // super.onReceive has already routed this action to onUpdate; the widget params are
            // reloaded as well on top of that.
            case "android.appwidget.action.APPWIDGET_UPDATE":
                refreshWidgetData(context);
                break;
            // Row taps arrive here through the fill-in template set in InitView.
            case "com.dranozo.widget.list.click":
                dispatchItemAction(context, intent);
                break;
            case "titleClick":
                handleTitleClick(context, intent);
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
                Intent mainIntent = new Intent(context, ListWidgetConfigureActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing widget id is passed on as 0 rather than -1.
                mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                context.startActivity(mainIntent);
                break;
        }
    }

    /**
     * 派发Item事件
     * @param context 上下文
     * @param intent Intent
     */
    public final void dispatchItemAction(Context context, Intent intent) {
        String type = intent.getStringExtra("doType");
        // The doType comes from the row's fill-in intent; an unknown value does nothing.
        switch (type) {
            case "itemLevelClick":
                handleItemLevelClick(context, intent);
                break;
            case "itemTreeClick":
                handleItemTreeClick(context, intent);
                break;
            case "itemClick":
                handleItemClick(context, intent);
                break;
            case "itemAdd":
                handleItemAdd(context, intent);
                break;
        }
    }

    /**
     * 处理展开项点击事件
     * @param context 上下文
     * @param intent Intent
     */
    public final void handleItemLevelClick(Context context, Intent intent){
        int widgetId = getWidgetId(intent);
        // A missing id (-1) can't name a cached list, so the user only gets the no-data toast.
        if (widgetId < 0) {
            showNoDataToast(context);
            return;
        }

        WidgetItemList itemList = ListWidgetFactory.getHolder(widgetId);

        // This retry pattern is shared by the item handlers. The first call with no cached list
        // sets loadRetry to 1, reloads the params and posts itself again after 200 ms. The repeat
        // call sees loadRetry 1, skips the retry, and resets it to 0, so a list still missing
        // yields the toast instead of a loop.
        if (loadRetry == 0 && itemList == null) {
            loadRetry = 1;
            refreshWidgetData(context);
            // new Handler() uses the looper of the thread running onReceive, and the Runnable
            // holds this same instance so loadRetry is still 1 on the repeat call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryItemLevelClick(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }

        loadRetry = 0;

        if (itemList == null) {
            showNoDataToast(context);
            return;
        }

        WidgetListItem item;
        int pos = intent.getIntExtra("itemPosition", -1);

        // The position is checked against the current list size, since the list may have shrunk
        // after the row was drawn.
        if (pos < 0 || pos >= itemList.size()) {
            showNoDataToast(context);
            return;
        }

        item = itemList.getItem(pos);
        if (item == null) {
            showNoDataToast(context);
            return;
        }

        // 点击事件目标无下级项, 则直接打开编辑
        if (item.getNote().getChildSum() < 1) {
            openNoteEditor(context, item.getNote());
        } else {
            // Row 0 expands or collapses the whole list; any other row with children toggles only
            // itself. A row without children opens the editor instead.
            if (pos == 0) {
                itemList.toggleExpandAll();
            } else {
                itemList.toggleExpand(item);
            }
            // Only this widget's list is marked stale, so its factory rebuilds rows from the
            // changed expand state.
            refreshList(context, widgetId);
        }

    }

    /**
     * Opens what the widget is showing. Tree lists go to the tree page for the list's factor note;
     * every other type, and a widget with no param, goes to the main list with the widget id as
     * intent data. Afterwards all widget params are reloaded from storage.
     */
    public final void handleTitleClick(Context context, Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ListWidgetParam param = WidgetParamStore.findParam(widgetId);
        if(param==null){
            // A null param is replaced by a default NoteListParam inside openMainList.
            openMainList(context, null, String.valueOf(widgetId));
        }
        else {
            switch (param.getListParam().getType()) {
                case Tree:
                    openNoteTree(context, param.getListParam().getFactor());
                    break;
                default:
                    openMainList(context, param.getListParam(), String.valueOf(widgetId));
            }
        }

        // 重新加载参数
        WidgetParamStore.refreshAll(context);
    }

    /**
     * 处理层级树点击事件
     * @param context 上下文
     * @param intent Intent
     */
    public final void handleItemTreeClick(Context context, Intent intent) {
        MainListItemData item = getClickedItem(intent);
        // Same one-shot retry as in handleItemLevelClick; here an out-of-range position or an
        // unknown widget id also count as a missing item.
        if (loadRetry == 0 && item == null) {
            loadRetry = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryItemTreeClick(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }

        loadRetry = 0;

        if (item == null) {
            showNoDataToast(context);
            return;
        }

        Note note = item.getNote();
        // A row without a note is ignored silently, with no toast.
        if (note == null) return;

        openNoteEditor(context, note);
    }

    /**
     * 处理列表点击事件
     *
     * @param context 上下文
     * @param intent  Intent
     */
    public final void handleItemClick(Context context, Intent intent) {
        MainListItemData item = getClickedItem(intent);
        if (loadRetry == 0 && item == null) {
            loadRetry = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryItemClick(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }

        loadRetry = 0;

        if (item == null) {
            showNoDataToast(context);
            return;
        }

        // Only note and tag rows react; other view types do nothing.
        switch (item.getViewType()) {
            case MainListItemData.VIEW_NOTE: {
                Note note = item.getNote();
                if (note == null) return;

                // Plain notes go to the tree page when NoteSys counts at least one child and to
                // the editor otherwise; every other note type is treated as a folder and opens its
                // own main list.
                if (note.getNoteType() == Note.NoteType.Note) {
                    // 普通备忘, 有下级项则打开层级树，否则直接打开编辑页
                    if(NoteSys.countChildren(note.getNoteId()) > 0) {
                        openNoteTree(context, note.getNoteId());
                    } else {
                        openNoteEditor(context, note);
                    }

                } else {
                    // 文件夹转到当前文件夹的下级项
                    openMainList(context, new NoteListParam(NoteListParam.NoteListType.Folder, note.getNoteId()), note.getNoteId());
                }
                break;
            }
            // The tag id serves as both the list factor and the intent data, so each tag opens as
            // its own launch.
            case MainListItemData.VIEW_TAG: {
                Tag tag = item.getTag();
                if (tag == null) return;
                // 打开标签对应对备忘列表
                openMainList(context, new NoteListParam(NoteListParam.NoteListType.Tag, tag.getTagId()), tag.getTagId());
                break;
            }
        }
    }

    /**
     * 处理新建事件
     * @param context 上下文
     * @param intent Intent
     */
    public final void handleItemAdd(Context context, Intent intent) {
        MainListItemData item = getClickedItem(intent);
        // Same one-shot retry as the other row handlers.
        if (loadRetry == 0 && item == null) {
            loadRetry = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryItemAdd(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }

        loadRetry = 0;

        if (item == null) {
            showNoDataToast(context);
            return;
        }

        switch (item.getViewType()) {
            case MainListItemData.VIEW_NOTE: {
                Note note = item.getNote();
                if (note == null) return;
                // On a note row, the new note becomes a child of that note with no tag.
                openAddNote(context, note.getNoteId(), "");
                break;
            }
            case MainListItemData.VIEW_TAG: {
                Tag tag = item.getTag();
                if (tag == null) return;
                // On a tag row, the new note goes under the root with that tag preset.
                openAddNote(context, "", tag.getTagId());
                break;
            }
        }
    }

    /**
     * 启动新建页面
     * @param context 上下文
     * @param intent Intent
     * @param mode 新建模式
     */
    public final void startAddNote(Context context, Intent intent,NoteHelper.AddMode mode){
        // The shared header buttons start a new note whose parent and tag follow the widget's list
        // type.
        if(UserLimitDialogs.isCountLimitReachedWithToast(context)) return;

        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Intent noteIntent = new Intent(context, NoteActivity.class);
        noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        noteIntent.setData(Uri.parse(String.valueOf(widgetId)));
        Bundle bd = new Bundle();
        bd.putString("doType", NoteHelper.DoType.AddChild.name());
        bd.putString("addMode", mode.name());
        bd.putString("noteId", "");

        // With no stored param, the bundle carries only doType, addMode and noteId, and no
        // parentId or tagIds.
        ListWidgetParam param = WidgetParamStore.findParam(widgetId);
        if(param != null) {
            switch (param.getListParam().getType()) {
                case Folder:
                case Tree:
                    Note note = NoteSys.getNote(param.getListParam().getFactor());
                    // For Folder and Tree lists the factor is a note id. The root folder "0", or a
                    // note that is gone, gives the root as parentId.
                    bd.putString("parentId", note == null ? "0" : note.getNoteId());
                    bd.putString("tagIds", "");
                    break;
                // Tag lists place the note at the root; tagIds is filled only when TagSys finds
                // the tag for the factor.
                case Tag:
                    bd.putString("parentId","0");
                    Tag tag = TagSys.findTag(param.getListParam().getFactor());
                    if(tag == null) break;
                    bd.putString("tagIds", tag.getTagId());
                    break;
                // The Often list has no parent or tag of its own, so the new note goes to the root
                // untagged.
                case Often:
                    bd.putString("parentId","0");
                    bd.putString("tagIds", "");
                    break;
            }

        }

        noteIntent.putExtras(bd);
        context.startActivity(noteIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // 移除关联数据集合
        for (int appWidgetId : appWidgetIds) {
            // Both the saved configuration and the cached rows for the removed widget are dropped,
            // so a reused id starts fresh.
            ListWidgetConfigureActivity.removeWidget(context, appWidgetId);
            ListWidgetFactory.removeWidget(appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // onDisabled runs when the last instance of this provider is gone, so every cached list
        // can be released.
        super.onDisabled(context);

        // 清除缓存列表数据
        ListWidgetFactory.destroyAll();
    }

    /**
     * 重新加载数据
     *
     * @param context 上下文
     */
    public final void refreshWidgetData(Context context) {
        // Used before each delayed retry so that the missing list cache can be rebuilt.
        WidgetParamStore.refreshWidgets(context);
    }

    /**
     * 打开添加备忘页面
     * @param context 上下文
     * @param parentId 父项 Id
     * @param TagId 标签 Id
     */
    public final void openAddNote(Context context, String parentId, String TagId){
        // Shares the count-limit gate with startAddNote; when the limit is reached, a toast
        // appears and nothing opens.
        if(UserLimitDialogs.isCountLimitReachedWithToast(context)) return;

        Intent intent = new Intent(context, NoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The data joins both ids; for example parentId "12" and TagId "" gives "12", and "" with
        // "5" gives "5". This keeps launches for different targets distinct.
        intent.setData(Uri.parse(parentId + TagId));
        Bundle bd = new Bundle();
        bd.putString("doType", NoteHelper.DoType.AddChild.name());
        bd.putString("addMode", NoteHelper.AddMode.Input.name());
        bd.putString("noteId", "");
        // An empty parentId means the root, "0".
        bd.putString("parentId", parentId.isEmpty() ? "0" : parentId);
        bd.putString("tagIds", TagId);
        intent.putExtras(bd);
        context.startActivity(intent);
    }

    /**
     * 打开主列表
     *
     * @param context   上下文
     * @param param 主列表参数
     * @param uriData   Uri 数据
     */
    public final void openMainList(Context context, NoteListParam param, String uriData) {
        if(param == null) param = new NoteListParam();

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bd = new Bundle();
        // The list's factor is passed as folderId and its type name as listType; a default
        // NoteListParam supplies both when none is given.
        bd.putString("folderId", param.getFactor());
        bd.putString("listType", param.getType().name());
        intent.putExtras(bd);

        // 开启全新的导航页, 关闭当前应用的任务堆栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // 传入不重复的编号确保页面重设参数
        intent.setData(Uri.parse(uriData));
        context.startActivity(intent);
    }

    /**
     * 打开备忘编辑页
     * @param context 上下文
     * @param note 当前编辑的对象
     */
    public final void openNoteEditor(Context context, Note note) {
        Intent intent = new Intent(context, NoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The note id is the intent data, so opening a different note is a new launch rather than
        // a reuse of the previous one.
        intent.setData(Uri.parse(note.getNoteId()));
        Bundle bd = new Bundle();
        bd.putString("doType", NoteHelper.DoType.Edit.name());
        bd.putString("addMode", NoteHelper.AddMode.Input.name());
        bd.putString("noteId", note.getNoteId());
        intent.putExtras(bd);
        context.startActivity(intent);
    }

    /**
     * 打开层级树页面
     * @param context 上下文
     * @param noteId 根节点备忘编号
     */
    public final void openNoteTree(Context context, String noteId) {
        Intent intent = new Intent(context, NoteTreeListActivity.class);
        Bundle bd = new Bundle();
        bd.putString("noteId", noteId);
        intent.putExtras(bd);

        // 开启全新对导航页, 关闭当前应用的任务堆栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The root note id doubles as the intent data, keeping each tree launch distinct.
        intent.setData(Uri.parse(noteId));
        context.startActivity(intent);
    }

    /**
     * These static helpers let the delayed Runnables call back into the captured instance; each
     * one simply repeats the matching handler.
     */
    public static void retryItemAdd(ListWidget listWidget, Context context, Intent intent) {
        listWidget.handleItemAdd(context, intent);
    }

    public static void retryItemClick(ListWidget listWidget, Context context, Intent intent) {
        listWidget.handleItemClick(context, intent);
    }

    public static void retryItemTreeClick(ListWidget listWidget, Context context, Intent intent) {
        listWidget.handleItemTreeClick(context, intent);
    }

    public static void retryItemLevelClick(ListWidget listWidget, Context context, Intent intent) {
        listWidget.handleItemLevelClick(context, intent);
    }

    public final int getWidgetId(Intent intent) {
        // -1 stands for no widget id; the callers check for a negative value.
        return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    /**
     * Returns null for any of three cases: a negative widget id, no cached list, or a position
     * outside 0..size-1. The callers treat all three as missing data and retry once.
     */
    public final WidgetListItem getClickedItem(Intent intent) {
        int widgetId = getWidgetId(intent);
        if (widgetId < 0) return null;

        WidgetItemList itemList = ListWidgetFactory.getHolder(widgetId);
        if (itemList == null) return null;

        int pos = intent.getIntExtra("itemPosition", -1);
        if (pos < 0 || pos >= itemList.size()) return null;
        return itemList.getItem(pos);
    }

    public final void refreshList(Context context, int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        if (manager == null) return;

        // Marks only this widget's listView as stale, unlike notifyDataChanged, which covers every
        // instance.
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView);
    }

    /**
     * 提示当前无数据
     *
     * @param context 上下文
     */
    public final void showNoDataToast(Context context) {
        // Shown for every case where a tap can't be matched to a cached row.
        Toast.makeText(context, context.getString(R.string.notGetDataWidget), Toast.LENGTH_SHORT).show();
    }

}
