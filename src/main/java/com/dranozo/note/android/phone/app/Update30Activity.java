/*
 * Runs a one-time conversion of stored notes and their history records into a new content format,
 * moving the image attachments they reference from the app's documents directory into the annex
 * directory under old/image. onResume starts runConversion on a worker thread after a two-second
 * delay. runConversion converts notes in batches and then retries those marked with state 2, does
 * the same for history, moves thumbnails, then writes and uploads a log. Only if
 * ConvertStore.isDone reports success does it restore sync times and the user password and mark
 * the upgrade as finished. The fields annexDir, documentsDir and missingAnnexes are set at the
 * start of each run and are read by the attachment helpers, so those helpers depend on
 * runConversion having set them first.
 */
package com.dranozo.note.android.phone.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import b.OnBackPressedCallback;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.NoteHistory;
import com.dranozo.note.sys.NoteContentBuilder;
import com.dranozo.note.sys.NoteSys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec1.binary.Base64;

import p3.ConvertStore;
import p3.HistoryConvertStore;
import p3.SyncTimeParams;

import q3.CalendarUtil;
import q3.ContentCodec;
import q3.FileUploader;
import q3.UploadCallback;

/// 升级到新版本时进行数据格式转换
public class Update30Activity extends BaseActivity implements View.OnClickListener {

    /**
     * The progress views are written only inside runOnUiThread, because runConversion runs on a
     * background thread.
     */
    public TextView countView;
    public TextView msgView;
    public ProgressBar progressBar;
    public Button okButton;
    /**
     * Root of the new annex storage, from AnnexUtil.getAnnexDirPath. Every target path is built
     * under it.
     */
    public String annexDir;

    /**
     * Source directory that holds the old attachment files. Files are moved out of it, not copied.
     */
    public String documentsDir;
    /**
     * Attachment file names that were referenced but could not be found or moved. It is recreated
     * at the start of each run and written to the log near the end.
     */
    public List missingAnnexes;
    /**
     * Stops a second onResume from starting another conversion. The retry button does not check
     * this flag.
     */
    private boolean conversionStarted;

