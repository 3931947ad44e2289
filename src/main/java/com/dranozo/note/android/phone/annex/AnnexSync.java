/*
 * Keeps note attachments in step with a sync server, on background threads. syncAnnex runs
 * download and then upload: download fetches the list of attachments changed since the last sync
 * time and resumes each file with an HTTP Range request into a temp folder, while upload sends
 * pending local attachments in blocks of about 2 MB and stores a byte range so the next block can
 * resume. Progress and results reach a SyncHandler as Messages with what 4 for progress, 2 for
 * success and 3 for failure, and static counters track how many files are due and done. A reply
 * code of -5 makes getToken log in again and store a new token before a limited number of retries.
 * The public reDownloadFile and reDownAnnex methods run downloadFile for single attachments on
 * their own thread.
 */
package com.dranozo.note.android.phone.annex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import app.note.model.AnnexEntity;

import app.sync.AnnexDao;
import app.sync.AppInfo;
import app.sync.SyncHandler;
import app.sync.SyncResult;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.HttpHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton: the static block builds the only instance, which getInstance returns; all sync state
 * lives in static fields.
 */
public class AnnexSync {

    private static AnnexSync mSync;
    /**
     * Set for the whole of a syncAnnex run and cleared when its thread ends or throws; syncAnnex
     * refuses to start while it is set.
     */
    private static boolean mIsBusy = false;
    /**
     * uploadFileCount/uploadFileFinish and downloadFileCount/downloadFileFinish are "due" and
     * "done" tallies, reset at each syncAnnex start and exposed through the static getters.
     */
    private static int uploadFileCount = 0;
    private static int uploadFileFinish = 0;
    private static int downloadFileCount = 0;
    private static int downloadFileFinish = 0;
    /**
     * 2097152 bytes is 2 MiB, the size at which uploadFileImage stops filling one upload block.
     */
    private static final int UPLOAD_BLOCK_SIZE = 2097152;
    private static final String TAG = "AnnexSync";

    private static final String DOWNLOAD_TEMP_DIR = "DownloadTemp";

    private AnnexSync() {
    }

