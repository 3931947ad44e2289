/*
 * Dialog that starts a sync and shows three parts, data, attachment download and attachment
 * upload, each with a status text and a progress bar. It registers with SyncManager in onCreate
 * and unregisters in onDetach. handleSyncEvent maps the numeric action code of each SyncEvent it
 * receives onto texts, spinners and a running log in msgText. Attachment counts come from the
 * static AnnexDownloadProgress and AnnexUploadProgress objects. onCreateView and onStart also read
 * these to show a sync already in progress when the dialog opens.
 */
package com.dranozo.note.android.phone.sync;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;

import annextransfer.AnnexDownloadProgress;
import annextransfer.AnnexUploadProgress;

import syncengine.SyncProgressState;
import syncengine.SyncEvent;

public class SyncFragment extends DialogFragment implements View.OnClickListener,SyncManager.SyncListener{
    public TextView syncButton,uploadText,downloadText,dataMsgText,uploadMsgText,downloadMsgText,msgText;
    public ProgressBar dataProgress,uploadProgress,downloadProgress;

    /**
     * Running message log where most entries go in at the front, so the newest shows first; it is
     * emptied on each sync button press.
     */
    public StringBuilder logBuilder=new StringBuilder();

    public static SyncFragment newInstance() {
        SyncFragment fragment = new SyncFragment();
        return fragment;
    }

    private void startSync(){
        // The log is cleared before the blocked check, so a blocked press still empties it and
        // does nothing else.
        logBuilder.setLength(0);
        if (ConfigCenter.isSyncBlocked(getActivity())){
            return;
        }
        SyncManager.sync(false,true,true);
    }

    /**
     * 更新同步按钮状态
     */
    public final void updateSyncButton(){
        // Text and enabled state follow SyncManager.isSyncing, so the button can't be pressed
        // while a sync runs; handlers for finishing events call this again.
        boolean isIn=SyncManager.isSyncing();
        syncButton.setText(isIn?R.string.syncIn:R.string.sync);
        syncButton.setEnabled(!isIn);
    }

