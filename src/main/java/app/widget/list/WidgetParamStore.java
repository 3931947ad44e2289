/*
 * Looks up the stored per-widget parameters and triggers widget refreshes. findParam scans
 * ConfigCenter's saved list and, when nothing matches, returns a new ListWidgetParam for that id,
 * so it does not return null. refreshWidgets redraws every installed ListWidget instance.
 * refreshAll reloads the cached lists first and then tells ListWidget that the data changed.
 */
package app.widget.list;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.widget.ListWidget;
import com.dranozo.note.android.phone.widget.ListWidgetParam;

/**
 * 管理 widget 及其参数
 */
public class WidgetParamStore {

    public static ListWidgetParam findParam(int appWidgetId) {
        ConfigCenter configCenter = new ConfigCenter();
        // Scans the stored parameters in order and returns the first whose widget id matches.
        for (ListWidgetParam param : configCenter.getListWidgetParams()) {
            if (param.getAppWidgetId() == appWidgetId) {
                return param;
            }
        }
        return new ListWidgetParam(appWidgetId);
    }

    public static void refreshWidgets(Context context) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), ListWidget.class.getName()));
            for (int widgetId : widgetIds) {
                ListWidget.updateWidget(context, widgetManager, widgetId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void refreshAll(Context context) {
        ListWidgetFactory.refreshAll(context);
        // The lists are reloaded before the notification, so the rows redrawn afterwards read
        // fresh data.
        ListWidget.notifyDataChanged(context);
    }
}
