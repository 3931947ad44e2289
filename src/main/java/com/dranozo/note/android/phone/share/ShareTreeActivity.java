/*
 * Shows the child-note tree of one note and shares it as plain text, as HTML or as a rendered
 * image, or saves that image to the gallery. onCreate loads the note by the id in the intent and
 * adds the tree list fragment; text and HTML sharing read that fragment's data list, and image
 * output captures its recycler view. Image actions wait 300 ms on a main-thread Handler before
 * rendering. Each action first disables its button so a second tap cannot start it again, and most
 * paths end by finishing the screen.
 */
package com.dranozo.note.android.phone.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.share.ShareHelper;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.note.NoteTreeListFragment;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareTreeActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Holds the tree list fragment, either newly added in onCreate or found again by its
     * "treeFragment" tag after re-creation.
     */
    public NoteTreeListFragment treeFragment;
    public String noteId;
    public Note note;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_tree_activity);
        // The id comes from the "noteId" intent extra; NoteSys.getNote resolves it, and a null
        // result closes the screen below.
        noteId = getIntent().getStringExtra("noteId");
        note = NoteSys.getNote(noteId);
        // A missing note closes the screen before any listener or fragment is set up.
        if (note == null) {
            finish();
            return;
        }

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.btn_text).setOnClickListener(this);
        findViewById(R.id.btn_htm).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);
        findViewById(R.id.imgSaveImg).setOnClickListener(this);

        // After re-creation the fragment manager has already restored the fragment, so it is only
        // looked up by the same tag used in replace; replacing again would make a fresh fragment.
        if (savedInstanceState == null) {
            //首次加载，新建并加入子节点列表Fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            treeFragment = NoteTreeListFragment.newInstance(null, noteId, 2);
            ft.replace(R.id.main_content, treeFragment, "treeFragment");
            ft.commit();
        } else {
            treeFragment = (NoteTreeListFragment) getSupportFragmentManager().findFragmentByTag("treeFragment");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the request happens before any button can write an image to the
        // cache or the gallery.
        Tool.requestStoragePermiss(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack://返回
                this.finish();
                break;
            case R.id.btn_img://生成图片
                shareImage();
                break;
            case R.id.btn_text://生成文字
                shareText();
                break;
            case R.id.btn_htm://生成网页
                shareHtml();
                break;
            case R.id.imgSaveImg://保存图片
                saveImage();
                break;
        }
    }

    //region 分享
    public final void shareImage() {
        findViewById(R.id.btn_img).setEnabled(false);
        Toast.makeText(this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();
        //设置文件名(分享文件)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // The name uses the current time down to the second, so two shares in the same second
        // reuse one file path in the cache folder.
        final String filePath = Tool.getCacheDirPath(this) + "/" + sdf.format(new Date()) + ".jpg";//分享文件位置

        //使用控件生成图片
        new Handler().postDelayed(new Runnable() {//延迟生成图片
            @Override
            public void run() {
                Bitmap bit = null;
                FileOutputStream fileOutputStream = null;
                try {
                    // A null bitmap would make compress throw; the catch turns any failure here
                    // into the shareFail toast.
                    bit = renderBitmap(ShareTreeActivity.this);
                    fileOutputStream = new FileOutputStream(filePath);
                    // The bitmap is written as JPEG at quality 76 before the path is handed to
                    // ShareHelper.
                    bit.compress(Bitmap.CompressFormat.JPEG, 76, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    ShareHelper shareHelper = new ShareHelper();
                    shareHelper.shareImage(ShareTreeActivity.this, getNote(ShareTreeActivity.this).getTitle(), filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                    // The button is re-enabled, but the finish call after the try still closes the
                    // screen on failure.
                    findViewById(R.id.btn_img).setEnabled(true);
                } finally {
                    // The finally closes the stream again in case a step threw before the close in
                    // the try; a second close on FileOutputStream has no effect.
                    if (bit != null)
                        bit.recycle();//销毁bitmap，释放资源
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                ShareTreeActivity.this.finish();
            }
        }, 300);
    }

    /**
     * Static pass-through to renderTreeBitmap, used by both image paths.
     */
    public static Bitmap renderBitmap(ShareTreeActivity shareTreeActivity) {
        return shareTreeActivity.renderTreeBitmap();
    }

    public final void saveImage() {
        findViewById(R.id.btn_img).setEnabled(false);
        findViewById(R.id.imgSaveImg).setEnabled(false);
        new Handler().postDelayed(new Runnable() {//延迟生成图片
            @Override
            public void run() {
                ShareHelper shareHelper = new ShareHelper();
                Bitmap bmp = renderBitmap(ShareTreeActivity.this);
                // On a null bitmap this returns without finishing, so the screen stays open with
                // both image buttons still disabled.
                if (bmp == null) {
                    Toast.makeText(ShareTreeActivity.this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stays false if saveBitmapToGallery throws, so the toast then shows saveFail.
                Boolean result = false;
                try {
                    result = shareHelper.saveBitmapToGallery(ShareTreeActivity.this, bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Recycled whether the save succeeded or threw, since the bitmap is not used
                    // after this block.
                    bmp.recycle();
                }
                Toast.makeText(ShareTreeActivity.this, getString(result ? R.string.saveImgToPhoto : R.string.saveFail), Toast.LENGTH_SHORT).show();
                ShareTreeActivity.this.finish();
            }
        }, 300);
    }

    public final void shareHtml() {
        findViewById(R.id.btn_htm).setEnabled(false);
        ShareHelper shareHelper = new ShareHelper();
        // Sharing uses whatever rows the fragment currently holds plus the note title; the screen
        // finishes whether or not ShareHelper reports success.
        if (!shareHelper.shareHtmlNotes(this, treeFragment.getDataList(), note.getTitle()))
            Toast.makeText(this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
        this.finish();
    }

    public final void shareText() {
        findViewById(R.id.btn_text).setEnabled(false);
        ShareHelper shareHelper = new ShareHelper();
        if (!shareHelper.shareTextNotes(this, treeFragment.getDataList(), note.getTitle()))
            Toast.makeText(this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
        this.finish();
    }
    //endregion

    public final Bitmap renderTreeBitmap() {
        ShareHelper shareHelper = new ShareHelper();
        // If dip2px returns 20 for 10, the side margin is 2 × 20 = 40 px and the bottom margin is
        // 8 × 20 = 160 px.
        int leftOrRightMargin = 2 * DisplayUtil.dip2px(this, 10.0F);
        int bottomMargin = 8 * DisplayUtil.dip2px(this, 10.0F);
        //取得recyclerview的快照
        Bitmap listBit = shareHelper.captureRecyclerView(treeFragment.getRecycleView(), leftOrRightMargin, bottomMargin);

        //显示来源
        TextView txtAppInfo = findViewById(R.id.txtFrom);
        // The footer text is set just before capture, so the image shows the app name under the
        // list.
        txtAppInfo.setText(getString(R.string.app_name));
        Bitmap appInfoBit = shareHelper.captureView(findViewById(R.id.txtFrom));

        //合并图片
        Bitmap bmp = shareHelper.concatBitmaps(listBit, appInfoBit, getApplicationContext());
        //销毁bitmap，释放资源
        if (listBit != null) listBit.recycle();
        // Both source bitmaps are recycled after concatenation; the returned bitmap belongs to the
        // caller, and shareImage and saveImage each recycle it.
        if (appInfoBit != null) appInfoBit.recycle();

        return bmp;
    }

    /**
     * Static accessor used from the anonymous Runnable in shareImage.
     */
    public static Note getNote(ShareTreeActivity shareTreeActivity) {
        return shareTreeActivity.note;
    }
}
