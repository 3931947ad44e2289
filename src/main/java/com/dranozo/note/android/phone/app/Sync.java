/*
 * Runs the app's note sync as a singleton whose state is mostly static and shared across all
 * callers. sync() checks the busy flag and connectivity, then either posts the stored credentials
 * to get a token (authenticate) or uses the saved token directly (syncData). When the data sync
 * finishes with changes, it can chain into an attachment sync through AnnexSync. Each stage
 * reports start, progress and outcome as SyncStatus values to registered listeners through
 * notifyListeners. scheduleSync debounces automatic syncs with a 2-second Timer that runs a silent
 * sync on the main activity's UI thread.
 */
package com.dranozo.note.android.phone.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexSync;

import app.sync.SyncHandler;
import app.sync.SyncCounters;
import app.sync.SyncResult;

import app.net.DateUtils;
import app.net.HttpHelper;
import app.net.ResultHandler;

import app.ui.AccountHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Sync {


    /**
     * Created eagerly; only timer lives on the instance, so busy, status and the listener list are
     * shared no matter how many references exist.
     */
    private static final Sync instance = new Sync();
    /**
     * Set when a sync or attachment sync starts and cleared in each final callback; while set,
     * sync() refuses to start and only shows a "sync in progress" toast.
     */
    private static boolean busy = false;
    /**
     * Blocks repeat scheduleSync calls until a non-begin status is broadcast, a sync is refused
     * for no connection, or the timer cannot reach the main activity.
     */
    private static boolean timerScheduled = false;
    /**
     * Caps the re-login after a -5 data-sync failure at one per sync() call; sync() resets it
     * before each run.
     */
    private static boolean reauthTried = false;
    /**
     * The pending delayed-sync timer; scheduleSync replaces it and sync() cancels it.
     */
    private Timer timer;

    public static Sync getInstance() {
        return instance;
    }

    /**
     * Stores the status before calling listeners, so getStatus already returns the event being
     * delivered. Every status except begin, progress events included, clears timerScheduled and
     * lets the next scheduleSync arm a timer. Listeners are called on the caller's thread in
     * registration order, and null entries are skipped.
     */
    public static void notifyListeners(SyncStatus status, boolean silent, String message) {
        Sync.status = status;
        if (status != SyncStatus.begin) {
            timerScheduled = false;
        }
        for (SyncListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.handleSyncEvent(status, silent, message);
        }
    }

    /**
     * Last broadcast status; reads as begin until the first event is sent.
     */
    private static SyncStatus status = SyncStatus.begin;

    public static SyncStatus getStatus() {
        return status;
    }

    /**
     * An ArrayList in registration order with no duplicate check: a listener added twice is
     * notified twice, and removeListener drops only one occurrence.
     */
    private static final List<SyncListener> listeners = new ArrayList<SyncListener>();

    public interface SyncListener {
        void handleSyncEvent(SyncStatus status, boolean silent, String msg);
    }

    /**
     * The final data-sync outcomes are begin, fail, succeed and succeedNoDataChange. The annexSync
     * values report attachment sync, the data values are data-sync progress, and the
     * download/upload values are per-file attachment progress.
     */
    public enum SyncStatus {
        begin,
        fail,
        succeed,
        succeedNoDataChange,
        annexSyncBegin,
        annexSyncFail,
        annexSyncSucceed,
        dataPost,
        dataGet,
        dataDo,
        downloadFileBegin,
        downloadFileOne,
        downloadFileOneFail,
        downloadFileList,
        downloadFileFinish,
        uploadFileBegin,
        uploadFileOne,
        uploadFileOneFail,
        uploadFileFinish
    }


    public static boolean isBusy() {
        return busy;
    }

    public static void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SyncListener listener) {
        listeners.remove(listener);

    }

    /**
     * busy is set before syncAnnex because its callbacks clear it. If syncAnnex returns false, no
     * annexSyncBegin is sent and busy follows AnnexSync.IsBusy(). Final results go to listeners
     * with silent=true and progress with silent=false.
     */
    private void startAnnexSync(final Context context, final boolean silent) {

        busy = true;

        boolean ret = AnnexSync.getInstance().syncAnnex(context, new SyncHandler() {
            @Override
            public void onSuccess(SyncResult result) {

                busy = false;

                SyncStatus status = SyncStatus.annexSyncFail;

                // Only code 1 counts as success; any other code delivered to onSuccess shows the
                // failure toast and reports annexSyncFail.
                switch (result.code) {
                    case 1:
                        status = SyncStatus.annexSyncSucceed;

                        if(NoteApp.isForeground()) {
                            if (!silent)
                                Toast.makeText(context, context.getString(R.string.syncSuccess), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        if(NoteApp.isForeground()) {
                            if (!silent)
                                Toast.makeText(context, context.getString(R.string.syncAnnexFail) + ". " + result.message, Toast.LENGTH_LONG).show();
                        }

                }

                // 通知 listener
                dispatchStatus(status, true, result.message);

            }

            @Override
            public void onFailure(SyncResult result) {

                busy = false;

                if(NoteApp.isForeground()) {
                    if (!silent)
                        Toast.makeText(context, context.getString(R.string.syncAnnexFail) + ". " + result.message, Toast.LENGTH_LONG).show();
                }

                // 通知 listener
                dispatchStatus(SyncStatus.annexSyncFail, true, result.message);

            }

            @Override
            public void onStatusChange(SyncResult result) {
                // Unlisted codes are ignored and send no event. Per-file events pass
                // result.message through; begin, list and finish events send an empty message.
                switch (result.code) {
                    case 1551:
                        dispatchStatus(SyncStatus.uploadFileOne, false, result.message);
                        break;
                    case -1510:
                        dispatchStatus(SyncStatus.uploadFileOneFail, false, result.message);
                        break;
                    case 1501:
                        dispatchStatus(SyncStatus.uploadFileBegin, false, "");
                        break;
                    case 1600:
                        dispatchStatus(SyncStatus.uploadFileFinish, false, "");
                        break;
                    case 1101:
                        dispatchStatus(SyncStatus.downloadFileOne, false, result.message);
                        break;
                    case -1010:
                        dispatchStatus(SyncStatus.downloadFileOneFail, false, result.message);
                        break;
                    case 1001:
                        dispatchStatus(SyncStatus.downloadFileBegin, false, "");
                        break;
                    case 1002:
                        dispatchStatus(SyncStatus.downloadFileList, false, "");
                        break;
                    case 1200:
                        dispatchStatus(SyncStatus.downloadFileFinish, false, "");
                        break;

                }

            }
        });

        if (ret) {
            notifyListeners(SyncStatus.annexSyncBegin, false, "");
        } else {
            busy = AnnexSync.IsBusy();
        }
    }

    /**
     * Confirm opens the login screen through AccountHelper; cancel only dismisses. The context
     * must be able to host a dialog.
     */
    private void showVerifyErrorDialog(final Context context) {

        new AlertDialog.Builder(context).setMessage(context.getString(R.string.UserVerifyError))
                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        new AccountHelper().openLogin(context, true);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Order matters. The pending timer is cancelled first, then the busy and connectivity checks
     * run, then busy is set, reauthTried is reset and begin is broadcast. forceAuth or a missing
     * valid token routes through authenticate, which continues into syncData on success.
     */
    public void sync(final Context context, final boolean silent, boolean forceAuth, final boolean withAnnex) {


        // Cancelling here stops an armed scheduleSync timer from starting a second sync after this
        // one.
        if (timer != null) {
            timer.cancel();
        }

        if (busy) {
            if (!silent) {
                Toast.makeText(context, context.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
            }
            return;
        }


        // No status is broadcast on this path, so timerScheduled is cleared directly; otherwise
        // scheduleSync would stay blocked.
        if (HttpHelper.isNotConnected(context)) {
            if (!silent) {
                Toast.makeText(context, context.getString(R.string.not_connect), Toast.LENGTH_LONG).show();
            }
            timerScheduled = false;
            return;
        }

        if (context == null) {
            return;
        }

        // busy is set before any asynchronous work; each path that ends the run clears it again.
        busy = true;
        reauthTried = false;
        notifyListeners(SyncStatus.begin, false, "");

        String token = ConfigCenter.getValidSyncToken();


        if (forceAuth || token == null) {
            // 需要服务器授权
            authenticate(context, silent, withAnnex);
        } else {
            // 直接同步数据
            syncData(context, token, silent, withAnnex);

        }

    }

    /**
     * Trial users are never auto-synced. While a timer is armed, repeat calls are ignored, so a
     * burst of calls leads to one silent sync without forced auth.
     */
    public void scheduleSync(final boolean withAnnex) {

        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeTry) {
            // 试用用户,不自动同步
            return;
        }

        if (timerScheduled) {
            return;
        }
        timerScheduled = true;

        //启用定时器，2s后执行同步
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Captured so the task cancels the timer it actually ran on, even if the field has since
        // been replaced.
        final Timer ownTimer = timer;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ownTimer.cancel();
                try {
                    // TimerTask runs on the Timer's background thread, but sync shows toasts and
                    // dialogs, so it hops to the UI thread. A null mainActivity throws here and
                    // lands in the catch.
                    NoteApp.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getInstance().sync(NoteApp.mainActivity, true, false, withAnnex);
                        }
                    });
                } catch (Exception e) {
                    // no main screen to sync from: the next change schedules again
                    timerScheduled = false;
                    e.printStackTrace();
                }


            }
        };

        // The delay is in milliseconds.
        timer.schedule(timerTask, 2000);

    }


    /**
     * Runs the data sync with an existing token. Codes 1 and 5 mean data changed; 0 means no
     * change. Sync times are saved, and attachment sync starts, only when result.finished is also
     * true.
     */
    private void syncData(final Context context, final String token, final boolean silent, final boolean withAnnex) {

        Log.d("Sync", "sync syncData: " + Thread.currentThread().getId());

        // 开始同步数据

        boolean ret = SyncCounters.getInstance().startSync(context, token, new SyncHandler() {

            @Override
            public void onSuccess(SyncResult result) {

                busy = false;

                // Example outcomes: code 5 gives succeed and clears recent items; code 0 gives
                // succeedNoDataChange; any other code, such as 3, gives fail and a failure toast,
                // with no saved times and no attachment sync. Listeners receive result.finished as
                // their silent flag.
                boolean dataChanged = false;

                SyncStatus syncStatus = SyncStatus.fail;
                switch (result.code) {
                    case 1:
                    case 5:
                        // 同步成功
                        dataChanged = true;
                        syncStatus = SyncStatus.succeed;

                        new ConfigCenter().clearRecentItems();
                        break;
                    case 0:
                        dataChanged = true;
                        syncStatus = SyncStatus.succeedNoDataChange;
                        break;
                    default:

                        if (NoteApp.isForeground() && !silent) {
                            Toast.makeText(context, context.getString(R.string.syncFail) + ". " + result.message, Toast.LENGTH_LONG).show();
                        }

                }

                // Both times are read from SyncCounters after the run; the server time is stored
                // as a formatted string.
                if (dataChanged && result.finished) {
                    ConfigCenter.setLastSyncTime(SyncCounters.getInstance().getLocalTime());
                    ConfigCenter.setServerSyncTime(DateUtils.formatMillis(SyncCounters.getInstance().getRemoteTime()));
                }

                // 通知 listener
                dispatchStatus(syncStatus, result.finished, result.message);

                // Starting the attachment sync sets busy true again right after this callback
                // cleared it.
                if (dataChanged && result.finished && withAnnex) {
                    startAnnexSync(context, silent);
                }
            }

            @Override
            public void onFailure(SyncResult result) {

                // -5 is handled as a rejected token: it logs in again and retries once, so no
                // fail event or toast is sent for this attempt.
                if (result.code == -5 && !reauthTried) {
                    // busy stays true across the retry; authenticate's callbacks or the next
                    // syncData result clear it.
                    reauthTried = true;
                    authenticate(context, silent, withAnnex);
                    return;
                }

                busy = false;

                if(NoteApp.isForeground()) {
                    if (!silent) {
                        Toast.makeText(context, context.getString(R.string.syncFail) + ". " + result.message, Toast.LENGTH_LONG).show();
                    }
                }


                // 通知 listener
                dispatchStatus(SyncStatus.fail, true, result.message);

            }

            @Override
            public void onStatusChange(SyncResult result) {
                // Only these three progress codes are forwarded; others are ignored.
                switch (result.code) {
                    case 101:
                        dispatchStatus(SyncStatus.dataPost, false, "");
                        break;
                    case 103:
                        dispatchStatus(SyncStatus.dataGet, false, "");
                        break;
                    case 105:
                        dispatchStatus(SyncStatus.dataDo, false, "");
                        break;
                }

            }
        });


        // A refused start leaves busy equal to whether SyncCounters still reports a sync running.
        if (!ret) {
            // 同步过程中
            busy = SyncCounters.isSyncing();
        }

        if (!ret && !silent) {
            Toast.makeText(context, context.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts the stored email as em and password as pw. The reply is split on '&': field 0 is a
     * code, and -1 or -5 means rejected. Otherwise field 1 is the end date, field 2 the buy type
     * number and field 3 the token. For example "0&d&2&t" saves d, buy type 2 and token t, then
     * syncs with t.
     */
    @SuppressLint("HandlerLeak")
    private void authenticate(final Context context, final boolean silent, final boolean withAnnex) {


        String email = ConfigCenter.getUserEmail();
        Map<String, Object> par = new HashMap<>();
        par.put("em", email);
        par.put("pw", ConfigCenter.getUserPassword());


        HttpHelper.HttpPostAsyncByTask(ConfigCenter.getNoteSyncVerifyUrl(), par, new ResultHandler(context) {
            @Override
            public void onSuccess(String result) {

                try {
                    // A non-numeric code or too few fields throws, and the catch below reports
                    // fail.
                    String[] ret = result.split("&");

                    int code = Integer.parseInt(ret[0]);
                    // The dialog appears only in the foreground, but the fail event is always sent
                    // and the toast depends only on silent.
                    if (code == -1 || code == -5) {
                        // 非法账号
                        busy = false;

                        if(NoteApp.isForeground()) {
                            showVerifyErrorDialog(context);
                        }

                        String message = context.getString(R.string.UserVerifyError);
                        dispatchStatus(SyncStatus.fail, true, message);

                        if (!silent) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // 保存到期时间
                    ConfigCenter.setUserEndDate(ret[1]);
                    ConfigCenter.setUserBuyType(ConfigCenter.UserBuyType.valueOf(Integer.parseInt(ret[2])));

                    String token = ret[3];
                    // 保存token
                    ConfigCenter.saveSyncToken(token);

                    // busy stays true here, so the data sync continues as part of the same run.
                    syncData(context, token, silent, withAnnex);

                } catch (Exception e) {

                    // Listeners get the exception text as the fail message.
                    e.printStackTrace();

                    busy = false;
                    dispatchStatus(SyncStatus.fail, true, e.getLocalizedMessage());
                    if (!silent) {
                        Toast.makeText(context, context.getString(R.string.syncFail) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }


            }

            @Override
            public void onError(String message) {
                busy = false;

                // The server's message is replaced by a fixed string, so listeners never see the
                // raw error.
                message = context.getString(R.string.web_server_error);
                dispatchStatus(SyncStatus.fail, true, message);
                if (!silent) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

            }
        });


    }

    /**
     * 通知所有 listener 当前同步状态
     */
    private static void dispatchStatus(SyncStatus status, boolean silent, String message) {
        // 通知 listener
        notifyListeners(status, silent, message);
    }


    /**
     * Only delegates to Object.finalize.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
