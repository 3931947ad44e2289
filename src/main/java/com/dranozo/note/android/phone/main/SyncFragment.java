/*
 * Shows a manual sync dialog that starts a sync run and mirrors its progress as the run goes on.
 * The fragment registers itself with Sync when it is created and unregisters on detach. Sync then
 * drives each screen update through handleSyncEvent, one status at a time: a data phase shown on
 * pbData, then attachment download and upload phases on their own bars. Counts are read from
 * SyncCounters and AnnexSync as each event arrives rather than being kept here. Error and summary
 * lines collect in mErrSb, which each new manual start clears, and onStart restores the phase
 * labels when the dialog reopens during a run already in progress.
 */
package com.dranozo.note.android.phone.main;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexSync;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.Sync;

import app.sync.SyncCounters;

/**
 * 手动同步Fragment
 */
public class SyncFragment extends DialogFragment
        implements View.OnClickListener, Sync.SyncListener {
    private TextView btnSync, tvDataMsg, tvDownload, tvMsg, tvUpload;
    private ProgressBar pbData, pbUpload, pbDownload;
    private TextView tvDownloadMsg, tvUploadMsg;
    /**
     * Messages shown in tvMsg; phase failures and the final attachment summary are inserted at the
     * front, while single-file failures are appended at the end.
     */
    private StringBuilder mErrSb = new StringBuilder();

    public static SyncFragment newInstance() {
        return new SyncFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists, so events can arrive while the views are still null,
        // which handleSyncEvent checks for. The listener is removed again in onDetach.
        Sync.addListener(this);
    }

    private void setSyncBtn() {
        // Busy state is read from Sync each time, so the button follows the shared run and not
        // this fragment; while a run is going it is disabled and shows the in-progress label,
        // which blocks a second start.
        boolean isSyncIng = Sync.isBusy();
        btnSync.setText(isSyncIng ? R.string.syncIn : R.string.sync);
        btnSync.setEnabled(!isSyncIng);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sync_fragment, container, false);
        view.findViewById(R.id.imgBack).setOnClickListener(this);
        btnSync = view.findViewById(R.id.button_sync);
        btnSync.setOnClickListener(this);
        tvDataMsg = view.findViewById(R.id.text_data_msg);
        tvDownload = view.findViewById(R.id.text_download);

        tvMsg = view.findViewById(R.id.text_msg);
        // Lets the collected messages scroll when they are taller than the view.
        tvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        tvDownloadMsg = view.findViewById(R.id.text_download_msg);
        tvUpload = view.findViewById(R.id.text_upload);
        tvUploadMsg = view.findViewById(R.id.text_upload_msg);

        pbData = view.findViewById(R.id.probar_data);
        pbDownload = view.findViewById(R.id.probar_download);
        pbUpload = view.findViewById(R.id.probar_upload);
        // Matches the button to a run that may already be going when the dialog opens.
        setSyncBtn();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                dismiss();
                break;
            case R.id.button_sync:
                sync();
                break;
        }
    }

    private void sync() {
        // Drops the messages of the previous run before a new one starts.
        mErrSb.setLength(0);
        // When ensureRegistered returns true, no sync is started.
        if (ConfigCenter.ensureRegistered(getActivity())) return;
        Sync.getInstance().sync(getContext(), false, true, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with addListener in onCreate so that Sync stops calling into a detached fragment.
        Sync.removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no run going, the freshly built views keep their layout defaults.
        if (Sync.isBusy() == false) return;
        // The current status tells which phases are over: any upload status means the data and
        // download phases are done, and any download status or the attachment start means only the
        // data phase is done. Only the labels are restored here, not the progress bars.
        switch (Sync.getStatus()) {
            case uploadFileBegin:
            case uploadFileOne:
            case uploadFileOneFail:
            case uploadFileFinish:
                tvDataMsg.setText(R.string.syncSuccess);
                tvDownloadMsg.setText(R.string.finish);
                break;
            case downloadFileList:
            case downloadFileOne:
            case downloadFileOneFail:
            case downloadFileFinish:
            case downloadFileBegin:
            case annexSyncBegin:
                tvDataMsg.setText(R.string.syncSuccess);
                break;
        }
    }

    /**
     * 同步事务回调
     */
    @Override
    public void handleSyncEvent(final Sync.SyncStatus syncStatus, boolean isDataChange, final String msg) {
        // Events that arrive before onCreateView has bound the views are ignored.
        if (btnSync == null) return;

        switch (syncStatus) {
            case begin:
                // Begin resets every label and bar so that values from an earlier run do not
                // linger.
                setSyncBtn();
                tvMsg.setText("");
                //同步开始
                tvUploadMsg.setText(R.string.wait);
                tvUpload.setText(R.string.annexUpload);
                tvDownloadMsg.setText(R.string.wait);
                tvDownload.setText(R.string.annexDownload);
                pbDownload.setProgress(0);
                pbUpload.setProgress(0);
                pbData.setProgress(0);
                break;

            case dataPost:
                //数据同步上传同步至服务器
                tvDataMsg.setText(R.string.postData);
                // The data bar moves in fixed steps: post and execute each add one step out of
                // three, and dataGet then widens the range to take in the fetched items.
                pbData.setMax(3);
                pbData.incrementProgressBy(1);
                break;
            case dataDo:
                //数据同步任务执行
                tvDataMsg.setText(R.string.doData);
                pbData.incrementProgressBy(1);
                break;

            case dataGet:
                //数据同步 获取最新服务端下的数据
                tvDataMsg.setText(R.string.syncDataing);
                // The range is the item total plus three fixed steps, and progress is the items
                // done plus the two steps already passed; for example, a total of 10 with 4 done
                // gives a maximum of 13 and a progress of 6.
                int max = SyncCounters.getDataTotal();
                max += 3;
                pbData.setMax(max);
                pbData.setProgress(SyncCounters.getDataDone() + 2);
                break;

            case fail:
                //数据同步失败
                String errmsg = getString(R.string.syncFail) + ":" + msg;
                tvDataMsg.setText(errmsg);
                mErrSb.insert(0, errmsg + "\n");
                tvMsg.setText(mErrSb.toString());
                setSyncBtn();
                break;
            case succeedNoDataChange:
            case succeed:
                //数据同步完成
                tvDataMsg.setText(R.string.syncSuccess);
                // Fills the bar whatever its current range is.
                pbData.setProgress(pbData.getMax());
                // The button is refreshed here only when data changed.
                if (isDataChange) {
                    setSyncBtn();
                }
                break;
            case annexSyncBegin:
                setSyncBtn();
                break;
            case annexSyncFail:
                String annexErrmsg = getString(R.string.syncAnnexFail) + ":" + msg;
                mErrSb.insert(0, annexErrmsg + "\n");
                tvMsg.setText(mErrSb.toString());
                setSyncBtn();
                break;
            case annexSyncSucceed:
                String annexSuc = getString(R.string.syncSuccess);
                // When SyncCounters.canSync reports true, the summary adds a line asking the user
                // to sync again.
                if (SyncCounters.canSync()) {
                    annexSuc += "\n" + getString(R.string.hasNoUpload) + " " + getString(R.string.plaseSyncAgain);
                }
                mErrSb.insert(0, annexSuc + "\n");
                tvMsg.setText(mErrSb.toString());
                setSyncBtn();
                break;

            case downloadFileList:
                tvDownloadMsg.setText(R.string.getDownloadList);
                // The download range is set again at each download event because the count is read
                // fresh each time.
                pbDownload.setMax(AnnexSync.getDownloadFileCount());
                break;
            case downloadFileOne:
                // The label shows finished and total counts, for example "2/5" after two of five
                // files.
                tvDownload.setText(getString(R.string.annexDownload) + "  " + AnnexSync.getDownloadFileFinish() + "/" + AnnexSync.getDownloadFileCount());
                pbDownload.setMax(AnnexSync.getDownloadFileCount());
                pbDownload.setProgress(AnnexSync.getDownloadFileFinish());
                tvDownloadMsg.setText(msg);
                break;
            case downloadFileOneFail:
                // Per-file failures are only appended to the buffer; tvMsg shows them the next
                // time a phase failure or the attachment summary rewrites it from the buffer.
                mErrSb.append(msg).append("\n");
                break;
            case downloadFileFinish:
                tvDownload.setText(getString(R.string.annexDownload) + "  " + AnnexSync.getDownloadFileFinish() + "/" + AnnexSync.getDownloadFileCount());
                // The bar is set to full even when some files failed.
                pbDownload.setProgress(pbDownload.getMax());
                tvDownloadMsg.setText(R.string.finish);
                break;
            case downloadFileBegin:
                tvDownloadMsg.setText(R.string.annexDownload);
                pbDownload.setMax(AnnexSync.getDownloadFileCount());
                break;
            case uploadFileOne:
                tvUpload.setText(getString(R.string.annexUpload) + "  " + AnnexSync.getUploadFileFinish() + "/" + AnnexSync.getUploadFileCount());
                pbUpload.setMax(AnnexSync.getUploadFileCount());
                // Range and position are both set here, so the bar stays right if the total
                // changed since uploadFileBegin.
                pbUpload.setProgress(AnnexSync.getUploadFileFinish());
                tvUploadMsg.setText(msg);
                break;
            case uploadFileOneFail:
                mErrSb.append(msg).append("\n");
                break;
            case uploadFileFinish:

                tvUpload.setText(getString(R.string.annexUpload) + "  " + AnnexSync.getUploadFileFinish() + "/" + AnnexSync.getUploadFileCount());
                pbUpload.setProgress(pbUpload.getMax());
                tvUploadMsg.setText(R.string.finish);
                break;
            case uploadFileBegin:
                tvUploadMsg.setText(R.string.annexUpload);
                pbUpload.setMax(AnnexSync.getUploadFileCount());
                break;

        }

    }
}
