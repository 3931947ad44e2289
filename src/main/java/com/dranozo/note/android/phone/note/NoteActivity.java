/*
 * Provides the screen that creates, edits, merges and copies notes, and that receives text or
 * images shared from other apps. The title is an EditText and the body is HTML shown in a
 * WebEditView. onCreate wires the views and then fills the editor state in one of two ways. A
 * share intent goes through receiveShare; otherwise initBundle dispatches on the DoType extra to
 * one init method, and each fills mRemark, mParentNote, mTagIds, mEditNote and the level, often
 * and encrypt flags. initWebView then pushes mRemark into the web view. save reads the HTML back
 * through getRemark, builds a Note and hands it to NoteSys according to mDoType. onDestroy and
 * onSaveInstanceState call save(true), which stores pending changes automatically.
 */
package com.dranozo.note.android.phone.note;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexSync;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.baidu.ScanResultFragment;
import com.dranozo.note.android.phone.baidu.ScanService;
import com.dranozo.note.android.phone.paint.ImagePaintDialogFragment;
import com.dranozo.note.android.phone.speech.SpeechRecognizerXf;
import com.dranozo.note.android.phone.tag.TagSelectFragment;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.FlowLayout;
import com.dranozo.note.android.phone.utils.MediaPlayFragment;
import com.dranozo.note.android.phone.utils.MyScrollView;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.android.phone.webedit.WebEditView;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.NoteContentHistory;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.iflytek.cloud.SpeechUtility;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.HttpHelper;
import compat.ColorUtil;
import app.sync.AnnexDao;
import app.note.model.AnnexEntity;
import app.codec.BodyCodec;
import app.share.ShareHelper;
import app.imageviewer.ImageViewerFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the listener interfaces of the tag picker, the speech player, the paint dialog, the
 * scan settings dialog and the history dialog, so those fragments report back here; onCreate
 * reattaches some of these listeners after the activity is recreated.
 */
