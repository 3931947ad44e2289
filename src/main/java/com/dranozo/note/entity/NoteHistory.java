/*
 * A saved version of a note's body, together with its word count and creation time, identified by
 * historyId. equals, hashCode and compareTo all use historyId alone. Sorting a list of versions
 * therefore orders them by id string, not by createTime.
 */
package com.dranozo.note.entity;

import androidx.annotation.Nullable;

import java.util.Calendar;

public class NoteHistory extends Entity implements Comparable<NoteHistory> {
    private String historyId = "";
    private String noteId = "";
    private String body = "";
    private int wordCount = 0;
    private Calendar createTime = null;

    public NoteHistory() {
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof NoteHistory) {
            // Two versions with the same historyId are equal even if their bodies differ.
            return ((NoteHistory) o).getHistoryId().equals(this.getHistoryId());
        }
        return false;
    }

    public String getBody() {
        return body;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public String getHistoryId() {
        return historyId;
    }

    public String getNoteId() {
        return noteId;
    }

    public int getWordCount() {
        return wordCount;
    }

    @Override
    public int hashCode() {
        return getHistoryId().hashCode();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    @Override
    public int compareTo(NoteHistory noteHistory) {
        // This is a lexicographic String comparison, so an id of "10" sorts before "9".
        return getHistoryId().compareTo(noteHistory.getHistoryId());//排序id
    }
}
