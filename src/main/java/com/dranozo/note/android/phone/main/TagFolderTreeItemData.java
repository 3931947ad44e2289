/*
 * Holds one row of a tag and folder tree: its kind, the tag or folder it wraps, and whether it is
 * expanded. For folder and tag rows, the row id and the child check come from the wrapped object.
 * For title and admin rows they come from the kind alone.
 */
package com.dranozo.note.android.phone.main;

import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;

public class TagFolderTreeItemData {
    private ItemType mType;
    private Tag mTag;
    private Note mFolder;
    private boolean mIsExpland = false;

    public TagFolderTreeItemData(ItemType itemType) {
        mType = itemType;
    }

    public String getItemId() {
        switch (mType) {
            case Folder:
                // A folder or tag row with no object set falls back to its kind's name, so it
                // still gets an id.
                return mFolder == null ? ItemType.Folder.name() : mFolder.getNoteId();

            case Tag:
                return mTag == null ? ItemType.Tag.name() : mTag.getTagId();
            case TagTitle:
                return ItemType.TagTitle.name();
            case TagAdmin:
                return ItemType.TagAdmin.name();
        }
        return "";
    }

    public boolean hasChild() {
        switch (mType) {
            case Folder:
                // Folder and tag rows must have their object set before this is called. Title rows
                // always report children and admin rows never do.
                return mFolder.getChilds().size() > 0;
            case Tag:
                return mTag.getChilds().size() > 0;
            case TagTitle:
                return true;
        }
        return false;
    }

    public Note getFolder() {
        return mFolder;
    }

    public void setFolder(Note folder) {
        mFolder = folder;
    }

    public ItemType getItemType() {
        return mType;
    }

    public Tag getTag() {
        return mTag;
    }

    public void setTag(Tag tag) {
        mTag = tag;
    }


    public boolean isExpland() {
        return mIsExpland;
    }

    public void setExpland(boolean isExpland) {
        mIsExpland = isExpland;
    }

    public boolean isTagClassOrFolder() {
        return mType == ItemType.Folder || (mType == ItemType.Tag && mTag.getTagType() == Tag.TagType.Class);

    }


    public enum ItemType {
        Folder,
        Tag,
        TagTitle,
        TagAdmin,
    }
}
