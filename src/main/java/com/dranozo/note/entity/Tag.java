/*
 * Holds one node of a tag tree, where each entry is either a grouping Class or a plain Tag. A node
 * links upward by parentId, starting at the root id "0", and downward through a child list created
 * on first use. Equality, hashing and ordering depend only on tagId. Names can pass through a
 * filter that replaces dots with underscores before being stored.
 */
package com.dranozo.note.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tag extends Entity implements Comparable<Tag> {
    public final static String TAG_ROOT_ID = "0";

    private String tagId = "";

    /**
     * Starts at the root id, so a new tag sits at the top level until it is given a parent.
     */
    private String parentId = "0";

    private String name = "";

    private TagType tagType = TagType.Tag;

    private double sortNumber = 100;

    private boolean isOften = false; //是否常用

    private Calendar lastModify = null;

    private Calendar createTime = null;

    private List<Tag> childs = null;

    public List<Tag> getChilds()
    {
        // Creates the list on first use, so callers can add children to the returned list without
        // a null check.
        if (this.childs == null)
        {
            this.childs = new ArrayList<>();
        }

        return this.childs;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public Calendar getLastModify() {
        return lastModify;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public double getSortNumber() {
        return sortNumber;
    }

    public String getTagId() {
        return tagId;
    }

    public TagType getTagType() {
        return tagType;
    }

    public boolean isOften() {
        return isOften;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public void setIsOften(boolean often) {
        isOften = often;
    }

    public void setLastModify(Calendar lastModify) {
        this.lastModify = lastModify;
    }

    /**
     * 设置标签名称
     * @param value 名称
     * @param hasFilter 是否要过滤
     */
    public void setName(String value, boolean hasFilter) {
        // With filtering on, every dot becomes an underscore, so "a.b.c" is stored as "a_b_c"; a
        // null value throws in this branch but is stored as it is otherwise.
        if (hasFilter){
            this.name = value.replace(".", "_");
        }
        else {
            this.name = value;
        }

    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSortNumber(double sortNumber) {
        this.sortNumber = sortNumber;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagType(TagType tagType) {
        this.tagType = tagType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Tag)
        {
            Tag tempSrc = (Tag)obj;

            // Compares ids only, so the name and type do not count.
            return tempSrc.getTagId().equals(getTagId());
        }

        return false;
    }

    @Override
    public int compareTo(Tag another) {
        // String order of ids, so "10" comes before "2".
        return getTagId().compareTo(another.getTagId());
    }

    @Override
    public int hashCode() {
        return getTagId().hashCode();
    }


    public enum TagType{
        Class(0), Tag(11);

        private int value;

        private TagType(int value){
            this.value = value;
        }

        /**
         * Only code 0 gives Class; 11 and any unknown code, such as 5, give Tag.
         */
        public static TagType valueOf(int index){
            switch (index){
                case 0:
                    return TagType.Class;
                case 11:
                    return TagType.Tag;
                default:
                    return TagType.Tag;
            }
        }

        public int value(){
            return this.value;
        }
    }

    @Override
    public String toString() {
        // Prints the type by its enum name, so tagType must not be null when this is called.
        return "Tag{" +
                "tatId='" + tagId + '\'' +
                ", parentId='" + parentId + '\'' +
                ", name='" + name + '\'' +
                ", type='" + tagType.name() + '\'' +
                '}';
    }
}
