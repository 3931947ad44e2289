/*
 * Holds one attachment record of a note: its file id, owning note id, file name, size, sync flag
 * and range, creation time and last-modified time. The id aliases share `fileId`, and the update,
 * sync and modify time accessors all read or write `fileLastModify`, so setting any of them
 * overwrites the others. `isImage` judges only by the file name's extension. `isDownloaded` asks
 * the DAO for the pending-download list on every call.
 */
package app.note.model;

import java.util.Calendar;
import java.util.Locale;

/**
 * 一条 NoteAnnexFile（或 NoteDownloadAnnexFile）记录：笔记的一个附件文件。
 * FileLastModify 也以 updateTime、syncTime、modifyTime 之名读写。
 */
public class AnnexEntity {
    private String fileId;
    private String noteId;
    private String fileName;
    private long size;
    private boolean syncFlag;
    /**
     * Starts as an empty string rather than null, so callers reading it before any set get "".
     */
    private String syncRange = "";
    private Calendar createTime;
    private Calendar fileLastModify;

    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    /**
     * `getId`/`setId` are a second name for `fileId`, used by DAO code that deletes by id.
     */
    public String getId() { return fileId; }
    public void setId(String id) { this.fileId = id; }
    public String getNoteId() { return noteId; }
    public void setNoteId(String noteId) { this.noteId = noteId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public boolean isSyncFlag() { return syncFlag; }
    public void setSyncFlag(boolean syncFlag) { this.syncFlag = syncFlag; }
    public String getSyncRange() { return syncRange; }
    public void setSyncRange(String syncRange) { this.syncRange = syncRange; }
    public Calendar getCreateTime() { return createTime; }
    public void setCreateTime(Calendar createTime) { this.createTime = createTime; }
    public Calendar getFileLastModify() { return fileLastModify; }
    public void setFileLastModify(Calendar fileLastModify) { this.fileLastModify = fileLastModify; }
    public Calendar getUpdateTime() { return fileLastModify; }
    public void setUpdateTime(Calendar updateTime) { this.fileLastModify = updateTime; }
    /**
     * Read-only alias of `fileLastModify`; there is no matching setter under this name.
     */
    public Calendar getSyncTime() { return fileLastModify; }
    public Calendar getModifyTime() { return fileLastModify; }
    public void setModifyTime(Calendar modifyTime) { this.fileLastModify = modifyTime; }

    public boolean isImage() {
        // A null name is treated as empty, so it is never an image; `Locale.ROOT` keeps
        // "PHOTO.JPG" matching ".jpg" regardless of device language.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp");
    }

    /** 文件已在本机（不在待下载列表 NoteDownloadAnnexFile 中） */
    public boolean isDownloaded() {
        // Linear scan of the pending list each call; a null `fileId` never matches, so such a
        // record counts as downloaded.
        for (AnnexEntity pending : app.note.data.NoteAnnexFileDao.listDownloadFiles()) {
            if (fileId != null && fileId.equals(pending.getFileId())) return false;
        }
        return true;
    }
}