    /// 创建附件目录
    public final boolean createAnnexDirs(){
        // Files.createDirectories also creates the missing parents and does nothing if the
        // directory already exists. Any failure prints the stack trace and returns false.
        try {
            // 创建附件目录
            Files.createDirectories(Paths.get( annexDir, "old", "thumb"));
            Files.createDirectories(Paths.get( annexDir, "old", "image"));
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /// 当前设备的 userPw 丢失，需要从配置文件中解密重新恢复
    public final byte[] iv = new byte[]{ 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB,  (byte) 0xCD,  (byte) 0xEF,
            0x17, (byte) 0xA1,  (byte) 0xC1,  0x47, 0x5D, 0x42, 0x6A, (byte) 0xA2 };
    /// 解密字符串，失败则返回空
    public final String decryptAes(String toDecode){
        // Base64-decodes the input, then decrypts it with AES/CBC/PKCS5Padding using the key from
        // toAesKey and the iv field, and decodes the bytes as UTF-8. Bad Base64, wrong padding or
        // a key mismatch all end in the catch block and return null.
        try {
            byte[] aseKey = toAesKey("YOUR_AES_KEY_HERE");
            SecretKeySpec secretKeySpec = new SecretKeySpec(aseKey,"AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE,secretKeySpec,ivParameterSpec);
            byte[] bytes = cipher.doFinal(Base64.decodeBase64(toDecode));
            return new String(bytes, StandardCharsets.UTF_8);
        }catch (Exception e){ // 通常是格式不对，返回失败
            return null;
        }
    }
    /// 将字符串补齐或截断为 16 字节的 AES 密钥
    public final byte[] toAesKey(String pass){
        // A null or empty password falls back to sixteen 'j' characters.
        if (pass == null || pass.isEmpty()) {
            pass="jjjjjjjjjjjjjjjj";
            return pass.getBytes(StandardCharsets.UTF_8);

        }

        // Lengths are counted in chars. For example, "abc" is padded to "abc" plus thirteen 'j',
        // and a 17-char value keeps only its first 16 chars.
        int length = pass.length();
        if (length == 16) {
            return pass.getBytes(StandardCharsets.UTF_8);

        }
        if (length > 16) {
            return pass.substring(0, 16).getBytes(StandardCharsets.UTF_8);

        }

        return padRight(pass,16,'j').getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Appends paddingChar until the string reaches totalWidth. For example, ("ab", 4, 'x') gives
     * "abxx". A null value returns null, and a value already at or over the width is returned
     * unchanged.
     */
    public final String padRight(String value, int totalWidth, char paddingChar){
        if (value == null) {
            return null;
        }

        length_check:
        {
            int length = value.length();
            if (length >= totalWidth) {
                // Leaving the labelled block skips the padding loop when no padding is needed.
                break length_check;
            }

            for (int i = 0; i < totalWidth - length; ++i){
                value += paddingChar;
            }
        }

        return value;
    }
    /// 恢复用户密码
    public final void restoreUserPw(){
        // Mode 0 is MODE_PRIVATE. An empty stored value means there is nothing to restore.
        SharedPreferences sp = getSharedPreferences("NoteConfig", 0);
        String encrypt = sp.getString("UserPw", "");
        if (!encrypt.isEmpty()) {
            try {
                String pw = decryptAes(encrypt);
                // A failed decryption gives null and is skipped, so ConfigCenter keeps whatever
                // password it already has.
                if (pw != null) {
                    new ConfigCenter().setUserPw(pw);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /// 处理历史记录中附件
    public final boolean migrateHistoryAnnexes(List files, String historyId){

        // For each file name this builds or reuses an Annex record and saves it against the
        // history id, choosing its size in one of three cases: the target already exists, the
        // source is missing, or the file is moved now. The list must hold Strings because of the
        // cast. The method returns true in every case.
        Annex annex;
        for (Object file : files) {
            String fileName = (String) file;
            Path sourceAnnexIn50 = Paths.get(documentsDir, fileName);
            Path targetAnnexIn52 = Paths.get(annexDir, "old", "image", fileName);

            // An existing record is reused, so its create and update times are kept. Only new
            // records get the fixed timestamps.
            annex = ConvertStore.getAnnex(fileName);
            if (annex == null) {
                annex = new Annex();
                annex.setFileName(fileName);
                annex.setCreateTime(CalendarUtil.parseDateTime("2026-01-01T00:00:00"));
                annex.setUpdateTime(CalendarUtil.parseDateTime("2026-01-01T00:00:00"));
            }
            annex.setFilePath(fileName);
            annex.setFileType("image");
            annex.setFileDir("old");
            // The target can already exist from an earlier run, or because an earlier entry
            // referenced the same file. Its current size is used and nothing is moved.
            if (Files.exists(targetAnnexIn52)) { // 如果文件已存在，使用原文件明文大小
                try {
                    // A failed size read is ignored and leaves the size the record already had.
                    annex.setFileSize(Files.size(targetAnnexIn52));
                } catch (IOException e) {
                }
                ConvertStore.saveAnnex(annex, historyId);
                continue;
            }
            if (!Files.exists(sourceAnnexIn50)) { // 历史原始附件不存在，使用默认大小
                missingAnnexes.add(fileName);
                // A fixed placeholder size of 1024000 bytes is recorded for files that cannot be
                // found.
                annex.setFileSize(1024000);
                ConvertStore.saveAnnex(annex, historyId);
                continue;
            }

            // The return code of moveImageToOld is not checked here. If the move failed,
            // Files.size throws and the size is left as it was.
            moveImageToOld(fileName); // 否则移动过来
            try {
                annex.setFileSize(Files.size(targetAnnexIn52));
            } catch (IOException e) {
            }
            ConvertStore.saveAnnex(annex, historyId);
        }
        return true;

    }
    /// 处理笔记中附件（带同步标识）
    public final boolean migrateNoteAnnexes(List files, String noteId){

        // This is the same three-way logic as migrateHistoryAnnexes, but it also sets a sync flag.
        // Finish means the file is present locally, and NeedDownload means it must be fetched.
        // Records are saved with saveAnnexWithFlag against the note id.
        Annex annex;
        for (Object file : files) {
            String fileName = (String) file;
            Path sourceAnnexIn50 = Paths.get(documentsDir, fileName);
            Path targetAnnexIn52 = Paths.get(annexDir, "old", "image", fileName);

            annex = ConvertStore.getAnnex(fileName);
            if (annex == null) {
                annex = new Annex();
                annex.setFileName(fileName);
                annex.setCreateTime(CalendarUtil.parseDateTime("2026-01-01T00:00:00"));
                annex.setUpdateTime(CalendarUtil.parseDateTime("2026-01-01T00:00:00"));
            }
            annex.setFilePath(fileName);
            annex.setFileType("image");
            annex.setFileDir("old");
            if (Files.exists(targetAnnexIn52)) { // 如果文件已存在，使用原文件明文大小
                try {
                    annex.setFileSize(Files.size(targetAnnexIn52));
                } catch (IOException e) {
                }
                // 表示已经完成，不需要上传与下载
                annex.setSyncFlag(Annex.SyncFlag.Finish);
                ConvertStore.saveAnnexWithFlag(annex, noteId);
                continue;
            }
            if (!Files.exists(sourceAnnexIn50)) { // 历史原始附件不存在，使用默认大小
                missingAnnexes.add(fileName);
                annex.setFileSize(1024000);
                annex.setSyncFlag(Annex.SyncFlag.NeedDownload);
                ConvertStore.saveAnnexWithFlag(annex, noteId);
                continue;
            }

            moveImageToOld(fileName); // 否则移动过来
            // Whether the move worked is decided by the target existing, not by the return code.
            // moveImageToOld can return 0 after the file has already moved, when creating the
            // thumbnail fails, and that case still counts as moved here.
            boolean moved = Files.exists(targetAnnexIn52);
            if (!moved) {
                missingAnnexes.add(fileName);
            }
            try {
                annex.setFileSize(Files.size(targetAnnexIn52));
            } catch (IOException e) {
            }
            annex.setSyncFlag(moved ? Annex.SyncFlag.Finish : Annex.SyncFlag.NeedDownload);
            ConvertStore.saveAnnexWithFlag(annex, noteId);
        }
        return true;

    }




    /// 将 NoteThumbnail 中的缩略图迁移到 noteThumb，成功后删除原目录
    public final boolean moveThumbnails(){
        // Moves each regular file from the external NoteThumbnail directory into
        // annexDir/noteThumb and changes its extension to .webp. Only the name changes, not the
        // content. For example, "a.b.png" becomes "a.b.webp" and "thumb" becomes "thumb.webp".
        // Because REPLACE_EXISTING is used, two files whose names differ only in extension end up
        // as one.
        try {
            // 目标目录（注意保留大小写）
            Path newThumbDir = Paths.get(annexDir, "noteThumb");
            Files.createDirectories(newThumbDir);

            File oldThumbDir = getExternalFilesDir("NoteThumbnail");
            File[] files = oldThumbDir.listFiles();
            // listFiles returns null when the directory is missing or is not a directory. In that
            // case the method reports false and deletes nothing.
            if (files == null) return false;

            for (File file : files) {
                if (file.isDirectory()) continue;

                // 获取去掉后缀名的文件名
                String name = file.getName();
                int lastDot = name.lastIndexOf('.');
                if (lastDot != -1) {
                    name = name.substring(0, lastDot);
                }
                File newFile = new File(newThumbDir.toString(), name + ".webp");
                Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // 删除旧目录
            deleteRecursive(oldThumbDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete fails on a
     * directory that is not empty. Only the result for the top file is returned, and failures on
     * children are ignored.
     */
    public final boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) return false;

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /// 将 Documents 目录中的文件移动到 old/image，若是加密文件先解密，并生成缩略图。
    /// 已存在返回 2，成功返回 1，失败返回 0
    public final int moveImageToOld(String fileName) {
        // Because the target is checked first, running this again never overwrites a file that was
        // already migrated.
        try {
            Path targetNewDir = Paths.get(annexDir, "old", "image", fileName);

            // 检查目标目录是否存在该文件
            if (Files.exists(targetNewDir)) {
                return 2;
            }

            // 源文件路径
            Path oldFile = Paths.get(documentsDir, fileName);
            // The marker header is stripped in place before the move, so the file that arrives in
            // old/image carries no marker. A missing source makes this return false, and the move
            // below then throws, which returns 0.
            decryptFileIfEncrypted(oldFile.toString()); // 先处理加密

            // 移动文件
            Files.move(oldFile, targetNewDir, StandardCopyOption.REPLACE_EXISTING);
            String annexPath = targetNewDir.toString();
            // The thumbnail is written under annexDir/old at the path that
            // AnnexUtil.getThumbFilePath gives for the file name. If this step fails, the image
            // has already moved but the method still returns 0.
            AnnexUtil.saveBitmapAsWebP(null,
                    AnnexUtil.getImageThumbFromFilePath(annexPath, AnnexUtil.getImageVideoWidthHeight(annexPath)),
                    Paths.get(annexDir, "old", AnnexUtil.getThumbFilePath(fileName)).toString());

            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            // Errors are also appended to Update30.txt so they reach the uploaded log.
            logError(e.getMessage(), e);
            return 0;
        }catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage(), e);
            return 0;
        }
    }

    /// 全部的记录转换
    public final void runConversion(){
        // This must run off the UI thread, because it sleeps and does blocking disk and database
        // work. Resetting the fields here gives each retry a clean state.
        missingAnnexes = new ArrayList();
        annexDir = AnnexUtil.getAnnexDirPath(this);
        documentsDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath(); // old dir
        createAnnexDirs();

        // If the conversion store cannot be read, the run stops before anything is touched and a
        // retry is offered.
        if (!ConvertStore.isReady()) { // 无法读取时，初始化失败
            showRetry("建立转换表失败，请重试，或卸载软件直接安装新版本，新版本会自动同步您的云数据");
            return;
        }

        final int count = ConvertStore.countNotes();
        // 更新状态
        runOnUiThread(()->{
            progressBar.setMax(count);
            progressBar.setProgress(0);
            countView.setText("转换笔记：" + count) ;
            msgView.setText("");
        });

        // The short sleep gives the UI thread time to draw the progress before the busy loop
        // starts.
        SystemClock.sleep(50); // 暂停一下，让进度刷一下

        int done = 0;
        // Each pass asks ConvertStore for another batch without passing an offset. A batch of
        // fewer than 2000 ids ends the loop, and a full batch of exactly 2000 leads to one more
        // call.
        while (true){
            // 分批获取
            List ids = ConvertStore.listNoteBatch();
            for (int i = 0, size = ids.size(); i < size; ++i) {
                String id = (String) ids.get(i);

                Note note = NoteSys.getNote(id);

                // done is copied into finalI so the lambda captures a value that does not change.
                int finalI = ++done;
                // 更新状态
                runOnUiThread(()->{
                    progressBar.setProgress(finalI);
                    countView.setText("转换笔记： " + finalI+"/"+count) ;
                    msgView.setText(note == null ? "" : note.getTitle());
                });

                SystemClock.sleep(50); // 暂停一下，让进度刷一下
                // Null notes, folders and notes with an empty body are passed to
                // ConvertStore.deleteNote instead of being converted.
                if (note == null || note.getNoteType() == Note.NoteType.Folder || (note.getBody().isEmpty())) {
                    // 跳过 folder 和内容为空的模板
                    ConvertStore.deleteNote(id);
                    continue;
                }
                // 解码加密
                String txt = ContentCodec.decodeContent(note.getBody());
                // 转换
                NoteContentBuilder sb = new NoteContentBuilder();
                txt = sb.build(note.getTitle(), txt);

                migrateNoteAnnexes(sb.getAnnexes(), id); // 迁移附件
                if (note.isEncrypt()) {
                    // 重新编码加密内容
                    txt = ContentCodec.encodeContent(txt);
                }

                // 保存回数据库
                if (!ConvertStore.saveNoteBody(id, txt)) {
                    // 如果异常，则标记错误
                    ConvertStore.markNoteState(id, 2);
                }
            }

            if (ids.size() < 2000) { // 不足一批，说明已经是最后一批，直接退出
                break;
            }
        }

        // 对标记错误的 note 再处理一次
        final List errorIds = ConvertStore.listUnconverted(2);
        for (int i = 0, size = errorIds.size(); i < size; ++i) {
            String id = (String) errorIds.get(i);

            Note note = NoteSys.getNote(id);

            if (note == null || note.getNoteType() == Note.NoteType.Folder || (note.getBody().isEmpty())) {
                // 跳过 folder 和内容为空的模板
                ConvertStore.deleteNote(id);
                continue;
            }
            // 解码加密
            String txt = ContentCodec.decodeContent(note.getBody());
            // 转换
            NoteContentBuilder sb = new NoteContentBuilder();
            txt = sb.build(note.getTitle(), txt);

            migrateNoteAnnexes(sb.getAnnexes(), id); // 迁移附件
            if (note.isEncrypt()) {
                // 重新编码加密内容
                txt = ContentCodec.encodeContent(txt);
            }

            // 保存回数据库
            ConvertStore.saveNoteBody(id, txt);
        }

        // 开始处理历史记录表
        int hcount = ConvertStore.countHistory();
        // 更新状态
        runOnUiThread(()->{
            progressBar.setMax(hcount);
            countView.setText("转换历史记录：" + hcount) ;
            progressBar.setProgress(0);
            msgView.setText("");
        });
        SystemClock.sleep(50); // 暂停一下，让进度刷一下

        done = 0;
        // The same helper serves both history passes.
        HistoryConvertStore hhelper = new HistoryConvertStore(); // 可重复使用
        while (true) {
            // 分批获取
            List ids = ConvertStore.listHistoryBatch();

            for (int j = 0; j < ids.size(); ++j) {
                String id = (String) ids.get(j);

                NoteHistory h = hhelper.getHistory(id);
                // A history record takes its title from its parent note, and an empty title is
                // used when that note is missing.
                Note note = NoteSys.getNoteById(h.getNoteId());

                int finalJ = ++done;
                // 更新状态
                runOnUiThread(() -> {
                    countView.setText("转换历史记录： " + finalJ + "/" + hcount);
                    progressBar.setProgress(finalJ);
                    msgView.setText(note == null ? "" : note.getTitle());

                });
                SystemClock.sleep(50); // 暂停一下，让进度刷一下

                // 解码加密
                String txt = ContentCodec.decodeContent(h.getBody());
                // 转换
                NoteContentBuilder sb = new NoteContentBuilder();
                txt = sb.build(note == null ? "" : note.getTitle(), txt);
                // History bodies are re-encoded every time, unlike notes, which are re-encoded
                // only when encrypted.
                txt = ContentCodec.encodeContent(txt);
                // History attachments are saved without a sync flag, against the history id.
                migrateHistoryAnnexes(sb.getAnnexes(), id); // 迁移附件
                // 保存回数据库
                if (!ConvertStore.saveHistoryBody(id, txt)) {
                    // 如果异常，则标记错误
                    ConvertStore.markHistoryState(id, 2);
                }
            }

            if (ids.size() < 2000) { // 不足一批，说明已经是最后一批
                break;
            }
        }
        // 对标记错误的 history 再处理一次
        final List errorHistoryIds =  ConvertStore.listUnconvertedHistory(2);
        for (int j = 0; j < errorHistoryIds.size(); ++j) {
            String id = (String)errorHistoryIds.get(j);

            NoteHistory h = hhelper.getHistory(id);
            Note note = NoteSys.getNoteById(h.getNoteId());

            // 解码加密
            String txt = ContentCodec.decodeContent(h.getBody());
            // 转换
            NoteContentBuilder sb = new NoteContentBuilder();
            txt = sb.build(note == null ? "" : note.getTitle(), txt);
            txt = ContentCodec.encodeContent(txt);
            migrateHistoryAnnexes(sb.getAnnexes(), id); // 迁移附件
            // 保存回数据库
            ConvertStore.saveHistoryBody(id, txt);
        }

        // 移动缩略图，不影响转换主流程，所以错误也不影响
        moveThumbnails();

        // 记录日志
        // 列出documents目录下未处理的文件
        File overDir = new File(documentsDir);
        File[] overFiles = overDir.listFiles();
        List old = new ArrayList(); // 看有没有漏的之前没转的
        for (File of : overFiles) {
            if (!of.isDirectory()) {
                old.add(of.getName() + " " + of.length());
            }
        }
        try {
            overDir.deleteOnExit(); // 清理目录
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeLog("Not using old files:", old);
        writeLog("Using not exit annex:", missingAnnexes);

        // 尝试未完成的，记日志并上传，方便排查。如果最后有未完成的，后面的检查也能失败
        final List errorNoteId2 = ConvertStore.listUnconverted(2);
        writeLog("未转换 note:", errorNoteId2);
        writeLog("未转换 historys:", ConvertStore.listUnconvertedHistory(2));
        uploadCrashLog();

        // 如果未完成转换，则中断
        if (!ConvertStore.isDone()) {
            // 返回失败
            showRetry("转换失败，请重试，或卸载软件直接安装新版本，新版本会自动同步您的云数据");
            return;
        }

        // A parse error inside this call is thrown as a RuntimeException, which ends the worker
        // thread before restoreUserPw and markUpgraded run.
        restoreSyncTimes(); // 恢复同步时间

        // 恢复 userPw
        restoreUserPw();


        // 完成
        runOnUiThread(()->{
            // 打标记，不需要再转换了
            ConfigCenter cc = new ConfigCenter();
            // Marking the upgrade stops this conversion from being offered again.
            cc.markUpgraded(getApplicationContext());

            countView.setText("");
            msgView.setText("");
            okButton.setVisibility(View.VISIBLE);
            TextView tv_titleMsg = (TextView) findViewById(R.id.tv_titleMsg);
            tv_titleMsg.setText("转换完成，点击完成打开软件。如有异常，可卸载软件直接安装新版本");
        });


    }

    /**
     * Posts to the UI thread so it can be called from the worker thread. It shows the message and
     * the retry button.
     */
    public final void showRetry(String msg) {
        runOnUiThread(()->{
            TextView tv_titleMsg = (TextView) findViewById(R.id.tv_titleMsg);
            tv_titleMsg.setText(msg);

            View bt = findViewById(R.id.btn_re);
            bt.setVisibility(View.VISIBLE);
        });
    }

    // 重新恢复同步时间
    public final boolean restoreSyncTimes() {
        // Both values are read as ISO local date-times in the form yyyy-MM-ddTHH:mm:ss and treated
        // as UTC. An empty string leaves the matching field unset.
        SharedPreferences sp = getSharedPreferences("NoteConfig", MODE_PRIVATE);
        String lastSyncTimeStr = sp.getString("LastSyncTime", "");
        String serverSyncTimeStr = sp.getString("ServerSyncTime", "");

        if (lastSyncTimeStr != null || serverSyncTimeStr != null) {
            SyncTimeParams syncTimeParams = new SyncTimeParams(null);
            syncTimeParams.tableName = "temp_10000"; // 防止冲突
            try {
                if(lastSyncTimeStr != null && lastSyncTimeStr.length() > 0) {
                    syncTimeParams.lastSyncTime.instant = LocalDateTime.parse(lastSyncTimeStr).atOffset(ZoneOffset.UTC).toInstant();
                }
                if(serverSyncTimeStr != null && serverSyncTimeStr.length() > 0) {
                    syncTimeParams.serverSyncTime.instant = LocalDateTime.parse(serverSyncTimeStr).atOffset(ZoneOffset.UTC).toInstant();
                }

                // 保存到数据库
                ConfigCenter.saveSyncTimeParams(syncTimeParams);
                return true;
            }catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return true;
    }

    // 上传日志
    public final void uploadCrashLog() {
        // Sends the Update30.txt log if one exists. The file is deleted after both success and
        // failure, so the next run starts a new log with a fresh header.
        File file = new File(this.getCacheDir(), "Update30.txt");
        if (!file.exists()) {
            return;
        }

        // 上传到后台
        FileUploader uploader = new FileUploader();

        // 上传
        uploader.upload("https://crashlog.example/Tool/AndroidCrash.ashx", file, new UploadCallback(this) {
            @Override
            public void onSuccess(final String responseBody) {
                file.delete();
            }

            @Override
            public void onFailure(final String errorMessage) {
                file.delete();
            }
        });
    }

    // 跳过或处理错误，将日志写入文本文件，便于事后发现问题
    public final void logError(String title, Throwable e) {
        // The user and time header is written only when the file is new. Each entry is then
        // appended as the title, the exception message, one line per stack frame and a blank line,
        // all ending in CRLF.
        Path path = Paths.get(this.getCacheDir().getPath(), "Update30.txt");
        StringBuilder sb = new StringBuilder();

        if (!Files.exists(path)) {
            // 新文件先写入用户和时间
            DateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.getDefault());
            String now = format.format(new Date());

            sb.append("user:" + ConfigCenter.getUserName() + "\r\n");
            sb.append(now + "\r\n");
        }

        // 加入错误
        sb.append(title + "\r\n");
        sb.append(e.getMessage() + "\r\n");
        for (StackTraceElement st : e.getStackTrace()) {
            sb.append(st.toString() + "\r\n");
        }
        sb.append("\r\n");

        try {
            // 追加方式写入
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            // CREATE together with APPEND makes the file on first use and adds to it after that.
            // Write errors are only printed.
            Files.write(path, bytes, StandardOpenOption.CREATE,StandardOpenOption.APPEND);
        }catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // 跳过或处理错误，将日志写入文本文件，便于事后发现问题
    public final void writeLog(String title, List appendString) {
        // Uses the same format as logError, but writes one line per list entry, and each entry is
        // cast to String.
        Path path = Paths.get(this.getCacheDir().getPath(), "Update30.txt");
        StringBuilder sb = new StringBuilder();

        if (!Files.exists(path)) {
            // 文件不存在，先写入用户和时间
            DateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.getDefault());
            String now = format.format(new Date());

            sb.append("user:" + ConfigCenter.getUserName() + "\r\n");
            sb.append(now + "\r\n");
        }

        // 加入文本
        sb.append(title + "\r\n");
        for (Object text : appendString) {
            sb.append((String) text + "\r\n");
        }
        sb.append("\r\n");

        try {
            // 追加方式写入
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            Files.write(path, bytes, StandardOpenOption.CREATE,StandardOpenOption.APPEND);
        }catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * 判断文件是否加密，若加密则去掉标记头并覆盖原文件
     * @param filePath 文件路径
     * @return 文件不存在时返回 false，否则返回 true
     * @throws IOException
     */
    public final boolean decryptFileIfEncrypted(String filePath) throws IOException {
        // Only a plain 7-byte marker is stripped; no cipher is involved. If a file is shorter than
        // 7 bytes, the header buffer is left partly zero, does not match, and the file is treated
        // as plain.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        // 判断是否加密
        InputStream in = null;
        OutputStream out = null;
        File tmpFile;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] header = new byte[7]; // 标记打在前面 $nsec1$
            in.read(header, 0, header.length);
            String headerStr = new String(header, StandardCharsets.UTF_8);

            // A file without the marker is left untouched and still reports true.
            if (!"$nsec1$".equals(headerStr)) {
                // 文件不是加密文件
                in.close();
                return true;
            }

            // 文件是加密文件，将标记后的内容写入临时文件
            tmpFile = new File(file.getParent(), "update30DecTemp.tmp");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            tmpFile.createNewFile();

            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            in.close();
            out.close();
        }finally {
            // 出错时静默关闭
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // 用tmpFile 覆盖 file
        try {
            // The timestamp is copied before the rename so it moves with the file. If renameTo
            // fails, the code copies and then deletes the temp file instead.
            tmpFile.setLastModified(file.lastModified()); // 设置原始最后更新时间
            file.delete();
            boolean res = tmpFile.renameTo(file);
            if (!res) {
                Files.copy(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                tmpFile.delete();
            }
        } catch (Throwable e) {
            throw e;
        }

        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update30_activity);
        countView = (TextView) findViewById(R.id.tv_count) ;
        msgView = (TextView) findViewById(R.id.tv_msg) ;
        progressBar = (ProgressBar) findViewById(R.id.probar) ;
        okButton = (Button)findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        findViewById(R.id.btn_re).setOnClickListener(this);
        okButton.setVisibility(View.GONE);

        // 拦截返回键
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 延迟启动转换
        if (conversionStarted) {
            return;
        }
        conversionStarted = true;
        countView.postDelayed(()->{
            new Thread(()->{runConversion();}).start();
        },2000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ok:
                // 完成
                Intent intent = new Intent(this, InitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_re:
                // 重试
                new Thread(()->{ runConversion(); }).start();
                break;
        }
    }
}