    @Override
    public void handleSyncEvent(SyncEvent event) {
        // Events can arrive after onCreate registers the listener but before onCreateView assigns
        // the views, and a null syncButton means they are ignored.
        if (syncButton == null) return;
        switch (event.action){
            //同步数据事件
            case 101:
                dataMsgText.setText(R.string.syncData);
                dataProgress.setIndeterminate(true);
                break;
            case 102:
            case 103:
                dataMsgText.setText(R.string.doData);
                break;
            case 104:
                // Codes 104 and 107 show the text of event.data; 107 also shows the more-data
                // notice and keeps the spinner running.
                dataMsgText.setText(getString(R.string.doData)+" "+event.data.toString());
                break;
            case 107:
                dataMsgText.setText(getContext().getString(R.string.syncDataing)+" "+event.data.toString()+" note");
                msgText.setText(R.string.syncMoreData);
                dataProgress.setIndeterminate(true);
                break;
            case 110:
            case 111:
            case 112:
                dataMsgText.setText(R.string.syncSuccess);
                dataProgress.setIndeterminate(false);
                updateSyncButton();
                break;
            case -112:
            case -111:
            case -21:
            case -14:
            case -12:
            case -11:
                // Data failures put the reason in the data status and prepend it to the log. For
                // example, a log of "A\n" plus a failure with message B becomes the syncFail text,
                // ":B\n", then "A\n".
                dataMsgText.setText(getString(R.string.syncFail)+":"+event.message);
                logBuilder.insert(0,dataMsgText.getText()+"\n");
                msgText.setText(logBuilder.toString());
                dataProgress.setIndeterminate(false);
                updateSyncButton();
                break;

            //附件下载事件
            case 211:
                downloadMsgText.setText(R.string.annexDownload);
                downloadProgress.setIndeterminate(true);
                break;
            case 216:
                // Code 216 shows the final finished/total counts and stops the spinner. It then
                // shows the on-use notice or finish, depending on ConfigCenter.
                downloadText.setText(getString(R.string.annexDownload)+"  "+AnnexDownloadProgress.finishedCount+"/"+AnnexDownloadProgress.totalCount);
                downloadProgress.setIndeterminate(false);
                downloadMsgText.setText(ConfigCenter.isAnnexSyncOnUse() ?
                        R.string.annexSyncOnUse:
                        R.string.finish);
                break;
            case 220:
                downloadProgress.setIndeterminate(true);
                downloadText.setText(getString(R.string.annexDownload)+"  "+AnnexDownloadProgress.finishedCount+"/"+AnnexDownloadProgress.totalCount);
                downloadMsgText.setText(event.message);
                break;

            //附件上传事件
            case 250:
                // Code 250 sets the bar's maximum to the total count before codes 252 and 266 move
                // it with the finished count.
                uploadText.setText(getString(R.string.annexUpload)+"  "+AnnexUploadProgress.finishedCount+"/"+AnnexUploadProgress.totalCount);
                uploadProgress.setMax(AnnexUploadProgress.totalCount);
                break;
            case 252:
            case 266:
                uploadText.setText(getString(R.string.annexUpload)+"  "+AnnexUploadProgress.finishedCount+"/"+AnnexUploadProgress.totalCount);
                uploadProgress.setProgress(AnnexUploadProgress.finishedCount);
                break;
            case 256:
                uploadText.setText(getString(R.string.annexUpload)+"  "+AnnexUploadProgress.finishedCount+"/"+AnnexUploadProgress.totalCount);
                // Code 256 fills the bar to its maximum whatever the counts are and refreshes the
                // button.
                uploadProgress.setProgress(uploadProgress.getMax());
                uploadMsgText.setText(R.string.finish);
                updateSyncButton();
                break;
            case 261:
                uploadText.setText(getString(R.string.annexUpload)+"  "+AnnexUploadProgress.finishedCount+"/"+AnnexUploadProgress.totalCount);
                uploadProgress.setMax(AnnexUploadProgress.totalCount);
                uploadProgress.setProgress(AnnexUploadProgress.finishedCount);
                uploadMsgText.setText(event.message);
                break;
            //通用事件
            case 501:
                // Code 501 resets every panel to its waiting state and blanks msgText, though
                // logBuilder keeps its content.
                updateSyncButton();
                msgText.setText("");
                uploadMsgText.setText(R.string.wait);
                uploadText.setText(R.string.annexUpload);
                downloadMsgText.setText(
                        ConfigCenter.isAnnexSyncOnUse() ?
                                R.string.annexSyncOnUse:
                                R.string.wait);
                downloadText.setText(R.string.annexDownload);
                dataProgress.setIndeterminate(false);
                downloadProgress.setIndeterminate(false);
                uploadProgress.setProgress(0);
                break;
            case 503:
                updateSyncButton();
                dataProgress.setIndeterminate(false);
                downloadProgress.setIndeterminate(false);

                String msg=getString(R.string.syncSuccess);
                // A pending upload adds a second line to the success entry asking for another
                // sync.
                if (SyncManager.hasPendingUpload()){
                    msg+="\n" + getString(R.string.hasNoUpload) + " " + getString(R.string.plaseSyncAgain);
                }
                logBuilder.insert(0,msg+"\n");
                msgText.setText(logBuilder.toString());
                break;
            case -610:
            case -600:
            case -503: {
                // Codes -610, -600 and -503 end the run, so the button is refreshed and both
                // spinners stop.
                updateSyncButton();
                String failMsg=getString(R.string.syncFail)+":"+event.message;
                logBuilder.insert(0,failMsg+"\n");
                msgText.setText(logBuilder.toString());
                dataProgress.setIndeterminate(false);
                downloadProgress.setIndeterminate(false);
                break;
            }
            case -262:
            case -261:
            case -56:
            case -55:
                // These codes log event.message as it is, with no fail prefix.
                logBuilder.insert(0,event.message+"\n");
                msgText.setText(logBuilder.toString());
                updateSyncButton();
                break;
            case -226:
            case -220:
            case -62:
            case -61:
                // Unlike every other code, these append to the end of the log, so they show below
                // earlier entries.
                logBuilder.append(event.message).append("\n");
                msgText.setText(logBuilder.toString());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgBack:
                dismiss();
                break;
            case R.id.button_sync:
                startSync();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDetach, and the null check in handleSyncEvent covers
        // events that arrive before the views exist.
        SyncManager.addListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sync_fragment, container, false);
        view.findViewById(R.id.imgBack).setOnClickListener(this);
        syncButton=(TextView)view.findViewById(R.id.button_sync);
        syncButton.setOnClickListener(this);
        dataMsgText=(TextView)view.findViewById(R.id.text_data_msg);

        downloadText=(TextView) view.findViewById(R.id.text_download);
        // A running download shows its counts at once instead of the default label.
        if (AnnexDownloadProgress.isRunning()){
            downloadText.setText(getString(R.string.annexDownload)+"  "+AnnexDownloadProgress.finishedCount+"/"+AnnexDownloadProgress.totalCount);
        }
        msgText=(TextView)view.findViewById(R.id.text_msg);
        msgText.setMovementMethod(ScrollingMovementMethod.getInstance());
        downloadMsgText=(TextView)view.findViewById(R.id.text_download_msg);
        downloadMsgText.setText( ConfigCenter.isAnnexSyncOnUse() ?
                R.string.annexSyncOnUse:
                R.string.wait);
        uploadText=(TextView) view.findViewById(R.id.text_upload);
        if (AnnexUploadProgress.isRunning()){
            uploadText.setText(getString(R.string.annexUpload)+"  "+AnnexUploadProgress.finishedCount+"/"+AnnexUploadProgress.totalCount);
        }
        uploadMsgText=(TextView)view.findViewById(R.id.text_upload_msg);

        dataProgress=(ProgressBar)view.findViewById(R.id.probar_data);
        downloadProgress=(ProgressBar)view.findViewById(R.id.probar_download);
        uploadProgress=(ProgressBar)view.findViewById(R.id.probar_upload);

        // The button reflects a sync that may already be running when the dialog opens.
        updateSyncButton();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SyncManager.removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Spinners are reset first and then turned back on for each part whose static progress
        // reports running, so reopening during a sync shows the live state.
        dataProgress.setIndeterminate(false);
        downloadProgress.setIndeterminate(false);
        if (SyncProgressState.isRunning()){
            dataProgress.setIndeterminate(true);
            dataMsgText.setText(R.string.syncIn);
        }
        if (AnnexDownloadProgress.isRunning()){
            downloadProgress.setIndeterminate(true);
            downloadText.setText(getString(R.string.annexDownload)+"  "+AnnexDownloadProgress.finishedCount+"/"+AnnexDownloadProgress.totalCount);
            downloadMsgText.setText("");
        }
        if (AnnexUploadProgress.isRunning()){
            // Upload is shown as a determinate bar built from the current counts rather than as a
            // spinner.
            uploadProgress.setMax(AnnexUploadProgress.totalCount);
            uploadProgress.setProgress(AnnexUploadProgress.finishedCount);
            uploadText.setText(getString(R.string.annexUpload)+"  "+AnnexUploadProgress.finishedCount+"/"+AnnexUploadProgress.totalCount);
            uploadMsgText.setText("");
        }
    }
}
