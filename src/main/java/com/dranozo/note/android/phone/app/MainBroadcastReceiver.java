/*
 * Logs each broadcast it receives, with the intent's text form, at info level, and does nothing
 * else with it.
 */
package com.dranozo.note.android.phone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 接收桌面固定快捷方式成功后的回调(Tool.addFolderShortcut / addTreeShortcut 的 PendingIntent)。
 */
public class MainBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MainBroadcastReceiver", "shortcut pinned: " + intent);
    }
}
