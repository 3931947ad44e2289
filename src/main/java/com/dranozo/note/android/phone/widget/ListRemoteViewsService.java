/*
 * Hands each list-widget binding a ListWidgetFactory built from the binding intent, which carries
 * the widget id.
 */
package com.dranozo.note.android.phone.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.list.ListWidgetFactory;

/**
 * 列表项视图工厂服务类
 */
public class ListRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListWidgetFactory(this, intent);
    }
}