    /**
     * Returns true when the list was empty ("0"), when every listed file finished, or once
     * tryCount passes 2; false on network errors, bad replies, the token retry, or incomplete
     * files.
     */
    private boolean download(Context context, int tryCount, SyncHandler handler) {
        // syncAnnex starts at 1, so with the -5 retry below at most two listing requests are made
        // before this returns true.
        if (tryCount > 2) return true;
        // Records left in AnnexDao from an earlier run are finished first; their count is added to
        // downloadFileCount before the new list is fetched.
        downloadFileFinish = 0;
        List<AnnexEntity> downloads = AnnexDao.getAllNotes();
        downloadFileCount = downloads.size();
        sendSyncMessage(handler, 4, 1002, true, "get download file list from server.");
        downloadFiles(context, downloads, handler);

        ConfigCenter cc = new ConfigCenter();
        Map<String, Object> params = new HashMap<>();
        params.put("token", ConfigCenter.getValidSyncToken());
        String beginTime = DateUtils.formatIsoDateTime(cc.getAnnexLastSyncTime());
        params.put("beginTime", beginTime);

        String httpResult;
        // Taken before the request, so a file changed on the server while the list is fetched
        // still falls after the next beginTime.
        Calendar updateDateTime = DateUtils.utcNow();
        try {
            String url = ConfigCenter.getNoteDownloadFilesUrl();
            httpResult = HttpHelper.httpGet(url, params);
        } catch (Exception ex) {
            Log.d(TAG, "downloadFiles error: " + ex.getMessage());
            return false;
        }

        // "-5" means the token was refused: a new one is fetched and the whole download is retried
        // once more.
        if (httpResult.equals(String.valueOf(-5))) {
            getToken(context);
            download(context, tryCount + 1, handler);
            return false;
        } else {
            // Any other reply shorter than 10 characters is treated as an error code, except "0",
            // which means nothing changed since beginTime.
            if (!httpResult.equals("0") && httpResult.length() < 10) {
                return false;
            } else {
                if (httpResult.equals("0")) {
                    ConfigCenter config = new ConfigCenter();
                    config.setAnnexLastSyncTime(updateDateTime);
                    return true;
                }
                List<AnnexEntity> downFilesNew = new ArrayList<>();
                boolean parserResult = parseAnnex(httpResult, downFilesNew);
                if (parserResult) {
                    AnnexDao dao = new AnnexDao();
                    dao.saveNotes(downFilesNew);
                    ConfigCenter config = new ConfigCenter();
                    config.setAnnexLastSyncTime(updateDateTime);

                    // Only files that isNeedDownLoad accepted in parseAnnex are counted and saved
                    // as pending records before downloading.
                    downloadFileCount += downFilesNew.size();
                    sendSyncMessage(handler, 4, 1002, true, "get download file list from server.");
                    boolean result = downloadFiles(context, downFilesNew, handler);
                    clearDownloadTemp(context);
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * Runs on its own thread and wipes the temp folder only when no pending download record is
     * left, so partial files of unfinished downloads survive for a later Range resume.
     */
    private void clearDownloadTemp(Context context) {
        new Thread() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                List<AnnexEntity> downloads = AnnexDao.getAllNotes();
                if (downloads.size() > 0) return;
                String tempDir = getDownloadTempDir(context);
                File dirFile = new File(tempDir);
                if (!dirFile.exists()) return;
                File[] files = dirFile.listFiles();
                for (File f : files) {
                    f.delete();
                }
            }
        }.start();
    }

    /**
     * Downloads each pending item and returns true only when every item finished or was already up
     * to date; an exception on one item is logged and the loop moves on.
     */
    private boolean downloadFiles(Context context, List<AnnexEntity> downloads, SyncHandler handler) {
        //下载附件,返回是否完成
        boolean complete = true;
        if (downloads == null || downloads.size() < 1) {
            return complete;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("token", ConfigCenter.getValidSyncToken());
        String v1 = "android";
        v1 = v1 + AppInfo.getVersionName();
        params.put("v", v1);

        String url = ConfigCenter.getNoteFileUrl();
        String rootPath = AnnexUtil.getAnnexDirPath(context);
        String dirTemp = getDownloadTempDir(context);

        AnnexDao dao = new AnnexDao();
        int finishCount = 0;
        for (AnnexEntity item : downloads) {
            // The local copy already matches the server time, so the item counts as done and its
            // pending record is dropped without a request.
            if (!isNeedDownLoad(item)) {
                finishCount++;
                downloadFileFinish++;
                AnnexDao.deleteNote(item.getFileId());
            } else {
                try {
                    boolean result = downloadFile(context, item,
                            url, params, rootPath, dirTemp, 0, handler);
                    if (result) {
                        // Marks the record as synced and then builds the note thumbnail for the
                        // new file asynchronously.
                        dao.updateNote(item, true);
                        NoteHelper.buildNoteThumbnailForAnnexArrAsync(context, item);
                        downloadFileFinish++;
                        finishCount++;
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "downloadFiles error: " + ex.getMessage());
                }
            }
        }
        if (finishCount != downloads.size()) complete = false;
        return complete;
    }

    /**
     * Parses the listing body into rows of fileId,noteId,fileName,modifyTime,createTime and keeps
     * only rows that isNeedDownLoad accepts; it always returns true.
     */
    private boolean parseAnnex(String content, List<AnnexEntity> annexList) {
        String sp = ",";
        // As a regex this matches the four literal characters backslash, r, backslash, n, not a
        // real line break, so rows are split on that escaped text.
        String sp2 = "\\\\r\\\\n";
        String[] rows = content.split(sp2);
        for (String row : rows) {
            if (row.isEmpty()) continue;
            String[] data = row.split(sp);
            try {
                AnnexEntity arr = new AnnexEntity();
                arr.setFileId(data[0]);
                arr.setNoteId(data[1]);
                arr.setFileName(data[2]);
                Calendar calendar = DateUtils.parseCalendar(data[3]);
                // A row whose modify time cannot be parsed is skipped, since isNeedDownLoad and
                // the Range resume both depend on that time.
                if (calendar == null) continue;
                arr.setModifyTime(calendar);
                calendar = DateUtils.parseCalendar(data[4]);
                arr.setCreateTime(calendar);
                if (isNeedDownLoad(arr)) {
                    annexList.add(arr);
                }
            } catch (Exception ex) {
                Log.d(TAG, "parseAnnex error: " + ex.getMessage());
            }
        }
        return true;
    }

    /**
     * Fetches one attachment into tempPath, appending to any partial file, and moves it to
     * savePath once its size matches the server total. It returns false on any unfinished outcome
     * and wraps network or parse errors in a RuntimeException.
     */
    public boolean downloadFile(Context context, AnnexEntity arr,
                                String urlPath,
                                Map<String, Object> params,
                                String savePath, String tempPath, int tryCount, SyncHandler handler) throws UnsupportedEncodingException {
        // Called with 0, so the -5 token path below gets exactly one retry at tryCount 1.
        if (tryCount > 1) return false;

        boolean result = true;
        String queryStr = HttpHelper.buildQuery(params);

        String requestUrl = urlPath;
        if (queryStr != null && queryStr.trim().length() > 0)
            requestUrl += "?" + queryStr;
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        File tempFile = new File(tempPath + arr.getFileName());
        // Both paths are built from the file name the server sent; a name that resolves outside
        // tempPath or savePath, for example one containing "..", is rejected before any file is
        // touched.
        if (!isInsideDir(tempPath, tempFile)
                || !isInsideDir(savePath, new File(savePath + arr.getFileName()))) {
            return false;
        }
        long tempSize = 0;
        if (tempFile.exists()) tempSize = tempFile.length();
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(600 * 1000);
            connection.setConnectTimeout(60 * 1000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Connection", "keep-alive");
            // The server resumes from the byte count already on disk: a 40000-byte partial file
            // asks for "bytes=40000-".
            connection.setRequestProperty("Range", "bytes=" + tempSize + "-");
            connection.setRequestProperty("fname", arr.getFileName());
            String lastUpdate = DateUtils.formatIsoDateTime(arr.getModifyTime());
            connection.setRequestProperty("Last-Modified", lastUpdate);
            int respCode = connection.getResponseCode();
            // A 200 reply carries no file data; its Return-Code header gives the outcome instead.
            if (respCode == 200) {
                String respFinished;
                respFinished = connection.getHeaderField("Return-Code");
                if (respFinished.equals(String.valueOf(-5))) {
                    getToken(context);
                    tryCount++;
                    downloadFile(context, arr, urlPath, params, savePath, tempPath, tryCount, handler);
                    result = false;
                } else if (respFinished.equals(String.valueOf(-21))) {
                    sendSyncMessage(handler, 4, -1010, true, arr.getFileName() + " download fail,please try latter.");
                    result = false;
                } else if (respFinished.equals(String.valueOf(-15))) {
                    AnnexDao.deleteNote(arr.getFileId());
                    tempFile.delete();
                } else {
                    result = false;
                }

            } else if (respCode == HttpURLConnection.HTTP_PARTIAL) {
                // Taken as "start-end/total": the part after "/" is the full size and the number
                // before the first "-" is the start offset, so "0-999/5000" gives start 0 and
                // total 5000.
                String respLong = connection.getHeaderField("Content-Range");
                String[] sizes = respLong.split("/");
                long fileSize = Long.parseLong(sizes[1]);
                String startEnd = sizes[0];
                sizes = startEnd.split("-");
                long startPos = Long.parseLong(sizes[0]);
                // When the server starts at 0 or past the end, any partial data is dropped so the
                // append below writes a fresh file.
                if (startPos == 0 || startPos >= fileSize) {
                    tempFile.delete();
                }
                //检查文件的服务端修改时间，如果和本地库中的不同，删除临时文件
                Calendar srvModify = DateUtils.parseCalendar(connection.getHeaderField("Last-Modified"));
                // A different server time means the file changed since the partial bytes were
                // saved, so the temp file is dropped and the new time is stored in the record.
                if (srvModify.compareTo(arr.getModifyTime()) != 0) {
                    arr.setModifyTime(srvModify);
                    AnnexDao dao = new AnnexDao();
                    dao.updateDownloadLastModify(arr.getFileId(), DateUtils.formatIsoDateTime(srvModify));
                    tempFile.delete();
                }
                //开始下载文件
                sendSyncMessage(handler, 4, 1101, true, getNameAddSize(arr.getFileName(), fileSize));
                inputStream = new BufferedInputStream(connection.getInputStream());
                // Opened in append mode, so the bytes from the Range start go after the ones
                // already in the temp file.
                outputStream = new FileOutputStream(tempFile, true);
                int readedSize;
                byte[] bytes = new byte[1024 * 100];
                while ((readedSize = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, readedSize);
                }
                outputStream.flush();
                // Only an exact size match is treated as a complete file; a smaller temp file is
                // kept for the next Range request.
                if (tempFile.length() == fileSize) {
                    //下载完成
                    String newFilePath = savePath + arr.getFileName();
                    File newFile = new File(newFilePath);
                    // If the rename fails, for example because the two paths are on different
                    // volumes, the temp file is copied to the target instead.
                    boolean renameOK = tempFile.renameTo(newFile);
                    if (!renameOK) {
                        AnnexUtil annexUtil = new AnnexUtil();
                        annexUtil.copyInnerFile(tempPath + arr.getFileName(), newFilePath);
                    }
                    //修改文件修改时间，和附件服务器的上保持同步，便于作为上传文件上传时的比较
                    newFile.setLastModified(srvModify.getTimeInMillis());
                    arr.setSize(fileSize);
                    tempFile.delete();
                    AnnexDao.deleteNote(arr.getFileId());

                    //在另一个线程中解密文件
                    decryptFileOnOtherThread(arr, savePath);
                } else if (tempFile.length() > fileSize) {
                    //下载发生异常，临时文件过大，需重新下载
                    tempFile.delete();
                    result = false;
                } else {
                    //下载不完整
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Wrapping in RuntimeException lets downloadFiles catch it per item; the finally block
            // still closes streams and the connection.
            throw new RuntimeException(ex);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    //解密加密文件
    private void decryptFileOnOtherThread(AnnexEntity annexArr, String saveDir) {
        new Thread() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                Note note = NoteSys.getNote(annexArr.getNoteId());
                if (note != null && !note.isEncrypt()) {
                    try {
                        AnnexCrypto.decryptFile(saveDir + annexArr.getFileName(), saveDir);
                    } catch (Exception ignored) {
                    }
                }
            }
        }.start();
    }

    /**
     * Logs in again with the stored email and password and saves the new end date, buy type and
     * token; returns false when the login is refused or the reply cannot be parsed.
     */
    private boolean getToken(Context context) {
        boolean mResult = true;
        String account = ConfigCenter.getUserEmail();
        Map<String, Object> params = new HashMap<>();
        params.put("em", account);
        params.put("pw", ConfigCenter.getUserPassword());
        String result;
        try {
            result = HttpHelper.httpPost(ConfigCenter.getNoteSyncVerifyUrl(), params);
            // A successful reply has four "&"-separated fields: result code, end date, buy type
            // number and token, in that order.
            String[] results = result.split("&");
            int userResult = Integer.parseInt(results[0]);
            if (userResult == -5 || userResult == -1) {
                // Posted to the main looper because getToken runs on sync worker threads, and a
                // Toast has to be shown from a Looper thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        context.getString(R.string.UserVerifyError), Toast.LENGTH_LONG).show());
                mResult = false;
            } else {
                ConfigCenter.setUserEndDate(results[1]);
                int buyType = Integer.parseInt(results[2]);
                ConfigCenter.setUserBuyType(ConfigCenter.UserBuyType.valueOf(buyType));
                String token = results[3];
                ConfigCenter.saveSyncToken(token);
            }
        } catch (Exception ex) {
            mResult = false;
        }
        return mResult;
    }

    @SuppressLint("HandlerLeak")
    private void reDownloadFileSync(final Context context, final AnnexEntity annex, final SyncHandler handler) {
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                boolean downloadR = false;
                Map<String, Object> params = new HashMap<>();
                params.put("token", ConfigCenter.getValidSyncToken());
                String v1 = "android";
                v1 = v1 + AppInfo.getVersionName();
                params.put("v", v1);
                String url = ConfigCenter.getNoteFileUrl();
                String rootPath = AnnexUtil.getAnnexDirPath(context);
                String dirTemp = getDownloadTempDir(context);
                // Unlike downloadFiles, the file name also goes into the query string as "fname",
                // besides the request header set in downloadFile.
                params.put("fname", annex.getFileName());
                try {
                    downloadR = downloadFile(context, annex,
                            url, params, rootPath, dirTemp, 0, handler);
                    // The record is only updated when it has a fileId, since entities built by the
                    // public reDownloadFile for unknown names have none.
                    if (downloadR && annex.getFileId() != null && !annex.getFileId().isEmpty()) {
                        AnnexDao dao = new AnnexDao();
                        dao.updateNote(annex, true);
                    }
                    // The handler gets what 2 on success and what 3 on failure; the message holds the
                    // error text, or "".
                    sendSyncMessage(handler, downloadR ? 2 : 3, downloadR ? 1 : -1, downloadR, "");
                } catch (Exception e) {
                    e.printStackTrace();
                    sendSyncMessage(handler, 3, -1, false, e.getMessage());
                }
            }
        };
        downloadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                sendSyncMessage(handler, 3, -1, false, e.getMessage());
            }
        });
        downloadThread.start();

    }

