/*
 * Reads and writes attachment rows in two tables through the shared NoteDatabase instance:
 * NoteAnnexFile holds each note's attachment with size, sync flag and sync range, and
 * NoteDownloadAnnexFile holds a list of files to fetch. Reads turn cursor rows into AnnexEntity
 * objects, either through cursorToFile or an inline copy. Writes build ContentValues with dates
 * formatted by DateUtils.formatIsoDateTime, the text that DateUtils.parseCalendar reads back.
 * Lookups build SQL text with values passed through IdGenerator.escape, while updates and deletes
 * bind FileId as a selection argument. Static and instance methods all use the same static
 * database field, and each method that opens a cursor closes it before returning.
 */
package app.note.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.net.DateUtils;
import app.net.IdGenerator;
import app.note.model.AnnexEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * NoteAnnexFile / NoteDownloadAnnexFile 表 数据访问。
 */
public class NoteAnnexFileDao {

    public static final NoteDatabase database = NoteDatabase.getInstance();

    /**
     * Copies the row the cursor currently points at, so the caller must move the cursor first; a
     * null or closed cursor gives null. SyncFlag becomes true only when the stored integer is
     * exactly 1, so 0 or any other value reads as unsynced.
     */
    public static AnnexEntity cursorToFile(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) return null;
        AnnexEntity file = new AnnexEntity();
        file.setFileId(cursor.getString(cursor.getColumnIndex("FileId")));
        file.setNoteId(cursor.getString(cursor.getColumnIndex("NoteId")));
        file.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
        file.setSize(cursor.getLong(cursor.getColumnIndex("Size")));
        file.setSyncFlag(cursor.getInt(cursor.getColumnIndex("SyncFlag")) == 1);
        file.setSyncRange(cursor.getString(cursor.getColumnIndex("SyncRange")));
        file.setCreateTime(DateUtils.parseCalendar(cursor.getString(cursor.getColumnIndex("CreateTime"))));
        file.setFileLastModify(DateUtils.parseCalendar(cursor.getString(cursor.getColumnIndex("FileLastModify"))));
        return file;
    }

    // ==================== NoteAnnexFile: 查询 ====================

    public static List<AnnexEntity> listByNoteId(String noteId) {
        // Returns every attachment of the note in cursor order; a null cursor yields an empty list
        // rather than null, so callers can iterate without a check.
        Cursor cursor = database.rawQuery
                ("SELECT * FROM NoteAnnexFile where NoteId='" + IdGenerator.escape(noteId) + "';");
        List<AnnexEntity> files = new ArrayList<>();
        if (cursor == null) return files;
        while (cursor.moveToNext()) {
            files.add(cursorToFile(cursor));
        }
        cursor.close();
        return files;
    }

    /**
     * Returns only the first matching row, or null when the cursor is null or empty; the cursor is
     * closed on both the empty path and the found path.
     */
    public AnnexEntity findByFileId(String fileId) {
        Cursor cursor = database.rawQuery
                ("SELECT * FROM NoteAnnexFile where FileId='" + IdGenerator.escape(fileId) + "';");
        if (cursor == null) return null;
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        AnnexEntity file = cursorToFile(cursor);
        cursor.close();
        return file;
    }

    /**
     * Works like findByFileId but is keyed on FileName; if several notes hold a file of that name,
     * whichever row the cursor yields first is returned.
     */
    public AnnexEntity findByFileName(String fileName) {
        Cursor cursor = database.rawQuery
                ("SELECT * FROM NoteAnnexFile where FileName='" + IdGenerator.escape(fileName) + "';");
        if (cursor == null) return null;
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        AnnexEntity file = cursorToFile(cursor);
        cursor.close();
        return file;
    }

    /**
     * Narrows the name lookup to one note, so two notes may each hold an attachment with the same
     * file name and this lookup still returns the one for noteId.
     */
    public AnnexEntity findByNoteAndFileName(String noteId, String fileName) {
        Cursor cursor = database.rawQuery
                ("SELECT * FROM NoteAnnexFile where FileName='" + IdGenerator.escape(fileName)
                        + "' and NoteId='" + IdGenerator.escape(noteId) + "';");
        if (cursor == null) return null;
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        AnnexEntity file = cursorToFile(cursor);
        cursor.close();
        return file;
    }

    /**
     * 列出所有文件名。
     */
    public List<String> listFileNames() {
        // Reads column 0 because the query selects only FileName; returns an empty list when the
        // query yields no cursor.
        List<String> names = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT FileName FROM NoteAnnexFile;");
        if (cursor == null) return names;
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * Collects rows with SyncFlag 0, which is the value toContentValues writes for an entity whose
     * sync flag is false.
     */
    public List<AnnexEntity> listUnsynced() {
        Cursor cursor = database.rawQuery
                ("SELECT * FROM NoteAnnexFile where SyncFlag=0;");
        List<AnnexEntity> files = new ArrayList<>();
        if (cursor == null) return files;
        while (cursor.moveToNext()) {
            files.add(cursorToFile(cursor));
        }
        cursor.close();
        return files;
    }

    /**
     * 是否存在未同步的文件。
     */
    public static boolean hasUnsyncedFiles() {
        // The count comes back as text; for example "3" gives true and "0" gives false, while any
        // value Integer.parseInt rejects, including null, falls into the catch and reports no
        // unsynced files.
        String countStr = database.queryFirstString
                ("SELECT count(*) FROM NoteAnnexFile where SyncFlag=0;");
        try {
            return Integer.parseInt(countStr) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== NoteDownloadAnnexFile ====================

    /**
     * 列出所有待下载文件。
     */
    public static List<AnnexEntity> listDownloadFiles() {
        // Copies only five columns, so Size, SyncFlag and SyncRange are not set on the returned
        // entities.
        Cursor cursor = database.rawQuery("SELECT * FROM NoteDownloadAnnexFile;");
        List<AnnexEntity> files = new ArrayList<>();
        if (cursor == null) return files;
        while (cursor.moveToNext()) {
            AnnexEntity file = new AnnexEntity();
            file.setFileId(cursor.getString(cursor.getColumnIndex("FileId")));
            file.setNoteId(cursor.getString(cursor.getColumnIndex("NoteId")));
            file.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
            file.setCreateTime(DateUtils.parseCalendar(cursor.getString(cursor.getColumnIndex("CreateTime"))));
            file.setFileLastModify(DateUtils.parseCalendar(cursor.getString(cursor.getColumnIndex("FileLastModify"))));
            files.add(file);
        }
        cursor.close();
        return files;
    }

    /**
     * 批量保存待下载文件列表。
     */
    public void saveDownloadFiles(List<AnnexEntity> files) {
        // Deletes any row with the same FileId before inserting, so saving a file twice leaves one
        // row; a null FileId skips the delete and the row is still inserted.
        for (AnnexEntity file : files) {
            deleteDownloadFile(file.getFileId());
            ContentValues values = new ContentValues();
            values.put("FileId", file.getFileId());
            values.put("NoteId", file.getNoteId());
            values.put("FileName", file.getFileName());
            values.put("FileLastModify", DateUtils.formatIsoDateTime(file.getFileLastModify()));
            values.put("CreateTime", DateUtils.formatIsoDateTime(file.getCreateTime()));
            database.insert("NoteDownloadAnnexFile", values);
        }
    }

    public static void deleteDownloadFile(String fileId) {
        // A null id returns at once without running a delete.
        if (fileId == null) return;
        database.delete("NoteDownloadAnnexFile",
                "FileId=?",
                new String[]{fileId});
    }

    /**
     * Takes the date already as text and stores it unchanged, unlike updateFileInfo, which formats
     * a Calendar first.
     */
    public void updateDownloadLastModify(String fileId, String fileLastModify) {
        ContentValues values = new ContentValues();
        values.put("FileLastModify", fileLastModify);
        database.update("NoteDownloadAnnexFile",
                values,
                "FileId=?",
                new String[]{fileId});
    }

    // ==================== NoteAnnexFile: 写入/更新 ====================

    /**
     * 更新文件的最后修改时间、同步标志和大小。
     */
    public boolean updateFileInfo(String fileId, Calendar fileLastModify, boolean syncFlag, long size) {
        // The result is true when at least one row matched the FileId; with no such row nothing
        // changes and false comes back.
        ContentValues values = new ContentValues();
        values.put("FileLastModify", DateUtils.formatIsoDateTime(fileLastModify));
        // SyncFlag is written as the string "1" or "0" here, whereas toContentValues writes the
        // integer 1 or 0.
        values.put("SyncFlag", syncFlag ? "1" : "0");
        values.put("Size", size);
        return database.update("NoteAnnexFile",
                values,
                "FileId=?",
                new String[]{fileId}) > 0;
    }

    /**
     * 更新同步范围和同步标志。
     */
    public boolean updateSyncState(String fileId, String syncRange, boolean syncFlag) {
        // Changes only SyncFlag and SyncRange; size and dates keep their stored values.
        ContentValues values = new ContentValues();
        values.put("SyncFlag", syncFlag ? "1" : "0");
        values.put("SyncRange", syncRange);
        return database.update("NoteAnnexFile",
                values,
                "FileId=?",
                new String[]{fileId}) > 0;
    }

    /**
     * Maps all eight NoteAnnexFile columns, the same set that cursorToFile reads back, so a field
     * added to one should be added to the other.
     */
    public final ContentValues toContentValues(AnnexEntity entity) {
        ContentValues values = new ContentValues();
        values.put("FileId", entity.getFileId());
        values.put("NoteId", entity.getNoteId());
        values.put("FileName", entity.getFileName());
        values.put("SyncFlag", entity.isSyncFlag() ? 1 : 0);
        values.put("SyncRange", entity.getSyncRange());
        values.put("Size", entity.getSize());
        values.put("FileLastModify", DateUtils.formatIsoDateTime(entity.getFileLastModify()));
        values.put("CreateTime", DateUtils.formatIsoDateTime(entity.getCreateTime()));
        return values;
    }

    public boolean insertFile(AnnexEntity entity) {
        // True when database.insert returns a positive value.
        return database.insert("NoteAnnexFile", toContentValues(entity)) > 0;
    }

    public boolean deleteFile(String fileId) {
        // A null id returns false without touching the database.
        if (fileId == null) {
            return false;
        }
        return database.delete("NoteAnnexFile",
                "FileId=?",
                new String[]{fileId}) > 0;
    }

}
