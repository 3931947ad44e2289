/*
 * Static and instance helpers around notes: building and caching preview images, launching the
 * note, folder and tree screens with a fixed set of extras, keeping content history and annex
 * files consistent, and sorting note lists. Preview PNGs are written per note id into an external
 * files directory, skipped for encrypted notes, and built from the first image that decodes.
 * Saving a note records history on a background thread, and that step may prune old histories.
 * Deleting a history removes annex rows first and annex files only once no row references their
 * name. Three decoded icon bitmaps are cached in static fields shared by all callers.
 */
package com.dranozo.note.android.phone.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.NoteContentHistory;
import com.dranozo.note.sys.NoteSys;

import app.net.AnnexCrypto;
import app.ui.NotePasswordFragment;

import app.note.model.AnnexEntity;
import app.codec.BodyCodec;

import app.sync.AnnexDao;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 笔记辅助类
 **/
public class NoteHelper {
    /**
     * Terminator written after every annex file name in a history's annex string, so a.png is
     * stored as a.png followed by a newline; the deletion checks look for a name plus this mark.
     */
    public static final String ANNEX_SPLIT_C = "\n";
    /**
     * Wraps a tag id on both sides when a tag filter is passed on, e.g. id 7 becomes ,7,.
     */
    public static final String SPLIT_MARK = ",";

    /**
     * Lazily decoded icons shared across the process; each is decoded on the first getter call and
     * then reused.
     */
    private static Bitmap mBitmapNote;
    private static Bitmap mBitmapFolder;
    private static Bitmap mBitmapTag;

    // 构造预览图
    public static void buildNoteThumbnail(Context context, Note currNote, List<String> annexPathList) {
        // Folders never get a preview, and a null note is ignored.
        if (currNote == null || currNote.getNoteType() == Note.NoteType.Folder) {
            return;
        }

        // There is one PNG per note, named by note id. Any old one is removed first, so an
        // encrypted note or a note without annexes ends up with no preview at all.
        String noteThumbnailPath = getNoteThumbnailDir(context) + File.separator + currNote.getNoteId() + ".png";
        File f = new File(noteThumbnailPath);
        if (f.exists()) {
            f.delete();
        }

        // The delete above must come before this check, otherwise turning on encryption would
        // leave a preview of the plain image visible.
        if (currNote.isEncrypt()) {
            return;
        }

        if (annexPathList == null || annexPathList.size() < 1) {
            return;
        }

        // Annex paths are relative names appended directly to the annex directory path.
        buildAnnexThumbnail(annexPathList, AnnexUtil.getAnnexDirPath(context), noteThumbnailPath);
    }

