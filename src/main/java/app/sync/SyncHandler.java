/*
 * Routes sync messages by their what code to three hooks, each given the SyncResult from msg.obj;
 * the hooks do nothing until a subclass overrides them.
 */
package app.sync;

import android.os.Handler;
import android.os.Message;

public class SyncHandler extends Handler {
    public static final int MSG_SUCCESS = 2;
    public static final int MSG_FAILURE = 3;
    public static final int MSG_STATUS_CHANGE = 4;

    @Override
    public void handleMessage(Message msg) {
        // A message with any other code reaches no hook but still passes to Handler.handleMessage.
        switch (msg.what) {
            case MSG_STATUS_CHANGE:
                onStatusChange((SyncResult) msg.obj);
                break;
            case MSG_SUCCESS:
                onSuccess((SyncResult) msg.obj);
                break;
            case MSG_FAILURE:
                onFailure((SyncResult) msg.obj);
                break;
        }

        super.handleMessage(msg);
    }

    public void onStatusChange(SyncResult result) {
    }

    public void onSuccess(SyncResult result) {
    }

    public void onFailure(SyncResult result) {
    }
}