    @SuppressLint("HandlerLeak")
    private void reDownloadFile(final Context context, final AnnexEntity annex) {
        SyncHandler handler = new SyncHandler() {
            @Override
            public void onSuccess(SyncResult message) {
                if (annex.getFileId() == null || annex.getFileId().isEmpty()) return;
                NoteHelper.buildNoteThumbnailForAnnexArrAsync(context, annex);
                //更新数据库
                AnnexDao dao = new AnnexDao();
                dao.updateNote(annex, true);
            }

            @Override
            public void onFailure(SyncResult info) {
                Toast.makeText(context,
                        context.getString(R.string.syncAnnexFail) + ":" + info.message,
                        Toast.LENGTH_SHORT).show();
            }
        };
        reDownloadFileSync(context, annex, handler);

    }

    public void reDownloadFile(final Context context, String fileFullName) {
        // Reduces the full path to the bare attachment name used as the key in AnnexDao.
        String fileName = AnnexUtil.getAnnexFileName(fileFullName);
        AnnexDao dao = new AnnexDao();
        AnnexEntity annexEntity = dao.findByFileName(fileName);
        // For a name with no record, a temporary entity with the current time is downloaded; it
        // has no fileId, so no record is written afterwards.
        if (annexEntity == null) {
            annexEntity = new AnnexEntity();
            annexEntity.setFileName(fileName);
            annexEntity.setModifyTime(DateUtils.utcNow());
        }
        reDownloadFile(context, annexEntity);
    }

