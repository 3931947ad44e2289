/*
 * Reloads one widget's list off the main thread and then asks the widget manager to redraw that
 * widget's list view. doInBackground runs loadWidget, which prints load errors rather than
 * throwing them. onPostExecute runs on the main thread and calls notifyAppWidgetViewDataChanged,
 * which makes the widget's factory rebuild its rows.
 */
package app.widget.list;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;

import com.dranozo.note.android.phone.R;

public class WidgetUpdateTask extends AsyncTask<String, Integer, String> {

    public Context context;
    public AppWidgetManager widgetManager;
    public int widgetId;

    public WidgetUpdateTask(Context context, AppWidgetManager widgetManager, int widgetId) {
        super();
        this.context = context;
        this.widgetManager = widgetManager;
        this.widgetId = widgetId;
    }

    @Override
    public void onPostExecute(String result) {
        try {
            if (widgetManager == null) return;
            // Runs after the load has finished, so the factory reads the reloaded list.
            widgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String doInBackground(String... params) {
        ListWidgetFactory.loadWidget(context, widgetId);
        return "ok";
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }
}
