/*
 * Extends a main-list data item, built from either a `Note` or a `Tag`, with a tree depth (0 at
 * the root) and an expanded flag that callers set and read. The constructors pass the id and note
 * or tag straight to the parent.
 */
package app.widget.list;

import com.dranozo.note.android.phone.main.MainListItemData;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;

/**
 * 小部件列表项：主列表数据项（备忘 5 / 标签 6）加上层级树所需的深度和展开状态
 */
public class WidgetListItem extends MainListItemData {

    // 在层级树中的深度，根节点为 0
    private int mDepth = 0;
    // 是否已展开下级项
    private boolean mExpanded = false;

    public WidgetListItem(long id, Note note) {
        super(id, note);
    }

    public WidgetListItem(long id, Tag tag) {
        super(id, tag);
    }

    public int getDepth() {
        return mDepth;
    }

    /**
     * No range check; whatever value the caller gives is stored.
     */
    public void setDepth(int depth) {
        mDepth = depth;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }
}
