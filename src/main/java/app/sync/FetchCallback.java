/*
 * Continues a fetch round once the HTTP post returns: a response goes to a new parse thread, and
 * an error ends the sync.
 */
package app.sync;

import android.content.Context;

import app.net.ResultHandler;

public class FetchCallback extends ResultHandler {
    public final FetchThread fetchThread;

    public FetchCallback(FetchThread fetchThread, Context context) {
        super(context);
        this.fetchThread = fetchThread;
    }

    /**
     * Clears the syncing flag and reports failure code -53 as finished.
     */
    @Override
    public void onError(String error) {
        SyncCounters.setSyncing(false);
        SyncCounters.sendStatusMessage(fetchThread.counters, fetchThread.handler,
                SyncHandler.MSG_FAILURE, -53, true,
                "Upload data error:" + error + ".Please try latter.");
    }

    @Override
    public void onSuccess(String result) {
        SyncCounters.startParse(fetchThread.counters, result, fetchThread.handler, fetchThread.context);
    }
}