public class NoteActivity extends SwipeBackActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks,
        TagSelectFragment.OnTagsSelectedListener, MediaPlayFragment.OnSpeechFileDelListener,
        ImagePaintDialogFragment.PaintFinishListener, ScanResultFragment.ScanResultListener,
        HistoryFragment.NoteHistoryFragmentListener {

    /**
     * Upper bound, in characters of HTML, on the body that save accepts; a longer body only
     * produces a tip and nothing is stored.
     */
    private static final int BODY_LENGTH = 500000;
    /**
     * Applies as is to titles that contain Chinese characters; save doubles it to 400 for any
     * other title.
     */
    private static final int TITLE_LENGTH = 200; // 标题长度限制
    /**
     * Anchor inserted into the body just before the paragraph that matched a search;
     * delSearchHighlight strips it again, so it is never read back in SearchOpen mode.
     */
    private static final String SEARCH_MARK = "<b id='searchmark'>SearchMark</b>";
    public static final String KEY_NOTE_ID = "noteId";
    public static final String KEY_DO_TYPE = "doType";
    /**
     * Besides tag ids, this extra carries the search words when the activity is opened with DoType
     * SearchOpen (see initSearchOpen).
     */
    public static final String KEY_TAG_ID = "tagIds";
    /**
     * Carries the parent id for AddChild, the sibling id for AddAbove and AddBelow, and the
     * matched key text for SearchOpen.
     */
    public static final String KEY_PARENT_ID = "parentId"; //作为父目录或兄弟节点Id
    public static final String KEY_ADD_MODE = "addMode";
    /**
     * Fragment tags used with the fragment manager; onCreate looks up the tag-select, paint and
     * scan fragments by these tags to reconnect their listeners after recreation.
     */
    private static final String KEY_IMG_VIEW_FRAG = "imgViewFrag";
    private static final String KEY_tagSelectFragment = "tagSelectFragment";
    private static final String KEY_PAINT_FRAGMENT = "paintFragment";
    private static final String KEY_SCAN_FRAG = "scanSetFrag";
    /**
     * Keys for onSaveInstanceState and onCreate; KEY_REMARK holds the path of a temp file, not the
     * body itself.
     */
    private static final String KEY_ENCRY = "isEncrypt";
    private static final String KEY_OFTEN = "isOften";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_REMARK_IMGURL = "remarkImgUrl";
    /**
     * Request codes that onActivityResult switches on; each must stay distinct from the others.
     */
    private static final int PHOTO_CODE = 1;
    private static final int FILE_SELECT_CODE = 0;
    private static final int SCAN_REQUEST_CODE = 52;
    private static final int SELECT_PARENT_REQUEST_CODE = 15;
    // 权限申请的标识码
    private static final int RECORD_AUDIO_PERM = 223;
    private static final int CAMERA_WRITE_EXTERNAL_STORAGE_PERM = 224;
    private static final int SCAN_WRITE_EXTERNAL_STORAGE_PERM = 225;
    /**
     * Permissions checked together before recording speech.
     */
    private static final String[] RECORD_AUDIO_WRITE_EXTERNAL_STORAGE = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Permissions checked together before taking a photo or starting an OCR scan.
     */
    private static final String[] CAMERA_WRITE_EXTERNAL_STORAGE_CONTACTS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //创建Note 操作类型
    private NoteHelper.DoType mDoType = NoteHelper.DoType.AddChild;
    // 添加对象类型
    private NoteHelper.AddMode mAddMode = NoteHelper.AddMode.Input;
    // 父目录对象
    private Note mParentNote = null;
    // 备注
    private String mRemark = "";
    // tag集合
    private String mTagIds = ""; // 格式为,xxxx,xxxx,xxx,
    // 编辑的目录对象
    private Note mEditNote = null;
    /**
     * Copied from the edited note, merged from several notes, or toggled in the tool menu; save
     * writes it into the new Note.
     */
    private boolean mIsOften = false;
    /**
     * Inherited from the parent when adding, and reset to the parent's value whenever a new parent
     * is chosen; a true value makes save encrypt the body and onDestroy encrypt the attachment
     * files.
     */
    private boolean mIsEncrypt = false;
    /**
     * Importance from 1 to 5; setToolImageLevelOftenEncryColor gives levels 2 to 5 their own
     * colour and any other value the skin's default.
     */
    private short mLevel = 1;
    /**
     * Pixel size of one dp, set in onCreate and used to scale the padding of the colour swatches.
     */
    private int mPx1 = 1; // 1dp对应的px
    private int mBtnDoActivityColor;
    /**
     * Sort number taken from the merged note whose parent is kept; -1 means none was found and
     * save computes a fresh one.
     */
    private double mMergeSortNumber = -1;//合并后的排序号
    /**
     * Separators that getIndexPartSymbol scans for; it checks them in array order, not text order,
     * so for "a.b,c" it returns 3 (the comma) rather than 1.
     */
    private char[] paraSymbol = new char[]{',', '.', ';', '?', '!', '，', '。', '；', '？', '！', '、'};
    // 备注控件变量 主控件mWebView在后面
    private Drawable[] mMicImages; // 语音录制按钮图片
    /**
     * Source of the image being edited: openAnnexClickMenu sets it and draw(null) clears it, so
     * onPaintViewFinish overwrites the existing file when it is non-null and creates a new one
     * otherwise.
     */
    private String mAnnexPath; // 涂鸦选中的图片
    private String mNoteId;
    private PopupWindow mToolMenuWindow = null;
    /**
     * Output Uri of the camera; it is kept in the saved state so setPhoto still finds the picture
     * if the activity was recreated while the camera ran.
     */
    private Uri mRemarkImageUri; // 照相存储图片Uri
    private View mTypeSetNote;
    private View mCharSetNote;
    private int mWebBtnColor;
    private int mWebBtnSelectedColor;
    /**
     * Placeholder HTML that setRemark shows for an empty body; built in initWebView, and getRemark
     * treats it as an empty body.
     */
    private String NULL_REMARK_STR = "";
    /**
     * Set when the body gets focus; the global layout listener in setInputHeight uses it to
     * measure the keyboard once and then clears it.
     */
    private boolean isRemarkEtTouch = false;
    /**
     * Lets setInputHeight record the body's full height on the first layout pass only.
     */
    private boolean isRemarkFristOpen = true;
    /**
     * While true, every layout change of the web view calls setViewFull; hideSoftInputForWebView
     * clears it.
     */
    private boolean isRemarkEtTouchForFull;
    /**
     * Height in pixels of the body area at first layout; isFullScreen compares the current height
     * against it.
     */
    private int mRemarkMaxHeight;
    /**
     * Content history of the edited note, loaded once when the tool menu is first built and shared
     * with its list adapter.
     */
    private List<NoteContentHistory> historyData;
    private HistoryAdapter menuAdapter;
    private ListView menuListView;
    /**
     * Marks that the current content is already stored, so later save(true) calls skip; onResume
     * resets it.
     */
    private boolean mIsSaved = false;
    /**
     * Touch-down position in the web view, compared on touch-up to tell a tap from a drag.
     */
    public float x1 = 0;
    public float y1 = 0;

    /**
     * 在目标文本中折半查找标记的位置
     *
     * @param noteBody
     * @param searchMark
     * @return
     */
    private int GetIndexOfSearchPara2Points(String noteBody, String searchMark) {
        // Searches for the whole mark, then for ever shorter prefixes of length n, n/2, n/4 and so
        // on; for "abcdefgh" it tries "abcdefgh", "abcd", "ab", "a" and returns the first hit or
        // -1.
        int pos = noteBody.indexOf(searchMark.trim());
        if (pos >= 0) return pos;
        // Stops once halving would leave an empty prefix, which would match at index 0.
        if (searchMark.length() / 2 < 1) return -1;
        return GetIndexOfSearchPara2Points(noteBody, searchMark.substring(0, searchMark.length() / 2));
    }

    /**
     * 查找搜索标记重复次数增加法查找
     *
     * @param noteBody
     * @param searchMark
     * @param aplen
     * @return
     */
    private int GetIndexOfSearchParaAdd(String noteBody, String searchMark, int aplen) {
        // Grows the prefix of searchMark one character at a time until it occurs only once in
        // noteBody, and returns that position. With body "ab ab ac" and mark "ac", "a" occurs
        // twice, so the prefix grows to "ac", which occurs once, at index 6.
        if (aplen > searchMark.length()) return -1;

        String ap = searchMark.substring(0, aplen).trim();
        int pos = noteBody.indexOf(ap);
        if (pos >= 0) {
            // Looks for a second occurrence after the end of the first; only a prefix with no
            // second occurrence is accepted.
            int sp = noteBody.indexOf(ap, pos + ap.length());
            if (sp >= 0) {
                return GetIndexOfSearchParaAdd(noteBody, searchMark, aplen + 1);
            } else {
                return pos;
            }
        }
        return -1;

    }

    /**
     * 提交备注中插入成功后操作
     */
    private void afterRemarkSubmit() {
        // Used after text was appended while the body was not focused; parks the caret at the end
        // of the title so focus stays off the web view.
        mEditTitle.requestFocus();  //防止执行setHtml后再执行setSelection时再触发获取焦点事件库产生js错误
        mEditTitle.setSelection(mEditTitle.length());
    }

    /**
     * 追加标题内容
     *
     * @param appendMsg
     */
    private void appendTitle(final String appendMsg) {
        // Receives each recognized speech segment. Segments shorter than two characters after
        // trimming are dropped.
        if (appendMsg == null) return;
        String msg = appendMsg.trim();
        if (msg.length() < 2) {
            return;
        } else if (msg.length() <= 3) {
            if (msg.equals(getString(R.string.save))) {
                save(false);
                return;
            }
        }
        // Existing title is trimmed before the segment is added, so a trailing space typed by the
        // user is lost.
        String title = mEditTitle.getText().toString().trim();
        title += msg;
        mEditTitle.setText(title);
        mEditTitle.setSelection(mEditTitle.length());
    }

    /**
     * 取消搜索
     */
    private void cancelSearch() {
        // Removes the highlight spans and search mark from the body and switches to Edit mode, so
        // getRemark stops stripping them and the tool menu hides its cancel-search entry.
        closeToolMenu();
        showTip(getString(R.string.searchCancel));
        mRemark = delSearchHighlight(mRemark);
        setRemark(mRemark);
        mDoType = NoteHelper.DoType.Edit;
    }

    /**
     * 去除搜索高亮与搜索标记
     *
     * @param remark
     * @return
     */
    private String delSearchHighlight(String remark) {
        // First unwraps each highlight span, keeping its inner text through $1, and then deletes
        // the search mark; for example, <span class="myHighlight">Foo</span> becomes Foo.
        return remark.replaceAll("(?i)<span class=\"myHighlight\">(.*?)</span>", "$1")
                .replaceAll(SEARCH_MARK, "");
    }

    /**
     * 显示修改历史说明
     */
    private void disHistoryDesc() {
        // Shows a one-button dialog that explains the content history list in the tool menu.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.contentHistoryDesc))
                .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 链接地址显示打开提示框
     */
    private void disLinkWin(String linkUrl, String linkName) {
        // Asks before opening a link tapped in the body, showing the link text; the confirm
        // handler opens the URL with ACTION_VIEW.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.openLink) + "\n\n" + linkName)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Parsing or starting the viewer can throw, for example when no app
                        // handles the Uri; the failure is only printed and the dialog is already
                        // gone.
                        try {
                            Uri uri = Uri.parse(linkUrl);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * 返回键响应
     *
     * @return
     */
    private boolean doBackPressed() {
        // Back handling in three stages: the first press closes any open bottom tool panel, a
        // later press asks to save if the note changed, and only then does the activity close. It
        // returns true when the press was consumed here.
        setViewFull();
        if (mRyRemarkOtherTool.getVisibility() == View.VISIBLE) {
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkImgSet.setVisibility(View.GONE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            return true;
        } else if (isNoteChange()) {
            showChangeSaveWin();
            return true;
        } else {
            return false;
        }
    }


    /**
     * 绘制Bitmap
     */
    private void draw(String imgUrl) {
        // Opens the drawing dialog, with imgUrl null for a blank canvas. mAnnexPath is cleared in
        // that case so the finished drawing becomes a new attachment.
        setRemarkImgSetVisable(false);
        // Stops here when the attachment quota is reached; UserLimitDialogs may show its own
        // dialog.
        if (UserLimitDialogs.isAnnexLimitReached(this, getSupportFragmentManager())) return;
        if (imgUrl == null) mAnnexPath = null;
        ImagePaintDialogFragment paintFragment = ImagePaintDialogFragment.newInstance(imgUrl);
        paintFragment.setFinishListener(this);
        paintFragment.show(getSupportFragmentManager(), KEY_PAINT_FRAGMENT);
    }

    /**
     * 获取正文
     *
     * @return
     */
    private String getBodyText() {
        // Caches the plain text of mRemark; callers set mBodyText to null whenever mRemark changes
        // so the next call converts again.
        if (mBodyText == null) {
            mBodyText = BodyCodec.toPlainText(mRemark);
        }
        return mBodyText;
    }

    /**
     * 反减法查找搜索标记所在段落
     *
     * @param noteBody
     * @param searchMark
     * @return
     */
    private int getIndexOfSearchPara(String noteBody, String searchMark) {
        // Finds where the search hit's paragraph starts. It cuts the key text at its first
        // separator and returns the position if that fragment is unique. If the fragment repeats,
        // it grows the prefix from there; if it is absent, it falls back to halving. For "hello,
        // world" the fragment is "hello", and if that appears twice the growing search starts at
        // "hello,".
        int pos;
        int index = getIndexPartSymbol(searchMark);
        // A separator at index 0 gives an empty fragment, so that case also uses the halving
        // search on the full key text.
        if (index > 0) {
            String ap = searchMark.substring(0, index).trim();
            pos = noteBody.indexOf(ap);
            if (pos >= 0) {
                int sp = noteBody.indexOf(ap, pos + ap.length());
                if (sp >= 0) {
                    // ++index makes the first grown prefix include the separator itself.
                    return GetIndexOfSearchParaAdd(noteBody, searchMark, ++index);
                } else {
                    return pos;
                }
            } else {
                // Starts the halving search from half the fragment, since the full fragment is
                // already known to be missing.
                ap = ap.substring(0, ap.length() / 2);
                return GetIndexOfSearchPara2Points(noteBody, ap);
            }
        } else {
            return GetIndexOfSearchPara2Points(noteBody, searchMark);
        }
    }

    /**
     * 获取第一个分割符位置
     *
     * @param ap
     * @return
     */
    private int getIndexPartSymbol(String ap) {
        // Returns the index of the first separator from paraSymbol found anywhere in ap, or -1
        // when none occurs.
        int index = -1;
        for (int i = 0; i < paraSymbol.length; i++) {
            index = ap.indexOf(paraSymbol[i]);
            if (index >= 0) return index;
        }

        return index;
    }

    /**
     * 获取备注
     *
     * @return
     */
    private String getRemark() {
        // Reads the current HTML from the web view and reports an empty body as "". That covers
        // blank HTML, the placeholder and a lone line break. In SearchOpen mode the highlights and
        // mark are removed, so they are never saved or compared.
        if (mWebView == null) return "";
        String remark = mWebView.getHtml().trim();
        if (remark.isEmpty()) return "";
        // The length test is a quick pre-check; only short strings can equal the placeholder or a
        // single break tag.
        if (remark.length() < 100 && (remark.equals(NULL_REMARK_STR) || remark.equalsIgnoreCase("<br>") || remark.equalsIgnoreCase("<br/>")))
            return "";
        if (mDoType == NoteHelper.DoType.SearchOpen) remark = delSearchHighlight(remark);
        return remark;
    }

    /**
     * 返回备忘录临时文件内容
     *
     * @param fileUrl
     * @return
     */
    private String getRemarkTemp(String fileUrl) {
        // Reads the temp file written by onSaveInstanceState. Lines are joined with '\n', so CRLF
        // endings become LF and a final newline is dropped. It returns null when there is no path,
        // no file or a read error, and onCreate then keeps the body set by initBundle.
        if (fileUrl == null) return null;
        File file = new File(fileUrl);
        if (!file.exists()) return null;
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(tempString);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用于保存数据库的标题内容
     *
     * @return
     */
    private String getSaveTitle() {
        // Produces the title to store. A trailing ASCII or full-width comma is dropped. An empty
        // title is derived from the body's plain text.
        String title = mEditTitle.getText().toString().trim();
        if (title.endsWith(",") || title.endsWith("，")) {
            title = title.substring(0, title.length() - 1);
        }
        if (title.isEmpty()) {
            String body = getBodyText();
            if (body.isEmpty()) return "";
            // Cuts the body at the first CRLF, else at the first '。' from index 5, else '.' from
            // index 10, else a space from index 10, else at 50 characters. For "Buy milk. Then
            // eggs and bread" the '.' at 8 is too early and no later '.' exists, so the cut falls
            // at the space at 14, giving "Buy milk. Then".
            title = body;
            int pos = title.indexOf("\r\n");
            if (pos < 0) pos = title.indexOf('。', 5);
            if (pos < 0) pos = title.indexOf('.', 10);
            if (pos < 0) pos = title.indexOf(' ', 10);
            if (pos < 0) {
                if (title.length() > 50) title = title.substring(0, 50);
            } else {
                title = title.substring(0, pos);
            }
        }

        return title.trim();
    }

    /**
     * Tag集合
     *
     * @return
     */
    private List<Tag> getTagList() {
        // Turns the ",a,b," form of mTagIds into Tag objects. Split leaves a leading empty string,
        // which is skipped, and ids that TagSys cannot find are dropped.
        List<Tag> tags = new ArrayList<>();
        String[] tagIds = mTagIds.split(",");
        for (int i = 0; i < tagIds.length; i++) {
            if (tagIds[i].isEmpty()) continue;
            Tag tag = TagSys.findTag(tagIds[i]);
            if (tag != null) tags.add(tag);
        }
        return tags;
    }

    /**
     * 处理扫描结果
     *
     * @param scanResult
     */
    private void handleScanString(String scanResult) {
        // Handles text returned by OCR. When the config asks for the settings dialog,
        // ScanResultFragment takes over and later calls onReturnScanResult. Otherwise the text is
        // parsed at once.
        if (scanResult != null && !scanResult.isEmpty()) {
            ConfigCenter cfgCenter = new ConfigCenter();
            String text = "";
            if (cfgCenter.isDisScanSet()) {
                ScanResultFragment.newInstance(scanResult, this).show(getSupportFragmentManager(), KEY_SCAN_FRAG); // 显示设置窗口
            } else {
                ScanService scanService = new ScanService();
                text = scanService.parseScanResult(scanResult, cfgCenter.getScanParagraphSpace(), true);
                // An empty parse result or an "error:"-prefixed message returns before the scan
                // date is recorded; the settings-dialog branch always records it.
                if (text.isEmpty()) return;
                if (text.startsWith("error:")) {
                    showTip(text);
                    return; // 返回错误
                }
                onReturnScanResult(text); // 分析后返回文本内容
            }
            new ConfigCenter().setScanDate(Calendar.getInstance());
        }
    }

    /**
     * 处理分享的图片,并返回写入备注中的Html
     *
     * @param imgUri
     */
    private String handleShareImage(Uri imgUri) {
        // Copies a shared image into attachment storage, compresses it and returns an img tag
        // pointing at the absolute file path. A random query value makes each src string differ.
        // It returns "" when any step yields null or throws, so other shared content is still
        // kept.
        if (imgUri == null) return "";
        try {
            AnnexUtil annexUtil = new AnnexUtil();
            imgUri = annexUtil.copyFileToAtt(this, imgUri);
            if (imgUri == null) return "";
            annexUtil.compressImage(this, imgUri);
            String imgPath = annexUtil.getFileAbsolutePath(this, imgUri);
            if (imgPath == null) return "";
            return "<img class='img-responsive' onerror='attImgNoFind(this)' alt='' src='"
                    + "file:///" + imgPath
                    + "?t=" + Math.random()
                    + "' tag='attAnnex'/><br/>";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 是否有备注
     *
     * @return
     */
    private boolean hasRemark() {
        // Any HTML longer than 50 characters counts as a body. Shorter HTML counts only if it
        // contains a link, an image or non-empty plain text, so "<br/>" alone gives false.
        if (mRemark.length() > 50) {
            return true;
        } else {
            String remark = mRemark.toLowerCase();
            if (remark.contains("<a ") || remark.contains("<img ") || (getBodyText().length() > 0)) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * 隐藏键盘（用于webview）
     */
    private void hideSoftInputForWebView() {
        // The flag is cleared first so that the layout changes caused by the keyboard closing do
        // not trigger setViewFull.
        isRemarkEtTouchForFull = false;
        Object service = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) service;
        // The window token is null while the web view is not attached to a window; then there is
        // nothing to hide.
        IBinder token = mWebView.getWindowToken();
        if (token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * 添加直接子节点
     *
     * @param bundle
     */
    private void initAdd(Bundle bundle) {
        // A new child inherits encryption from its parent; when the parent id does not resolve to
        // a note, the note is added at root level and unencrypted.
        String parentId = bundle.getString(KEY_PARENT_ID);
        mParentNote = NoteSys.getNote(parentId);
        mIsEncrypt = mParentNote != null && mParentNote.isEncrypt();
    }

    /**
     * 添加兄弟节点（上、下）
     *
     * @param bundle
     */
    private void initAddAboveBelow(Bundle bundle) {
        // mNoteId holds the sibling's id here; save uses it to place the new note above or below
        // that sibling under the same parent.
        mNoteId = bundle.getString(KEY_PARENT_ID); // 兄弟节点Id
        Note brother = NoteSys.getNote(mNoteId);
        String parentId = brother.getParentId();
        mParentNote = NoteSys.getNote(parentId);
        mIsEncrypt = mParentNote != null && mParentNote.isEncrypt();
    }

    /**
     * Initializes the OCR SDK once per activity. The first call fetches an access token from the
     * named license file and starts scan() only when the token arrives. Later calls go straight to
     * scan().
     */
    private void initBaiduTokenLicenseFile() {
        if (mOCR == null) {
            // 只需要执行一次初始化
            mOCR = OCR.getInstance(this);
            mOCR.initAccessToken(new OnResultListener<AccessToken>() {
                @Override
                public void onError(OCRError error) {
                    error.printStackTrace();
                    showTip(getString(R.string.baiduTokenErr));
                }

                @Override
                public void onResult(AccessToken result) {
                    scan();
                }
            }, "aip.license", getApplicationContext());

        } else {
            scan();
        }
    }

    /**
     * 根据传递过来的Bundle参数来初始化界面
     *
     * @param bundle
     * @param savedInstanceState
     */
    private void initBundle(Bundle bundle, Bundle savedInstanceState) {
        // Reads the mode extras; both must hold exact enum constant names because valueOf accepts
        // nothing else.
        if (bundle == null) return;
        mDoType = NoteHelper.DoType.valueOf(bundle.getString(KEY_DO_TYPE));
        mAddMode = NoteHelper.AddMode.valueOf(bundle.getString(KEY_ADD_MODE));
        // On a recreated activity the note data comes from savedInstanceState in onCreate instead,
        // and the saved DoType overwrites the one read above.
        if (savedInstanceState == null) {
            mTagIds = bundle.getString(KEY_TAG_ID);
            switch (mDoType) {
                case SearchOpen:
                    initSearchOpen(bundle);
                    break;
                case AddAbove:
                case AddBelow:
                    initAddAboveBelow(bundle);
                    break;
                case Edit:
                    initEdit(bundle);
                    break;
                case Merge:
                    initMerge(bundle);
                    break;
                case Copy:
                    initCopy(bundle);
                    break;
                case CopyToOne:
                    initCopyToOne(bundle);
                    break;
                case AddChild:
                default:
                    initAdd(bundle);
                    break;
            }
            // Refreshes the tool icon once the chosen init method has set the level, often and
            // encrypt flags.
            setToolImageLevelOftenEncryColor();
        }
    }


    /**
     * 复制选择到本节点
     *
     * @param bundle
     */
    private void initCopy(Bundle bundle) {
        // Loads the source note like initEdit but switches to AddChild. It then clears mEditNote
        // and mNoteId, so save creates a new note under the same parent with the copied title,
        // body, flags and tags.
        mDoType = NoteHelper.DoType.AddChild;
        mNoteId = bundle.getString(KEY_NOTE_ID);
        NoteSys sys = new NoteSys();
        mEditNote = sys.getNoteWithTags(mNoteId); // 取出基本信息
        if (mEditNote == null) {
            finish(); // 关闭当前窗口
            return;
        } // 没有返回编辑内容
        String parentId = mEditNote.getParentId();
        mParentNote = NoteSys.getNote(parentId);
        mEditTitle.setText(mEditNote.getTitle());
        ((TextView) findViewById(R.id.txtTitle)).setText(mEditNote.getTitle());
        mIsEncrypt = mEditNote.isEncrypt();
        if (mIsEncrypt) {
            // The body is decrypted in memory; save encrypts it again when mIsEncrypt is still
            // true.
            mEditNote.setBody(AnnexCrypto.decrypt(mEditNote.getBody()));
        }
        mRemark = mEditNote.getBody();
        if (mEditNote.isEncrypt()) {
            // Attachment files are decrypted for display; onDestroy encrypts them again if the
            // note stays encrypted.
            AnnexUtil.decryptAnnex(this, mEditNote);
        }
        mIsOften = mEditNote.isOften();
        mLevel = mEditNote.getLevel();
        List<Tag> tags = mEditNote.getTagList();
        // Builds the ",id,id," form; tags a and b give ",a,b,".
        StringBuilder tagIds = new StringBuilder(",");
        for (Tag tag : tags) {
            tagIds.append(tag.getTagId());
            tagIds.append(",");
        }
        mTagIds = tagIds.toString();
        mEditTitle.setSelection(mEditTitle.getText().length());
        // Dropping the source note is what turns the later save into an add rather than an edit.
        mEditNote = null; // 复制对象清空
        mNoteId = "";
        hideSoftInput();// 隐藏键盘 
    }

    /**
     * 复制多个节点到新建节点
     *
     * @param bundle
     */
    private void initCopyToOne(Bundle bundle) {
        // Builds one new note from several ids given as a comma-separated list. The parent comes
        // from the first note, and its title is kept only when there is a single id. The body is
        // assembled by NoteHelper including the children. DoType stays CopyToOne, which save
        // treats like AddChild.
        mNoteId = bundle.getString(KEY_NOTE_ID);
        if (mNoteId == null) return;
        String[] noteIds = mNoteId.split(",");
        // Split drops trailing empty strings, so an id list made only of commas such as ",,"
        // yields zero elements and the screen closes.
        if (noteIds.length < 1) {
            finish(); // 关闭当前窗口
            return;
        }
        Note note = NoteSys.getNote(noteIds[0]);
        if (note == null) {
            finish(); // 关闭当前窗口
            return;
        }
        String title = "";
        if (noteIds.length == 1) {
            title = note.getTitle();
        }
        mParentNote = NoteSys.getNote(note.getParentId());
        mRemark = new NoteHelper().getBodyIncludeClilds(this, noteIds);
        mEditTitle.setText(title);
        mEditTitle.setSelection(title.length());
        hideSoftInput();// 隐藏键盘 
    }

    /**
     * 初始化编辑传递过来的参数
     */
    private void initEdit(Bundle bundle) {
        // Loads the note with its tags and copies its fields into the editor state. mEditNote is
        // kept as the baseline for isNoteChange and as the old version passed to editNote. The
        // screen closes when the note no longer exists.
        mNoteId = bundle.getString(KEY_NOTE_ID);
        NoteSys sys = new NoteSys();
        mEditNote = sys.getNoteWithTags(mNoteId); // 取出基本信息
        if (mEditNote == null) {
            finish(); // 关闭当前窗口
            return;
        } // 没有返回编辑内容
        String parentId = mEditNote.getParentId();
        mParentNote = NoteSys.getNote(parentId);
        mEditTitle.setText(mEditNote.getTitle());
        ((TextView) findViewById(R.id.txtTitle)).setText(mEditNote.getTitle());
        mIsEncrypt = mEditNote.isEncrypt();
        if (mIsEncrypt) {
            // The baseline body is replaced by its decrypted form, so isNoteChange compares plain
            // HTML with plain HTML.
            mEditNote.setBody(AnnexCrypto.decrypt(mEditNote.getBody()));
        }
        mRemark = mEditNote.getBody();
        if (mEditNote.isEncrypt()) {
            AnnexUtil.decryptAnnex(this, mEditNote);
        }
        mIsOften = mEditNote.isOften();
        mLevel = mEditNote.getLevel();
        List<Tag> tags = mEditNote.getTagList();
        StringBuilder tagIds = new StringBuilder(",");
        for (Tag tag : tags) {
            tagIds.append(tag.getTagId());
            tagIds.append(",");
        }
        mTagIds = tagIds.toString();
        mEditTitle.setSelection(mEditTitle.getText().length());
        setEditView(); // 设置编辑界面
    }

    /**
     * 初始化合并传递过来的参数
     */
    private void initMerge(Bundle bundle) {
        // Combines several notes into one. Each note becomes an <li> holding its title, with its
        // body in a <p>. The title joins the first two titles, the level takes the highest and
        // often is set if any note has it. Tag ids are unioned into mTagIds.
        mNoteId = bundle.getString(KEY_NOTE_ID);
        if (mNoteId == null) return;
        String[] noteIds = mNoteId.split(",");
        if (noteIds.length < 1) return;
        NoteSys sys = new NoteSys();
        Note note;
        StringBuilder sb = new StringBuilder();
        StringBuilder title = new StringBuilder();
        sb.append("<ul>");
        int count = 0;
        for (String curNoteId : noteIds) {
            if (curNoteId.isEmpty()) continue;
            note = sys.getNoteWithTags(curNoteId);
            if (note == null) continue;
            // Only the first two titles are collected, each followed by a space; notes "A", "B",
            // "C" give "A B ".
            if (count < 2) {
                title.append(note.getTitle() + " ");
                count++;
            }
            if (mLevel < note.getLevel()) mLevel = note.getLevel();
            if (note.isOften()) mIsOften = true;
            sb.append("<li>" + note.getTitle());
            if (note.isEncrypt()) {
                note.setBody(AnnexCrypto.decrypt(note.getBody()));
            }
            if (note.isEncrypt()) {
                AnnexUtil.decryptAnnex(this, note);
            }
            String body = note.getBody();
            if (!body.isEmpty()) {
                sb.append("<p>" + body + "</p></li>");
            } else {
                sb.append("</li>");
            }
            List<Tag> tags = note.getTagList();
            if (tags != null) {
                for (Tag tag : tags) {
                    // A tag id already present, followed by a comma, is not added again.
                    if (mTagIds.contains(tag.getTagId() + ",")) continue;
                    mTagIds += tag.getTagId() + ",";
                }
            }
            // Chooses the parent once, from the first note whose parent id (followed by a comma)
            // is not in the id list, and takes that note's sort number for placing the merged
            // result.
            if (mParentNote == null && !mNoteId.contains(note.getParentId() + ",")) {
                mParentNote = NoteSys.getNote(note.getParentId());
                mMergeSortNumber = note.getSortNumber();
            }
        }
        sb.append("</ul>");
        mRemark = sb.toString();
        // Encryption follows the chosen parent, not the merged notes.
        mIsEncrypt = mParentNote != null && mParentNote.isEncrypt();
        mEditTitle.setText(title.toString());
        mEditTitle.setSelection(title.length());
        hideSoftInput();// 隐藏键盘 
    }

    /**
     * 备注下部分工具条初始化
     */
    private void initRemarkBtn() {
        // Binds every editor toolbar button to onClick and looks up the panel toggles. setViewFull
        // and the visibility setters use these views, so this must run before any of them. Several
        // buttons come in pairs such as btn_center and btn_center1, and onClick maps both to the
        // same action.
        findViewById(R.id.btn_save).setOnClickListener(this);
        mImgRemarkUndo = findViewById(R.id.btn_undo);
        mImgRemarkUndo.setOnClickListener(this);
        mImgRemarkRedo = findViewById(R.id.btn_do);
        mImgRemarkRedo.setOnClickListener(this);
        // Undo and redo start in the inactive colour; the web view's undo listener recolours them.
        mImgRemarkUndo.setColorFilter(mWebBtnColor);
        mImgRemarkRedo.setColorFilter(mWebBtnColor);
        mImgRemarkCharSet = findViewById(R.id.btn_a);
        mImgRemarkTypeSet = findViewById(R.id.img_type);
        mCharSetNote = findViewById(R.id.txt_CharSetReturn);
        mTypeSetNote = findViewById(R.id.txt_typeSetReturn);
        findViewById(R.id.fl_a_set).setOnClickListener(this);
        findViewById(R.id.fl_type_set).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);
        findViewById(R.id.btn_list_dia).setOnClickListener(this);
        findViewById(R.id.btn_list_dia1).setOnClickListener(this);
        findViewById(R.id.btn_list_num).setOnClickListener(this);
        findViewById(R.id.btn_list_num1).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_algin_full).setOnClickListener(this);
        findViewById(R.id.btn_center).setOnClickListener(this);
        findViewById(R.id.btn_center1).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_left1).setOnClickListener(this);
        findViewById(R.id.btn_addleft).setOnClickListener(this);
        findViewById(R.id.btn_addleft1).setOnClickListener(this);
        findViewById(R.id.btn_addright).setOnClickListener(this);
        findViewById(R.id.btn_addright1).setOnClickListener(this);
        findViewById(R.id.btn_hr).setOnClickListener(this);
        findViewById(R.id.btn_hr1).setOnClickListener(this);
        findViewById(R.id.btn_br).setOnClickListener(this);
        findViewById(R.id.btn_enter).setOnClickListener(this);
        findViewById(R.id.btn_time).setOnClickListener(this);
        findViewById(R.id.btn_page).setOnClickListener(this);
        findViewById(R.id.btn_page1).setOnClickListener(this);
        findViewById(R.id.btn_blockquote).setOnClickListener(this);
        findViewById(R.id.ly_selectImg).setOnClickListener(this);
        findViewById(R.id.ly_selectPhoth).setOnClickListener(this);
        findViewById(R.id.ly_scan).setOnClickListener(this);
        findViewById(R.id.ly_selectDraw).setOnClickListener(this);

        findViewById(R.id.btn_b).setOnClickListener(this);
        findViewById(R.id.btn_i).setOnClickListener(this);
        findViewById(R.id.btn_u).setOnClickListener(this);
        findViewById(R.id.btn_s).setOnClickListener(this);
        findViewById(R.id.btn_sup).setOnClickListener(this);
        findViewById(R.id.btn_sub).setOnClickListener(this);
        findViewById(R.id.btn_format_clear).setOnClickListener(this);

        findViewById(R.id.btn_fontcolor2).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor1).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor3).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor4).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor5).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor6).setOnClickListener(this);
        findViewById(R.id.btn_fontbg0).setOnClickListener(this);
        findViewById(R.id.btn_fontbg1).setOnClickListener(this);
        findViewById(R.id.btn_fontbg2).setOnClickListener(this);
        findViewById(R.id.btn_fontbg3).setOnClickListener(this);
        findViewById(R.id.btn_fontbg4).setOnClickListener(this);
        findViewById(R.id.btn_fontbg_clear).setOnClickListener(this);
        findViewById(R.id.tv_fontsize2).setOnClickListener(this);
        findViewById(R.id.tv_fontsize3).setOnClickListener(this);
        findViewById(R.id.tv_fontsize4).setOnClickListener(this);
        findViewById(R.id.tv_fontsize5).setOnClickListener(this);
        findViewById(R.id.tv_fontsize6).setOnClickListener(this);
        findViewById(R.id.tv_fontsize7).setOnClickListener(this);
        findViewById(R.id.tv_h1).setOnClickListener(this);
        findViewById(R.id.tv_h2).setOnClickListener(this);
        findViewById(R.id.tv_h3).setOnClickListener(this);
        findViewById(R.id.tv_h4).setOnClickListener(this);
        findViewById(R.id.tv_h5).setOnClickListener(this);
        findViewById(R.id.tv_nomol).setOnClickListener(this);
    }

    /**
     * 初始化搜索打开时传递过来的参数
     */
    private void initSearchOpen(Bundle bundle) {
        // Opens the note as for editing and wraps each case-insensitive match of the search words
        // in a highlight span. The key text is highlighted the same way so both strings line up.
        // The search mark is then inserted where the key text's paragraph was found, and onResume
        // asks the web view to scroll to it.
        initEdit(bundle);  //与编辑打开相同
        String searchWords = bundle.getString(KEY_TAG_ID);
        String keyWords = bundle.getString(KEY_PARENT_ID);
        mRemark = getSearchHighlight(mRemark, searchWords);
        keyWords = getSearchHighlight(keyWords, searchWords);
        int pos = getIndexOfSearchPara(mRemark, keyWords);
        // Without a match the mark is not inserted and the body shows only the highlights.
        if (pos >= 0 && pos < mRemark.length()) {
            mRemark = mRemark.substring(0, pos) + SEARCH_MARK + mRemark.substring(pos);
        }
    }

    /**
     * 初始化语音界面
     */
    private void initSpeechView() {
        // The button toggles recognition through onOffSpeech.
        mFBtnSpeech = (FloatingActionButton) findViewById(R.id.fab_voice);
        mFBtnSpeech.setOnClickListener(this);

        mMicImages = new Drawable[]{
                ColorUtil.getDrawable(this, R.drawable.voice1),
                ColorUtil.getDrawable(this, R.drawable.voice2),
                ColorUtil.getDrawable(this, R.drawable.voice3),
                ColorUtil.getDrawable(this, R.drawable.voice4),
                ColorUtil.getDrawable(this, R.drawable.voice5),
                ColorUtil.getDrawable(this, R.drawable.voice)
        };
    }

    /**
     * 显示子节点的Tag
     */
    private void initTag() {
        // Rebuilds the tag chips from mTagIds; called at start and after each tag selection.
        mLyTag.removeAllViews();
        List<Tag> tags = getTagList();
        for (Tag tag : tags) {
            MyTagTextView tagTextView = new MyTagTextView(this, tag.getName());
            tagTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mLyTag.addView(tagTextView);
        }
    }

    /**
     * 添加按钮子节点
     */
    private void initTopButton() {
        // Sets up the header icons. In Edit or SearchOpen mode the add-child icon appears, turning
        // into a tree icon when the note has children, and the photo icon becomes share. A new
        // note keeps the camera icon. save(true) calls this again so a freshly saved note switches
        // to the edit icons.
        ImageView imgPhoto = findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(this);
        ImageView imgTool = findViewById(R.id.imgTool);
        imgTool.setOnClickListener(this);
        setToolImageLevelOftenEncryColor(); // 更新一下工具载入相关图形颜色
        if (isEditOrSearchDoType()) {
            ImageView imgChild = findViewById(R.id.imgAddChild);
            imgChild.setVisibility(View.VISIBLE);
            imgChild.setOnClickListener(this);
            if (NoteSys.countChildren(mNoteId) > 0) {
                imgChild.setImageResource(R.drawable.ic_tree);
            }
            imgPhoto.setImageResource(R.drawable.ic_share);
        } else {
            imgPhoto.setImageResource(R.drawable.ic_camera);
        }

    }

    /**
     * 初始化View控件
     */
    private void initView() {
        // Looks up the base views. It runs before initBundle because the init methods write into
        // mEditTitle and the title label.
        mEditTitle = findViewById(R.id.editTitle);
        mScrollMain = findViewById(R.id.scroll_main);
        mRyBottom = findViewById(R.id.ry_bottom);
        mLyTag = findViewById(R.id.flowLayout_tag);
        mLyTag.setOnClickListener(this);
        mWebView = findViewById(R.id.webView);
        View lyParentSet = findViewById(R.id.lyParent);
        lyParentSet.setOnClickListener(this);
        findViewById(R.id.fab_save).setOnClickListener(this);
        findViewById(R.id.fab_voice).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgTag).setOnClickListener(this);
        // A long press on the parent row opens the parent's listing and closes the editor; finish
        // leads to onDestroy, whose save(true) stores any pending change.
        lyParentSet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Root, either no parent or id "0", opens the top folder listing.
                if (mParentNote == null || mParentNote.getNoteId().equalsIgnoreCase("0")) {
                    NoteHelper.openFolderChildsActivity(NoteActivity.this, "0");
                } else {
                    // Folders open as folder lists and ordinary notes as tree lists.
                    if (mParentNote.getNoteType() == Note.NoteType.Folder) {
                        NoteHelper.openFolderChildsActivity(NoteActivity.this, mParentNote.getNoteId());
                    } else {
                        NoteHelper.openTreeList(NoteActivity.this, mParentNote.getNoteId());
                    }
                }
                finish();
                return true;
            }
        });
    }

    /**
     * 初始化备忘录内容的单独WebView
     *
     * @param isCreate 如果是新建则返回true
     */
    private void initWebView(boolean isCreate) {
        // Builds the placeholder with a grey that suits the light or dark skin; getRemark and
        // setRemark depend on this exact string.
        NULL_REMARK_STR = "<span style='color:#" + ((SkinUtil.isLightTheme()) ? "999" : "ccc")
                + ";font-size:15px'>" + getString(R.string.content) + "</span>";
        mWebBtnColor = SkinUtil.getColor("toolColorGray");
        mWebBtnSelectedColor = ColorUtil.getColor(this, R.color.colorAccent);
        mBtnDoActivityColor = SkinUtil.getColor("undoAtcivity");
        mLyBody = findViewById(R.id.ly_body);
        mLyRemarkCharSet = findViewById(R.id.ly_charSet);
        mLyRemarkImgSet = findViewById(R.id.ly_img);
        mLyRemarkTypesetting = findViewById(R.id.ly_typesetting);
        mRyRemarkOtherTool = findViewById(R.id.fy_bottool);
        mLyRemarkTool = findViewById(R.id.ly_remarkTool);
        mWebView.setPadding(0, 10, 0, 10);
        mWebView.setEditorFontSize(17);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setFocusable(true);
        initWebViewListener();
        // Needs mLyRemarkTool, which is assigned a few lines above.
        setInputHeight(); //底部工具条高度监听
        initRemarkBtn();//工具条初始化
        // Loads the body prepared by initBundle, receiveShare or the restored state into the web
        // view.
        setRemark(mRemark);
    }

    /**
     * 初始webview监听器
     */
    private void initWebViewListener() {
        // On a tap that moves less than 50 px on both axes, it waits 800 ms for the keyboard. It
        // then scrolls the page so the tapped point sits above the toolbar. With a tap at raw y
        // 1500, the toolbar top at 1200 and the web view not moved, the page scrolls by 300 + 150
        // = 450 px.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float touchUpX = event.getX();
                        float touchUpY = event.getY();
                        if (Math.abs(y1 - touchUpY) < 50 && Math.abs(x1 - touchUpX) < 50) {//忽略滑动误操作
                            int tmpY = (int) event.getRawY();
                            int[] location = new int[2];
                            mWebView.getLocationOnScreen(location);
                            int tmpVY = location[1];
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLyRemarkTool == null || mWebView == null) return;
                                    int[] location = new int[2];
                                    if (mLyRemarkTool.getVisibility() != View.VISIBLE) return;
                                    mLyRemarkTool.getLocationOnScreen(location);
                                    int toolY = location[1];
                                    int[] location2 = new int[2];
                                    mWebView.getLocationOnScreen(location2);
                                    int wvY = location2[1];
                                    // The correction tmpVY - wvY subtracts however far the web
                                    // view moved during the delay.
                                    int moveY = tmpY - toolY;
                                    if (moveY > 0) mScrollMain.scrollBy(0, moveY - (tmpVY - wvY) + 150);
                                }
                            }, 800);//等待键盘弹出后再测量位置
                        }
                        // Returning false afterwards lets the WebView still receive the touch for
                        // caret placement.
                        mWebView.performClick();
                        break;
                }
                return false;
            }
        });
        mWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    onWebViewOutFocused();
                }
            }
        });

        // Keeps the full-height layout while the body is being edited, as long as the flag is set.
        mWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int olgLeft, int oldTop, int oldRigth, int olddBottom) {
                if (isRemarkEtTouchForFull)
                    setViewFull();
            }
        });

        mWebView.setOnDecorationChangeListener(webTextStateListener);
        mWebView.setOnBodyClickListener(new WebEditView.BodyClickListener() {
            @Override
            public void onBodyClick(final String url, final String outer, final AnnexUtil.AnnexType type) {
                // Runs the dialogs and view changes on the main thread whatever thread the editor
                // calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Images open the attachment viewer, links ask for confirmation, and any
                        // other body click is handled like gaining focus.
                        switch (type) {
                            case Image:
                                openAnnexClickMenu(url, type, outer);
                                break;
                            case Link:
                                disLinkWin(url, outer);
                                break;
                            default:
                                onWebViewFocused();
                                break;
                        }
                    }
                });
            }
        });

        // 撤销、重做状态变化
        mWebView.setOnUndoChangeListener(new WebEditView.UndoChangeListener() {
            @Override
            public void onUndoChange(boolean bu, boolean bd) {
                // bu and bd report whether undo and redo are available; available ones get the
                // active colour.
                mImgRemarkUndo.setColorFilter(bu ? mBtnDoActivityColor : mWebBtnColor);
                mImgRemarkRedo.setColorFilter(bd ? mBtnDoActivityColor : mWebBtnColor);

            }
        });

        // 滚动到搜索标记所在位置
        mWebView.setOnReturnSearchMarkTopListener(top -> {
            // The callback gives the mark's offset in dp inside the page. After 500 ms it scrolls
            // to the web view's top plus that offset in px, so a web view top of 300 px and 100 dp
            // at density 2 scroll to 500.
            if (top <= 0) return;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if (mWebView == null) return;
                        int wtop = mWebView.getTop();
                        int dtop = wtop + DisplayUtil.dip2px(NoteActivity.this, top);
                        mScrollMain.scrollTo(0, dtop);
                    });
                }
            }, 500);
        });

    }


    /**
     * Called when the caret's formatting changes. It highlights the bold, italic, underline,
     * strike, subscript and superscript buttons that apply, then syncs the size and colour panels.
     */
    private WebEditView.WebTextStateListener webTextStateListener = new WebEditView.WebTextStateListener() {
        @Override
        public void onStateChangeListener(String text, List<WebEditView.TextType> types) {
            ((ImageView) NoteActivity.this.findViewById(R.id.btn_b)).setColorFilter(types.contains(WebEditView.TextType.BOLD) ? mWebBtnSelectedColor : Color.BLACK);
            ((ImageView) NoteActivity.this.findViewById(R.id.btn_i)).setColorFilter(types.contains(WebEditView.TextType.ITALIC) ? mWebBtnSelectedColor : Color.BLACK);
            ((ImageView) NoteActivity.this.findViewById(R.id.btn_u)).setColorFilter(types.contains(WebEditView.TextType.UNDERLINE) ? mWebBtnSelectedColor : Color.BLACK);
            ((ImageView) NoteActivity.this.findViewById(R.id.btn_s)).setColorFilter(types.contains(WebEditView.TextType.STRIKETHROUGH) ? mWebBtnSelectedColor : Color.BLACK);
            ((ImageView) NoteActivity.this.findViewById(R.id.btn_sub)).setColorFilter(types.contains(WebEditView.TextType.SUBSCRIPT) ? mWebBtnSelectedColor : Color.BLACK);
            ((ImageView) NoteActivity.this.findViewById(R.id.btn_sup)).setColorFilter(types.contains(WebEditView.TextType.SUPERSCRIPT) ? mWebBtnSelectedColor : Color.BLACK);
            setFontSizeStatu();
            setForeColorStatu();
            setBackColorStatu();
        }
    };

    /**
     * 插入图片
     *
     * @param imgUri
     */
    private void insertImg(Uri imgUri, boolean isMore) { //处理图片
        // Inserts an image into the editor by its path relative to the attachment folder.
        // setSelectFile passes isMore true for every image of a batch except the last. A missing
        // file name or any exception ends with a tip.
        if (imgUri == null) return;
        try {
            String fileName = AnnexUtil.getFileNameFromUri(this, imgUri);
            if (fileName == null) {
                showTip("file error:" + imgUri.toString());
                return;
            }
            // mWebView can be null briefly after onDestroy or before onResume, so it is looked up
            // again.
            if (mWebView == null) mWebView = (WebEditView) findViewById(R.id.webView);
            mWebView.insertImage(AnnexUtil.getRelativePath(fileName), "", isMore);
        } catch (Exception e) {
            showTip("file error:" + e.getMessage());
        }
    }

    /**
     * 是否有物理键盘
     *
     * @return
     */
    private boolean isHardKeyboard() {
        // A device with any physical keyboard reports something other than KEYBOARD_NOKEYS.
        return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * 文章是否有所改变
     *
     * @return
     */
    private boolean isNoteChange() {
        // Edit and SearchOpen compare each field with mEditNote, cheapest first, and the body
        // last. Other modes count any title or meaningful body as a change. The default branch
        // also refreshes mRemark and clears the plain-text cache as a side effect.
        switch (mDoType) {
            case Edit:
            case SearchOpen:
                if (mEditNote.isEncrypt() != mIsEncrypt) return true;
                // 判断置顶
                if (mEditNote.isOften() != mIsOften) return true;
                // 判断级别
                if (mEditNote.getLevel() != mLevel) return true;
                // 判断标题
                if (!mEditNote.getTitle().equals(mEditTitle.getText().toString().trim())) return true;
                // 判断父节点
                String parentId = mEditNote.getParentId();
                // A note without a parent is stored with parent id "0", so both sides use "0" for
                // root.
                if (!parentId.equals(mParentNote == null ? "0" : mParentNote.getNoteId()))
                    return true;
                // 判断Tag
                if (mEditNote.getTagList().size() != getTagList().size()) return true;
                if (!mEditNote.getTagList().containsAll(getTagList())) return true;
                // 判断内容
                if (mEditNote.getBody().equals(getRemark())) {
                    return false;
                } else {
                    return true;
                }
            default:
                String title = mEditTitle.getText().toString().trim();
                if (title.length() > 0) return true;
                mRemark = getRemark();
                mBodyText = null;//强制更新成正文
                return hasRemark();
        }
    }

    /**
     * 添加子节点
     */
    private void onAddChild() {
        // Opens the tree list when the note has children, otherwise a new editor for a first
        // child. Then it closes this editor, leaving pending changes to onDestroy's save(true).
        stopSpeech();
        if (NoteSys.countChildren(mNoteId) > 0) {
            NoteHelper.openTreeList(this, mNoteId);
        } else {
            NoteHelper.openAdd(this, getSupportFragmentManager(), mNoteId, "", NoteHelper.DoType.AddChild, NoteHelper.AddMode.Input);
        }
        finish();
    }

    /**
     * 开启或关闭语音
     */
    private void onOffSpeech() {
        if (mInSpeech) {
            stopSpeech();
        } else {
            startSpeechAndCheckPermiss();
        }
    }

    /**
     * 选择父目录返回
     *
     * @param noteId
     */
    private void onParentSelected(String noteId) {
        // Applies the parent picked in NoteSelectOneActivity. When editing, the note itself and
        // its descendants are rejected, since either would make the note its own ancestor.
        // Accepting a parent also resets encryption to the parent's setting.
        Note parent = NoteSys.getNote(noteId);
        if (isEditOrSearchDoType()) {
            if (mEditNote.equals(parent)) {
                showTip(getString(R.string.parentNotIsChilds));
                return;
            }
            for (Note sNote : NoteSys.listDescendants(mEditNote.getNoteId())) {
                if (noteId.equals(sNote.getNoteId())) {
                    showTip(getString(R.string.parentNotIsChilds));
                    return;
                }
            }
        }
        mParentNote = parent;
        setParentDis();
        mIsEncrypt = mParentNote != null && mParentNote.isEncrypt();//更新相关加密信息
        setToolImageLevelOftenEncryColor();
    }

    /**
     * 备注编辑控件获取焦点后的操作
     */
    private void onWebViewFocused() {
        // Sets the flags that setInputHeight and the layout listener watch, shows the editor
        // toolbar and hides the bottom bar.
        stopSpeech();
        isRemarkEtTouch = true;
        isRemarkEtTouchForFull = true;
        mLyRemarkTool.setVisibility(View.VISIBLE);
        mRyBottom.setVisibility(View.GONE);
        // getRemark returns "" for the placeholder, so this clears the placeholder text before the
        // user types.
        if (getRemark().isEmpty()) mWebView.setHtml("");//清除空内容提示
    }

    /**
     * 备注失去焦点后操作
     */
    private void onWebViewOutFocused() {
        // Hides all editor panels and brings back the bottom bar; an empty body gets its
        // placeholder again.
        mLyRemarkTool.setVisibility(View.GONE);
        mRyRemarkOtherTool.setVisibility(View.GONE);
        mRyBottom.setVisibility(View.VISIBLE);
        setViewFull();
        if (getRemark().isEmpty()) setRemark("");//显示空内容提示
    }

    /**
     * 打开附件点击后菜单或显示
     *
     * @param imgSrc
     * @param type
     * @param tag
     */
    private void openAnnexClickMenu(String imgSrc, AnnexUtil.AnnexType type, String tag) {
        // Remembers the tapped image so the paint dialog can overwrite it later.
        mAnnexPath = imgSrc;
        switch (type) {
            case Image:
                openAnnexImageMenu(imgSrc, tag);
                break;
            default:
                break;
        }
    }

    /**
     * 查看附件图片
     *
     * @param url 图片路径
     * @param tag 附件标记
     */
    private void openAnnexImageMenu(final String url, String tag) {
        // Images tagged "0" open in an external viewer. Any other tag opens the built-in viewer
        // with every attachment name in the body, joined by "#%#". Its callbacks replace or remove
        // the image in the editor.
        if (tag.equals("0")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String name : AnnexUtil.getFilesName(mWebView.getHtml())) {
                sb.append(name);
                sb.append("#%#");//使用特殊字符分隔
            }
            ImageViewerFragment.newInstance(sb.toString(), url,
                    new ImageViewerFragment.ImageEditListener() {
                        @Override
                        public void onImageEdited(Uri imgUri) {
                            mWebView.replaceImage(AnnexUtil.getRelativePath(AnnexUtil.getFileNameFromUri(NoteActivity.this, imgUri)));
                        }

                        @Override
                        public void onImageDel(Uri imgUri) {
                            mWebView.removeImage(AnnexUtil.getRelativePath(AnnexUtil.getFileNameFromUri(NoteActivity.this, imgUri)));
                        }

                        @Override
                        public void onImageOCR(String ocrText) {

                        }
                    }).show(getSupportFragmentManager(), KEY_IMG_VIEW_FRAG);
        }

    }

    /**
     * 打开内容历史明细
     *
     * @param noteContentId
     */
    private void openHistory(String noteContentId) {
        stopSpeech();
        HistoryFragment.newInstance(noteContentId, this).show(getSupportFragmentManager(), "historyFrag");
    }

    /**
     * 打开父目录选择
     */
    private void openParentSelect() {
        // The picker opens at the current parent's parent, so the current parent and its siblings
        // are visible; without one it opens at root "0".
        stopSpeech();
        Intent intent = new Intent(this, NoteSelectOneActivity.class);
        Note curMainFolder = mParentNote == null ? null : NoteSys.getNote(mParentNote.getParentId());
        intent.putExtra("startNoteId", curMainFolder == null ? "0" : curMainFolder.getNoteId());
        // Tells the picker whether it starts inside a folder; root counts as a folder.
        intent.putExtra("isStartFolder", curMainFolder == null || curMainFolder.getNoteType() == Note.NoteType.Folder);
        startActivityForResult(intent, SELECT_PARENT_REQUEST_CODE);
    }

    /**
     * 显示Tag设置相关界面
     */
    private void openTagSelect() {
        stopSpeech();
        TagSelectFragment.newInstance(mTagIds, this).show(getSupportFragmentManager(), KEY_tagSelectFragment);
    }

    /**
     * 打开工具菜单
     */
    private void openToolMenu() {
        // Builds the popup on first use and reuses it. The history list is loaded only then, in
        // Edit or SearchOpen mode; later openings refresh only the word count, times and icon
        // colours. Its height is 40 dp per entry plus 5, so three entries give 125 dp.
        stopSpeech();
        if (mToolMenuWindow == null) {
            mToolMenuWindow = Tool.getPopupWindow(this, R.layout.note_activity_tool_menu_layout);
            View view = mToolMenuWindow.getContentView();
            view.findViewById(R.id.lyMenuOften).setOnClickListener(this);
            view.findViewById(R.id.lyMenuEncry).setOnClickListener(this);
            view.findViewById(R.id.imgLevel1).setOnClickListener(this);
            view.findViewById(R.id.imgLevel2).setOnClickListener(this);
            view.findViewById(R.id.imgLevel3).setOnClickListener(this);
            view.findViewById(R.id.imgLevel4).setOnClickListener(this);
            view.findViewById(R.id.imgLevel5).setOnClickListener(this);
            view.findViewById(R.id.lyMenuReloadAnnex).setOnClickListener(this);
            view.findViewById(R.id.txtDesc).setOnClickListener(this);
            if (isEditOrSearchDoType()) {
                view.findViewById(R.id.lyMenuCancleSearch).setOnClickListener(this);
                historyData = NoteSys.getContentHistories(mEditNote.getNoteId());
                menuListView = ((ListView) view.findViewById(R.id.list_view));
                if (historyData.size() < 1) {
                    view.findViewById(R.id.txtNo).setVisibility(View.VISIBLE);
                    menuListView.setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.txtNo).setVisibility(View.GONE);
                    menuAdapter = new HistoryAdapter(this, R.layout.two_text_item, historyData);
                    menuListView.setAdapter(menuAdapter);
                    ViewGroup.LayoutParams lp = menuListView.getLayoutParams();
                    lp.height = DisplayUtil.dip2px(this, historyData.size() * 40 + 5);
                    menuListView.setLayoutParams(lp);
                    menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            NoteContentHistory his = historyData.get(position);
                            openHistory(his.getHistoryId());
                        }
                    });
                }

            }
        }
        // 显示菜单内容
        View view = mToolMenuWindow.getContentView();

        TextView txt = view.findViewById(R.id.txtCount);
        // The word count comes from the live body each time, and the label hides when it is zero.
        int wordCount = new Tool().wordCount(getRemark());
        if (wordCount > 0) {
            txt.setText(getString(R.string.wordCount) + ": " + wordCount);
        }
        txt.setVisibility(wordCount > 0 ? View.VISIBLE : View.GONE);
        boolean isEdit = isEditOrSearchDoType();
        view.findViewById(R.id.lyEditMenu).setVisibility(isEdit ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lyMenuCancleSearch).setVisibility(mDoType == NoteHelper.DoType.SearchOpen ? View.VISIBLE : View.GONE);
        if (isEdit) {
            view.findViewById(R.id.lyMenuToRecycle).setOnClickListener(this);
            ((TextView) view.findViewById(R.id.txtMenuCreate)).setText(getString(R.string.createTime)
                    + "  " + DateUtils.formatMinuteDateTime(mEditNote.getCreateTime()));
            ((TextView) view.findViewById(R.id.txtMenuModify)).setText(getString(R.string.modifyTime)
                    + "  " + DateUtils.formatMinuteDateTime(mEditNote.getLastEditTime()));
            // The reload-attachments entry is offered only when the note has attachment records.
            List<AnnexEntity> annexList = AnnexDao.loadNotes(mEditNote.getNoteId());
            view.findViewById(R.id.lyMenuReloadAnnex).setVisibility(annexList.size() > 0 ? View.VISIBLE : View.GONE);
        }
        int toolNoColor = SkinUtil.getColor("toolImgColor");
        ((ImageView) view.findViewById(R.id.imgOften)).setColorFilter(mIsOften ? ColorUtil.getColor(this, R.color.colorAccent) : toolNoColor);
        ((ImageView) view.findViewById(R.id.imgEncry)).setColorFilter(mIsEncrypt ? ColorUtil.getColor(this, R.color.colorLock) : toolNoColor);
        // 显示效果
        mToolMenuWindow.showAsDropDown(findViewById(R.id.imgTool), 0, -DisplayUtil.dip2px(this, 6));
    }

    /**
     * 拍照
     */
    private void photo() {
        // Starts the camera with its output in a timestamp-named file in the cache directory.
        // Before Android N a file Uri is passed. From N on, a FileProvider content Uri with read
        // and write grants is passed, because file Uris may not be shared with other apps there.
        // mRemarkImageUri keeps the target for setPhoto.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 以时间命名拍照文件
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String fileUrl = Tool.getCacheDirPath(this) + "/" + sdf.format(new Date()) + ".jpg";
        File file = new File(fileUrl);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mRemarkImageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mRemarkImageUri);
        } else {
            mRemarkImageUri = FileProvider.getUriForFile(this,
                    this.getPackageName() + ".fileProvider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mRemarkImageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, PHOTO_CODE);
    }

    /**
     * 在拍照上做一个权限检查
     */
    @AfterPermissionGranted(CAMERA_WRITE_EXTERNAL_STORAGE_PERM)
    private void photoAndCheckPermiss() {
        // Closes the image panel first and stops at the attachment quota; without camera and
        // storage permission it requests them, and EasyPermissions calls this method again after a
        // grant.
        setRemarkImgSetVisable(false);
        if (UserLimitDialogs.isAnnexLimitReached(this, getSupportFragmentManager())) return;
        String[] perms = CAMERA_WRITE_EXTERNAL_STORAGE_CONTACTS;
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permission, do the thing!
            photo();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.cameraLimitMsg), CAMERA_WRITE_EXTERNAL_STORAGE_PERM, perms);
        }
    }

    /**
     * 播放语音文件
     */
    private void playSpeech() {
        // Plays the note's recording. When the file is gone, the speech flag is cleared in the
        // database and the speech icon is hidden instead.
        stopSpeech();
        String filePath = SpeechRecognizerXf.getRecordFilePath(this, mNoteId);
        File file = new File(filePath);
        if (!file.exists()) { // 文件不存在时清除语音标记
            mEditNote.setHasSpeech(false);
            new NoteSys().setFlag(mEditNote);
            findViewById(R.id.imgSpeech).setVisibility(View.GONE);
        } else {
            MediaPlayFragment.newInstance(filePath, mEditNote.getTitle(), this).showNow(getSupportFragmentManager(), "speechPlay");
        }
    }

    /**
     * 接收分享信息
     */
    private boolean receiveShare(Intent intent) {
        // Returns true for any SEND or SEND_MULTIPLE intent with a type, and onCreate then skips
        // initBundle. Plain text, HTML and images are each loaded; other types still return true
        // with nothing loaded.
        if (intent == null) return false;
        String action = intent.getAction();
        String type = intent.getType();
        if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))
                && type != null) {
            // text/html also starts with "text/", so it is excluded here and handled by the HTML
            // branch below.
            if (type.startsWith("text/") && !type.startsWith("text/html")) { //获取的是文本
                receiveShareText(intent, false);
            } else if (type.startsWith("htm") || type.startsWith("text/html")) {
                receiveShareText(intent, true);
            } else if (type.startsWith("image/") || type.startsWith("*")) {
                receiveShareImage(intent);
            }
            hideSoftInput();// 隐藏键盘 
            return true;
        }
        return false;
    }

    /**
     * 接收分享的图片
     *
     * @param intent
     */
    private void receiveShareImage(Intent intent) {
        // Builds a new note from shared images. The title is the subject, or else the shared text
        // cut to 150 characters plus "...". The shared text, with URLs turned into links, starts
        // the body, followed by the image tags. The quota is checked once for the whole batch.
        mDoType = NoteHelper.DoType.AddChild;
        StringBuilder sb = new StringBuilder();
        String title = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject == null || subject.isEmpty()) {
            // Text of two characters or fewer is not used as a title.
            if (title != null && title.length() > 2) {
                if (title.length() > 150) {
                    subject = title.substring(0, 150) + "...";
                } else {
                    subject = title;
                }
            } else {
                subject = "";
            }
        }
        mEditTitle.setText(subject);
        mEditTitle.setSelection(subject.length());
        if (title != null) {
            title = new Tool().urlToLink(title);
            sb.append(title);
        }
        // One image arrives as a single Uri extra and several as a list; only when the single form
        // is absent is the list read.
        Uri imgUri = intent.getParcelableExtra(Intent.EXTRA_STREAM); // 单个图片
        if (imgUri != null) {
            if (!UserLimitDialogs.isAnnexLimitReached(this, getSupportFragmentManager())) {
                sb.append("<br/>");
                String html = handleShareImage(imgUri);
                sb.append(html);
            }
        } else {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                if (!UserLimitDialogs.isAnnexLimitReached(this, getSupportFragmentManager())) {
                    sb.append("<br/>");
                    for (Uri uri : imageUris) {
                        String html = handleShareImage(uri);
                        sb.append(html);
                    }
                }
            }
        }
        mRemark = sb.toString();
    }

    /**
     * 接收分享文本
     *
     * @param intent
     * @param isHtml
     */
    private void receiveShareText(Intent intent, boolean isHtml) {
        // Builds a new note from shared text or HTML. A subject longer than 300 characters goes
        // into the body instead of the title.
        mDoType = NoteHelper.DoType.AddChild;
        boolean isNoTitle = false;
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (title == null || title.trim().isEmpty()) {
            isNoTitle = true;
        } else {
            if (title.length() > 300) {
                mRemark = title;
                mEditTitle.setSelection(0);
            } else {
                mEditTitle.setText(title);
                mEditTitle.setSelection(title.length());
            }
        }
        if (text == null || text.trim().isEmpty()) return;
        // Without a subject, text under 300 characters becomes the title after URLs are removed;
        // the full text still goes into the body.
        if (isNoTitle && text.length() < 300) {
            // 没有主题时以去除链接后的短文本作为标题
            String titleText = text.replaceAll("((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)", "");
            mEditTitle.setText(titleText);
            mEditTitle.setSelection(titleText.length());
        }
        // HTML replaces the body, which discards a long subject placed there; plain text is
        // appended after it.
        if (isHtml) {
            mRemark = text;
        } else {
            Tool tool = new Tool();
            title = tool.urlToLink(text);
            // CRLF pairs are replaced before lone newlines so each pair yields one break;
            // "a\r\nb\nc" becomes "a<br/>b<br/>c".
            mRemark += title.replace("\r\n", "<br/>").replaceAll("\\n", "<br/>");
        }

    }

    /**
     * 重新下载附件
     */
    private void reloadAnnex() {
        // Asks the attachment sync to fetch the note's files again and tells the user it started.
        closeToolMenu();
        AnnexSync.getInstance().reDownAnnex(this, mEditNote);
        Toast.makeText(this, getString(R.string.reLoadFileMsg), Toast.LENGTH_SHORT).show();
    }

    /**
     * 保存正文
     */
    private void save(boolean isDelay) {
        // Stores the note. isDelay true is the automatic form used by onDestroy,
        // onSaveInstanceState and share: it stays quiet when nothing changed or the note was
        // already saved, and keeps the activity open. isDelay false is the explicit save, which
        // closes the activity on success. Nothing is saved while the web view is not ready or
        // busy.
        if (mWebView == null || !mWebView.getIsReady() || mWebView.isBusy()) {
            showTip(getString(R.string.bodyNoReady));
            return;
        }
        stopSpeech();
        hideSoftInputForWebView();
        mRemark = getRemark();
        // Checked even for automatic saves, so an oversized body is never written.
        if (mRemark.length() > BODY_LENGTH) {
            showTip(getString(R.string.remarkBit));
            return;
        }
        // mWebView was already checked above; the change test runs after mRemark was refreshed
        // from the editor.
        if (isDelay && (mIsSaved || !isNoteChange() || mWebView == null)) return;
        mBodyText = null; //更新为最新内容
        String title = getSaveTitle();
        boolean hasRemark = hasRemark();
        // An empty title with a body gets the current date and time as its title. With neither,
        // the save button hides and the user is asked for a title. After three seconds the timer
        // thread posts message 1 to handler, which shows the button again on the main thread.
        if (title.isEmpty()) {
            if (hasRemark) {
                title = DateUtils.formatMinuteDateTime(Calendar.getInstance());
            } else {
                findViewById(R.id.fab_save).setVisibility(View.GONE);
                mEditTitle.requestFocus();
                showTip(getString(R.string.inputTitle));
                new Timer().schedule(new TimerTask() { //三秒后重新显示保存按钮
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }, 3000);
                return;
            }
        }
        // A title with no Chinese characters may be up to 400 characters long, one with Chinese up
        // to 200.
        int maxTitleLength = Tool.isContainChinese(title) ? TITLE_LENGTH : TITLE_LENGTH * 2;
        if (title.length() > maxTitleLength) {
            showTip(String.format(getString(R.string.titleLength), String.valueOf(maxTitleLength)));
            mEditTitle.requestFocus();
            return;
        }
        // The buttons stay hidden while storing, so a second tap cannot start another save; they
        // are shown again at the end on every path that gets this far.
        findViewById(R.id.fab_save).setVisibility(View.GONE);
        findViewById(R.id.fab_voice).setVisibility(View.GONE);
        Note note = new Note();
        note.setTitle(title);
        note.setIsOften(mIsOften);
        note.setIsEncrypt(mIsEncrypt);
        note.setLevel(mLevel);
        // Only the stored copy is encrypted; mRemark stays plain for the history, the full-text
        // index and the baseline.
        note.setBody(mIsEncrypt ? AnnexCrypto.encrypt(mRemark) : mRemark);
        note.setParentId(mParentNote == null ? "0" : mParentNote.getNoteId());
        note.setTagList(getTagList());
        if (mHasSpeech) note.setHasSpeech(true);
        note.setHasBody(hasRemark);
        boolean isSave = false;
        // Edit and SearchOpen update the old note. Merge stores the combined note and passes the
        // source ids. AddAbove and AddBelow place the note next to the sibling, with mode 1 for
        // above and 2 for below. CopyToOne and AddChild append under the parent. Copy never
        // arrives here because initCopy switched it to AddChild.
        switch (mDoType) {
            case Edit:
            case SearchOpen:
                // Keeps the speech flag of the old note, since mHasSpeech only reflects recordings
                // made in this session.
                if (mEditNote.hasSpeech()) note.setHasSpeech(true);//防止语音图标丢失
                note.setCreateTime(mEditNote.getCreateTime());
                isSave = new NoteSys().editNote(note, mEditNote);
                break;
            case Merge: {
                NoteSys sys = new NoteSys();
                double number = mMergeSortNumber == -1 ? sys.computeSortNumber(mParentNote, null, 0) : mMergeSortNumber;
                note.setSortNumber(number);
                isSave = sys.mergeNote(mNoteId.split(","), note);
                break;
            }
            case AddAbove:
            case AddBelow: {
                NoteSys sys = new NoteSys();
                Note addNoteNear = NoteSys.getNote(mNoteId);
                double number = sys.computeSortNumber(mParentNote, addNoteNear, mDoType == NoteHelper.DoType.AddAbove ? 1 : 2);
                note.setSortNumber(number);
                isSave = sys.addNote(note, true);
                break;
            }
            case CopyToOne:
            case AddChild: {
                NoteSys sys = new NoteSys();
                double number = sys.computeSortNumber(mParentNote, null, 0);
                note.setSortNumber(number);
                isSave = sys.addNote(note, true);
                break;
            }
            default:
                isSave = false;
                break;
        }
        if (isSave) {
            // A recording made in this session is stored under the saved note's id.
            if (mHasSpeech) SpeechRecognizerXf.saveRecord(this, note.getNoteId());
            // Edits record content history and update attachments asynchronously from old and new
            // bodies; new notes refresh the attachment database only when they have a body.
            if (isEditOrSearchDoType()) {
                Note newNote = new Note();
                newNote.setBody(mRemark);
                newNote.setNoteId(note.getNoteId());
                Note curNote = new Note();
                curNote.setBody(mEditNote.getBody());
                curNote.setNoteId(mEditNote.getNoteId());
                NoteHelper.saveContentHistoryAndUpdateAnnexWithCurrNote_async(newNote, curNote, this);
            } else if (hasRemark) {
                UpdateAnnexDbIntentService.startUpdateAnnexDb(this, note.getNoteId(), false);
            }
            // Encrypted notes are indexed by title only; the last argument is true for new notes.
            NoteHelper.setFullTextIndex(note.getNoteId(), note.getTitle(), note.isEncrypt() ? "" : getBodyText(), !isEditOrSearchDoType());
            mIsSaved = true;
            // After the first save the screen edits the stored note, so later automatic saves
            // update it instead of adding a duplicate; SearchOpen is kept so highlight stripping
            // continues.
            mDoType = mDoType == NoteHelper.DoType.SearchOpen ? NoteHelper.DoType.SearchOpen : NoteHelper.DoType.Edit;
            mNoteId = note.getNoteId();
            // The saved note becomes the new baseline, with its plain body, so isNoteChange
            // reports no change until the user edits again.
            mEditNote = note;
            note.setBody(mRemark);
            showTip(getString(R.string.saveNote));
            // Automatic saves stay on screen and switch the header icons to edit mode; the
            // explicit save closes the editor.
            if (isDelay) {
                initTopButton();
            } else {
                finish();
            }
        } else {
            showTip(getString(R.string.saveFail));
        }
        findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
        findViewById(R.id.fab_voice).setVisibility(View.VISIBLE);
    }

    /**
     * 保存备忘录内容临时文件
     *
     * @param filePath
     * @return
     */
    private boolean saveRemarkTemp(String filePath) {
        // Writes the current body to the temp file in the platform default charset. Writing starts
        // at the end of any existing content, and mode "rwd" writes content synchronously to the
        // device. It returns false on any exception, and onSaveInstanceState then stores no path.
        try {
            File file = new File(filePath);
            if (!file.exists()) file.createNewFile();
            RandomAccessFile ra = new RandomAccessFile(file, "rwd");
            ra.seek(file.length());
            ra.write(getRemark().getBytes());
            ra.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 打开扫描程序
     */
    private void scan() {
        // Starts the OCR camera, which writes its picture to the fixed file from getScanSaveFile;
        // onActivityResult then hands that file to onScanResult.
        if (UserLimitDialogs.isScanLimitReached(this, getSupportFragmentManager())) return;

        Intent intent = new Intent(this, CameraActivity.class);
        File file = getScanSaveFile(getApplication());
        intent.putExtra("outputFilePath", file.getAbsolutePath());
        intent.putExtra("contentType", "general");
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    /**
     * 扫描前的说明与权限检查
     */
    @AfterPermissionGranted(SCAN_WRITE_EXTERNAL_STORAGE_PERM)
    private void scanAndCheckPermiss() {
        // On first use an explanation is shown, and pressing its button clears the flag and
        // re-enters this method. Then network is required, then camera and storage permission;
        // EasyPermissions calls the method again after a grant. Finally the OCR SDK is
        // initialized, which starts the scan.
        if (ConfigCenter.isFirstScan()) {
            AlertDialog note = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.scanNote))
                    .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ConfigCenter().setFirstScan(false);
                            dialog.dismiss();
                            scanAndCheckPermiss();
                        }
                    })
                    .show();
        } else if (HttpHelper.isNotConnected(this)) {
            showTip(getString(R.string.noNet));
        } else {
            setRemarkImgSetVisable(false);
            String[] perms = CAMERA_WRITE_EXTERNAL_STORAGE_CONTACTS;
            if (EasyPermissions.hasPermissions(this, perms)) {
                initBaiduTokenLicenseFile();
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.cameraLimitMsg), SCAN_WRITE_EXTERNAL_STORAGE_PERM, perms);
            }
        }
    }

    /**
     * 打开文件选取窗口
     */
    private void selectFile() {
        // Without read permission this call only asks for it, and the picker opens on a later
        // call. With permission, Matisse shows images only, allows up to 9 with in-picker capture,
        // and reports to FILE_SELECT_CODE.
        setRemarkImgSetVisable(false);
        if (UserLimitDialogs.isAnnexLimitReached(this, getSupportFragmentManager())) return;
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.readFileLimitMsg), 321, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .capture(true)
                    .theme(R.style.Matisse_Dracula)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .maxSelectable(9)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .autoHideToolbarOnSingleTap(true)
                    .originalEnable(true)
                    .spanCount(4)
                    .captureStrategy(new CaptureStrategy(true, getPackageName() + ".fileProvider"))
                    .forResult(FILE_SELECT_CODE);
        }
    }


    /**
     * 设置字体背景色状态
     */
    private void setBackColorStatu() {
        // Marks the background swatch whose tag equals the current colour, ignoring case. That one
        // gets the radio icon and 12 dp padding; the other four of the first five children get a
        // plain circle and 18 dp.
        String color = mWebView.getBackColor();
        int p18 = mPx1 * 18;
        int p12 = mPx1 * 12;
        ViewGroup group = (ViewGroup) findViewById(R.id.ly_font_back);
        for (int i = 0; i < 5; i++) {
            ImageView vi = (ImageView) group.getChildAt(i);
            if (vi.getTag().toString().equalsIgnoreCase(color)) {
                vi.setPadding(p12, p12, p12, p12);
                vi.setImageResource(R.drawable.ic_radio_button);
            } else {
                vi.setPadding(p18, p18, p18, p18);
                vi.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    /**
     * 编辑界面变动控制设置
     */
    private void setEditView() {
        // When the note has a recording whose file still exists, the speech icon is shown and made
        // clickable. A missing file clears the flag in the database and returns at once, which
        // also skips the two listeners set up below.
        if (mEditNote.hasSpeech()) {
        	/* 显示语音 */
            String filePath = SpeechRecognizerXf.getRecordFilePath(this, mNoteId);
            File file = new File(filePath);
            if (!file.exists()) { //文件已不存在
                mEditNote.setHasSpeech(false);
                new NoteSys().setFlag(mEditNote);
                return;
            } else {
                View el = findViewById(R.id.imgSpeech);
                el.setVisibility(View.VISIBLE);
                el.setOnClickListener(this);
            }
        }
        // 设置滚动相应事件隐藏
        int scroll = DisplayUtil.dip2px(this, 80);
        mScrollMain.setScrollViewListener(new MyScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView scrollView,
                                        int x, int y, int oldx, int oldy) {
                View el = findViewById(R.id.imgAddChild);
                boolean isHide = el.getVisibility() == View.GONE;
                boolean isScroll = mScrollMain.getScrollY() > scroll;
                // Acts only on a transition: when the icons are already hidden exactly when
                // scrolled past the threshold, nothing changes.
                if (isHide == isScroll) return;
                int vis = isScroll ? View.GONE : View.VISIBLE;
                el.setVisibility(vis);
                findViewById(R.id.imgTag).setVisibility(vis);
                findViewById(R.id.imgPhoto).setVisibility(vis);
                findViewById(R.id.txtTitle).setVisibility(isScroll ? View.VISIBLE : View.INVISIBLE);
                if (mIsOften) findViewById(R.id.imgToolOften).setVisibility(vis); //个性工具条显示图标
                if (mIsEncrypt) findViewById(R.id.imgToolEncry).setVisibility(vis);
                if (mEditNote.hasSpeech()) findViewById(R.id.imgSpeech).setVisibility(vis);
                // The floating buttons follow the scroll only while the editor toolbar is hidden.
                if (mLyRemarkTool.getVisibility() == View.GONE) {
                    findViewById(R.id.fab_voice).setVisibility(vis);      //语音按钮
                    findViewById(R.id.fab_save).setVisibility(vis);
                }
            }
        });
        // Focusing the title brings back the floating buttons that scrolling may have hidden.
        mEditTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    View view = findViewById(R.id.fab_save);
                    if (view.getVisibility() == View.VISIBLE) return;
                    findViewById(R.id.fab_voice).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /*
     * 设置加密
     */
    private void setEncrypt() {
        // Toggles encryption for the next save; the tool icon shows the new state at once.
        closeToolMenu();
        mIsEncrypt = !mIsEncrypt;
        setToolImageLevelOftenEncryColor();
    }

    /**
     * 设置字体大小状态
     */
    private void setFontSizeStatu() {
        // Colours red the size label whose tag equals the editor's current font size, among the
        // first six children, and the rest black.
        String size = mWebView.getFontSize();
        ViewGroup group = (ViewGroup) findViewById(R.id.ly_fontsize);
        for (int i = 0; i < 6; i++) {
            TextView vi = (TextView) group.getChildAt(i);
            if (vi.getTag().toString().equals(size)) {
                vi.setTextColor(Color.RED);
            } else {
                vi.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * 设置字体颜色状态
     */
    private void setForeColorStatu() {
        // Same marking as setBackColorStatu, over the first six children of the text-colour row.
        String color = mWebView.getForeColor();
        int p18 = mPx1 * 18;
        int p12 = mPx1 * 12;
        ViewGroup group = (ViewGroup) findViewById(R.id.ly_font_color);
        for (int i = 0; i < 6; i++) {
            ImageView vi = (ImageView) group.getChildAt(i);
            if (vi.getTag().toString().equalsIgnoreCase(color)) {
                vi.setPadding(p12, p12, p12, p12);
                vi.setImageResource(R.drawable.ic_radio_button);
            } else {
                vi.setPadding(p18, p18, p18, p18);
                vi.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    /*
     * 设置级别
     */
    private void setLevel(int levelId) {
        // Levels come from the five menu icons as 1 to 5; the cast to short matches mLevel and
        // Note.setLevel.
        closeToolMenu();
        mLevel = (short) levelId;
        setToolImageLevelOftenEncryColor();
    }

    /**
     * 设置置顶
     */
    private void setOften() {
        closeToolMenu();
        mIsOften = !mIsOften;
        setToolImageLevelOftenEncryColor();
    }

    /**
     * Shows the parent row, with a folder icon for root or folder parents and a note icon
     * otherwise, and the parent's title or the root label.
     */
    private void setParentDis() {
        // 设置显示父节点
        ImageView imgParent = findViewById(R.id.imgParent);
        TextView txtParent = findViewById(R.id.txtParent);
        Bitmap bmImage = mParentNote == null || mParentNote.getNoteType() == Note.NoteType.Folder
                ? NoteHelper.getFolderBitmap(NoteActivity.this)
                : NoteHelper.getNoteBitmap(NoteActivity.this);
        imgParent.setImageBitmap(bmImage);
        txtParent.setText(getString(R.string.parent) + ":"
                + (mParentNote == null || mParentNote.getNoteId().equals("0")
                ? getString(R.string.root) : mParentNote.getTitle()));
    }

    /**
     * 插入照片
     */
    private void setPhoto() {
        // Copies the camera output into a new jpg attachment and returns quietly if the copy
        // fails. With the body focused, the image goes in at the caret. Otherwise it is appended
        // as its own paragraph with a "../" relative src. The attachment file is compressed
        // afterwards in both cases.
        if (mRemarkImageUri == null) return;
        String annexUrl = AnnexUtil.getNewAnnexPath(NoteActivity.this, "jpg");
        AnnexUtil annexUtil = new AnnexUtil();
        boolean isCopy = annexUtil.copyFile(this, mRemarkImageUri, annexUrl);
        if (!isCopy) return;
        View view = this.getCurrentFocus();
        if (view != null && view.getId() == R.id.webView) //判断属性焦点才是webView
            insertImg(Uri.parse(annexUrl), true);
        else { //直接追加到备注末尾
            if (mWebView == null) return;
            String annexFileName = AnnexUtil.getAnnexFileName(annexUrl);
            mRemark = mWebView.getHtml();
            // A body that is still the placeholder is replaced by a single break; otherwise a
            // break is added after the existing content.
            mRemark = mRemark.equals(NULL_REMARK_STR) ? "<br/>" : mRemark + "<br/>";
            mRemark += "<p><img " +
                    "class='img-responsive' onerror='attImgNoFind(this)' alt=''" +
                    " src='../" + annexFileName + "' " +
                    "tag='attAnnex'" +
                    "/></p><br/>";
            setRemark(mRemark);
            afterRemarkSubmit();
        }
        annexUtil.compressImage(this, Uri.parse(annexUrl));
    }

    /**
     * 设置备注(使用Html)
     *
     * @param remark
     */
    private void setRemark(String remark) {
        // Blank content shows the placeholder, which getRemark later reports as "".
        if (mWebView == null) return;
        remark = remark.trim();
        remark = remark.isEmpty() ? NULL_REMARK_STR : remark;
        mWebView.setHtml(remark);
    }


    /**
     * 设置备注字符设置
     */
    private void setRemarkCharSetVisable() {
        // Toggles the character formatting panel and resets the layout toggle. Opening hides the
        // keyboard and shows the panel in the space the keyboard used. Closing brings the keyboard
        // back and restores the full layout 500 ms later.
        mImgRemarkTypeSet.setImageResource(R.drawable.ic_twotone_notes);
        mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
        mTypeSetNote.setVisibility(View.GONE);
        if (mLyRemarkCharSet.getVisibility() == View.GONE) {
            // The scroll area is pinned to its pixel height only when the body is not at its
            // largest height, so the panel does not squeeze it further.
            if (!isFullScreen()) setViewNotFull();
            mRyRemarkOtherTool.setVisibility(View.VISIBLE);
            mLyRemarkImgSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            mLyRemarkCharSet.setVisibility(View.VISIBLE);
            mImgRemarkCharSet.setImageResource(R.drawable.ic_keyboard);
            mImgRemarkCharSet.setColorFilter(ColorUtil.getColor(this, R.color.colorAccent));
            mCharSetNote.setVisibility(View.VISIBLE);
            hideSoftInputForWebView();
        } else {
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
            mImgRemarkCharSet.setColorFilter(mWebBtnColor);
            mCharSetNote.setVisibility(View.GONE);
            showSoftInputForWebView();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setViewFull();
                }
            }, 500);

        }
    }

    /*
     * 设置备注附件设置是否显示
     * visable: true-显示 false-隐藏
     */
    private void setRemarkImgSetVisable(boolean visable) {
        // Shows or hides the attachment panel; in both cases the keyboard is hidden and both
        // formatting toggles return to their idle icons.
        if (visable) {
            if (!isFullScreen()) setViewNotFull();
            mRyRemarkOtherTool.setVisibility(View.VISIBLE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            mLyRemarkImgSet.setVisibility(View.VISIBLE);
        } else {
            setViewFull();
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkImgSet.setVisibility(View.GONE);
        }
        hideSoftInputForWebView();
        mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
        mImgRemarkCharSet.setColorFilter(mWebBtnColor);
        mCharSetNote.setVisibility(View.GONE);
        mImgRemarkTypeSet.setImageResource(R.drawable.ic_twotone_notes);
        mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
        mTypeSetNote.setVisibility(View.GONE);
    }

    /**
     * 设置备注版式设置
     */
    private void setRemarkTypeVisable() {
        // Same toggle pattern as setRemarkCharSetVisable, for the layout panel; the character
        // toggle is reset first.
        mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
        mImgRemarkCharSet.setColorFilter(mWebBtnColor);
        mCharSetNote.setVisibility(View.GONE);
        if (mLyRemarkTypesetting.getVisibility() == View.GONE) {
            if (!isFullScreen()) setViewNotFull();
            mRyRemarkOtherTool.setVisibility(View.VISIBLE);
            mLyRemarkImgSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.VISIBLE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mTypeSetNote.setVisibility(View.VISIBLE);
            mImgRemarkTypeSet.setImageResource(R.drawable.ic_keyboard);
            mImgRemarkTypeSet.setColorFilter(ColorUtil.getColor(this, R.color.colorAccent));
            hideSoftInputForWebView();
        } else {
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            mImgRemarkTypeSet.setImageResource(R.drawable.ic_twotone_notes);
            mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
            mTypeSetNote.setVisibility(View.GONE);
            showSoftInputForWebView();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setViewFull();
                }
            }, 500);

        }
    }

    /*
     * 打开文件选取返回
     */
    private void setSelectFile(Intent data) {
        // Inserts the images chosen in Matisse. Each is copied into attachment storage first, and
        // a failed copy stops the loop. Images are compressed unless the user picked originals.
        if (data == null) return;
        List<Uri> uris = Matisse.obtainResult(data);
        boolean isOriginal = Matisse.obtainOriginalState(data);
        if (uris == null || uris.size() < 1) return;
        AnnexUtil annexUtil = new AnnexUtil();
        int i = 0;
        for (Uri imgUri : uris) {
            i++;
            // Free users get only the first image; with three picked, the first is inserted and
            // the loop stops at the second with a tip.
            if (ConfigCenter.getUserType().value() <= ConfigCenter.UserType.UserTypeFree.value() && i > 1) {
                showTip(getString(R.string.freeUserAnnexLimit));
                return;
            }
            imgUri = annexUtil.copyFileToAtt(this, imgUri);
            if (imgUri == null) return;
            insertImg(imgUri, i < uris.size());
            if (!isOriginal) new AnnexUtil().compressImage(this, imgUri);
        }
    }

    /**
     * 通过重要、置顶与加密里所获取的值对应为工具上所要显示的图片
     */
    private void setToolImageLevelOftenEncryColor() {
        // Colours the tool icon for level 2 to 5 and uses the skin's tool colour for any other
        // level, then shows the often and encrypt markers that are set.
        ImageView imgtool = findViewById(R.id.imgTool);
        switch (mLevel) {
            case 2:
                imgtool.setColorFilter(ColorUtil.getColor(this, R.color.level2));
                break;
            case 3:
                imgtool.setColorFilter(ColorUtil.getColor(this, R.color.level3));
                break;
            case 4:
                imgtool.setColorFilter(ColorUtil.getColor(this, R.color.level4));
                break;
            case 5:
                imgtool.setColorFilter(ColorUtil.getColor(this, R.color.level5));
                break;
            default:
                imgtool.setColorFilter(SkinUtil.getColor("toolImgColor"));
                break;
        }
        findViewById(R.id.imgToolOften).setVisibility(mIsOften ? View.VISIBLE : View.GONE);
        findViewById(R.id.imgToolEncry).setVisibility(mIsEncrypt ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置为全屏显示，弹出键盘或显示工具条时
     */
    private void setViewFull() {
        // Resets both formatting toggles and hides every bottom panel. The scroll view then gets
        // weight 1 and height 0, so it fills all space the layout leaves.
        mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
        mImgRemarkCharSet.setColorFilter(mWebBtnColor);
        mImgRemarkTypeSet.setImageResource(R.drawable.ic_twotone_notes);
        mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
        mCharSetNote.setVisibility(View.GONE);
        mTypeSetNote.setVisibility(View.GONE);
        mRyRemarkOtherTool.setVisibility(View.GONE);
        mLyRemarkCharSet.setVisibility(View.GONE);
        mLyRemarkImgSet.setVisibility(View.GONE);
        mLyRemarkTypesetting.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mScrollMain.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.weight = 1;
        try {
            mScrollMain.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置为非全屏显示
     */
    private void setViewNotFull() {
        // Pins the scroll view to its current pixel height with weight 0, so a panel opened below
        // does not resize it.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mScrollMain.getLayoutParams();
        layoutParams.height = mScrollMain.getHeight();
        layoutParams.weight = 0;
        try {
            mScrollMain.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享操作
     */
    private void share() {
        // An encrypted note whose body view is hidden only shows a message. Otherwise pending
        // changes are saved first so the shared content matches the editor. The note is then
        // shared by id and the editor closes.
        if (mEditNote == null) return;
        if (mEditNote.isEncrypt() && mWebView.getVisibility() == View.GONE) {
            AlertDialog note = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.lockShareMsg))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        if (isNoteChange()) save(true);
        new ShareHelper().shareSingleNote(this, mNoteId);
        finish();
    }

    /**
     * 显示文章修改提示窗口
     */
    private void showChangeSaveWin() {
        // The decline button sets mIsSaved so onDestroy's automatic save skips and the edits are
        // discarded; the save button runs an explicit save, which closes the editor on success.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remarkChangeMsg))
                .setNegativeButton(getString(R.string.noSubmit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsSaved = true;
                        finish();
                    }
                })
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(false);
                    }
                })
                .show();
    }

    /**
     * 显示键盘（用于webview）
     */
    private void showSoftInputForWebView() {
        // Forces the soft keyboard for the web view, used when a formatting panel closes.
        Object service = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) service;
        imm.showSoftInput(mWebView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 开始语音
     */
    private void startSpeech() {
        // Needs a network connection. It shows the listening icon and starts recognition. Any
        // exception resets the button and shows a tip.
        if (HttpHelper.isNotConnected(this)) {
            showTip(getString(R.string.noNet));
        } else {
            mInSpeech = true;
            mFBtnSpeech.setImageDrawable(mMicImages[3]);
            try {
                // The speech SDK is registered once per process, guarded by the flag in NoteApp,
                // before the recognizer is created.
                if (!NoteApp.speechInitialized) {
                    SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
                    NoteApp.speechInitialized = true;
                }
                // The recognizer is created on first use and reused; onDestroy destroys it.
                if (mySpeechRecognizer == null)
                    mySpeechRecognizer = SpeechRecognizerXf.getInstance(this, mSpeechListener);
                mySpeechRecognizer.restart();
            } catch (Exception e) {
                e.printStackTrace();
                stopSpeech();
                showTip(getString(R.string.speechInitFail));
            }
        }
    }

    /**
     * 语音申请权限检查
     */
    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    private void startSpeechAndCheckPermiss() {
        // Shows a one-time explanation, then checks microphone and storage permission;
        // EasyPermissions calls this method again after a grant.
        if (ConfigCenter.isFirstSpeech()) {
            AlertDialog note = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.speechNote))
                    .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ConfigCenter().setFirstSpeech(false);
                            dialog.dismiss();
                            startSpeechAndCheckPermiss();
                        }
                    })
                    .show();
        } else {
            String[] perms = RECORD_AUDIO_WRITE_EXTERNAL_STORAGE;
            if (EasyPermissions.hasPermissions(this, perms)) {
                startSpeech();
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.speechLimitMsg), RECORD_AUDIO_PERM, perms);
            }
        }
    }

    /**
     * 停止语音识别
     */
    private void stopSpeech() {
        // Marks speech as off first, so a late volume callback shows the idle icon rather than a
        // volume frame.
        mInSpeech = false;
        if (mySpeechRecognizer != null) {
            mySpeechRecognizer.stop();
        }
        mFBtnSpeech.setImageDrawable(mMicImages[5]);
    }

    /**
     * 移入回收站
     */
    private void toRecycle() {
        // Asks before moving the note to the recycle bin, naming how many children go with it; the
        // confirm button moves it and closes the editor whatever the result.
        closeToolMenu();
        int cnum = NoteSys.countChildren(mEditNote.getNoteId());
        String msg = (cnum > 0 ? String.format(getString(R.string.noteDelNote), mEditNote.getTitle(), String.valueOf(cnum))
                : mEditNote.getTitle());
        AlertDialog note = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.noteToRecycleTitle))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NoteSys sys = new NoteSys();
                        boolean isSuc = sys.moveToRecycle(mEditNote);
                        showTip(getString(isSuc ? R.string.toRecycle : R.string.saveFail));
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled results. Picker and camera results return without calling super, and
        // the photo is inserted 500 ms later. Scan and parent results fall through to super.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case FILE_SELECT_CODE:
                setSelectFile(data);
                return;
            case PHOTO_CODE:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPhoto();
                    }
                }, 500);
                return;
            case SCAN_REQUEST_CODE:
                onScanResult();
                break;
            case SELECT_PARENT_REQUEST_CODE:
                // The picker returns the chosen note's id under "noteId".
                onParentSelected(data.getStringExtra("noteId"));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Shares the staged handling of doBackPressed, so the system back key behaves like the
        // back icon.
        if (doBackPressed()) return;  //返回键与点击退回键保持一致
        super.onBackPressed();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Dispatches every button in the header, toolbars, panels and tool menu by view id; most
        // cases call one editor command or one helper.
        int id = v.getId();
        switch (id) {
            case R.id.fab_save:
            case R.id.btn_save:
                save(false);
                break;
            case R.id.btn_undo:
                mWebView.undo();
                break;
            case R.id.btn_do:
                mWebView.redo();
                break;
            case R.id.fl_a_set:  //备注字符设置开关
                setRemarkCharSetVisable();
                break;
            case R.id.fl_type_set: //排版
                setRemarkTypeVisable();
                break;
            case R.id.btn_b:  //文本加粗
                mWebView.setBold();
                break;
            case R.id.btn_i: //文本倾斜
                mWebView.setItalic();
                break;
            case R.id.btn_u: //下划线
                mWebView.setUnderline();
                break;
            case R.id.btn_s: //删除线
                mWebView.setStrikeThrough();
                break;
            case R.id.btn_sub: //下标
                mWebView.setSubscript();
                break;
            case R.id.btn_sup: //上标
                mWebView.setSuperscript();
                break;
            case R.id.btn_right:  //靠右对齐
                mWebView.setAlignRight();
                break;
            case R.id.btn_algin_full: //两端对齐
                mWebView.setAlignFull();
                break;
            case R.id.btn_center: //居中
            case R.id.btn_center1:
                mWebView.setAlignCenter();
                break;
            case R.id.btn_left: //居左
            case R.id.btn_left1:
                mWebView.setAlignLeft();
                break;
            case R.id.btn_addleft: //增加缩进
            case R.id.btn_addleft1:
                mWebView.setIndent();
                break;
            case R.id.btn_addright: //减少缩进
            case R.id.btn_addright1:
                mWebView.setOutdent();
                break;
            case R.id.btn_list_dia: //无序列表
            case R.id.btn_list_dia1:
                mWebView.setBullets();
                break;
            case R.id.btn_list_num://有序列表
            case R.id.btn_list_num1:
                mWebView.setNumbers();
                break;
            case R.id.btn_hr: //分割线
            case R.id.btn_hr1:
                mWebView.insertHr();
                break;
            case R.id.btn_br: //换行符
                mWebView.insertHtml("<br/><br/>");
                break;
            case R.id.btn_enter: //回车
                mWebView.insertNewLine();
                break;
            case R.id.btn_time: //时间
                mWebView.insertHtml(DateUtils.formatDotDate(Calendar.getInstance()));
                break;
            case R.id.btn_page: //页码
            case R.id.btn_page1:
                mWebView.insertHtml(getString(R.string.pageNo));
                break;
            case R.id.btn_blockquote: //文本引用
                mWebView.setBlockquote();
                break;
            case R.id.btn_format_clear: //清除样式
                mWebView.clearFormat();
                break;
            case R.id.tv_fontsize2:  //字体大小
            case R.id.tv_fontsize3:
            case R.id.tv_fontsize4:
            case R.id.tv_fontsize5:
            case R.id.tv_fontsize6:
            case R.id.tv_fontsize7:
                // The size buttons carry the size value as their tag, parsed here as an integer.
                mWebView.setFontSize(Integer.valueOf(v.getTag().toString()));
                break;
            case R.id.btn_fontcolor1: //字体颜色
            case R.id.btn_fontcolor2:
            case R.id.btn_fontcolor3:
            case R.id.btn_fontcolor4:
            case R.id.btn_fontcolor5:
            case R.id.btn_fontcolor6:
                // Colour buttons carry their colour as the tag; setForeColorStatu and
                // setBackColorStatu compare against the same tags.
                mWebView.setTextColor(v.getTag().toString());
                break;
            case R.id.btn_fontbg0: //背景颜色
            case R.id.btn_fontbg1:
            case R.id.btn_fontbg2:
            case R.id.btn_fontbg3:
            case R.id.btn_fontbg4:
                mWebView.setTextBackgroundColor(v.getTag().toString());
                break;
            case R.id.btn_fontbg_clear: //清除背景颜色
                // -1 removes the background colour instead of setting one.
                mWebView.setTextBackgroundColor(-1);
                break;
            case R.id.tv_h1: //标题样式
            case R.id.tv_h2:
            case R.id.tv_h3:
            case R.id.tv_h4:
            case R.id.tv_h5:
            case R.id.tv_nomol:
                mWebView.setHeading(v.getTag().toString());
                break;
            case R.id.btn_img://备注图片设置
                // Opens the attachment panel when hidden and closes it when shown.
                setRemarkImgSetVisable(mLyRemarkImgSet.getVisibility() == View.GONE);
                break;
            case R.id.ly_selectImg://选择文件设置
                selectFile();
                break;
            case R.id.ly_selectPhoth: //拍照
                photoAndCheckPermiss();
                break;
            case R.id.ly_scan: //扫描识别
                scanAndCheckPermiss();
                break;
            case R.id.ly_selectDraw://进入画板绘图
                draw(null);
                break;
            case R.id.imgLevel1: //重要度
                setLevel(1);
                break;
            case R.id.imgLevel2:
                setLevel(2);
                break;
            case R.id.imgLevel3:
                setLevel(3);
                break;
            case R.id.imgLevel4:
                setLevel(4);
                break;
            case R.id.imgLevel5:
                setLevel(5);
                break;
            case R.id.imgBack://返回
                // Unlike the system back key, the back icon skips closing the panels and goes
                // straight to the change check.
                if (isNoteChange()) {
                    showChangeSaveWin();
                } else {
                    finish();
                }
                break;
            case R.id.imgAddChild:   //添加子节点
                onAddChild();
                break;
            case R.id.imgTag: //显示Tag设置界面
            case R.id.flowLayout_tag:
                openTagSelect();
                break;
            case R.id.imgTool: //工具菜单
                openToolMenu();
                break;
            case R.id.lyMenuToRecycle: //添加到回收站
                toRecycle();
                break;
            case R.id.lyMenuEncry: //加密开关
                setEncrypt();
                break;
            case R.id.lyMenuOften: //置顶开关
                setOften();
                break;
            case R.id.lyMenuCancleSearch: //取消搜索
                cancelSearch();
                break;
            case R.id.lyMenuReloadAnnex: //重新下载
                reloadAnnex();
                break;
            case R.id.lyParent: //改变父节点
                openParentSelect();
                break;
            // The same icon shares edited notes and takes a photo for new ones, matching the image
            // chosen in initTopButton.
            case R.id.imgPhoto: //共享
                if (isEditOrSearchDoType()) {
                    share();
                } else {  //新建时为拍照
                    photoAndCheckPermiss();
                }
                break;
            case R.id.imgSpeech: //录音文件回放
                playSpeech();
                break;
            case R.id.fab_voice: //语音
                onOffSpeech();
                break;
            case R.id.txtDesc: //修改说明
                disHistoryDesc();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Image skins set their background again after a rotation so it suits the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkin()) { // 根据屏幕方向设置背景皮肤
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
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in a required order. Views come first, then content from a share or
        // the extras, then any saved state on top. The web view and the remaining widgets follow,
        // and on a fresh start the action named by the add mode runs.
        super.onCreate(savedInstanceState);
        setSwipeModel(SwipeBackActivity.SwipeModel.OnlyLeftSwipe);
        // Must run before any WebView is created, so it comes before setContentView inflates the
        // layout.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.note_activity);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));
        mIsSaved = false;
        mPx1 = DisplayUtil.dip2px(this, 1);
        initView();
        Intent intent = getIntent();
        // A share intent takes precedence; extras are read only for other intents.
        if (intent != null && !receiveShare(intent)) {
            initBundle(intent.getExtras(), savedInstanceState);
        }
        // The restored values override whatever initBundle set from the intent.
        if (savedInstanceState != null) {
            // 恢复保存的状态
            mTagIds = savedInstanceState.getString(KEY_TAG_ID);
            mParentNote = NoteSys.getNote(savedInstanceState.getString(KEY_PARENT_ID));
            mNoteId = savedInstanceState.getString(KEY_NOTE_ID);
            String remarkImgUrl = savedInstanceState.getString(KEY_REMARK_IMGURL);
            mRemarkImageUri = remarkImgUrl == null || remarkImgUrl.isEmpty() ? null : Uri.parse(remarkImgUrl);
            mIsOften = savedInstanceState.getBoolean(KEY_OFTEN);
            mIsEncrypt = savedInstanceState.getBoolean(KEY_ENCRY);
            mLevel = savedInstanceState.getShort(KEY_LEVEL);
            // The temp file content replaces the body only when it could be read.
            String remarkFilename = getRemarkTemp(savedInstanceState.getString(KEY_REMARK));
            if (remarkFilename != null) mRemark = remarkFilename; // 读取临时文件内容
            mDoType = NoteHelper.DoType.valueOf(savedInstanceState.getString(KEY_DO_TYPE));
            // The baseline note is reloaded from the database, since it is not part of the saved
            // state.
            if (isEditOrSearchDoType())
                mEditNote = new NoteSys().getNoteWithTags(mNoteId); // 取出基本信息

            // Restored dialog fragments lose their listener references, so each is pointed back at
            // this activity.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(KEY_tagSelectFragment);
            if (fragment != null) {
                ((TagSelectFragment) fragment).setListener(this);
            }
            fragment = getSupportFragmentManager().findFragmentByTag(KEY_PAINT_FRAGMENT);
            if (fragment != null) {
                ((ImagePaintDialogFragment) fragment).setFinishListener(this);
            }
            fragment = getSupportFragmentManager().findFragmentByTag(KEY_SCAN_FRAG);
            if (fragment != null) {
                ((ScanResultFragment) fragment).setListener(this);
            }
        }
        initTopButton(); // 初始化顶部按钮
        // Runs after the body is final because initWebView loads mRemark into the editor.
        initWebView(savedInstanceState == null); // 初始化Web编辑框

        initSpeechView();
        setParentDis(); // 初始时设置上面父类显示
        initTag(); // 显示Tag
        // Photo, scan and speech start automatically only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            mEditTitle.requestFocus();
            switch (mAddMode) {
                case Photo: // 调用拍照
                    photoAndCheckPermiss();
                    break;
                case Scan: // 调用扫描
                    scanAndCheckPermiss();
                    break;
                case Speech: // 调用语音
                    startSpeechAndCheckPermiss();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Saves pending changes automatically, then releases the recognizer, web view and OCR SDK.
        // save runs while mWebView is still set, because the web view is cleared only afterwards.
        super.onDestroy();
        save(true);
        stopSpeech(); //停止语音
        if (mySpeechRecognizer != null) {  // 销毁语音识别库
            mySpeechRecognizer.destroy();
            mySpeechRecognizer = null;
        }
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
        }
        if (mOCR != null) {
            mOCR.release();
        }
        // Encrypts the attachment files named in the last body read by save, undoing the
        // decryption done when the note was opened.
        if (mIsEncrypt) { // 加密附件图片文件
            AnnexUtil.encryptAnnex(this, mRemark);
        }
    }

    @Override
    public void onHistoryDel(NoteContentHistory his) {
        // Deletes the history entry and refreshes the menu list, which shares historyData with the
        // adapter.
        new NoteHelper().delContentHistory(his, this);
        historyData.remove(his);
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHistoryRestore(NoteContentHistory his) {
        // Only loads the old body into the editor; it is stored on the next save.
        setRemark(his.getBody());
        closeToolMenu();
    }

    @Override
    public void onPaintViewFinish(Bitmap bitmap) {
        // Saves the drawing either over the tapped image's file or as a new jpg attachment. The
        // existing image is refreshed or the new one inserted accordingly. mAnnexPath is then
        // cleared.
        if (bitmap == null) return;
        boolean isEdit = mAnnexPath != null; //表示编辑原图
        Uri imgUri = AnnexUtil.saveImage(this, bitmap, isEdit ? Uri.parse(mAnnexPath).getPath() : AnnexUtil.getNewAnnexPath(this, "jpg"));
        if (imgUri == null) return;
        if (isEdit) {
            mWebView.replaceImage(mAnnexPath);
        } else {
            insertImg(imgUri, false);
        }
        mAnnexPath = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the web view, which stops its JavaScript timers while hidden.
        if (mWebView != null)
            mWebView.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only permanently denied permissions lead to the settings dialog. Its text names camera
        // or microphone, and other request codes fall back to the app name.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            int res = R.string.app_name;
            switch (requestCode) {
                case CAMERA_WRITE_EXTERNAL_STORAGE_PERM:
                    res = R.string.cameraLimitMsg;
                    break;
                case RECORD_AUDIO_PERM:
                    res = R.string.speechLimitMsg;
                    break;
            }
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.toAccredit)
                    .setRationale(getString(res) + getString(R.string.toLimitSet))
                    .build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and re-runs annotated methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to the permission helper
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // Resumes the web view, or looks it up if it is not set.
        if (mWebView != null) {
            mWebView.onResume();
        } else {
            mWebView = findViewById(R.id.webView);
        }

        // Lets automatic saves run again after an earlier one marked the content as saved.
        mIsSaved = false; // 重置保存标志
        super.onResume();
        if (isEditOrSearchDoType()) {
            hideSoftInput();
        }
        // Scrolls to the search mark each time the screen resumes in SearchOpen mode.
        if (mDoType == NoteHelper.DoType.SearchOpen)
            mWebView.scrollToSearchMark();
    }

    @Override
    public void onReturnScanResult(String scanText) {
        // Inserts recognized text at the caret when the body has focus. Otherwise it appends the
        // text after the existing body, or replaces the placeholder, followed by a break.
        if (scanText == null || scanText.isEmpty()) return;
        View view = this.getCurrentFocus();
        if (view != null && view.getId() == R.id.webView) //判断属性焦点才是webView
            mWebView.insertHtml(scanText);
        else { //直接追加到备注末尾
            if (mWebView == null) return;
            mRemark = mWebView.getHtml();
            mRemark = mRemark.equals(NULL_REMARK_STR) ? "" : mRemark + "<br/>";
            mRemark += scanText + "<br/>";
            setRemark(mRemark);
            afterRemarkSubmit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves automatically and stores the editor state. The body goes to a temp file with only
        // its path in the bundle, and the path is stored only if writing succeeded.
        super.onSaveInstanceState(outState);
        save(true);
        outState.putString(KEY_NOTE_ID, mNoteId);
        outState.putString(KEY_DO_TYPE, mDoType.name());  // 编辑数据
        outState.putString(KEY_TAG_ID, mTagIds);
        outState.putString(KEY_PARENT_ID, (mParentNote == null ? "" : mParentNote.getNoteId()));
        outState.putString(KEY_REMARK_IMGURL, (mRemarkImageUri == null ? "" : mRemarkImageUri.toString()));
        outState.putBoolean(KEY_OFTEN, mIsOften);
        outState.putBoolean(KEY_ENCRY, mIsEncrypt);
        outState.putShort(KEY_LEVEL, mLevel);
        String fileName = getRemarkTempFilePath(); // 备忘录内容保存到临时文件
        if (saveRemarkTemp(fileName)) {
            outState.putString(KEY_REMARK, fileName);
        }

    }

    @Override
    public void onSpeechFileDel(String fileUrl) {
        // Called when the player deletes the recording; the flag is cleared in the database and
        // the icon hidden.
        mEditNote.setHasSpeech(false);  // 修改没有语音
        new NoteSys().setFlag(mEditNote);
        findViewById(R.id.imgSpeech).setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopSpeech();
    }

    @Override
    public void onTagsSelected(String ids) {
        // ids arrive in the ",id,id," form used by mTagIds.
        mTagIds = ids;
        initTag();
    }

    /**
     * 关闭工具菜单
     */
    private void closeToolMenu() {
        // The popup persists between openings, so it is dismissed rather than rebuilt.
        if (mToolMenuWindow != null) {
            mToolMenuWindow.dismiss();
        }
    }

    /**
     * 备忘录内容临时文件路径
     */
    private String getRemarkTempFilePath() {
        // Uses a new file name for every call, based on the current time in milliseconds.
        return Tool.getCacheDirPath(this) + "/remarkTemp" + Calendar.getInstance().getTimeInMillis() + ".rmp";
    }

    /**
     * 扫描图片保存文件
     */
    private File getScanSaveFile(Context context) {
        // Fixed name shared by scan, which tells the camera where to write, and onScanResult,
        // which reads it back.
        return new File(context.getFilesDir(), "sacn.jpg");
    }

    /**
     * 高亮显示搜索词
     */
    private String getSearchHighlight(String text, String searchWords) {
        // searchWords is used as a case-insensitive regular expression and each match is wrapped
        // through $0; "foo" in "Foo bar" gives <span class="myHighlight">Foo</span> bar.
        return text.replaceAll("(?i)" + searchWords, "<span class=\"myHighlight\">$0</span>");
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInput() {
        // Sets the window's input mode instead of hiding the keyboard directly, so it also applies
        // when the window next gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private boolean isEditOrSearchDoType() {
        return mDoType == NoteHelper.DoType.Edit || mDoType == NoteHelper.DoType.SearchOpen;
    }

    /**
     * 备注区域是否为最大高度
     */
    private boolean isFullScreen() {
        // The body counts as full height within 10 px of the height recorded at first layout.
        return Math.abs(mRemarkMaxHeight - mLyBody.getHeight()) < 10;
    }

    /**
     * 提示信息
     */
    private void showTip(final String str) {
        Toast.makeText(NoteActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * 语音识别回调
     */
    private SpeechRecognizerXf.SpeechListener mSpeechListener = new SpeechRecognizerXf.SpeechListener() {

        @Override
        public void onBeginOfSpeech() {
            mFBtnSpeech.setImageDrawable(mMicImages[3]);
        }

        @Override
        public void onEndOfSpeech() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopSpeech();
                }
            });
        }

        @Override
        public void onErrorOfSpeech(final SpeechRecognizerXf.SpeechErrorInfo msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopSpeech();
                    switch (msg.errorType) {
                        case NotSpeakOrLimit:
                            showTip(getString(R.string.speechNoteSpeakOrLimit));
                            break;
                        case NotNetworking:
                            showTip(getString(R.string.speechInitFail) + ":" + getString(R.string.not_connect));
                            break;
                        default:
                            showTip(getString(R.string.speechInitFail) + ":" + msg.message);
                            break;
                    }
                }
            });
        }

        @Override
        public void onInitOfSpeech(final boolean isSuc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isSuc) {
                        showTip(getString(R.string.speechInitFail));
                        stopSpeech();
                    }
                }
            });
        }

        @Override
        public void onResultOfSpeech(final SpeechRecognizerXf.SpeechResult result) {
            if (result == null) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHasSpeech = true;
                    // Recognized speech is appended to the title, not the body; mHasSpeech makes
                    // save store the recording.
                    appendTitle(result.segmentText);
                }
            });
        }

        @Override
        public void onVolumeChanged(final int vol) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mInSpeech) {
                        mFBtnSpeech.setImageDrawable(mMicImages[5]);
                    } else {
                        // The volume level is used directly as an index into mMicImages, so valid
                        // values run from 0 to 5.
                        mFBtnSpeech.setImageDrawable(mMicImages[vol]);
                    }
                }
            });
        }
    };

    private MyScrollView mScrollMain;

    /**
     * Set by the first speech result; save then marks the note as having a recording and stores
     * it.
     */
    private boolean mHasSpeech = false;  // 是否有语音
    private boolean mInSpeech = false; // 是否在语音中
    private SpeechRecognizerXf mySpeechRecognizer;
    private OCR mOCR = null;

    private ImageView mImgRemarkUndo;  //文本操作撤销
    private ImageView mImgRemarkRedo; //文本重做
    private ImageView mImgRemarkCharSet; //a 字符设置
    private WebEditView mWebView; //edit_remark
    private ImageView mImgRemarkTypeSet; //排版
    private LinearLayout mLyRemarkCharSet; //备注字符设置
    private LinearLayout mLyRemarkImgSet;//备注图片设置
    private RelativeLayout mRyRemarkOtherTool; //备注底部工具条
    private LinearLayout mLyRemarkTypesetting; //备注排版设置
    private LinearLayout mLyRemarkTool; //备注上部工具条
    private LinearLayout mLyBody;

    private EditText mEditTitle; // 标题
    private FlowLayout mLyTag; // 当前Tag
    private FloatingActionButton mFBtnSpeech; // 语音按钮
    private String mBodyText = null;
    /**
     * Message 1 comes from the timer in save and shows the save button again on the main thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
            }
            super.handleMessage(msg);
        }
    };
    private View mRyBottom;

    /**
     * 扫描成功返回处理
     */
    private void onScanResult() {
        // Sends the scanned picture to OCR and passes the text to handleScanString.
        ScanService scanService = new ScanService();
        scanService.recAccurateBasic(this, getScanSaveFile(getApplicationContext()).getAbsolutePath(), new ScanService.ServiceListener() {
            @Override
            public void onResult(String result) {
                handleScanString(result);
            }
        });
    }

    /**
     * 监听布局以设置底部工具区高度与键盘一致
     */
    private void setInputHeight() {
        // Measures the keyboard the first time the body is focused. The space between the toolbar
        // bottom and the screen bottom, if over 100 px, becomes the panel height, so panels open
        // in the keyboard's place. With a screen of 2000 px and the toolbar ending at 1200, panels
        // get 800 px. The listener then removes itself.
        mLyRemarkTool.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isRemarkEtTouch) {  //键盘完全切换时的工具处理
                            Rect localRect = new Rect();
                            mLyRemarkTool.getGlobalVisibleRect(localRect);
                            int h = getResources().getDisplayMetrics().heightPixels - localRect.bottom;
                            if (h > 100) {
                                isRemarkEtTouch = false;
                                mLyRemarkTool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                ViewGroup.LayoutParams params = mRyRemarkOtherTool.getLayoutParams();
                                params.height = h;
                                mRyRemarkOtherTool.requestLayout();
                            } else if (isHardKeyboard()) { //有物理键盘 其高度为0，则强制指定键盘高度为270dp
                                isRemarkEtTouch = false;
                                mLyRemarkTool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                ViewGroup.LayoutParams params = mRyRemarkOtherTool.getLayoutParams();
                                params.height = DisplayUtil.dip2px(NoteActivity.this, 270);
                                mRyRemarkOtherTool.requestLayout();
                            }
                        }
                        // Records the body's height on the first layout pass, before any keyboard
                        // or panel shrinks it.
                        if (isRemarkFristOpen) {
                            isRemarkFristOpen = false;
                            Rect localRect = new Rect();
                            mLyBody.getGlobalVisibleRect(localRect);
                            mRemarkMaxHeight = localRect.height();
                        }
                    }
                }
        );
    }

    /**
     * Chip that inflates the tag item layout and shows one tag name; initTag adds one per tag.
     */
    public class MyTagTextView extends LinearLayout {
        public MyTagTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MyTagTextView(Context context, String name) {
            super(context);
            View.inflate(context, R.layout.tag_item_view, this);
            ((TextView) findViewById(R.id.txtName)).setText(name);
        }
    }

    /**
     * 历史记录适配器
     */
    public class HistoryAdapter extends ArrayAdapter<NoteContentHistory> {
        /**
         * Lists content history entries, showing creation time and body length. Each row is
         * inflated fresh rather than reusing convertView.
         */
        private int resourceId;

        public HistoryAdapter(Context context, int resourceId, List<NoteContentHistory> objects) {
            super(context, resourceId, objects);
            this.resourceId = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoteContentHistory note = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resourceId, parent, false);
            ((TextView) convertView.findViewById(R.id.txt1)).setText(DateUtils.formatMinuteDateTime(note.getCreateTime()));
            ((TextView) convertView.findViewById(R.id.txt2)).setText(String.valueOf(note.getBodyLength()));
            return convertView;
        }
    }


}
