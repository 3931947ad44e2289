/*
 * Holds one item of a note tree, where folders and notes share this class and differ only by
 * NoteType. Items link upward through parentId, with NOTE_ROOT_ID marking the top, and downward
 * through a child list that is created on first use and whose size is cached in childSum.
 * Equality, hashing and ordering all rest on noteId alone, so two objects with the same id count
 * as one item in sets, maps and sorted collections. A small bit field records whether the note has
 * speech and a body, and level is held to the range 1 to 5.
 */
package com.dranozo.note.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 笔记基类
 * 文件、文件夹公用一个
 */
public class Note extends Entity implements Comparable<Note> {
    /**
     * hasParent treats a parentId equal to this value as having no parent; the comparison is by
     * string value.
     */
    public final static String NOTE_ROOT_ID = "0"; //0标示无父ID

    private String noteId = "";

    private String parentId = ""; //父ID为0标示同级，否则标示子集

    private String title; //标题

    private String body = ""; //内容

    private NoteType noteType = NoteType.Note; //文件 or 文件夹

    private boolean isOften = false; //是否常用

    private boolean isDel = false; //逻辑删除

    private boolean isEncrypt = false;

    private boolean isSetAnnexPath = true; //是否设置附件路径

    private String tags = "";

    private double sortNumber = 100;

    /**
     * Read and changed through hasSpeech, hasBody and their setters, which each touch only their
     * own bit, so any other bits set through setFlag survive.
     */
    private short flag = 0; //0000 0001 有无语音, 0000 0100 有无正文

    /**
     * Held between 1 and 5 by setLevel, and clamped again by getLevel on read.
     */
    private short level = 1;

    private int iconNumber = 0;

    private Calendar lastEditTime = null; //最后修改时间: 正文、标题

    private Calendar lastModify = null; //最后修改时间

    private Calendar createTime = null;

    private List<Tag> tagList = null;

    private List<Note> childs = null;

    /**
     * Only setChilds and setChildSum change this count; adding to the list returned by getChilds
     * leaves it as it was.
     */
    private int childSum = 0;

    private boolean mIsSelected = false; //文件夹列表中，标示是否选中

    public List<Note> getChilds()
    {
        // Creates an empty list on first use, so callers never get null and can add children
        // straight to the returned list.
        if (this.childs == null)
        {
            this.childs = new ArrayList<>();
        }

        return this.childs;
    }

    public List<Tag> getTagList()
    {
        // Same lazy creation as getChilds, so callers can add tags without a null check.
        if (tagList == null){
            tagList = new ArrayList<>();
        }

        return tagList;
    }

    public void setChilds(List<Note> value)
    {
        this.childs = value;

        // A null list counts as zero children: setChilds(null) leaves childSum at 0, and the next
        // getChilds call returns a fresh empty list.
        this.childSum = (value == null ? 0 : value.size());
    }

    /**
     * 设置等级（1-5）
     */
    public void setLevel(short value)
    {
        // Clamps out-of-range input instead of rejecting it: 0 or -3 becomes 1, 9 becomes 5, and 3
        // stays 3.
        if (value < 1)
        {
            this.level = 1;
        }
        else
        {
            this.level = value > 5 ? 5 : value;
        }
    }

    @Override
    public int compareTo(Note another) {
        // Orders by plain string comparison of ids, so "10" sorts before "9"; sortNumber plays no
        // part here.
        return getNoteId().compareTo(another.getNoteId());
    }

    public String getBody() {
        return body;
    }

    public int getChildSum() {
        return childSum;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public short getFlag() {
        return flag;
    }

    public int getIconNumber() {
        return iconNumber;
    }

    public Calendar getLastEditTime() {
        return lastEditTime;
    }

    public Calendar getLastModify() {
        return lastModify;
    }

    public short getLevel() {
        // Applies the same 1 to 5 clamp as setLevel, so callers always get a value in range.
        short temp = this.level;
        if (temp < 1){
            return 1;
        }
        else if (temp > 5){
            return 5;
        }
        else
            return this.level;
    }

    public String getNoteId() {
        return noteId;
    }

    public NoteType getNoteType() {
        return noteType;
    }

    public String getParentId() {
        return parentId;
    }

    public double getSortNumber() {
        return sortNumber;
    }


    public String getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasBody(){
        // Tests bit 0x04: flag 5 (binary 101) has both a body and speech, while flag 1 has only
        // speech.
        return (getFlag() & 0x04) > 0;
    }

    public boolean hasParent() {
        // Only a parentId equal to "0" counts as no parent; a null parentId would throw here.
        return !getParentId().equals("0");
    }

    public boolean hasSpeech(){
        return (getFlag() & 0x01) > 0;
    }

    public boolean isDel() {
        return isDel;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public boolean isOften() {
        return isOften;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChildSum(int childSum) {
        this.childSum = childSum;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public void setDel(boolean del) {
        isDel = del;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public void setHasBody(boolean value){
        // Sets or clears only bit 0x04: from flag 1, true gives 5, and from 5, false gives 1. The
        // cast is needed because bitwise operations on a short yield an int.
        this.flag = (short)(value ? (this.flag | 0x04) :  (this.flag & ~0x04));
    }

    public void setHasSpeech(boolean value){
        // Same pattern for bit 0x01: flag 4 becomes 5 on true, and 5 becomes 4 on false.
        this.flag = (short)(value ? (this.flag | 0x01) :  (this.flag & ~0x01));
    }

    public void setIconNumber(int iconNumber) {
        this.iconNumber = iconNumber;
    }

    public void setIsEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public void setIsOften(boolean often) {
        isOften = often;
    }

    public void setLastEditTime(Calendar lastEditTime) {
        this.lastEditTime = lastEditTime;
    }

    public void setLastModify(Calendar lastModify) {
        this.lastModify = lastModify;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public void setNoteType(NoteType noteType) {
        this.noteType = noteType;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    public void setSortNumber(double sortNumber) {
        this.sortNumber = sortNumber;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Note)
        {
            Note tempSrc = (Note)obj;

            // Matches on noteId only, so a folder and a note with the same id are equal even if
            // every other field differs.
            return tempSrc.getNoteId().equals(getNoteId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same noteId that equals compares, which keeps the two consistent for
        // hash-based collections.
        return getNoteId().hashCode();
    }

    public enum NoteType{
        Folder(0), Note(51);

        private int value;

        private NoteType(int value){
            this.value = value;
        }

        /**
         * Maps stored codes back to types; any code other than 0 or 51, such as 7, falls back to
         * Note rather than failing.
         */
        public static NoteType valueOf(int index){
            switch (index){
                case 0:
                    return NoteType.Folder;
                case 51:
                    return NoteType.Note;
                default:
                    return NoteType.Note;
            }
        }

        public int value(){
            return this.value;
        }
    }

    @Override
    public String toString() {
        return "Note{" +
                "noteId='" + noteId + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
