/*
 * Manages note attachment files kept in one app directory. It picks that directory, names new
 * files, copies content from Uris, shrinks and saves images, and finds the attachment names a
 * note's HTML references. It also encrypts and decrypts those files and keeps the attachment table
 * in step with note bodies. Bare file names, as produced by `getFilesName`, are the key
 * throughout: they are joined to files under the directory and to `AnnexDao` records by name.
 * Encrypted note bodies are decrypted before names are taken from them.
 */
package com.dranozo.note.android.phone.annex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.note.model.AnnexEntity;
import app.sync.AnnexDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 附件工具：附件目录、文件名与相对路径、复制、图片压缩与保存、正文中附件名的提取、附件加解密、
 * 附件表（NoteAnnexFile）的更新与清理。
 * 正文中的附件以编辑页（附件目录/webedit/edit.html）为基准的相对路径 "../文件名" 引用。
 */
public class AnnexUtil {
    private static final String ANNEX_DIR = "annex";
    private static final String RELATIVE_PREFIX = "../";
    private static final int MAX_IMAGE_SIDE = 1920; // 压缩后图片最长边
    /**
     * 500 * 1024 = 512000 bytes; `compressImage` leaves smaller files untouched.
     */
    private static final long MAX_IMAGE_BYTES = 500 * 1024; // 小于此大小的图片不压缩
    /**
     * Matches the opening tag of img, a, video, audio or source in any case. Group 1 is the quote
     * and group 2 the value of the first whitespace-preceded src or href. The `\1` back-reference
     * requires the same closing quote, e.g. `<img class="x" src='../a.png'>` gives "../a.png".
     */
    private static final Pattern SRC_PATTERN =
            Pattern.compile("(?i)<(?:img|a|video|audio|source)\\b[^>]*?\\s(?:src|href)\\s*=\\s*(['\"])(.*?)\\1");

    /**
     * 正文中点击对象的类型
     */
    public enum AnnexType {
        Image, Link, Text
    }

    // ==================== 路径与文件名 ====================

