/*
 * Downloads an update APK through the system DownloadManager and, on the download-complete
 * broadcast, stores the file's URI in ApkInstaller and installs it if the app is in the
 * foreground. onStartCommand registers the receiver first, then calls startDownload, which sets
 * the manager and download id the receiver reads. stopSelf, from the receiver or a failed enqueue,
 * leads to onDestroy, which unregisters the receiver.
 */
package com.dranozo.note.android.phone.app;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.dranozo.note.android.phone.R;

import app.update.ApkInstaller;

public class AppUpdateService extends Service {

    /**
     * Id returned by enqueue; the receiver passes it to getUriForDownloadedFile.
     */
    public long downloadId;
    public DownloadManager downloadManager;
    public BroadcastReceiver downloadReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // DownloadManager's broadcast comes from another app, so the receiver is exported
        // (required when targeting API 34).
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        // Registered before startDownload, so the receiver is in place before the download can
        // finish; a repeated start replaces the earlier receiver rather than adding a second.
        ContextCompat.registerReceiver(this, downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The URI is stored in ApkInstaller's static field whether or not installation
                // starts here.
                ApkInstaller.pendingApkUri = downloadManager.getUriForDownloadedFile(downloadId);
                if (NoteApp.isForeground()) ApkInstaller.installApk(context);
                stopSelf();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        try {
            // A missing updateUrl extra gives null, which Uri.parse rejects inside startDownload's
            // own catch, stopping the service.
            startDownload(intent.getStringExtra("updateUrl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The system does not recreate this service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }


    public final void startDownload(String updateUrl) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
            //允许通过wifi和移动网络下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //设置MimeType
            request.setMimeType("application/vnd.android.package-archive");
            String channelName = getString(R.string.app_name);
            // Title is the app name directly followed by the update string.
            request.setTitle(channelName + getString(R.string.update));
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "TreedNote.apk");
            downloadId = downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            // Stopping triggers onDestroy, which unregisters the receiver registered in
            // onStartCommand.
            stopSelf();
        }
    }
}
