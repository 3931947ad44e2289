/*
 * Wraps a Tag with two list flags, expanded and selected, both false at creation and changed
 * through the setters or the public fields.
 */
package tagui;

import com.dranozo.note.entity.Tag;

/**
 * 标签项，封装标签及其展开、选中状态
 */
public class TagItem {
    public Tag tag;
    public boolean expanded = false;
    public boolean selected = false;


    public TagItem(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
