/*
 * Holds one saved version of a note's content, tied to its note by noteId and carrying the body
 * text, its length, an annex string and a creation time. Equality, hashing and ordering use
 * historyId alone, so versions sort by the string order of their ids.
 */
package com.dranozo.note.entity;

import java.util.Calendar;

//文件内容历史记录
public class NoteContentHistory extends Entity implements Comparable<NoteContentHistory> {

    private String historyId = "";

    private String noteId = "";

    private String body = "";

    private String annex = "";

    /**
     * Stored separately from body; setBody does not update it, so callers must keep the two in
     * step.
     */
    private int bodyLength = 0;

    private Calendar createTime = null;

    public String getAnnex() {
        return annex;
    }

    public String getBody() {
        return body;
    }

    public int getBodyLength() {
        return bodyLength;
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

    public void setAnnex(String annex) {
        this.annex = annex;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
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

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof NoteContentHistory)
        {
            NoteContentHistory tempSrc = (NoteContentHistory)obj;

            // Two records with the same historyId are equal even if their bodies or notes differ.
            return tempSrc.getHistoryId().equals(getHistoryId());
        }

        return false;
    }


    @Override
    public int compareTo(NoteContentHistory o) {
        // String comparison, so the id "10" sorts before "9".
        return  getHistoryId().compareTo(o.getHistoryId());
    }

    @Override
    public int hashCode() {
        return getHistoryId().hashCode();
    }
}
