/*
 * Runs the first, upload step of a sync on its own thread; SyncCounters.startSync starts it.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;

import app.net.HttpHelper;

public class UploadThread extends Thread {
    public final SyncCounters counters;
    public final SyncHandler handler;
    public final Context context;

    public UploadThread(SyncCounters synchronizer, SyncHandler handler, Context context) {
        this.counters = synchronizer;
        this.handler = handler;
        this.context = context;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        // With syncMode 1 the payload carries the local changes since localTime; status 101 marks
        // the upload step, and UploadCallback handles the reply.
        String payload = SyncCounters.buildPayload(counters);
        SyncCounters.sendStatusMessage(counters, handler, SyncHandler.MSG_STATUS_CHANGE,
                101, false, "Upload data.");

        HttpHelper.httpPostAsync(SyncCounters.getServerUrl(), payload, new UploadCallback(this, context));
    }
}