    /**
     * Starts one re-download thread for each attachment record of the note; a null note does
     * nothing.
     */
    public void reDownAnnex(final Context context, Note note) {
        if (note == null) return;
        List<AnnexEntity> annexList = AnnexDao.loadNotes(note.getNoteId());
        for (AnnexEntity item : annexList) {
            // Each record's modify time is passed through DateUtils.toUtc before the request,
            // since downloadFile sends it as the Last-Modified header.
            DateUtils.toUtc(item.getModifyTime());
            reDownloadFile(context, item);
        }
    }

    public static boolean IsBusy() {
        return mIsBusy;
    }

    /**
     * Uploads every pending record one after another on the calling thread, framed by progress
     * codes 1501 and 1600.
     */
    private void upload(Context context, SyncHandler handler) {
        AnnexDao dao = new AnnexDao();
        List<AnnexEntity> arrList = dao.listNotes();
        uploadFileCount = arrList.size();
        sendSyncMessage(handler, 4, 1501, true, "");
        if (arrList.size() > 0) {
            // mIsBusy is already set by syncAnnex; it is cleared by the sync thread, not here.
            mIsBusy = true;
            String postUrl = ConfigCenter.getUploadNoteFileUrl();
            for (AnnexEntity arr : arrList) {
                uploadFileImage(context, arr, postUrl, 0, handler);
            }

        }
        sendSyncMessage(handler, 4, 1600, true, "");
    }