    // 生成并保存预览图
    private static boolean buildAnnexThumbnail(List<String> path, String annexDirPath, String toFile) {
        // Tries the annexes in list order and keeps the first one that exists and decodes. Returns
        // true once a PNG is written, and false if none qualifies or every attempt throws.
        Bitmap bm;
        for (String p : path) {
            File f = new File(annexDirPath + p);
            if (!f.exists()) {
                continue;
            }

            bm = getImageThumbnail(f.getPath());
            if (bm == null) {
                continue;
            }

            try {
                File fForCheck = new File(toFile);
                if (fForCheck.exists()) {
                    fForCheck.delete();
                }

                // The canvas is always 64 px wide and as tall as the scaled image. Narrow images
                // (60 px or less, e.g. the 44 px portrait case) are drawn 10 px in from the left,
                // and wider ones from 0.
                Bitmap thumb = Bitmap.createBitmap(64, bm.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(thumb);
                int left = 0;
                if (bm.getWidth() > 60) {
                    left = 0;
                } else {
                    left = 10;
                }
                canvas.drawBitmap(bm, left, 0, null);

                canvas.save();
                canvas.restore();

                // 保存预览图
                try (FileOutputStream fos = new FileOutputStream(toFile)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    // 异步构造预览图
    public static void buildNoteThumbnailForAnnexArrAsync(Context context, AnnexEntity annexEntity) {
        // Only image annexes can give a preview; any other annex returns at once.
        if (!annexEntity.isImage()) {
            return;
        }

        // 异步处理
        Timer timer = new Timer();
        // One-shot task run after a 2000 ms delay. Cancelling inside run lets the timer's own
        // thread end instead of idling.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // 判断文件存在
                String annexDirPath = AnnexUtil.getAnnexDirPath(context);
                File f = new File(annexDirPath + annexEntity.getFileName());
                if (!f.exists()) {
                    return;
                }

                // 判断预览图存在
                String noteThumbnailPath = getNoteThumbnailDir(context) + File.separator;
                String noteThumbnailFullPath = noteThumbnailPath + annexEntity.getNoteId() + ".png";
                // An existing preview is kept, so only the first image annex handled for a note
                // produces one.
                if (new File(noteThumbnailFullPath).exists()) {
                    return;
                }

                // 判断是否加密
                Note oldnote = NoteSys.getNote(annexEntity.getNoteId());
                if (oldnote == null) {
                    return;
                }
                if (oldnote.isEncrypt()) {
                    return;
                }

                // 构建预览图
                Bitmap thumb = null, bm = getImageThumbnail(f.getPath());
                if (bm == null) {
                    return;
                }
                FileOutputStream fos = null;
                try {
                    // Same 64 px canvas, with narrow images offset by 10 px, as in
                    // buildAnnexThumbnail.
                    thumb = Bitmap.createBitmap(64, bm.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(thumb);
                    int left = 0;
                    if (bm.getWidth() > 60) {
                        left = 0;
                    } else {
                        left = 10;
                    }
                    canvas.drawBitmap(bm, left, 0, null);

                    canvas.save();
                    canvas.restore();

                    // 保存预览图
                    fos = new FileOutputStream(noteThumbnailFullPath);
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }, 2000);
    }

    /**
     * Decodes a scaled-down copy of the image at picPath and crops it to the preview width, or
     * returns null on any failure. The first decode reads only the dimensions. A width-to-height
     * ratio above 1.2 picks a 64 px target, else 44 px. Example: 640x480 has ratio 1.33, so the
     * target is 64 and inSampleSize is 640/64 = 10. A 30 px wide image gives 0, which is raised to
     * 1. If the file cannot be decoded, bm is null, bm.getHeight() throws and the catch returns
     * null.
     */
    private static Bitmap getImageThumbnail(String picPath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picPath, options);

            int thumbWidth = 44;
            if (((double) options.outWidth / options.outHeight) > 1.2) {
                thumbWidth = 64;
            } else {
                thumbWidth = 44;
            }
            options.inSampleSize = options.outWidth / thumbWidth;
            // 真正解析图片
            if (options.inSampleSize <= 0) {
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(picPath, options);

            // Scales and centre-crops to thumbWidth by the decoded height; the flag recycles the
            // intermediate bitmap.
            Bitmap bmForCut = ThumbnailUtils.extractThumbnail(bm, thumbWidth, bm.getHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            return bmForCut;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shared folder icon decoded from ico_folder0; setImgCacheNull does not reset it.
     */
    public static Bitmap getFolderBitmap(Context context) {
        if (mBitmapFolder == null) {
            mBitmapFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_folder0);
        }

        return mBitmapFolder;
    }

    /**
     * Looks up a drawable by name, e.g. imageId 3 resolves ico_folder3. getIdentifier returns 0
     * when no such drawable exists in the given package.
     */
    public static int getFolderImageResId(Context context, int imageId) {
        return context.getResources().getIdentifier("ico_folder" + imageId, "drawable", "com.dranozo.note.android.phone");
    }

    /**
     * The only cached icon that setImgCacheNull clears, so the next call after that decodes it
     * again.
     */
    public static Bitmap getNoteBitmap(Context context) {
        if (mBitmapNote == null) {
            mBitmapNote = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);
        }

        return mBitmapNote;
    }

    public static Bitmap getTagBitmap(Context context) {
        if (mBitmapTag == null) {
            mBitmapTag = BitmapFactory.decodeResource(context.getResources(), R.drawable.tag);
        }

        return mBitmapTag;
    }

    // 获取标签字符串
    public static String getTagStr(Note note) {
        // Drops the first and last characters of the stored tag string, e.g. ,3,5, becomes 3,5.
        // Strings of two characters or fewer give an empty string.
        String tagStr = note.getTags();
        if (tagStr.length() > 2) {
            tagStr = tagStr.substring(1, tagStr.length() - 1);
        } else {
            tagStr = "";
        }

        return tagStr;
    }

    /**
     * Starts the editor for a new note. Photo mode checks the annex limit first, then every mode
     * checks the note count limit; either check returning true aborts. The extras always carry the
     * same five keys: DoType and AddMode by enum name, and an empty noteId for a note that does
     * not exist yet.
     */
    public static void openAdd(Activity activity, FragmentManager fm, String parentNoteId, String tagIds, DoType doType, AddMode addMode) {
        // 判断笔记是否超限
        if (addMode == AddMode.Photo) {

            if (UserLimitDialogs.isAnnexLimitReached(activity, fm)) return;
        }

        if (UserLimitDialogs.isCountLimitReached(activity, fm)) return;


        Intent intent = new Intent(activity, NoteActivity.class);
        // Each launcher in this class sets NEW_TASK, which startActivity requires when the context
        // is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("doType", doType.name());
        bundle.putString("addMode", addMode.name());
        bundle.putString("parentId", parentNoteId);
        bundle.putString("tagIds", tagIds);
        bundle.putString("noteId", "");
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    /**
     * Opens an existing note in edit mode. Folders are ignored, and any other note type shows the
     * version-too-low message.
     */
    public static void openEdit(Context context, Note note) {
        switch (note.getNoteType()) {
            case Folder:
                break;
            case Note:
                Intent intent = new Intent(context, NoteActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putString("doType", DoType.Edit.name());
                bundle.putString("addMode", AddMode.Input.name());
                bundle.putString("parentId", "");
                bundle.putString("tagIds", "");
                bundle.putString("noteId", note.getNoteId());
                intent.putExtras(bundle);

                context.startActivity(intent);
                break;
            default:
                Toast.makeText(context, context.getString(R.string.currVerLowMsg), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns the factor when the list shows a folder, "0" for every other list type, and an empty
     * string for a null param.
     */
    public static String getListParamNoteId(NoteListParam noteListParam) {
        if (noteListParam == null) {
            return "";
        }

        // 笔记
        String noteId = noteListParam.getType() == NoteListParam.NoteListType.Folder ? noteListParam.getFactor() : "0";

        return noteId;
    }

    /**
     * Returns the tag id wrapped in commas when the list shows a tag, e.g. factor 12 gives ,12,.
     * Other list types and null give an empty string.
     */
    public static String getListParamTagId(NoteListParam noteListParam) {
        if (noteListParam == null) {
            return "";
        }

        // 标签
        String tagId = noteListParam.getType() == NoteListParam.NoteListType.Tag ? SPLIT_MARK + noteListParam.getFactor() + SPLIT_MARK : "";

        return tagId;
    }

    /**
     * Opens a note from search results. In this mode the parentId and tagIds extras carry the note
     * title and the search string.
     */
    public static void openSearchEdit(Context context, Note note, String searchStr) {
        switch (note.getNoteType()) {
            case Folder:
                break;
            case Note:
                Intent intent = new Intent(context, NoteActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putString("doType", DoType.SearchOpen.name());
                bundle.putString("addMode", AddMode.Input.name());
                bundle.putString("parentId", note.getTitle());
                bundle.putString("tagIds", searchStr);
                bundle.putString("noteId", note.getNoteId());
                intent.putExtras(bundle);

                context.startActivity(intent);
                break;
            default:
                Toast.makeText(context, context.getString(R.string.currVerLowMsg), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Opens the child list of a folder, passing its id as folderId.
     */
    public static void openFolderChildsActivity(Context context, String folderId) {
        // 进入文件夹
        Intent intent = new Intent(context, FolderChildsListActivity.class);
        intent.putExtra("folderId", (folderId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the tree view for noteId.
     */
    public static void openTreeList(Context context, String noteId) {
        Intent intent = new Intent(context, NoteTreeListActivity.class);
        intent.putExtra("noteId", (noteId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    // 保存内容历史并更新注解
    public static void saveContentHistoryAndUpdateAnnexWithCurrNote_async(Note noteForSave, Note oldNote, Context context) {
        // 保存历史
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread and does nothing unless both notes are given. A history of
                // the old body is saved only when that body is over 10 characters and the change
                // is not minor. A change is minor when the plain-text length moved by under 10 and
                // the raw body length by under 30. Example: plain text going from 100 to 105 and
                // raw body from 300 to 320 is minor, so no history is kept and the annex table is
                // refreshed only if the body differs.
                if (noteForSave != null && oldNote != null) {
                    // -------------------------------------
                    // 避免前后轻微变化也保存历史
                    if (oldNote.getBody().length() > 10) {
                        String newBody = BodyCodec.toPlainText(noteForSave.getBody());
                        String oldBody = BodyCodec.toPlainText(oldNote.getBody());

                        if (Math.abs(newBody.length() - oldBody.length()) < 10) {
                            if (Math.abs(noteForSave.getBody().length() - oldNote.getBody().length()) < 30) {
                                // 前后差异小，不保存历史
                                // 如果注解有变化要更新
                                if (!oldNote.getBody().equals(noteForSave.getBody())) {
                                    new AnnexUtil().updateAnnexDB(context, noteForSave, true);
                                }

                                return;
                            }
                        }

                        // 记录旧内容引用的注解
                        List<String> annexFileNames = AnnexUtil.getFilesName(oldNote.getBody());

                        StringBuilder sb = new StringBuilder();
                        for (String n : annexFileNames) {
                            sb.append(n);
                            sb.append(NoteHelper.ANNEX_SPLIT_C);
                        }

                        NoteContentHistory history = new NoteContentHistory();
                        history.setNoteId(oldNote.getNoteId());
                        history.setAnnex(sb.toString());
                        history.setBody(oldNote.getBody());
                        // Body length here is the word count from Tool, not the character length.
                        history.setBodyLength(new Tool().wordCount(oldNote.getBody()));
                        NoteSys ns = new NoteSys();
                        ns.saveHistory(history);
                        NoteHelper nh = new NoteHelper();
                        // 删除过去的内容历史
                        nh.delContentHistoryFirst(oldNote.getNoteId(), noteForSave.getBody(), context);
                    }

                    // 如果注解有变化要更新
                    if (!oldNote.getBody().equals(noteForSave.getBody())) {
                        new AnnexUtil().updateAnnexDB(context, noteForSave, true);
                    }
                }
            }
        }).start();
    }

    // 保存或修改全文索引
    public static void setFullTextIndex(String noteId, String title, String body, boolean isAdd) {
        // Indexing runs on its own thread so the caller is not blocked. isAdd chooses a new index
        // entry over updating the existing one.
        Thread thread = new Thread(() -> {
            if (isAdd) {
                new NoteSys().indexNote(noteId, title, body);
            } else {
                new NoteSys().updateIndex(noteId, title, body);
            }
        });
        thread.start();
    }

    // 检查回收站
    public void checkRecycle(final Context context) {
        // Prompts only when more than 200 notes are in the recycle bin. Confirming opens the
        // recycle screen, and cancelling just closes the dialog.
        if (new NoteSys().countRecycledNotes() > 200) {
            AlertDialog.Builder builderExit = new AlertDialog.Builder(context);
            builderExit.setMessage(context.getString(R.string.recycleCountMsg));
            builderExit.setPositiveButton(context.getString(R.string.confirm),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, RecycleActivity.class));
                            dialog.dismiss();
                        }
                    });
            builderExit.setNegativeButton(context.getString(R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builderExit.create().show();
        }
    }

    // 加密或解密笔记和注解
    public void dataAndAnnexEncryDecry(Context context, List<Note> notes, boolean isEncry, boolean checkTitle) {
        // Null or empty lists do nothing. Otherwise the work goes to NoteEncryAsyncTask, where
        // isEncry chooses encryption or decryption and checkTitle is passed through.
        if (notes == null || notes.size() < 1) {
            return;
        }

        NoteEncryAsyncTask noteEncryAsyncTask = new NoteEncryAsyncTask(context, notes, isEncry, checkTitle);
        noteEncryAsyncTask.execute("");
    }

    // 删除一条内容历史，并清理不再被引用的注解
    public void delContentHistory(NoteContentHistory selectHistory, Context context) {
        // Deletes one history, then removes the annex rows and files that nothing else needs. The
        // history row is removed before the other histories' annex names are read. An annex string
        // under 2 characters holds no name, so there is nothing to clean.
        new NoteSys().deleteHistory(selectHistory.getHistoryId());

        if (selectHistory.getAnnex().length() < 2) {
            return;
        }

        Note oldnote = NoteSys.getNote(selectHistory.getNoteId());
        // Decrypts only the in-memory copy, so the annex names in the current body can be read.
        if (oldnote.isEncrypt()) {
            oldnote.setBody(AnnexCrypto.decrypt(oldnote.getBody()));
        }

        List<String> tmpAr = AnnexUtil.getFilesName(oldnote.getBody());
        String body = NoteSys.getHistoryAnnexes(selectHistory.getNoteId());

        String[] ans = selectHistory.getAnnex().split(NoteHelper.ANNEX_SPLIT_C);
        AnnexDao annexDao = new AnnexDao();
        String annexDirPath = AnnexUtil.getAnnexDirPath(context);
        for (String an : ans) {
            // Names shorter than 3 characters are skipped.
            if (an.length() < 3) {
                continue;
            }

            // A name is kept if another history lists it (matched as name plus newline) or the
            // current body uses it. Otherwise this note's row is dropped first, so the lookup by
            // file name that follows finds only rows of other notes. The file on disk is deleted
            // only when no such row remains.
            if (!body.contains(an + NoteHelper.ANNEX_SPLIT_C)&&!tmpAr.contains(an)) {
                //如果页面前后均未引用，则删除
                AnnexEntity ae = annexDao.findNoteByPair(selectHistory.getNoteId(), an);
                if (ae != null) {
                    annexDao.deleteById(ae.getId());
                }

                // 判断文件名是否被其它笔记引用
                ae = annexDao.findByFileName(an);
                if (ae == null) {
                    // 没其它笔记引用，删除注解文件
                    File f = new File(annexDirPath + an);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
    }

    // 删除全部内容历史
    public void delContentHistoryAll(String noteId, Context context) {
        // Removes each annex row of the note that its current body does not use, and deletes that
        // file once no row references its name. Finally deletes all of the note's histories. A
        // note that no longer exists leaves everything untouched.
        Note oldnote = NoteSys.getNote(noteId);
        if (oldnote == null) {
            return;
        }

        if (oldnote.isEncrypt()) {
            oldnote.setBody(AnnexCrypto.decrypt(oldnote.getBody()));
        }

        List<String> tmpAr = AnnexUtil.getFilesName(oldnote.getBody());

        List<AnnexEntity> annexs = AnnexDao.loadNotes(noteId);
        // 注解存在则清理引用
        String annexDirPath = AnnexUtil.getAnnexDirPath(context);
        AnnexDao annexDao = new AnnexDao();

        for (AnnexEntity n : annexs) {
            if (tmpAr.contains(n.getFileName())) {
                continue;
            }

            annexDao.deleteById(n.getId());

            if (annexDao.findByFileName(n.getFileName()) == null) {
                // An empty file name would make the path the annex directory itself, so such a
                // name never leads to a delete.
                if (n.getFileName().length() > 0) {
                    // 没其它笔记引用，删除注解文件
                    File f = new File(annexDirPath + n.getFileName());
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }

        new NoteSys().deleteHistories(noteId);
    }

    // 删除过去的内容
    public void delContentHistoryFirst(String noteId, String currBody, Context context) {
        // Removes one history per call when more than 5 exist: the last entry of the list from
        // getContentHistories. Its annexes are then cleaned as in delContentHistory, except that
        // references are checked against currBody, the body being saved, rather than the stored
        // note.
        List<NoteContentHistory> historys = NoteSys.getContentHistories(noteId);
        if (historys.size() > 5) {
            NoteContentHistory lastOne = historys.get(historys.size() - 1);
            new NoteSys().deleteHistory(lastOne.getHistoryId());

            if (lastOne.getAnnex().length() < 2) {
                return;
            }

            List<String> tmpAr = AnnexUtil.getFilesName(currBody);
            String body = NoteSys.getHistoryAnnexes(noteId);

            String[] ans = lastOne.getAnnex().split(NoteHelper.ANNEX_SPLIT_C);
            AnnexDao annexDao = new AnnexDao();
            String annexDirPath = AnnexUtil.getAnnexDirPath(context);
            for (String an : ans) {
                if (an.length() < 3) {
                    continue;
                }

                if (!body.contains(an + NoteHelper.ANNEX_SPLIT_C)&&!tmpAr.contains(an)) {
                    AnnexEntity ae = annexDao.findNoteByPair(noteId, an);
                    if (ae != null) {
                        annexDao.deleteById(ae.getId());
                    }

                    // 判断文件名是否被其它笔记引用
                    ae = annexDao.findByFileName(an);
                    if (ae == null) {
                        // 没其它笔记引用，删除注解文件
                        File f = new File(annexDirPath + an);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    // 获取本笔记和所有子笔记集合的内容
    public String getBodyIncludeClilds(Context context, String[] selectNoteIds) {
        // Builds one HTML string from the selected notes and all their descendants. With a single
        // id, the note's title is left out and its body is wrapped in a p element. With several
        // ids, each note becomes a ul and li holding its title and body. haves records each note
        // id already written, so duplicates in the selection and notes reached twice through the
        // tree appear once. Empty ids and ids with no stored note are skipped.
        List<String> haves = new ArrayList<String>();
        StringBuilder result = new StringBuilder();
        boolean noTitle = selectNoteIds.length == 1;

        for (String selectNoteId : selectNoteIds) {
            if (selectNoteId.isEmpty()) {
                continue;
            }

            if (haves.contains(selectNoteId)) {
                continue;
            }
            Note nodeItem = NoteSys.getNote(selectNoteId);
            if (nodeItem == null) {
                continue;
            }
            haves.add(selectNoteId);

            if (noTitle) {
                if (nodeItem.hasBody()) {
                    // Encrypted bodies are decrypted, and their annexes decrypted through
                    // AnnexUtil, before the body is appended.
                    if (nodeItem.isEncrypt()) {
                        nodeItem.setBody(AnnexCrypto.decrypt(nodeItem.getBody()));
                        AnnexUtil.decryptAnnex(context, nodeItem);
                    }

                    result.append("<p>");
                    result.append(nodeItem.getBody());
                    result.append("</p>");
                }
            } else {
                result.append("<ul>");
                result.append("<li>");
                result.append(nodeItem.getTitle());

                if (!nodeItem.hasBody()) {
                    result.append("</li>");
                } else {
                    if (nodeItem.isEncrypt()) {
                        nodeItem.setBody(AnnexCrypto.decrypt(nodeItem.getBody()));
                        AnnexUtil.decryptAnnex(context, nodeItem);
                    }

                    result.append("<p>");
                    result.append(nodeItem.getBody());
                    result.append("</p></li>");
                }
            }

            // Descendants are nested as ul lists even in single-note mode; only the root title is
            // left out.
            List<Note> childs = NoteSys.getChildren(nodeItem.getNoteId());
            buildBodyIncludeClilds(context, childs, result, haves);

            if (!noTitle) {
                result.append("</ul>");
            }
        }

        return result.toString();
    }

    /**
     * Depth-first walk. Each child not yet in haves is marked and written as a ul and li with its
     * title. When it has a body, that body comes from a fresh getNote load. Its own children are
     * then written inside the same ul before it closes.
     */
    private void buildBodyIncludeClilds(Context context, List<Note> childs, StringBuilder sb, List<String> haves) {
        String noteId;

        for (Note n : childs) {
            noteId = n.getNoteId();
            if (haves.contains(noteId)) {
                continue;
            }

            haves.add(noteId);

            sb.append("<ul>");
            sb.append("<li>");
            sb.append(n.getTitle());

            if (!n.hasBody()) {
                sb.append("</li>");
            } else {
                Note child = NoteSys.getNote(noteId);
                if (child.isEncrypt()) {
                    child.setBody(AnnexCrypto.decrypt(child.getBody()));
                    AnnexUtil.decryptAnnex(context, child);
                }
                sb.append("<p>");
                sb.append(child.getBody());
                sb.append("</p>");
            }

            List<Note> childs2 = NoteSys.getChildren(noteId);
            buildBodyIncludeClilds(context, childs2, sb, haves);

            sb.append("</ul>");
        }
    }

    /**
     * Opens the editor in Copy mode for the given note.
     */
    public void openCopy(Context context, String noteId) {
        Intent intent = new Intent(context, NoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.Copy.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("parentId", "");
        bundle.putString("tagIds", "");
        bundle.putString("noteId", noteId);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * While the config flag is set, shows an explanation dialog instead of copying. Pressing the
     * button clears the flag and calls this method again, which then skips the dialog and
     * continues. noteIds goes unchanged into the noteId extra.
     */
    public void openCopyToOne(Context context, String noteIds) {

        //查看是否需要显示提示信息
        if (new ConfigCenter().isDisCopyToOneMsg()) {

            new androidx.appcompat.app.AlertDialog.Builder(context).setMessage(R.string.copyToOneMsg).setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new ConfigCenter().setDisCopyToOneMsg(false);
                    //继续进行下面的复制
                    NoteHelper.this.openCopyToOne(context, noteIds);
                }
            }).show();

            return;

        }


        Toast.makeText(context, context.getString(R.string.beginDo), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, NoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.CopyToOne.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("parentId", "");
        bundle.putString("tagIds", "");
        bundle.putString("noteId", noteIds);
        intent.putExtras(bundle);

        context.startActivity(intent);

    }

    /**
     * Same one-time explanation dialog and re-entry as openCopyToOne, but using the merge flag and
     * DoType.Merge, and with no start toast.
     */
    public void openMerge(Context context, String noteIds) {

        //查看是否需要显示提示信息
        if (new ConfigCenter().isDisMergeMsg()) {
            //显示消息提示框
            new androidx.appcompat.app.AlertDialog.Builder(context).setMessage(R.string.mergeMsg).setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    new ConfigCenter().setDisMergeMsg(false);

                    //继续进行下面的合并
                    NoteHelper.this.openMerge(context, noteIds);

                }
            }).show();

            return;

        }

        Intent intent = new Intent(context, NoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.Merge.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("parentId", "");
        bundle.putString("tagIds", "");
        bundle.putString("noteId", noteIds);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    // 移到回收站
    @SuppressLint("StringFormatMatches")
    public void toRecycle(final Context context, final Note note) {
        // The message includes the child count when the note has children, e.g. a note with 3
        // children uses the noteDelNote format with the title and 3. Otherwise the message is just
        // the title.
        int childControl = NoteSys.countChildren(note.getNoteId());
        String msgControl = childControl > 0 ? String.format(context.getString(R.string.noteDelNote), note.getTitle(), childControl) : note.getTitle();

        androidx.appcompat.app.AlertDialog.Builder builderDel = new androidx.appcompat.app.AlertDialog.Builder(context);
        builderDel.setTitle(context.getString(R.string.noteToRecycleTitle)).setMessage(msgControl)
                .setPositiveButton(context.getString(R.string.confirm),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Runs in the dialog click on the main thread. After the toast,
                                // checkRecycle may open a second dialog if the bin now holds more
                                // than 200 notes.
                                boolean result = new NoteSys().moveToRecycle(note);

                                Toast.makeText(context, context.getString(result ? R.string.toRecycle : R.string.saveFail), Toast.LENGTH_SHORT).show();
                                NoteHelper.this.checkRecycle(context);
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    // 加密等操作前判断密码是否存在
    public static boolean isNoSetNotePw(FragmentManager fm) {
        // Returns true and opens the password setup fragment when no note password is stored, so
        // the caller should stop its encrypt or similar action. Returns false otherwise.
        if (ConfigCenter.getStoredSecret().isEmpty()) {
            new NotePasswordFragment().show(fm, "notePwSetFrag");
            return true;
        }

        return false;
    }

    // 获取笔记预览图路径
    public static String getNoteThumbnailDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; in that case the
        // app's external Pictures directory is used instead.
        File cf = context.getExternalFilesDir("NoteThumbnail");
        if (cf != null && !cf.exists()) {
            cf.mkdir();
        }

        return cf != null ? cf.getPath() : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
    }

    /**
     * Stored in extras by name(), so renaming a constant changes what the editor receives.
     */
    public enum AddMode {
        Input, Photo, Speech, Scan
    }

    /**
     * Clears only the cached note icon; the folder and tag icons stay cached.
     */
    public void setImgCacheNull() {
        mBitmapNote = null;
    }

    /**
     * Passed to NoteActivity as the doType extra by name. This class launches Edit, SearchOpen,
     * Copy, CopyToOne and Merge itself, and openAdd passes on the caller's value.
     */
    public enum DoType {
        AddFolder, AddChild, AddBelow, AddAbove, Edit, Merge, Copy, CopyToOne, SearchOpen
    }

    /**
     * Sort keys for sortNoteList; LastEdit sorts the newest edit first.
     */
    public enum OrderField {
        Title, LastEdit, SortNumber, Lev
    }

    public enum ToForOpenNotePw {
        edit, setEncry, merge, share, copyToOne
    }

    /**
     * Sorts the list in place. Notes are grouped by ascending note type value first, and within a
     * type the chosen field decides. Ties fall back to the higher level first, then the earlier
     * creation time.
     */
    public static void sortNoteList(List<Note> noteList, OrderField orderField) {
        Collections.sort(noteList, new Comparator<Note>() {
            @Override
            public int compare(Note lhs, Note rhs) {
                int result;

                result = lhs.getNoteType().value() - rhs.getNoteType().value();
                if (result == 0) {
                    switch (orderField) {
                        case Title:
                            result = lhs.getTitle().compareTo(rhs.getTitle());
                            break;
                        case SortNumber:
                            // Sort numbers are compared by their difference times 1000, truncated
                            // to int, e.g. 2.5 - 1.2 = 1.3 gives 1300. Differences under 0.001
                            // count as equal and go to the tie-breakers.
                            result = (int) ((lhs.getSortNumber() - rhs.getSortNumber()) * 1000);
                            break;
                        case Lev:
                            //层级，相同按创建时间
                            int lev2 = rhs.getLevel() - lhs.getLevel();
                            return lev2 == 0 ? lhs.getCreateTime().compareTo(rhs.getCreateTime()) : lev2;
                        default:

                            // Only LastEdit is handled here, negated so later edit times sort
                            // first. For any other field, result stays 0 and the tie-breakers
                            // decide.
                            switch (orderField) {

                                case LastEdit:

                                    result = -lhs.getLastEditTime().compareTo(rhs.getLastEditTime());
                                    break;

                            }

                            break;
                    }
                }

                if (result == 0) {
                    result = rhs.getLevel() - lhs.getLevel();
                }

                if (result == 0) {
                    result = lhs.getCreateTime().compareTo(rhs.getCreateTime());
                }

                return result;
            }
        });
    }
}
