/*
 * Holds one main-list row: either a Note or a Tag, chosen by the constructor used, plus a mutable
 * selected flag. equals and hashCode use the row id alone.
 */
package com.dranozo.note.android.phone.main;

import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;

/**
 * 主列表数据项
 */
public class MainListItemData {

    /**
     * Only the constructor sets the type; a note row's tag is null and a tag row's note is null.
     */
    public static final int VIEW_NOTE = 5;
    public static final int VIEW_TAG = 6;

    private final long mId;
    private final int mViewType;
    private Note mNote;
    private Tag mTag;
    private boolean mIsSelected = false;

    public MainListItemData(final long id, final Note note) {
        mId = id;
        mViewType = VIEW_NOTE;
        mNote = note;
    }

    public MainListItemData(final long id, final Tag tag) {
        mId = id;
        mViewType = VIEW_TAG;
        mTag = tag;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof MainListItemData)) {
            return false;
        }

        MainListItemData target = (MainListItemData) obj;
        // Rows from different loads can compare equal, since the provider restarts ids at 0 on
        // each rebind.
        return target.getId() == getId();
    }

    public long getId() {
        return mId;
    }

    public Note getNote() {
        return mNote;
    }

    public Tag getTag() {
        return mTag;
    }

    public int getViewType() {
        return mViewType;
    }

    @Override
    public int hashCode() {
        // Narrows the long id to int, consistent with equals comparing ids only.
        return (int) mId;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean val) {
        mIsSelected = val;
    }

    @Override
    public String toString() {
        // Tag rows print the text null.
        return mNote == null ? "null" : mNote.getTitle();
    }
}
