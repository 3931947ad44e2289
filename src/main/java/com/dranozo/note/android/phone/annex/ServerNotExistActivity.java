/*
 * Shows attachments through a FileManageSelectFragment, totals their sizes and lets the user
 * delete the marked ones. The fragment reports selection changes to onAnnexSelectChange, which
 * rewrites the size/count line and the cancel button label. Confirming asks first, then runs
 * AnnexSys.clearAnnexesForManage on a single background thread and returns to the UI thread to
 * rebind the list. When the result lists any note annexes, mNeedSync is set and onStop starts a
 * sync. The thread pool is shut down in onDestroy.
 */
package com.dranozo.note.android.phone.annex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.sync.SyncManager;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.entity.RivNodeType;
import com.dranozo.note.sys.AnnexSys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import util.FileUtils;
import util.Logger;

public class ServerNotExistActivity extends SwipeBackActivity implements View.OnClickListener,
        FileManageSelectFragment.AnnexSelectInterface {
    /**
     * Tag under which the fragment is found again after recreation.
     */
    public static final String KEY_CURR_FRAGMENT = "currFragment";
    private FileManageSelectFragment mFragment;
    private TextView mTvCount;
    private TextView mCancelBtn;
    /**
     * A single worker thread, so clear jobs run one after another off the UI thread.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Set only after a clear reports deleted note annexes; onStop reads it to decide whether to
     * start a sync.
     */
    private boolean mNeedSync; //是否需要同步

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_server_no_exist_annex);

        SkinUtil.setBackground(this, findViewById(R.id.ly_main));

        this.mNeedSync = false;

        findViewById(R.id.imgBack).setOnClickListener(this);

        mTvCount = (TextView) findViewById(R.id.tvCount);

        mCancelBtn = (TextView) findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment receives this activity as its selection listener when it is created.
            mFragment = FileManageSelectFragment.newInstance(this);
            ft.o(R.id.main_content, mFragment, KEY_CURR_FRAGMENT);
            ft.g();
        } else {
            mFragment = (FileManageSelectFragment) getSupportFragmentManager().findFragmentByTag(KEY_CURR_FRAGMENT);
            if (mFragment != null) {
                // A restored fragment gets this new activity instance as its listener. If the tag
                // lookup finds nothing, mFragment stays null.
                mFragment.setListener(this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
            SkinUtil.SkinType skin = SkinUtil.getSkin();
            switch (skin) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //线程池关闭
        this.pool.shutdown();

        try {
            // Waits at most one second for a running clear job, then interrupts it with
            // shutdownNow.
            if (!this.pool.awaitTermination(1, TimeUnit.SECONDS)) {
                this.pool.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag after forcing shutdown, so code further up the stack
            // still sees the interruption.
            this.pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to the screen reloads the doc list with a null
        // second argument.
        bindData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.btn_cancel:
                cancel();
                break;
            case R.id.btn_ok:
                confirm();
                break;
        }
    }

    private void bindData() {
        mFragment.bindData(RivNodeType.doc, null);
    }

    private void cancel() {
        // A true result from cancelSelect keeps the screen open; false finishes it.
        boolean canCancel = mFragment.cancelSelect();
        if (!canCancel) {
            finish();
        }
    }

    /**
     * Errors from getSelectAnnexs are logged and end the action; a null or empty selection only
     * shows a toast.
     */
    private void confirm() {
        ArrayList<Annex> outputSelect;
        try {
            outputSelect = mFragment.getSelectAnnexs();
        } catch (Exception e) {
            Logger.error("ServerNotExistActivity", e.getMessage(), e);
            return;
        }

        if (outputSelect == null || outputSelect.size() < 1) {
            Toast.makeText(this, R.string.noSelected, Toast.LENGTH_SHORT).show();
        } else {
            //弹出提示框
            new AlertDialog.Builder(this).h(R.string.clearAnnexMsg)
                    .j(R.string.cancel, (dialog, which) -> dialog.dismiss()).o(R.string.confirm, (dialog, which) -> {
                        // After the confirm listener runs, a second dialog built with
                        // R.string.doing is shown until the background clear returns.
                        dialog.dismiss();

                        //处理界面显示
                        final AlertDialog.Builder pd = new AlertDialog.Builder(this);
                        pd.d(false);
                        pd.h(R.string.doing);
                        final AlertDialog pdShow = pd.a();
                        pdShow.show();

                        this.pool.execute(() -> {
                            // The returned map is read on the UI thread, where its "note" entry
                            // decides whether a sync is needed.
                            Map<String, List<Annex>> delMap = AnnexSys.clearAnnexesForManage(outputSelect,
                                    AnnexUtil.getAnnexDirPath(this));

                            this.runOnUiThread(() -> {
                                //关闭提示框
                                pdShow.dismiss();

                                Toast.makeText(this, R.string.finish, Toast.LENGTH_SHORT).show();

                                //重新绑定数据
                                mFragment.reBindData();
                                // A non-empty "note" list sets mNeedSync, and nothing in this
                                // class sets it back to false.
                                List<Annex> annexList = delMap.get("note");
                                if (annexList.size() > 0) {
                                    this.mNeedSync = true; //需要同步删除
                                }
                            });
                        });
                    }).s();
        }
    }

    /**
     * Recomputes totals from the fragment's full list on each change. For example, annexes of 100,
     * 200 and 300 bytes with the last two marked give a selectSize of 500, a selectCount of 2 and
     * a fullSize of 600, shown as formatSize(500)/2 followed by formatSize(600)/3.
     */
    @Override
    public void onAnnexSelectChange() {
        List<Annex> allAnnexList = mFragment.getAnnexs();
        long fullSize = 0;
        long selectSize = 0;
        int selectCount = 0;
        if (allAnnexList != null) {
            for (Annex annex : allAnnexList) {
                fullSize += annex.getFileSize();

                if (annex.isMark()) {
                    selectSize += annex.getFileSize();
                    selectCount++;
                }
            }
        }

        // The button shows cancel while anything is marked and close when nothing is.
        mCancelBtn.setText(selectCount > 0 ? R.string.cancel : R.string.close);
        // Format is selected size/selected count, four spaces, then total size/total count; a null
        // list shows a total count of 0.
        mTvCount.setText(FileUtils.formatSize(selectSize) + "/" + selectCount + "    "
                + FileUtils.formatSize(fullSize) + "/" + (allAnnexList == null ? 0 : allAnnexList.size()));
    }

    @Override
    public void onStop() {
        // The sync starts here rather than after each deletion, so several clears in one visit
        // lead to a single sync request at stop.
        if (this.mNeedSync) {
            SyncManager.startSync(true, false, false);
        }

        super.onStop();
    }
}
