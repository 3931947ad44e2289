/*
 * Runs one fetch round of a sync on its own thread, using the counters, handler and context it was
 * built with.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;

import app.net.HttpHelper;

public class FetchThread extends Thread {
    public final SyncCounters counters;
    public final SyncHandler handler;
    public final Context context;

    public FetchThread(SyncCounters synchronizer, SyncHandler handler, Context context) {
        this.counters = synchronizer;
        this.handler = handler;
        this.context = context;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        // startFetchThread has already raised syncMode, so this payload carries only the header;
        // status 103 marks the fetch step.
        String payload = SyncCounters.buildPayload(counters);
        SyncCounters.sendStatusMessage(counters, handler, SyncHandler.MSG_STATUS_CHANGE,
                103, false, "Get server data.");
        HttpHelper.httpPostAsync(SyncCounters.getServerUrl(), payload, new FetchCallback(this, context));
    }
}
