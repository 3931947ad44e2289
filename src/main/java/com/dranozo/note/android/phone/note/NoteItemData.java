/*
 * Holds one note for a list row together with its display state: a nesting level that starts at 1,
 * and expanded and selected flags that start false. The setters only store values.
 */
package com.dranozo.note.android.phone.note;

import com.dranozo.note.entity.Note;

public class NoteItemData {
    private Note mNote;
    private int mLevel = 1;
    private boolean mIsExpland = false;
    private boolean mSelected = false;

    public NoteItemData(Note note) {
        mNote = note;
    }

    public int getLevel() {
        return mLevel;
    }

    public Note getNote() {
        return mNote;
    }

    public boolean isExpland() {
        return mIsExpland;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setExpland(boolean isExpland) {
        mIsExpland = isExpland;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
