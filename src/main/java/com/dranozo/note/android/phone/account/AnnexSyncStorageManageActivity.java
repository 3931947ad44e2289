/*
 * Shows how much of the cloud attachment quota is used and how many attachments the server
 * reported as missing, plus a switch for syncing attachments on use and links to the storage
 * screen, the missing-file screen and the web purchase page. onCreate wires the clicks, saves the
 * progress bar's default tint, fills in the figures through refreshStorageInfo and registers with
 * AnnexSys. onDestroy unregisters it. While registered, a clearAnnexs event triggers another
 * refresh, which posts its view work to the UI thread.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.CloudAnnexManageActivity;
import com.dranozo.note.android.phone.annex.ServerNotExistActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.StorageStats;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.UITool;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.sys.AnnexSys;

import common.FileUtils;

public class AnnexSyncStorageManageActivity extends SwipeBackActivity implements View.OnClickListener,
        AnnexSys.AnnexListener {
    /**
     * Tint the progress bar had before any refresh. It is kept so that a later refresh can drop
     * the red warning tint again.
     */
    private ColorStateList defaultProgressTint;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            //云储存容量管理
            case R.id.ly_cloudStorageManage:
                startActivity(new Intent(this, CloudAnnexManageActivity.class));
                break;
            //已删除云附件
            case R.id.ly_serverNoFile:
                startActivity(new Intent(this, ServerNotExistActivity.class));
                break;
            case R.id.tvAdjust: // 扩容
                UITool.toWebAsUser(this, "https://www.vendor.example/Note3/Account/Buy.aspx");
                break;
            case R.id.switch_annexSyncOnUse:
                // A Switch toggles itself before its click listener runs, so isChecked here is
                // already the new state, and it goes straight into ConfigCenter.
                ConfigCenter.setAnnexSyncOnUse(((Switch) findViewById(v.getId())).isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.annex_sync_storage_manage_activity);

        SkinUtil.setBackground(this, findViewById(R.id.ly_main));
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.ly_cloudStorageManage).setOnClickListener(this);
        findViewById(R.id.tvAdjust).setOnClickListener(this);
        findViewById(R.id.ly_serverNoFile).setOnClickListener(this);

        Switch btn = findViewById(R.id.switch_annexSyncOnUse);
        btn.setChecked(ConfigCenter.isAnnexSyncOnUse());
        btn.setOnClickListener(this);

        // Read before the first refresh, because a refresh may replace the tint with red and the
        // default would then be lost.
        defaultProgressTint = ((ProgressBar) findViewById(R.id.pbStorage)).getProgressTintList();
        refreshStorageInfo();
        // Registered after the first refresh. The matching removeListener in onDestroy stops
        // events from reaching a destroyed activity.
        AnnexSys.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnnexSys.removeListener(this);
    }

    public final void refreshStorageInfo() {
        // All view work is posted through runOnUiThread, so callers such as onAnnexEvent need not
        // be on the main thread.
        runOnUiThread(() -> {
            // 容量信息
            int total = ConfigCenter.getCloudTotalMB();
            long usedSpace = StorageStats.getUsedSize();
            TextView tvStorage = findViewById(R.id.tvStorage);
            tvStorage.setText(FileUtils.formatSize(usedSpace) + "/" + FileUtils.formatMB(total));
            ProgressBar pbStorage = findViewById(R.id.pbStorage);
            pbStorage.setMax(total);
            // Both divisions are on a long, so the value is already truncated to whole MB before
            // Math.round. For example, 1,572,864 bytes gives 1, not 2.
            final int spaceMB = Math.round(usedSpace / 1024 / 1024);
            pbStorage.setProgress(spaceMB);
            // Turns the bar red once usage is within 50 MB of the total, for example 960 MB used
            // of 1,000. Otherwise the tint goes back to the default colour.
            if (spaceMB >= (total - 50)) {
                pbStorage.setProgressTintList(ColorStateList.valueOf(Color.RED));
            } else {
                pbStorage.setProgressTintList(defaultProgressTint);
            }

            TextView txtServerNoExist = findViewById(R.id.txtServerNoExist);
            // Number of attachments whose sync flag is ServerReturnNotExist, shown beside the
            // entry that opens ServerNotExistActivity.
            int noFile = AnnexSys.countByFlag(Annex.SyncFlag.ServerReturnNotExist);
            txtServerNoExist.setText(String.valueOf(noFile));
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the TitleImage skins are redrawn on rotation: the background SkinUtil holds is
        // cleared and set again for the new orientation. Other skins keep their current
        // background.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkin()) {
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
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
            }
        }
    }

    @Override
    public void onAnnexEvent(AnnexSys.AnnexEvent e) {
        // Only clearAnnexs events change the figures here. Every other event type is ignored.
        switch (e.type) {
            case clearAnnexs:
                refreshStorageInfo();
                break;
        }
    }
}