    private String getAnnexPath(Context context, String fileName) {
        return AnnexUtil.getAnnexDirPath(context) + fileName;
    }

    /**
     * Sends one block of an attachment and calls itself again for the next block or for a retry.
     * The stored sync range "start-end/total" is used to resume, where end is the local file
     * offset already sent and total counts the 7-byte "$nsec1$" head when the head is added.
     */
    private void uploadFileImage(Context context, AnnexEntity item, String postUrl, int tryCount, SyncHandler handler) {
        // tryCount grows only on -5 and -21, so each of those paths gets one retry; normal
        // next-block calls keep the same tryCount.
        if (tryCount > 1) return;
        File f = new File(getAnnexPath(context, item.getFileName()));
        // A file missing from disk can never be sent, so its record is deleted and it counts as
        // finished.
        if (!f.exists()) {
            AnnexDao annexDao = new AnnexDao();
            annexDao.deleteById(item.getFileId());
            uploadFileFinish++;
            return;
        }
        sendSyncMessage(handler, 4, 1551, true, getNameAddSize(item.getFileName(), f.length()));
        boolean withHead = false;
        boolean uploadR = false;
        AnnexDao dao = new AnnexDao();
        InputStream fs = null;
        ByteArrayOutputStream os = null;
        long end = f.length();
        long start = 0;
        String itemRangeStr = item.getSyncRange();
        // Resuming: with a stored range "0-2150400/3000007", start becomes 2150400 and end
        // 3000007.
        if (!itemRangeStr.isEmpty()) {
            String[] srrs = itemRangeStr.split("/");
            //取文件总长度
            end = Long.parseLong(srrs[1]);
            //取服务器端临时文件已有大小
            srrs = srrs[0].split("-");
            start = Long.parseLong(srrs[1]);
        }

        //判断本地文件的修改时间是否晚于数据库最后更新时间，是则更新本地库
        Calendar fileDate = (Calendar) item.getModifyTime().clone();
        // fileDate is a clone, so this conversion leaves the item's own modify time untouched.
        DateUtils.toLocalTime(fileDate);
        // The local file was edited after its recorded modify time, so the stored range no longer
        // matches and the upload starts from 0. The record keeps whole seconds, so both times are
        // compared in whole seconds.
        if (fileDate.getTimeInMillis() / 1000 < f.lastModified() / 1000) {
            Calendar lastModify = Calendar.getInstance();
            Date date = new Date(f.lastModified());
            lastModify.setTime(date);
            DateUtils.toUtc(lastModify);
            item.setModifyTime(lastModify);
            // The new time and size are saved so the server receives the local file's real modify
            // time in modifyTimeUtc.
            dao.saveNoteWithTime(item.getFileId(), lastModify, false, f.length());
            //本地文件已被改变，重新上传
            start = 0;
            end = f.length();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("token", ConfigCenter.getValidSyncToken());
        params.put("v", "android:" + AppInfo.getVersionName());
        params.put("fileId", item.getFileId());
        params.put("noteId", item.getNoteId());
        params.put("fileName", item.getFileName());
        params.put("createTime", DateUtils.formatIsoDateTime(item.getCreateTime()));
        params.put("modifyTimeUtc", DateUtils.formatIsoDateTime(item.getModifyTime()));
        os = new ByteArrayOutputStream(UPLOAD_BLOCK_SIZE);
        try {
            byte[] temp = new byte[1024 * 100];
            fs = new BufferedInputStream(new FileInputStream(f));
            //加密文件为上传第一块数据头上标识"$nsec1$"，不计算在上传文件长度内
            if (start == 0) {
                // The mark lets the stream go back to byte 0 when the first 7 bytes are not the
                // head.
                fs.mark(50);
                final int headLength = 7;
                byte[] head = new byte[headLength];
                fs.read(head, 0, headLength);
                String headStr = new String(head, StandardCharsets.UTF_8);
                // A file without the head gets it added in front, so the total grows by 7; a file
                // that has it keeps it, since the bytes already read are written back as the same
                // head.
                if (!headStr.equals("$nsec1$")) {
                    fs.reset();
                    end = f.length() + headLength;
                }
                os.write("$nsec1$".getBytes());
            } else {
                // Skips the bytes already sent; start is a local file offset, without the added
                // head.
                fs.skip(start);
            }

            int i;
            int uploadSize = 0;
            // The loop stops once at least UPLOAD_BLOCK_SIZE bytes are collected. With full 100 KB
            // reads that is 21 reads, or 2150400 bytes, and the chunk read during the final check
            // is dropped because the next call skips to the stored offset anyway.
            while ((i = fs.read(temp)) != -1 && uploadSize < UPLOAD_BLOCK_SIZE) {
                os.write(temp, 0, i);
                uploadSize += i;
            }
            fs.close();
            // end is above the file length only when the head is being added by this code, so
            // withHead is true for every block of such a file.
            withHead = end > f.length(); //"$nsec1$" head
            long uploadEnd;
            // uploadEnd is the local file offset reached. With the head already in the file, its 7
            // bytes were consumed by the head read but not counted in uploadSize, so they are
            // added back.
            if (start == 0) {
                uploadEnd = (withHead ? 0 : "$nsec1$".length()) + uploadSize;
            } else {
                uploadEnd = start + uploadSize;
            }
            // Server offsets include the added head. For a 3000000-byte file without the head, the
            // first block is sent as "0-2150407/3000007" and the second as
            // "2150407-3000007/3000007".
            String sendRangeStr = (start == 0 ? 0 : start + (withHead ? "$nsec1$".length() : 0)) + "-" + (withHead ? "$nsec1$".length() + uploadEnd : uploadEnd) + "/" + end;
            // The range stored locally stays in file offsets, such as "0-2150400/3000007", which
            // is what the resume branch above reads back.
            String rangeStr = start + "-" + uploadEnd + "/" + end;
            // The "ragne" key is the one the upload request carries for the range.
            params.put("ragne", sendRangeStr);
            HttpHelper postFile = new HttpHelper();
            String resultStr = postFile.uploadStream(postUrl, params, os);
            int result = Integer.parseInt(resultStr);
            switch (result) {
                case 1:
                    // More of the local file remains, so the range is stored and uploadR asks for
                    // the next block.
                    if (uploadEnd < f.length()) {
                        dao.updateSyncState(item.getFileId(), rangeStr, false);
                        item.setSyncRange(rangeStr);
                        uploadR = true;
                    } else {
                        dao.updateSyncState(item.getFileId(), "", true);
                        uploadFileFinish++;
                    }
                    break;
                // 5 is handled like a finished upload: the record is marked synced with an empty
                // range.
                case 5:
                    dao.updateSyncState(item.getFileId(), "", true);
                    uploadFileFinish++;
                    break;
                // A refused token is renewed and the same block is retried; if the login fails,
                // the upload of this file stops.
                case -5:
                    tryCount++;
                    if (getToken(context)) uploadR = true;
                    break;
                // -21 clears the stored range so the retry sends the file again from offset 0.
                case -21:
                    tryCount++;
                    dao.updateSyncState(item.getFileId(), "", false);
                    item.setSyncRange("");
                    uploadR = true;
                    break;
                // -11 and -1 only report the error; the record keeps its range for the next sync.
                case -11:
                    sendSyncMessage(handler, 4, -1510, true,
                            item.getFileName() + " server data error, please try latter.");
                    break;
                case -1:
                    sendSyncMessage(handler, 4, -1510, true,
                            item.getFileName() + " upload fail, please try latter.");
                    break;
            }
            Log.d(TAG, "uploadFiles,annex:" + item.getFileName() + "server return code: " + itemRangeStr);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "uploadFiles error: " + ex.getMessage());
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The recursion happens after the finally block, so this block's buffer is closed before
        // the next one is built.
        if (uploadR)
            uploadFileImage(context, item, postUrl, tryCount, handler);
    }

    private String getNameAddSize(String name, long size) {
        return name + "  " + getFileSizeStr(size);
    }

    /**
     * Sizes are truncated to whole units: 500000 bytes gives "488K", and 1500000 bytes gives 1464
     * K, which is at least 1024, so "1M".
     */
    private String getFileSizeStr(long size) {
        int fsize = (int) (size / 1024);
        if (fsize < 1024)
            return fsize + "K";
        fsize = fsize / 1024;
        return fsize + "M";
    }

    public static AnnexSync getInstance() {
        return mSync;
    }

    /**
     * Builds the annex dir path plus "DownloadTemp" and a separator, and creates the folder if
     * needed, so callers can append a file name directly.
     */
    private String getDownloadTempDir(Context context) {
        String result = AnnexUtil.getAnnexDirPath(context) + DOWNLOAD_TEMP_DIR + File.separator;
        File dir = new File(result);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The added trailing separator
     * stops a sibling such as "/a/bc" from passing as inside "/a/b".
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * No modify time means no download. An unknown fileId always needs one; otherwise the file is
     * fetched only when the stored and given modify times differ.
     */
    private boolean isNeedDownLoad(AnnexEntity arr) {
        if (arr == null || arr.getModifyTime() == null) return false;
        AnnexDao dao = new AnnexDao();
        AnnexEntity dbAnnex = dao.findNote(arr.getFileId());
        if (dbAnnex == null) return true;
        return (dbAnnex.getModifyTime().compareTo(arr.getModifyTime()) != 0);
    }

    public static int getUploadFileCount() {
        return uploadFileCount;
    }

    public static int getDownloadFileCount() {
        return downloadFileCount;
    }

    public static int getUploadFileFinish() {
        return uploadFileFinish;
    }

    public static int getDownloadFileFinish() {
        return downloadFileFinish;
    }

    static {
        mSync = new AnnexSync();
    }

    /**
     * Returns false without doing anything while a run is in progress; otherwise it resets all
     * counters and starts the download-then-upload thread and returns true at once.
     */
    public boolean syncAnnex(final Context context, final SyncHandler handler) {

        if (mIsBusy) return false;  //同步过程中，不能再调用同步
        mIsBusy = true;
        downloadFileFinish = 0;
        downloadFileCount = 0;
        uploadFileFinish = 0;
        uploadFileCount = 0;
        Thread syncThread = new Thread() {
            @Override
            public void run() {
                sendSyncMessage(handler, 4, 1001, true, "");
                // Download always runs first. Its result is not checked, so upload runs even after
                // a failed download.
                download(context, 1, handler);
                sendSyncMessage(handler, 4, 1200, true, "");
                upload(context, handler);

                mIsBusy = false;
                sendSyncMessage(handler, 2, 1, true, "");
            }
        };
        syncThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Clears the busy flag after a crash so a later syncAnnex can start, and reports
                // what 3 with code -5.
                mIsBusy = false;
                sendSyncMessage(handler, 3, -5, true, "SyncAnnex thread stop, Please try again.");
            }
        });
        syncThread.start();
        return true;
    }

    /**
     * Wraps the code, success flag and text in a SyncResult and sends it as msg.obj with what set
     * to operateType; a null handler drops the message silently.
     */
    private void sendSyncMessage(SyncHandler handler, int operateType, int resultInfo, boolean success, String message) {
        if (handler == null) return;
        SyncResult info = new SyncResult(resultInfo, success, message);
        Message msg = new Message();
        msg.what = operateType;
        msg.obj = info;
        handler.sendMessage(msg);
    }

}
