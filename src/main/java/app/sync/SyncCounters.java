/*
 * Drives a two-way note sync over HTTP, keeping its state (times, mode, token, progress counts,
 * syncing flag) in static fields reached through INSTANCE. startSync resets that state and starts
 * an UploadThread. The reply is parsed on a parse thread, which applies the server's data lines
 * and, when the server reports more to come, starts a FetchThread whose reply is parsed the same
 * way. Each step reports to a SyncHandler by message, and the syncing flag stays set until a step
 * reports the sync finished or fails.
 */
package app.sync;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.dranozo.note.sys.TagSys;
import app.note.data.NoteAnnexFileDao;
import app.note.data.NoteSync;
import app.net.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class SyncCounters {
    public static final SyncCounters INSTANCE = new SyncCounters();

    /**
     * localTime is where local changes are exported from, and remoteTime is the server time sent
     * in the header; both move forward only when a sync finishes, and syncTime, set at start,
     * becomes the new localTime.
     */
    public static Calendar localTime;
    public static Calendar remoteTime;
    public static Calendar syncTime;

    public static boolean syncing = false;
    public static String syncToken = "";
    /**
     * 1 during the upload step; each fetch round adds one.
     */
    public static int syncMode = 1;
    public static String clientKey = "";
    public static int serverVersion = 1;
    public static String syncUrl = "";
    /** Data lines received and written in this sync, for the sync progress display. */
    public static int dataTotal = 0;
    public static int dataDone = 0;

    public static int getDataTotal() {
        return dataTotal;
    }

    public static int getDataDone() {
        return dataDone;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * True when attachment files are unsynced or notes changed after localTime.
     */
    public static boolean canSync() {
        if (NoteAnnexFileDao.hasUnsyncedFiles()) {
            return true;
        }

        return NoteSync.hasChangesSince(localTime);
    }

    public final boolean applyServerLines(String[] lines, boolean autoDelete) {
        Log.d("SyncSys", "DoSyncServerData: " + Thread.currentThread().getId());

        // The first four lines are the response header, so only lines from index 4 on are records.
        // For example, 10 lines give 6 records, which are added to dataTotal, and to dataDone only
        // if the import succeeds.
        ArrayList<String> cachelines = new ArrayList<>(Arrays.asList(lines).subList(4, lines.length));
        boolean insertSuccess;
        dataTotal += cachelines.size();

        // A full data set is imported against syncTime, with the last flag true only in the upload
        // step; otherwise the records are merged.
        if (autoDelete) {
            NoteSync sync = new NoteSync();
            insertSuccess = sync.importRecords(cachelines, syncTime, syncMode == 1);
        } else {
            insertSuccess = new NoteSync().mergeRecords(cachelines);
        }

        if (insertSuccess) dataDone += cachelines.size();
        return insertSuccess;
    }

    public void setSyncParams(Calendar localSyncTime, String remoteSyncTime, String clientKey, String syncUrl) {
        localTime = localSyncTime;
        SyncCounters.clientKey = clientKey;
        SyncCounters.syncUrl = syncUrl;

        // With no local sync time, a date 100 years back is used, so all changes after it are
        // exported; an unparsable remote time falls back the same way.
        if (localTime == null) {
            localTime = DateUtils.utcNow();
            localTime.add(Calendar.YEAR, -100);
        }

        remoteTime = DateUtils.parseCalendar(remoteSyncTime);
        if (remoteTime == null) {
            remoteTime = DateUtils.utcNow();
            remoteTime.add(Calendar.YEAR, -100);
        }
    }

    public final String buildUploadPayload() {
        final int SB_LEN = 200;
        // The header has five CRLF-terminated lines: "android_phone:" plus the user token, the
        // client key, the remote time, the sync mode and the sync token.
        StringBuilder sb = new StringBuilder(SB_LEN);
        sb.append("android_phone");
        sb.append(':');
        sb.append(AppInfo.getUserToken());
        sb.append("\r\n");
        sb.append(clientKey);
        sb.append("\r\n");
        sb.append(DateUtils.formatMillis(remoteTime));
        sb.append("\r\n");
        sb.append(syncMode);
        sb.append("\r\n");
        sb.append(syncToken);
        sb.append("\r\n");

        // Only the upload step appends the local changes since localTime; fetch rounds send the
        // header alone.
        if (syncMode == 1) {
            NoteSync sync = new NoteSync();
            sb.append(sync.exportSince(localTime));
        }

        return sb.toString();
    }

    public final int[] parseServerResponse(String dataSource) {
        int[] res = new int[2];// [0]: status code, [1]: 1 when the sync has finished
        res[0] = 0;
        res[1] = 0;

        Log.d("SyncSys", "parseDoServerData: " + Thread.currentThread().getId());
        String[] lines;
        int operatorType;
        int fdataRet;
        try {
            lines = dataSource.split("\\\\r\\\\n");
            operatorType = Integer.parseInt(lines[0]);
            fdataRet = Integer.parseInt(lines[1]);
        } catch (Exception e) {
            e.printStackTrace();
            res[0] = -31;
            return res;
        }

        // A negative operator type is the server's error code and ends the sync as returned.
        if (operatorType < 0) {
            res[0] = operatorType;
            res[1] = 1;
            return res;
        }

        if (syncMode == 1) {
            serverVersion = Integer.parseInt(lines[2]);
        }

        String stime = lines[3];
        // A response of fewer than six lines applies no records: the sync finishes with code 0,
        // purgeDoInfoBefore runs for syncTime, and both sync times move forward.
        if (lines.length < 6) {
            NoteSync sync = new NoteSync();
            sync.purgeDoInfoBefore(syncTime);

            localTime = syncTime;
            remoteTime = DateUtils.parseCalendarWithMillis(stime);

            res[0] = 0;
            res[1] = 1;
            return res;
        }

        // operator type 5 means the server sent the full data set
        if (applyServerLines(lines, operatorType == 5)) {
            TagSys.clearCache();

            // Finish flag 1 ends the sync with the same purge and time update as above, and
            // AppInfo also reloads its settings map.
            if (fdataRet == 1) {
                NoteSync sync = new NoteSync();
                sync.purgeDoInfoBefore(syncTime);

                AppInfo.loadSettings();

                localTime = syncTime;
                remoteTime = DateUtils.parseCalendarWithMillis(stime);
            }

            // Example: operator 3 with finish flag 0 gives {1, 0}, so the parse thread reports
            // success and starts a fetch round; a failed import gives {-33, 1}.
            res[0] = (operatorType == 5) ?
                    operatorType : 1;
            res[1] = fdataRet;
        } else {
            res[0] = -33;
            res[1] = 1;
        }

        return res;
    }

    public final void startParseThread(final String data, final SyncHandler handler,
                                       final Context context) {
        Thread parseThread = new Thread() {
            @Override
            public void run() {
                sendStatusMessage(SyncCounters.this, handler, SyncHandler.MSG_STATUS_CHANGE,
                        105, false, "parse do sync data.");

                int[] res = parseServerResponse(data);

                String error = "";
                // Codes not listed, such as other negative server codes, get an empty message.
                switch (res[0]) {
                    case -33:
                        error = "client do synchronization data error, Please try latter.";
                        break;
                    case 5:
                        error = "full synchronization ok.";
                        break;
                    case -31:
                        error = "server return data error, Please try latter.";
                        break;
                    case -21:
                        error = "server do synchronization data error, Please try latter.";
                        break;
                    case -5:
                        error = "token verification fail.";
                        break;
                    case -12:
                        error = "client data head error, Please try again.";
                        break;
                    case -11:
                        error = "request data error, Please try latter.";
                        break;
                    case 1:
                        error = "synchronization ok.";
                        break;
                    case 0:
                        error = "sync ok,not data change.";
                        break;
                }

                // The syncing flag is cleared only when the step reports the sync finished.
                if (res[1] == 1) {
                    setSyncing(false);
                }

                sendStatusMessage(SyncCounters.this, handler, res[0] < 0 ? SyncHandler.MSG_FAILURE : SyncHandler.MSG_SUCCESS,
                        res[0], res[1] == 1, error);

                // A positive code without the finish flag means more data, so another fetch round
                // follows. Code 0 always comes with the flag set, so it never fetches.
                if (res[0] > 0 && res[1] != 1) {
                    startFetch(SyncCounters.this, context, handler);
                }
            }
        };

        // An exception escaping the parse thread clears syncing and reports -61 as finished.
        parseThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                setSyncing(false);
                sendStatusMessage(SyncCounters.this, handler, SyncHandler.MSG_FAILURE, -61, true,
                        "Parse data thread is stop,Please try again.");
            }
        });

        parseThread.start();
    }

    /**
     * The handler receives the message on its own looper thread, with what set to the message type
     * and the SyncResult as obj.
     */
    public final void sendStatus(SyncHandler handler, int syncStatus, int opStatus, boolean finished, String msg) {
        Message msgObj = new Message();
        msgObj.what = syncStatus;
        msgObj.obj = new SyncResult(opStatus, finished, msg);
        handler.sendMessage(msgObj);
    }

    public boolean startSync(Context context, String token, final SyncHandler handler) {
        // Refuses to start while a sync is in progress; otherwise it resets the mode, the progress
        // counts and the sync start time before the upload thread starts.
        if (syncing) {
            return false;
        }

        syncing = true;
        syncMode = 1;
        dataTotal = 0;
        dataDone = 0;
        syncTime = DateUtils.utcNow();
        syncToken = token;

        Thread upLoadThread = new UploadThread(this, handler, context);
        upLoadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                setSyncing(false);
                sendStatusMessage(SyncCounters.this, handler, SyncHandler.MSG_FAILURE, -61, true,
                        "SyncSys thread is stop.Please try again.");
            }
        });

        upLoadThread.start();
        return true;
    }

    public static int getSyncMode() {
        return syncMode;
    }

    public static SyncCounters getInstance() {
        return INSTANCE;
    }

    public static int getServerVersion() {
        return serverVersion;
    }

    public static String buildPayload(SyncCounters synchronizer) {
        return synchronizer.buildUploadPayload();
    }

    public static void sendStatusMessage(SyncCounters synchronizer, SyncHandler handler, int type,
                                         int statusCode, boolean complete, String message) {
        synchronizer.sendStatus(handler, type, statusCode, complete, message);
    }

    public static String getServerUrl() {
        return syncUrl;
    }

    public static boolean setSyncing(boolean syncing) {
        SyncCounters.syncing = syncing;
        return syncing;
    }

    public static void startParse(SyncCounters synchronizer, String data, SyncHandler handler, Context context) {
        synchronizer.startParseThread(data, handler, context);
    }

    public static int[] parseResponse(SyncCounters synchronizer, String dataSource) {
        return synchronizer.parseServerResponse(dataSource);
    }

    public static void startFetch(SyncCounters synchronizer, Context context, SyncHandler handler) {
        synchronizer.startFetchThread(context, handler);
    }

    public final void startFetchThread(Context context, final SyncHandler handler) {
        // Raising syncMode before the thread starts makes the fetch payload omit local changes,
        // and makes applyServerLines pass false for its last import flag.
        syncMode += 1;
        syncing = true;

        Thread fetchThread = new FetchThread(this, handler, context);
        fetchThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                setSyncing(false);
                sendStatusMessage(SyncCounters.this, handler, SyncHandler.MSG_FAILURE, -61, true,
                        "SyncSys thread is stop.Please try again.");
            }
        });

        fetchThread.start();
    }

    public Calendar getLocalTime() {
        return localTime;
    }

    public Calendar getRemoteTime() {
        return remoteTime;
    }
}