    /**
     * 附件目录（以 "/" 结尾）
     */
    public static String getAnnexDirPath(Context context) {
        // External app storage can be unavailable (null); the internal files directory is then
        // used instead.
        File dir = context.getExternalFilesDir(ANNEX_DIR);
        if (dir == null) dir = new File(context.getFilesDir(), ANNEX_DIR);
        if (!dir.exists()) dir.mkdirs();
        // The trailing separator lets callers build paths as dir + name with no joining logic.
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 从路径或网址中取出文件名（去掉目录与 ? 后的参数）
     */
    public static String getAnnexFileName(String path) {
        if (path == null) return "";
        String name = path;
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        int hash = name.indexOf('#');
        if (hash >= 0) name = name.substring(0, hash);
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return pos >= 0 ? name.substring(pos + 1) : name;
    }

    /**
     * 附件在正文中的相对路径（相对编辑页）
     */
    public static String getRelativePath(String fileName) {
        // E.g. "/storage/x/pic.jpg" becomes "../pic.jpg", resolving from the edit page's folder
        // back to the attachment directory.
        return RELATIVE_PREFIX + getAnnexFileName(fileName);
    }

    /**
     * 扩展名（不含点）；没有时返回空串
     */
    public static String getExtensionName(String fileName) {
        String name = getAnnexFileName(fileName);
        int pos = name.lastIndexOf('.');
        // The dot must be neither absent nor last: "a.tar.gz" gives "gz", while "name." and "name"
        // give "".
        return pos >= 0 && pos < name.length() - 1 ? name.substring(pos + 1) : "";
    }

    /**
     * 附件目录下一个新文件的完整路径
     */
    public static String getNewAnnexPath(Context context, String ext) {
        String dir = getAnnexDirPath(context);
        // Names are a 17-digit millisecond timestamp followed by a random number 1000–9999 and the
        // extension.
        String base = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        Random random = new Random();
        File file;
        do {
            file = new File(dir + base + (1000 + random.nextInt(9000)) + "." + ext);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Uri 所指文件的文件名
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // For content Uris the provider's display name is preferred; for other schemes, or when
        // the query yields nothing, the last segment of the Uri path is used.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (name != null && !name.isEmpty()) return name;
                }
            } catch (Exception e) {
                // Query failures are only logged, so the path-based fallback below still runs.
                e.printStackTrace();
            }
        }
        String name = getAnnexFileName(uri.getPath());
        // Returns null rather than "" when no name can be found.
        return name.isEmpty() ? null : name;
    }

    /**
     * 正文 Html 中引用的本地附件文件名（不含网址），按出现顺序，不重复
     */
    public static List<String> getFilesName(String html) {
        List<String> names = new ArrayList<>();
        if (html == null || html.isEmpty()) return names;
        Matcher m = SRC_PATTERN.matcher(html);
        while (m.find()) {
            // Trimming lets `src=" ../a.png "` resolve to "a.png".
            String src = m.group(2).trim();
            if (isWebPath(src)) continue;
            String name = getAnnexFileName(src);
            // Keeps first-appearance order and drops repeats, e.g. an img and an a tag both
            // pointing to "../a.png" yield one entry.
            if (name.isEmpty() || names.contains(name)) continue;
            names.add(name);
        }
        return names;
    }

    private static boolean isWebPath(String src) {
        String lower = src.toLowerCase(Locale.ROOT);
        // Empty values and in-page "#" anchors count as non-local too, so they are never taken as
        // attachment names.
        return lower.isEmpty() || lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("ftp:")
                || lower.startsWith("data:") || lower.startsWith("javascript:") || lower.startsWith("mailto:")
                || lower.startsWith("tel:") || lower.startsWith("#");
    }

    // ==================== 文件复制 ====================

    /**
     * 把 Uri 所指文件复制到附件目录（新文件名），返回新文件的 Uri；失败返回 null
     */
    public Uri copyFileToAtt(Context context, Uri uri) {
        if (uri == null) return null;
        // A null display name flows through `getAnnexFileName` as "", so it lands in the MIME
        // fallback below.
        String ext = getExtensionName(getFileNameFromUri(context, uri));
        if (ext.isEmpty()) {
            String mime = context.getContentResolver().getType(uri);
            // E.g. a content Uri with no usable name and type image/png gets "png"; with no type
            // or an unknown one, "jpg".
            if (mime != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext == null || ext.isEmpty()) ext = "jpg";
        }
        // Lower-casing keeps the extension checks in `compressImage` and `saveImage` matching.
        String path = getNewAnnexPath(context, ext.toLowerCase(Locale.ROOT));
        if (!copyFile(context, uri, path)) return null;
        return Uri.fromFile(new File(path));
    }

    /**
     * 把 Uri 所指文件复制到 toPath
     */
    public boolean copyFile(Context context, Uri uri, String toPath) {
        if (uri == null || toPath == null) return false;
        try (InputStream in = openInput(context, uri);
             OutputStream out = new FileOutputStream(toPath)) {
            if (in == null) return false;
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written target so no truncated attachment stays in the directory.
            new File(toPath).delete();
            return false;
        }
    }

    /**
     * 复制本地文件
     */
    public boolean copyInnerFile(String fromPath, String toPath) {
        File from = new File(fromPath);
        if (!from.isFile()) return false;
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(toPath)) {
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uri 所指文件的绝对路径；不是本地文件时返回 null
     */
    public String getFileAbsolutePath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated as a bare file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Asks the provider for the DATA column; the provider may return null there, which is
            // passed through.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static InputStream openInput(Context context, Uri uri) throws Exception {
        String scheme = uri.getScheme();
        // Scheme-less Uris are opened as plain paths; file and content schemes go through the
        // resolver.
        if (scheme == null) return new FileInputStream(uri.getPath());
        return context.getContentResolver().openInputStream(uri);
    }

    private static void copyStream(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int len;
        // `read` returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.flush();
    }

    // ==================== 图片 ====================

    /**
     * 读取 Uri 所指图片
     */
    public static Bitmap getBitmapByUri(Context context, Uri uri) {
        if (uri == null) return null;
        try (InputStream in = openInput(context, uri)) {
            // `decodeStream` returns null for data it cannot decode, so callers get null for both
            // read and decode failures.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把图片保存到 path（.png 存为 PNG，其它存为 JPEG），返回文件 Uri；失败返回 null
     */
    public static Uri saveImage(Context context, Bitmap bitmap, String path) {
        if (bitmap == null || path == null) return null;
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // Format is chosen by extension alone; Android ignores the quality value for PNG.
        boolean isPng = path.toLowerCase(Locale.ROOT).endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 压缩附件图片（就地）：最长边缩到 1920 像素以内，JPEG 质量 80；小图不动
     */
    public void compressImage(Context context, Uri uri) {
        String path = getFileAbsolutePath(context, uri);
        if (path == null) return;
        File file = new File(path);
        // Skips files smaller than 512000 bytes.
        if (!file.isFile() || file.length() < MAX_IMAGE_BYTES) return;
        String ext = getExtensionName(path).toLowerCase(Locale.ROOT);
        // Only these four formats are rewritten; gif and bmp are left as they are.
        if (!ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("png") && !ext.equals("webp")) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills `outWidth`/`outHeight` without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return;
        int sample = 1;
        // Doubles the sample until the longest side fits, e.g. 5000x3000: 5000 > 1920, 2500 >
        // 1920, 1250 fits, so sample 4 gives about 1250x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return;
        // PNG stays PNG; every other accepted extension is written as JPEG at quality 80.
        Bitmap.CompressFormat format = ext.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Encoding goes to a sibling temp file, so the original is untouched if writing fails.
        File temp = new File(path + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            bitmap.compress(format, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return;
        } finally {
            // Recycled in `finally` so the decoded pixels are freed on both success and failure.
            bitmap.recycle();
        }
        // The original is replaced only by a non-empty, smaller result; otherwise the temp file is
        // discarded.
        if (temp.length() > 0 && temp.length() < file.length()) {
            if (!temp.renameTo(file)) temp.delete();
        } else {
            temp.delete();
        }
    }

    /**
     * 把图片存入系统相册
     */
    public boolean saveImageToGallery(Context context, Uri uri) {
        if (uri == null) return false;
        String name = getFileNameFromUri(context, uri);
        if (name == null) name = System.currentTimeMillis() + ".jpg";
        String ext = getExtensionName(name).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime == null ? "image/jpeg" : mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the image goes under Pictures via RELATIVE_PATH; older versions use
            // the provider's default location.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = context.getContentResolver();
        // The gallery entry exists from here on, before any bytes are written to it.
        Uri target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) return false;
        try (InputStream in = openInput(context, uri);
             OutputStream out = resolver.openOutputStream(target)) {
            if (in == null || out == null) return false;
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the half-written gallery entry so no broken image is left.
            resolver.delete(target, null, null);
            return false;
        }
    }

    // ==================== 加解密 ====================

    /**
     * 解密笔记的附件文件（就地），供编辑、分享时显示
     */
    public static void decryptAnnex(Context context, Note note) {
        if (note == null) return;
        String dir = getAnnexDirPath(context);
        // Covers names from both the attachment table and the body, so files recorded but no
        // longer referenced are also processed.
        for (String name : getNoteAnnexNames(note)) {
            File file = new File(dir + name);
            if (!file.isFile()) continue;
            // Each file is handled on its own; a failure is logged and the loop moves on to the
            // next name.
            try {
                AnnexCrypto.decryptFile(file.getAbsolutePath(), dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加密正文中引用的附件文件（就地）
     */
    public static void encryptAnnex(Context context, String html) {
        String dir = getAnnexDirPath(context);
        // Unlike `decryptAnnex`, only names referenced by the given HTML are processed, and the
        // HTML is used as passed in, not decrypted.
        for (String name : getFilesName(html)) {
            File file = new File(dir + name);
            if (!file.isFile()) continue;
            try {
                AnnexCrypto.encryptFile(file.getAbsolutePath(), dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 笔记附件表中的文件名与正文中引用的文件名
     */
    private static List<String> getNoteAnnexNames(Note note) {
        List<String> names = new ArrayList<>();
        // Table names come first, then body names not already present, with no duplicates.
        for (AnnexEntity annex : AnnexDao.loadNotes(note.getNoteId())) {
            if (annex.getFileName() != null && !names.contains(annex.getFileName())) names.add(annex.getFileName());
        }
        String body = note.isEncrypt() ? AnnexCrypto.decrypt(note.getBody()) : note.getBody();
        for (String name : getFilesName(body)) {
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    // ==================== 附件表 ====================

    /**
     * 按笔记正文更新附件表：正文新引用的文件加入记录；编辑时，正文与历史都不再引用的记录删除，
     * 其它笔记也不引用的文件一并删除。
     */
    public void updateAnnexDB(Context context, Note note, boolean isEdit) {
        if (note == null || note.getNoteId() == null) return;
        String noteId = note.getNoteId();
        Note saved = NoteSys.getNote(noteId);
        String body = note.getBody();
        // Encrypted bodies are decrypted first; otherwise no file names could be matched.
        if (note.isEncrypt()) body = AnnexCrypto.decrypt(body);
        List<String> names = getFilesName(body);
        String dir = getAnnexDirPath(context);
        AnnexDao dao = new AnnexDao();
        boolean added = false;
        for (String name : names) {
            File file = new File(dir + name);
            // Referenced names with no file in the directory get no record.
            if (!file.isFile()) continue;
            // An existing note/name pair is skipped, so repeated saves do not duplicate records.
            if (dao.findNoteByPair(noteId, name) != null) continue;
            AnnexEntity annex = new AnnexEntity();
            annex.setNoteId(noteId);
            annex.setFileName(name);
            annex.setSize(file.length());
            annex.setSyncFlag(false);
            annex.setCreateTime(DateUtils.utcNow());
            if (dao.insertNote(annex)) added = true;
        }
        // The add-attachment time is stored only when at least one insert succeeded.
        if (added) new ConfigCenter().setAddAnnexDate(Calendar.getInstance());
        // Without the edit flag the method only adds records; nothing is removed.
        if (!isEdit) return;
        String historyAnnex = NoteSys.getHistoryAnnexes(noteId);
        if (historyAnnex == null) historyAnnex = "";
        for (AnnexEntity annex : AnnexDao.loadNotes(noteId)) {
            String name = annex.getFileName();
            // A record survives if the body still references it or the history text contains the
            // name followed by "\n", e.g. history "a.png\nb.jpg\n" keeps both a.png and b.jpg.
            if (name == null || names.contains(name) || historyAnnex.contains(name + "\n")) continue;
            dao.deleteById(annex.getId());
            // The file is deleted only once no record for any note still uses that name.
            if (dao.findByFileName(name) == null) {
                File file = new File(dir + name);
                if (file.isFile()) file.delete();
            }
        }
    }

    /**
     * 清理附件目录：删除已不存在笔记的附件记录，以及没有任何记录引用的附件文件
     */
    public void clear(Context context) {
        File dir = new File(getAnnexDirPath(context));
        File[] files = dir.listFiles();
        if (files == null) return;
        AnnexDao dao = new AnnexDao();
        for (File file : files) {
            // Subdirectories such as webedit are skipped; only plain files are considered.
            if (!file.isFile()) continue; // webedit 等目录保留
            String name = file.getName();
            AnnexEntity annex;
            // Deletes records for this name while the note they point to is gone. The loop stops
            // when no record remains or the one found belongs to an existing note; `break` on a
            // failed delete keeps it from retrying the same record forever.
            while ((annex = dao.findByFileName(name)) != null && NoteSys.getNote(annex.getNoteId()) == null) {
                if (!dao.deleteById(annex.getId())) break;
            }
            // The file goes only when no record at all still names it.
            if (dao.findByFileName(name) == null) file.delete();
        }
    }
}
