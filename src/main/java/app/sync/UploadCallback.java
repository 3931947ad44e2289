/*
 * Continues the upload step once the HTTP post returns: a response goes to a new parse thread, and
 * an error ends the sync.
 */
package app.sync;

import android.content.Context;

import app.net.ResultHandler;

public class UploadCallback extends ResultHandler {
    public final UploadThread uploadThread;

    public UploadCallback(UploadThread uploadThread, Context context) {
        super(context);
        this.uploadThread = uploadThread;
    }

    /**
     * Clears the syncing flag and reports failure -53 as finished, with the error text in the
     * message.
     */
    @Override
    public void onError(String error) {
        SyncCounters.setSyncing(false);
        SyncCounters.sendStatusMessage(uploadThread.counters, uploadThread.handler,
                SyncHandler.MSG_FAILURE, -53, true,
                "Upload data error:" + error + ".Please try latter.");
    }

    @Override
    public void onSuccess(String result) {
        SyncCounters.startParse(uploadThread.counters, result, uploadThread.handler, uploadThread.context);
    }
}
