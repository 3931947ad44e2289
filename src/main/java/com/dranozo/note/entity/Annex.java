/*
 * An attachment record that holds a file's id, name, location, size, type, owning note, sync state
 * and timestamps, and that can be passed between Android components as a Parcelable. Equality and
 * hashing use fileId alone, so two instances with the same id are equal whatever their other
 * fields hold. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * and a missing timestamp travels as -1. SyncFlag gives each sync state an integer code, which is
 * used in the parcel and mapped back on reading.
 */
package com.dranozo.note.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

public class Annex implements Parcelable {
    public String fileId = "";
    public String fileName = "";
    public String filePath = "";
    public long fileSize = 0;
    public String fileDir = "";
    public String fileType = "";
    public String noteId = "";
    /**
     * A new attachment starts as waiting for upload.
     */
    public SyncFlag syncFlag = SyncFlag.WaitUpload;
    public String remark = "";
    public Calendar createTime = null;
    public Calendar updateTime = null;
    public boolean deleted = false;

    public static final Creator<Annex> CREATOR = new Creator<Annex>() {
        @Override
        public Annex createFromParcel(Parcel in) {
            return new Annex(in);
        }

        @Override
        public Annex[] newArray(int size) {
            return new Annex[size];
        }
    };

    public String getNoteId() {
        return noteId;
    }

    public Calendar getUpdateTime() {
        return updateTime;
    }

    public String getFileId() {
        return fileId;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public SyncFlag getSyncFlag() {
        return syncFlag;
    }

    public String getRemark() {
        return remark;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileDir() {
        return fileDir;
    }

    /**
     * The comparison is exact and case-sensitive, so "Image" does not count. Because fileType
     * defaults to an empty string, a fresh Annex is neither image nor video.
     */
    public boolean isImageOrVideo() {
        String type = getFileType();
        return type.equals("image") || type.equals("video");
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public void setUpdateTime(Calendar updateTime) {
        this.updateTime = updateTime;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setSyncFlag(SyncFlag syncFlag) {
        this.syncFlag = syncFlag;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null) {
            return false;
        }
        // instanceof also accepts subclasses, and only fileId is compared.
        if (o instanceof Annex) {
            return ((Annex) o).getFileId().equals(this.getFileId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This matches equals, so hashed collections treat annexes with the same fileId as one
        // entry.
        return getFileId().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Annex{" +
                "fileId='" + fileId + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(fileId);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(fileDir);
        dest.writeString(fileType);
        dest.writeString(noteId);
        dest.writeString(remark);
        dest.writeLong(fileSize);
        // The flag is stored as its integer code, for example 61 for NeedDownload, and
        // SyncFlag.valueOf turns it back on reading.
        dest.writeInt(syncFlag.value());
        dest.writeInt(deleted ? 1 : 0);
        if (createTime != null) {
            dest.writeLong(createTime.getTimeInMillis());
        } else {
            // -1 marks a missing time, and the Parcel constructor turns it back into null.
            dest.writeLong(-1);
        }
        if (updateTime != null) {
            dest.writeLong(updateTime.getTimeInMillis());
        } else {
            dest.writeLong(-1);
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding a field means
     * changing both methods at the same position.
     */
    public Annex(Parcel in) {
        fileId = in.readString();
        fileName = in.readString();
        filePath = in.readString();
        fileDir = in.readString();
        fileType = in.readString();
        noteId = in.readString();
        remark = in.readString();
        fileSize = in.readLong();
        // A code with no matching case reads back as Finish.
        syncFlag = SyncFlag.valueOf(in.readInt());
        deleted = in.readInt() == 1;

        long timeInMillis = in.readLong();
        if (timeInMillis != -1) {
            // Only the instant survives the parcel. The time zone is whatever Calendar.getInstance
            // gives on the reading side.
            createTime = Calendar.getInstance();
            createTime.setTimeInMillis(timeInMillis);
        } else {
            createTime = null;
        }
        timeInMillis = in.readLong();
        if (timeInMillis != -1) {
            updateTime = Calendar.getInstance();
            updateTime.setTimeInMillis(timeInMillis);
        } else {
            updateTime = null;
        }
    }

    /**
     * This constructor keeps the field defaults: empty strings, size 0, WaitUpload, no times and
     * not deleted.
     */
    public Annex() {
    }

    public enum SyncFlag {
        WaitUpload(0),//待上传
        WaitDownload(51),
        NeedDownload(61),
        ServerReturnNotExist(101),
        Finish(200);

        private int value;

        SyncFlag(int i) {
            value = i;
        }

        /**
         * The result is a fresh array of all five flags, in declaration order.
         */
        public static SyncFlag[] allFlags() {
            return new SyncFlag[]{
                    WaitUpload,
                    WaitDownload,
                    NeedDownload,
                    ServerReturnNotExist,
                    Finish
            };
        }

        public int value() {
            return value;
        }

        /**
         * This is the reverse of value(): 51 gives WaitDownload. Any code without its own case,
         * such as 7 or 200, gives Finish.
         */
        public static SyncFlag valueOf(int i) {
            switch (i) {
                case 0: return WaitUpload;
                case 51: return WaitDownload;
                case 61: return NeedDownload;
                case 101: return ServerReturnNotExist;
                default: return Finish;
            }
        }
    }
}
