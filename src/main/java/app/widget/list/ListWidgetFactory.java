/*
 * Supplies the rows of a home-screen list widget as RemoteViews. A static map keyed by widget id
 * holds one WidgetItemList per widget. Every factory instance and the static helpers share that
 * map, and each of those helpers locks on the class. onCreate reads the widget's parameters, sets
 * the theme and loads that widget's list. getViewAt then builds either a tree row or a flat row,
 * depending on the list type. Each row carries fill-in click intents that ListWidget receives,
 * with a "doType" extra and the row position. onDestroy drops the widget's entry from the map and
 * clears its items.
 */
package app.widget.list;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.main.MainListItemData;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.widget.ListWidget;
import com.dranozo.note.android.phone.widget.ListWidgetParam;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

import app.net.DateUtils;
import compat.ColorUtil;

import java.util.HashMap;
import java.util.Set;

public class ListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Cached lists, one per widget id, shared by factories and by WidgetUpdateTask through
     * loadWidget. Every method that touches the map holds the ListWidgetFactory.class lock.
     */
    public static HashMap<Integer, WidgetItemList> dataByWidget = new HashMap<>();
    public int appWidgetId;
    public final Context context;
    public ListWidgetParam param;
    public WidgetItemList data;
    /**
     * One title colour per note level: level 1 maps to index 0 and level 5 to index 4, as read in
     * bindTreeItem.
     */
    public int[] levelColors;
    /**
     * Stays true unless the widget's theme parameter is nonzero. It is refreshed in onCreate and
     * onDataSetChanged.
     */
    public boolean lightTheme = true;
    public int grayColor;
    /**
     * Left padding for one level of tree depth, 15 dp converted to pixels. A row at depth 2 gets
     * twice this value.
     */
    public int indentPx;

    public ListWidgetFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        // findParam falls back to a new ListWidgetParam when no stored entry matches, so param is
        // not null here.
        param = WidgetParamStore.findParam(appWidgetId);

        levelColors = new int[]{
                ColorUtil.getColor(context, R.color.level1),
                ColorUtil.getColor(context, R.color.level2),
                ColorUtil.getColor(context, R.color.level3),
                ColorUtil.getColor(context, R.color.level4),
                ColorUtil.getColor(context, R.color.level5)};
        grayColor = Color.rgb(80, 80, 80);
        indentPx = DisplayUtil.dip2px(context, 15f);
    }

    /**
     * Empties each cached list before clearing the map. Any list still held elsewhere, such as a
     * factory's data field, is therefore emptied too.
     */
    public synchronized static void destroyAll() {
        Set<Integer> widgetKeys = dataByWidget.keySet();
        for (int key : widgetKeys) {
            WidgetItemList itemList = dataByWidget.get(key);
            itemList.clear();
        }
        dataByWidget.clear();
    }

    /**
     * Reloads each cached list in place. A failure on one widget is printed, and the loop moves on
     * to the next widget.
     */
    public synchronized static void refreshAll(Context context) {
        Set<Integer> widgetKeys = dataByWidget.keySet();
        for (int key : widgetKeys) {
            WidgetItemList itemList = dataByWidget.get(key);
            try {
                itemList.load(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the widget's list on first use and then reloads it. Load errors are printed rather
     * than thrown, so a caller such as WidgetUpdateTask still completes.
     */
    public synchronized static void loadWidget(Context context, int widgetId) {
        if (dataByWidget.get(widgetId) == null) {
            dataByWidget.put(widgetId, new WidgetItemList());
        }
        try {
            dataByWidget.get(widgetId).load(widgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static void removeWidget(int appWidgetId) {
        try {
            dataByWidget.remove(appWidgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same as loadWidget but also keeps the list in the data field. This factory and the
     * map then share one object, so later reloads through refreshAll or loadWidget show up here.
     */
    public final void loadData() {
        synchronized (ListWidgetFactory.class) {
        data = dataByWidget.get(appWidgetId);
        if (data == null) {
            data = new WidgetItemList();
            dataByWidget.put(appWidgetId, data);
        }
        try {
            data.load(appWidgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    @Override
    public int getCount() {
        // Returns zero until loadData has run.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used: the indented tree row and the flat list row.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Out-of-range positions return null, for example when the list shrank after the host read
        // getCount.
        if (position < 0 || position >= getCount()) return null;

        // Tree lists use the indented layout with expand arrows. Folder, Often and Tag lists share
        // the flat layout.
        switch (param.getListParam().getType()) {
            case Tree:
                return buildTreeItem(position);
            case Folder:
            case Often:
            case Tag:
                return buildListItem(position);
            default:
                return null;
        }
    }

    /**
     * Builds a tree row with two fill-in intents. The row body sends "itemTreeClick" and the level
     * icon area sends "itemLevelClick". Both carry the widget id and the position, so the receiver
     * can find the item in the shared list.
     */
    public final RemoteViews buildTreeItem(int position) {
        WidgetListItem item = data.getItem(position);
        if (item == null) return null;

        // Items without a note are not drawn in tree mode.
        if (item.getNote() == null) return null;

        RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_tree_list_item);
        bindTreeItem(itemViews, item, position);
        Intent itemClickIntent = new Intent(context, ListWidget.class);
        itemClickIntent.putExtra("doType", "itemTreeClick");
        itemClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        itemClickIntent.putExtra("itemPosition", position);
        itemViews.setOnClickFillInIntent(R.id.lyItem, itemClickIntent);// 点击项目事件

        Intent intent = new Intent(context, ListWidget.class);
        intent.putExtra("doType", "itemLevelClick");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("itemPosition", position);
        itemViews.setOnClickFillInIntent(R.id.flyLevel, intent);

        return itemViews;
    }

    public final RemoteViews buildListItem(int position) {
        WidgetListItem item = data.getItem(position);
        if (item == null) return null;

        RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
        bindItemViews(itemViews, item, position);
        bindClickIntent(itemViews, position);
        return itemViews;
    }

    /**
     * Tags the add icon with "itemAdd". The position tells the receiver which folder or tag row
     * was tapped.
     */
    public final void addAddButton(RemoteViews views, int position) {
        Intent addIntent = new Intent(context, ListWidget.class);
        addIntent.putExtra("doType", "itemAdd");
        addIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addIntent.putExtra("itemPosition", position);
        views.setOnClickFillInIntent(R.id.img_add, addIntent);
    }

    public final void bindItemViews(RemoteViews itemViews,
                               WidgetListItem item, int position) {

        // VIEW_NOTE marks a note row; any other type is read as a tag row via getTag. Folder
        // rows show the add button instead of the edit time.
        if (item.getViewType() == MainListItemData.VIEW_NOTE) {
            Note note = item.getNote();
            itemViews.setTextViewText(R.id.txtTitle, note.getTitle());

            if (note.getNoteType() == Note.NoteType.Folder) {
                itemViews.setInt(R.id.img_add, "setVisibility", View.VISIBLE);
                itemViews.setInt(R.id.txtTime, "setVisibility", View.GONE);
                itemViews.setImageViewResource(R.id.img_folder, R.drawable.folder);
                itemViews.setInt(R.id.img_add, "setColorFilter", lightTheme ? grayColor : Color.WHITE);
                addAddButton(itemViews, position);
            } else {
                itemViews.setInt(R.id.txtTime, "setVisibility", View.VISIBLE);
                itemViews.setTextViewText(R.id.txtTime,
                        DateUtils.formatTime(note.getLastEditTime()));
                itemViews.setInt(R.id.img_add, "setVisibility", View.GONE);
                itemViews.setImageViewResource(R.id.img_folder, R.drawable.file);
            }
        } else {
            itemViews.setInt(R.id.txtTime, "setVisibility", View.GONE);
            Tag tag = item.getTag();
            itemViews.setTextViewText(R.id.txtTitle, tag.getName());
            itemViews.setTextViewText(R.id.txtTime, " " + TagSys.countNotes(tag.getTagId()));
            itemViews.setImageViewResource(R.id.img_folder, R.drawable.tag);
            itemViews.setInt(R.id.img_add, "setVisibility", View.VISIBLE);
            addAddButton(itemViews, position);
        }
        itemViews.setTextColor(R.id.txtTitle,
                lightTheme ? grayColor : Color.WHITE);

    }

    /**
     * Flat lists use a single "itemClick" intent on the row body, keyed by the widget id and the
     * position.
     */
    public final void bindClickIntent(RemoteViews itemViews, int position) {
        Intent itemClickIntent = new Intent(context, ListWidget.class);
        itemClickIntent.putExtra("doType", "itemClick");
        itemClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        itemClickIntent.putExtra("itemPosition", position);
        itemViews.setOnClickFillInIntent(R.id.ly_thing, itemClickIntent);
    }

    public final void bindTreeItem(RemoteViews itemViews,
                              WidgetListItem item, int position) {

        Note note = item.getNote();
        itemViews.setTextViewText(R.id.txtTitle, note.getTitle());

        itemViews.setTextColor(R.id.txtTitle,
                lightTheme ? grayColor : Color.WHITE);

        // Children come from WidgetItemList.loadChildren. A note with children shows a down arrow
        // when expanded and a right arrow when collapsed; a note without children uses a separate
        // icon.
        if (hasChildren(item.getNote())) {
            itemViews.setImageViewResource(R.id.imgLevel, item.isExpanded()
                    ? R.drawable.ic_arrow_s_down
                    : R.drawable.ic_arrow_s_right);
        } else {
            itemViews.setImageViewResource(R.id.imgLevel, R.drawable.ic_brightness);

        }

        // Tints the level icon by note level; for example, level 3 uses levelColors[2].
        itemViews.setInt(R.id.imgLevel, "setColorFilter", levelColors[note.getLevel() - 1]);
        // Indents by depth; for example, depth 2 gives a left padding of 2 * indentPx and the root
        // gets none.
        itemViews.setViewPadding(R.id.flyLevel, item.getDepth() * indentPx, 0, 0, 0);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public void onCreate() {
        // Reads the parameters again so a changed theme is applied; theme 0 means light.
        param = WidgetParamStore.findParam(appWidgetId);
        if (param != null) {
            lightTheme = param.getTheme() == 0;
        }
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        // Only the theme is refreshed here. The items are reloaded beforehand through loadWidget
        // or refreshAll, whose callers then notify the widget manager, and that notification leads
        // to this call.
        param = WidgetParamStore.findParam(appWidgetId);
        if (param != null) {
            lightTheme = param.getTheme() == 0;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the cache of this widget only.
        removeWidget(appWidgetId);
        // data is the same object that was in the map, so clearing it also empties the list for
        // any holder obtained earlier through getHolder.
        if (data != null) {
            data.clear();
        }
    }

    /**
     * Returns null for a widget that has no cached list.
     */
    public synchronized static WidgetItemList getHolder(int widgetId) {
        return dataByWidget.get(widgetId);
    }

    /**
     * Returns true only when the note has at least one child loaded.
     */
    public final boolean hasChildren(Note note) {
        return !(note.getChilds() == null
                || note.getChilds().size() < 1);
    }
}
