/*
 * Keeps an in-memory tree of tags read through TagDao and answers lookups, depth, sibling-name and
 * descendant questions over it. The tree hangs under a synthetic root with id "0" and is cached in
 * the static rootTag, which getRoot builds lazily through loadTree. removeTag, updateTag,
 * moveToParent and sortTag write through TagDao and then set rootTag to null, so the next lookup
 * rebuilds the whole tree. addTag and setTagsOften instead patch the cached tree in place. After a
 * change, each registered TagListener receives a TagEvent naming the kind of change.
 */
package com.dranozo.note.sys;

import com.dranozo.note.entity.Tag;

import app.note.data.NoteDao;
import app.note.data.TagDao;

import app.net.DateUtils;
import app.net.IdGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TagSys {
    /**
     * Shared cache of the whole tree; null means the next getRoot call reloads it from TagDao.
     */
    public static Tag rootTag;
    public static List<TagListener> listeners = new ArrayList<>();

    /**
     * Depth-first, pre-order search that returns the first tag whose id matches ignoring case, or
     * null if none matches.
     */
    public static Tag findTagInTree(Tag startTag, String targetTagId) {
        if (startTag == null) return null;
        if (startTag.getTagId().equalsIgnoreCase(targetTagId))
            return startTag;
        for (Tag childTag : startTag.getChilds()) {
            Tag result = findTagInTree(childTag, targetTagId);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Top-level tags (parent "0") get level 0, the same as the root. A child of a top-level tag
     * gets 1: depthOf(B,0) finds parent A, and depthOf(A,1) stops because A's parent is "0". An
     * unknown id also gives 0.
     */
    public static int getLevel(String tagId) {
        if (tagId.equals("0")) return 0;
        Tag temp = findTag(tagId);
        return depthOf(temp, 0);
    }

    public static List<Tag> getOftenTags() {
        List<Tag> list = new ArrayList<>();
        collectOftenTags(getRoot(), list);
        return list;
    }

    /**
     * Only the descendants of tagsRoot are checked, not tagsRoot itself, and they are added in
     * pre-order.
     */
    public static void collectOftenTags(Tag tagsRoot, List<Tag> list) {
        if (tagsRoot == null) return;
        for (Tag tag : tagsRoot.getChilds()) {
            if (tag.isOften()) list.add(tag);
            collectOftenTags(tag, list);
        }
    }

    public static void postEvent(TagEvent event) {
        notifyListeners(event);
    }

    /**
     * Synchronized so that concurrent first calls share one loadTree, which assigns rootTag
     * itself.
     */
    public static synchronized Tag getRoot() {
        if (rootTag == null) new TagSys().loadTree();
        return rootTag;
    }

    public static int countNotes(String tagId) {
        return NoteDao.countNotesByTag(tagId);
    }

    /**
     * Each step searches the whole tree for the parent. If a parent id is not found, the walk
     * stops and returns the count reached so far.
     */
    public static int depthOf(Tag t, int n) {
        if (t != null && !t.getParentId().equals("0"))
            return depthOf(findTag(t.getParentId()), ++n);
        else
            return n;
    }

    public static boolean hasChildren(String tagId) {
        Tag tag = findTag(tagId);
        if (tag == null) return false;
        return tag.getChilds().size() > 0;
    }

    /**
     * Only direct children are checked, not deeper descendants.
     */
    public static boolean hasClassChild(String tagId) {
        if (tagId.equals("0")) return false;

        Tag tag = findTag(tagId);
        if (tag == null) return false;

        for (Tag ct : tag.getChilds())
            if (ct.getTagType() == Tag.TagType.Class) return true;

        return false;
    }

    /**
     * parentTag itself is not compared, only its descendants. It must be non-null because its
     * children are read at once.
     */
    public static boolean containsDescendant(String childId, Tag parentTag) {
        for (Tag t : parentTag.getChilds()) {
            if (t.getTagId().equals(childId))
                return true;
            else if (containsDescendant(childId, t)) return true;
        }
        return false;
    }

    public static void removeListener(TagListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates over a copy so listeners can add or remove entries during dispatch. Null entries
     * are dropped from the real list. A ClassCastException from one listener is swallowed so the
     * rest still run; any other exception stops dispatch.
     */
    public static void notifyListeners(TagEvent evt) {
        for (TagListener listener : new ArrayList<>(listeners))
            if (listener == null)
                listeners.remove(listener);
            else
                try {
                    listener.handleTagEvent(evt);
                } catch (ClassCastException cce) {
                }
    }

    public static void addListener(TagListener listener) {
        listeners.add(listener);
    }

    public static Tag findTag(String tag) {
        return findTagInTree(getRoot(), tag);
    }

    /**
     * The results of toLocalTime are discarded, so any effect comes only from what it does to the
     * Calendar objects passed in.
     */
    public final void normalizeTimes(Tag tag) {
        if (tag == null) return;

        Calendar c = tag.getCreateTime();
        DateUtils.toLocalTime(c);

        Calendar last = tag.getLastModify();
        DateUtils.toLocalTime(last);
    }

    /**
     * Returns -3 for a null tag, -4 if the parent is not in the tree, -2 for a same-named sibling,
     * -1 if the insert fails, and otherwise the DAO result. An empty parent id means top level.
     */
    public int addTag(Tag t) {
        if (t == null) return -3;

        if (t.getParentId().isEmpty()) t.setParentId("0");

        Tag parent = findTag(t.getParentId());
        if (parent == null) return -4;

        // 标签名称不能相同
        t.setName(t.getName(), true);
        if (findSameNameSibling(t) != null) return -2;

        // 填充id
        String id = IdGenerator.generateId();
        t.setTagId(id);

        // 填充时间
        Calendar now = DateUtils.now();
        // Creation and modification times are stored as the same UTC instant.
        Calendar c = DateUtils.toUtc(now);
        t.setCreateTime(c);
        t.setLastModify(c);

        // 生成排序号
        t.setSortNumber(parent.getChilds() != null && parent.getChilds().size() >= 1
                ? (int) parent.getChilds().get(parent.getChilds().size() - 1).getSortNumber() + 10 : 10.0);

        // The sort number set above is the last child's number, cut to an int, plus 10. For
        // example, a last sibling at 20.5 gives 30, and a first child gets 10.
        int result = new TagDao().insertTag(t);

        // 只添加至当前范围树默认尾部
        if (result >= 0) {
            // Appended to the cached parent without resetting the cache, so the tree stays usable
            // without a reload.
            parent.getChilds().add(t);
            postEvent(new TagEvent(TagHandleType.add, t));
        } else
            return -1;

        return result;
    }

    /**
     * Clears the entire cache instead of pruning one node. The event carries no tag.
     */
    public boolean removeTag(Tag t) {
        boolean success = new TagDao().deleteTag(t);
        if (success) {
            rootTag = null;
            // 触发更新事件
            postEvent(new TagEvent(TagHandleType.del, null));
        }
        return success;
    }

    /**
     * target holds the new values and source the stored tag. target takes source's id so the
     * sibling check skips the tag itself. Returns -3, -2, -4, -1, or 1 on success.
     */
    public int updateTag(Tag target, Tag source) {
        if (target == null || source == null) return -3;

        target.setTagId(source.getTagId());
        // 标签名称不能相同
        if (findSameNameSibling(target) != null) return -2;

        // 禁止将自己设为自己的子标签
        if (target.getParentId().equals(target.getTagId())) return -4;

        // 禁止将自己的子标签指定为自己的上级
        Tag parent = findTagInTree(getRoot(), source.getTagId());
        // source's id must be in the cached tree, because its children are read here.
        if (containsDescendant(target.getParentId(), parent)) return -4;

        boolean success = new TagDao().updateTag(target, source);
        if (success) {
            // 清理缓存，使其重新加载
            rootTag = null;
            postEvent(new TagEvent(TagHandleType.edit, target));
        }

        return success ? 1 : -1;
    }

    /**
     * The root is synthetic and never stored. Its id "0" matches the parent id of top-level tags.
     */
    public final void loadTree() {
        rootTag = null;
        rootTag = new Tag();
        rootTag.setTagId("0");
        rootTag.setParentId("");
        rootTag.setName("root", false);

        // 读全部标签
        List<Tag> tags = new TagDao().getAllTags();
        for (Tag t : tags) normalizeTimes(t);

        // 创建层级关系
        buildChildren(rootTag, tags);
    }

    /**
     * Scans the full list once per node. Tags whose parent chain never reaches "0" are never
     * attached.
     */
    public final void buildChildren(Tag t, List<Tag> tags) {
        if (t == null) return;
        ArrayList<Tag> childTags = new ArrayList<>();

        final String tagId = t.getTagId();
        for (Tag ct : tags)
            if (ct.getParentId().equals(tagId)) childTags.add(ct);

        for (Tag ct : childTags) {
            t.getChilds().add(ct);
            buildChildren(ct, tags);
        }
    }

    public List<Tag> listTagsOfNote(String noteId) {
        List<Tag> tags = new TagDao().getTagsForNote(noteId);
        if (tags == null) return null;

        for (Tag t : tags) normalizeTimes(t);

        return tags;
    }

    /**
     * Returns 100 when the parent is missing or childless. Otherwise it returns the last cached
     * child's number, which relies on the children being held in sort order.
     */
    public final double lastSortNumber(String parentId) {
        double defaultNumber = 100.0;

        Tag parent = findTag(parentId);
        if (parent == null) return defaultNumber;

        List<Tag> allChilds = parent.getChilds();
        if (allChilds.size() == 0) return defaultNumber;

        return allChilds.get(allChilds.size() - 1).getSortNumber();
    }

    // 通过父节定位同级了
    public final Tag findSameNameSibling(Tag t) {
        Tag parent = findTag(t.getParentId());
        if (parent == null) return null;

        List<Tag> allChilds = parent.getChilds();
        for (Tag ct : allChilds)
            if (ct.getName().equalsIgnoreCase(t.getName())
                    && !ct.getTagId().equals(t.getTagId()))
                return (Tag) ct.clone();

        return null;
    }

    // 关注
    public boolean setTagsOften(List<Tag> choosedTags, boolean often) {
        // On success, the cached nodes are updated and one event is posted per chosen tag.
        boolean successed = new TagDao().setTagsOften(choosedTags, often);
        if (successed) {
            for (Tag t : choosedTags) {
                Tag tag = findTag(t.getTagId());
                if (tag != null) tag.setIsOften(often);

                // 触发更新事件
                postEvent(new TagEvent(TagHandleType.setOftne, null));
            }
        }
        return successed;
    }

    /**
     * A null parent id means top level. Moving a tag under itself or under one of its own
     * descendants is refused. The new sort number is the parent's last number plus 16, for example
     * 116 for an empty parent.
     */
    public boolean moveToParent(Tag tag, String parentId) {
        if (tag == null) return false;

        // 将目标转为子标签
        if (parentId == null) parentId = "0";
        Tag self = findTag(tag.getTagId());
        if (parentId.equals(tag.getTagId())
                || (self != null && containsDescendant(parentId, self))) return false;
        tag.setSortNumber(lastSortNumber(parentId) + 16.0);
        tag.setParentId(parentId);
        new TagDao().moveTag(tag, parentId);

        // 清理缓存
        rootTag = null;
        // 触发更新事件
        notifyListeners(new TagEvent(TagHandleType.setParent, tag));
        return true;
    }

    /**
     * Returns -4 if target lies under source, -2 if source's name clashes with a sibling under
     * target's parent, and 1 otherwise.
     */
    public int sortTag(Tag source, Tag target, boolean isLast) {
        // 检测是否儿子嵌套，假设拖到自己所有级次的儿子上面
        Tag sourceTag = findTagInTree(getRoot(), source.getTagId());
        if (containsDescendant(target.getTagId(), sourceTag)) return -4;

        double newSortNumber = 0;
        List<Tag> targetPeers = null;
        // rootTag was loaded by the getRoot call above. Target's parent must exist in the tree.
        Tag targetParent = findTagInTree(rootTag, target.getParentId());
        List<Tag> siblings = targetParent.getChilds();

        // 检测是否同级标签有一样的，拖到一个级别次数层级里了
        for (Tag ct : siblings)
            if (!ct.getTagId().equals(source.getTagId())
                    && ct.getName().equalsIgnoreCase(source.getName()))
                return -2;

        // 如果在最后，+10
        if (isLast) {
            // Dropping after the last sibling places source 10 past the target.
            newSortNumber = target.getSortNumber() + 10;
        }
        // 如果不是最后，需要检测
        else {
            // indexOf needs target to be, or equal, a node in the cached children list.
            final int targetIndex = siblings.indexOf(target);
            // When target is first or not found (index 0 or -1), source gets the target's number
            // minus 1.
            if (targetIndex >= 1) {
                Tag prevTag = siblings.get(targetIndex - 1);

                double prev = prevTag.getSortNumber();
                double next = target.getSortNumber();
                double diff = next - prev;
                // Example of equal numbers: prev and target are both 20. Target and its followers,
                // except source, become 21, 22 and so on, and source gets 20 + 1/2 = 20.5. Unequal
                // example: prev 10 and target 30 give 20.
                if (diff == 0) {
                    targetPeers = new ArrayList<>();
                    diff = 1;
                    double cnt = next;
                    for (int i = targetIndex; i < siblings.size(); i++) {
                        Tag ll = siblings.get(i);
                        if (!ll.getTagId().equals(source.getTagId())) {
                            cnt += diff;
                            ll.setSortNumber(cnt);

                            targetPeers.add(ll);
                        }
                    }
                }
                newSortNumber = prev + diff / 2;
            }
            // 排序在第一个
            else newSortNumber = target.getSortNumber() - 1;
        }

        // source moves into target's parent with the new number. targetPeers is null unless
        // siblings were renumbered.
        source.setSortNumber(newSortNumber);
        source.setParentId(target.getParentId());
        new TagDao().saveTagOrder(source, targetPeers);

        // 重新载入
        rootTag = null;
        // 触发更新事件
        postEvent(new TagEvent(TagHandleType.sort, source));

        return 1;
    }

    /**
     * Forces the next getRoot call to rebuild the tree from TagDao.
     */
    public static void clearCache() {
        rootTag = null;
    }

    public enum TagHandleType {add, edit, sort, del, marge, setParent, setOftne}

    /**
     * tag is null for del and setOftne events.
     */
    public static class TagEvent {
        public TagHandleType type = TagHandleType.add;
        public Tag tag;

        public TagEvent(TagHandleType type, Tag t) {
            this.type = type;
            tag = t;
        }
    }

    public interface TagListener {
        void handleTagEvent(TagEvent event);
    }
}
