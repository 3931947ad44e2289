/*
 * Manages notes and folders on top of NoteDao. It loads them, turns their stored timestamps toward
 * local time, builds parent/child trees keyed by parentId with "0" as the root, places items among
 * their siblings with double sort numbers, moves items into and out of the recycle bin, and
 * handles tags, the search index and encrypted history bodies. After each write it broadcasts a
 * NoteEvent to a static listener list. That list is the only state the class holds, so all NoteSys
 * instances share it. Most writes fire their event only when the DAO reports success.
 */
package com.dranozo.note.sys;

import app.note.data.NoteDao;
import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.IdGenerator;

import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.NoteContentHistory;
import com.dranozo.note.entity.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 笔记管理的各种操作，使用观察者模式侦听增删改操作
 */
public final class NoteSys {


    //#region listener & notify

    public static List<NoteListener> listeners = new ArrayList<NoteSys.NoteListener>();

    /**
     * Plain ArrayList add, so the same listener can be registered twice and will then receive each
     * event twice.
     */
    public static void addListener(NoteListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, compared with equals.
     */
    public static void removeListener(NoteListener listener) {
        listeners.remove(listener);
    }

    /**
     * 笔记列表变动的处理类型
     */
    public static enum NoteHandleType {

        // 增加文件夹
        folderAdd,

        //编辑文件夹
        folderEdit,

        //文件夹移入回收站
        folderToRecycle,


        // 改变文件夹位置
        folderSetParent,

        //文件夹排序
        folderSort,

        //增加笔记
        noteAdd,

        //编辑笔记
        noteEdit,

        //笔记移入回收站
        noteToRecycle,

        //从回收站还原
        restoreRecycle,

        //清空回收站
        clearRecycle,

        // 永久删除（包括folder和note）
        del,

        // 改变笔记位置
        noteSetParent,

        //笔记排序
        noteSort,


        //设置常用笔记
        setOften,

        //设置标签
        setTag,

        //设置等级
        setLevel,

        //设置加密状态
        setEncrypt,

        //合并笔记
        merge
    }

    /**
     * 事件回调接口
     */
    public interface NoteListener {
        /**
         * 当笔记列表变动时，通过该方法告知之后的操作是什么类型
         *
         * @param event 当前笔记的变动类型
         */
        void handleNoteEvent(NoteEvent event);
    }

    /**
     * 通知所有Listener当前变化
     *
     * @param event 当前的变化事件
     */
    public static void notifyHandlers(NoteEvent event) {

        // If the public list was replaced with null, it is reset to an empty list and this event
        // reaches no one.
        if (listeners == null) {
            listeners = new ArrayList<NoteSys.NoteListener>();
            return;
        }

        // The for-each walks a copy, so null listeners can be removed from the list as they are met.
        for (NoteListener listener : new ArrayList<NoteListener>(listeners)) {
            if (listener == null) {
                listeners.remove(listener);
                continue;
            }

            // A ClassCastException thrown by a listener is swallowed, so the remaining listeners
            // still get the event. Any other exception propagates and stops delivery to the
            // listeners after it.
            try {
                listener.handleNoteEvent(event);
            } catch (ClassCastException e) {
            }
        }
    }


    /**
     * Carries the change type and, for single-item operations, the affected note. Bulk operations
     * such as setOften, setTag, del and clearRecycle pass null for note, so listeners must handle
     * a null note.
     */
    public class NoteEvent {
        public NoteHandleType type;
        public Note note;

        public NoteEvent(NoteHandleType type, Note note) {

            this.type = type;

            this.note = note;
        }

    }

    //#endregion listener & notify

    //#region tree level

    /**
     * 读取笔记的完整树状结构
     *
     * @return root note
     */
    public synchronized Note loadTree() {
        // The synthetic root uses id "0", which is the parentId of every top-level item, so
        // buildTree attaches them under it.
        Note root = new Note();
        root.setNoteId("0");
        root.setTitle("root");

        // The tree is built in memory from the single list NoteDao.getFolders returns, so only
        // items in that list appear under the root.
        buildTree(root, NoteDao.getFolders());

        return root;
    }

    /**
     * 查找指定的Note在数列中的位置
     *
     * @param notes 数列
     * @param note  指定的Note
     * @return 指定的Note在数列中的位置
     */
    public final int indexOfNote(List<Note> notes, Note note) {


        // Compares with Note.equals rather than by reference, so a separately loaded copy of the
        // same note can still match.
        for (int idx = 0; idx < notes.size(); idx++) {
            if (notes.get(idx).equals(note)) {

                return idx;
            }
        }
        return -1;
    }

    /**
     * 根据一个ID查找某个节点
     *
     * @param note   查找的起始节点
     * @param noteId 要查找的ID
     * @return 找到的节点，找不到则返回空
     */
    public static Note findNodeById(Note note, String noteId) {
        if (note == null)
            return null;

        // Depth-first, pre-order search, and the id match ignores case. Every node visited must
        // have a non-null getChilds list.
        if (note.getNoteId().equalsIgnoreCase(noteId))
            return note;

        for (Note child : note.getChilds()) {
            Note foundNode = findNodeById(child, noteId);
            if (foundNode != null) {
                return foundNode;
            }
        }

        return null;
    }

    /**
     * 读取回收站中的所有笔记
     *
     * @return recycled notes
     */
    public List<Note> listAllNotes() {
        // Despite the method name, this reads the deleted notes, that is, the recycle bin
        // contents. deleteNotes and restoreFromRecycle use it as their lookup pool.
        List<Note> notes = new NoteDao().getDeletedNotes();

        return prepareNotes(notes);
    }

    /**
     * Works on the given list and returns the same list object. A null list stays null, so callers
     * of list methods built on this may receive null.
     */
    public static List<Note> prepareNotes(List<Note> notes) {
        if (notes == null)
            return null;

        for (Note note : notes) {
            convertDates(note);
        }
        return notes;
    }

    public static void convertDates(Note note) {
        if (note == null)
            return;

        // Each of the three timestamps is passed to DateUtils.toLocalTime. The return values are
        // not used here, unlike in editNote.
        DateUtils.toLocalTime(note.getCreateTime());
        DateUtils.toLocalTime(note.getLastModify());
        DateUtils.toLocalTime(note.getLastEditTime());
    }

    /**
     * 通过指定的ID，读取对应的note
     *
     * @param noteId 指定的ID
     * @return 读取到Note
     */
    public static Note getNote(String noteId) {
        if (noteId == null || noteId.isEmpty())
            return null;

        Note note = NoteDao.getNoteById(noteId);
        if (note == null)
            return null;

        convertDates(note);

        return note;
    }

    /**
     * 递归读取指定节点下的所有子节点，并设置到节点上
     *
     * @param note 起始节点
     */
    public static void loadChildren(Note note) {
        if (note == null)
            return;

        // Issues one DAO query per node, recursing through the whole subtree, so the cost grows
        // with the number of descendants.
        List<Note> children = getChildren(note.getNoteId());
        note.setChilds(children);

        if (children.size() < 1)
            return;

        for (Note child : children) {
            loadChildren(child);
        }
    }
    //#endregion tree level

    //#region note
    /**
     * 用指定的noteId查找在树中的真实节点
     *
     * @param noteId 要查找的节点ID
     * @param root   树根
     * @return 在树中的真实节点
     * 找不到，则返回空
     */
    public static Note findNode(String noteId, Note root) {

        return findNodeById(root, noteId);
    }

    /**
     * 判断root节点下的noteId，是否有子节点
     *
     * @param root   root节点
     * @param noteId 要判断的elementID
     * @return 返回判断结果, true: 有子节点
     */
    public static boolean hasChildren(String noteId, Note root) {
        // the root itself has no children
        if (noteId.equals("0"))
            return false;

        // A node that cannot be found in the tree also yields false. The noteId must not be null,
        // because equals is called on it first.
        Note node = findNode(noteId, root);

        return node != null && node.getChilds().size() > 0;
    }

    //#endregion note

    /**
     * 获取该节点在树中的层级号，根节点是0
     *
     * @param noteId 查询哪个节点
     * @param root   树根
     * @return 节点在树中的层级
     */
    public static int getLevel(String noteId, Note root) {
        if (noteId.equals("0"))
            return 0;

        // Example: a top-level node (parent "0") gives 0; its child gives 1; a grandchild gives 2.
        // An id that is not in the tree gives 0.
        Note node = findNode(noteId, root);

        return countLevels(node, 0, root);
    }

    /**
     * 沿父节点向上查找，每上一层计数+1
     *
     * @param note  参照节点
     * @param level 层级递归层数，计数
     * @param root  树根
     * @return 递归找到根节点后的层数
     */
    public static int countLevels(Note note, int level, Note root) {
        // The climb stops at a top-level node, or when a parent id cannot be found in the tree. In
        // that second case the count reached so far is returned.
        if (note == null || note.getParentId().equals("0")) {
            return level;
        } else {
            // The pre-increment passes level + 1 to the recursive call, so each step toward the
            // root adds one.
            return countLevels(findNode(note.getParentId(), root),
                    ++level,
                    root);
        }
    }

    /**
     * 读取指定笔记种类的笔记列表
     *
     * @param category 笔记种类
     * @return 笔记列表
     */
    public static List<Note> listByCategory(int category) {

        List<Note> notes = NoteDao.getRecentNotes(category);

        return prepareNotes(notes);
    }

    public static int countByCategory(int category) {
        return NoteDao.countNotes(category);
    }

    /**
     * 获取常用笔记
     */
    public static List<Note> listTopLevel() {

        List<Note> notes = NoteDao.getOftenNotes();

        return prepareNotes(notes);
    }

    /**
     * 根据父节点ID读取所有子节点
     *
     * @param nodeId 父节点ID
     * @return 所有的子节点
     */
    public static List<Note> getChildren(String nodeId) {
        if (nodeId == null)
            return new ArrayList<>();

        // Both notes and folders come back here, whatever NoteDao.getChildNotes returns for that
        // parent. The "after" branch of sortNote and the computeSortNumber method draw their
        // siblings from this list.
        List<Note> notes = NoteDao.getChildNotes(nodeId);
        return prepareNotes(notes);
    }

    public static int countChildren(String noteId) {
        return NoteDao.countChildren(noteId);
    }

    public static void fillChildCounts(List<Note> notes, boolean deleted) {
        NoteDao.fillChildCounts(notes, deleted);
    }

    public static String getHistoryAnnexes(String noteId) {

        return NoteDao.getAnnexes(noteId);
    }

    //#region retrieve

    public static List<NoteContentHistory> getContentHistories(String noteId) {
        // Unlike prepareNotes, this loop does not guard against a null list, so it requires
        // NoteDao.getHistories to return a list.
        List<NoteContentHistory> histories = NoteDao.getHistories(noteId);

        // convert date to localtime
        for (NoteContentHistory history : histories) {
            DateUtils.toLocalTime(history.getCreateTime());
        }

        return histories;
    }

    public int countRecycledNotes() {

        return new NoteDao().countDeletedNotes();
    }

    //#endregion retrieve

    /**
     * 把笔记列表中的所有笔记的子笔记找到，加入列表中
     */
    public List<Note> expandWithChildren(List<Note> notes) {
        List<Note> retNotes = new ArrayList<>();

        if (notes == null)
            return retNotes;

        // Each note is followed directly by its whole subtree. Duplicates are not removed, so
        // passing both an ancestor and its descendant lists the descendant twice.
        for (Note note : notes) {
            retNotes.add(note);
            retNotes.addAll(listDescendants(note.getNoteId()));
        }

        return retNotes;
    }

    /**
     * 读取指定ID下的所有子孙节点
     *
     * @param parentId 指定的父节点ID
     * @return 子孙节点列表
     */
    public static List<Note> listDescendants(String parentId) {

        // Null or empty ids short-circuit to an empty, mutable list. moveToRecycle appends to the
        // returned list, so it must stay mutable.
        if (parentId == null || parentId.isEmpty()) {
            return new ArrayList<>();
        }

        List<Note> children = getChildren(parentId);

        if (children.size() < 1)
            return children;

        // Result order is the direct children first, then each child's descendants in child order.
        // Example: A has B and C, and B has D, so listDescendants(A) gives [B, C, D].
        List<Note> allChildren = new ArrayList<>();
        for (Note note : children) {
            List<Note> desc = listDescendants(note.getNoteId());

            if (desc.size() > 0)
                allChildren.addAll(desc);
        }

        if (allChildren.size() > 0) {

            // Drops any entry equal to a direct child before merging, so a child is not listed
            // twice.
            allChildren.removeAll(children);

            children.addAll(allChildren);

        }

        return children;

    }

    /**
     * 判断other是否是note本身或note的子孙节点
     */
    public final boolean isDescendant(Note note, Note other) {
        // Reads the subtree from the database, not from an in-memory tree, so the check reflects
        // stored parentIds.
        if (note.equals(other))
            return true;

        for (Note child : listDescendants(note.getNoteId())) {
            if (child.equals(other))
                return true;
        }

        return false;
    }

    //#region update

    /**
     * 批量设置常用笔记
     *
     * @param notes    批量设置的笔记
     * @param isOften  是否设置成常用
     * @return 是否成功设置了常用
     */
    public boolean markOften(List<Note> notes, boolean isOften) {
        // The event carries no note, so listeners must reload their views rather than patch one
        // item.
        boolean result = new NoteDao().setOften(notes, isOften);

        if (result)
            notifyHandlers(new NoteEvent(NoteHandleType.setOften, null));

        return result;
    }


    /**
     * 批量设置等级
     *
     * @param notes 批量设置的笔记
     * @param level 等级
     * @return 是否成功设置了等级
     */
    public boolean setLevel(List<Note> notes, int level) {

        boolean result = new NoteDao().setLevel(notes, level);
        if (result)
            notifyHandlers(new NoteEvent(NoteHandleType.setLevel, null));

        return result;

    }

    // A到B
    public int sortNote(Note note, Note ref, boolean after) {

        // Returns -4 when ref is the note itself or lies inside its subtree, and nothing is saved.
        // Otherwise the method returns 1 on success and -1 when the save fails.
        if (isDescendant(note, ref)) {
            return -4;
        }

        // 拖动后需要更新的列表
        List<Note> notes = null;

        // 在ref后面插入
        if (after) {
            // Placing after ref takes the midpoint to the next sibling when there is one, and a
            // gap of 16 otherwise. Example: ref 100 and next sibling 110 give note 105.
            List<Note> siblings = getChildren(ref.getParentId());
            // indexOf relies on Note.equals. When ref is not found, or is the last sibling, the
            // fixed gap of 16 is used.
            int refIdx = siblings.indexOf(ref);
            if (refIdx >= 0 && refIdx + 1 < siblings.size()) {
                double next = siblings.get(refIdx + 1).getSortNumber();
                note.setSortNumber(ref.getSortNumber() + (next - ref.getSortNumber()) / 2);
            } else {
                note.setSortNumber(ref.getSortNumber() + 16);
            }

        } // 在ref前面插入
        else {

            // 这是一个平级的列表
            List<Note> siblings = getChildren(ref.getParentId());

            // startIdx < 1 covers both ref being first (0) and ref not being found (-1). Either
            // way the note goes 16 below ref.
            int startIdx = siblings.indexOf(ref);

            // 如果在ref之前已经没有数据
            if (startIdx < 1) {
                // 获得ref之前的一个Sortnumber
                note.setSortNumber(ref.getSortNumber() - 16);

            } else {
                // 获得ref之前一个item的sort
                double pre = siblings.get(startIdx - 1).getSortNumber();
                double cur = ref.getSortNumber();

                double diff = cur - pre;
                // Equal neighbours leave no room for a midpoint. Example: the previous sibling and
                // ref are both 50, and the next sibling is 50. Ref becomes 51, the next sibling
                // becomes 52, and with diff set to 1 the note gets 50.5.
                if (diff == 0) {

                    notes = new ArrayList<>();
                    // 从ref开始，后面的排序号依次加1
                    for (int idx = startIdx; idx < siblings.size(); idx++) {

                        Note nextNote = siblings.get(idx);

                        // The moved note is skipped so its own new number, set below, is not
                        // overwritten by the renumbering.
                        if (nextNote.equals(note)) {

                            continue;
                        }

                        cur += 1;
                        nextNote.setSortNumber(cur);

                        notes.add(nextNote);
                    }
                    diff = 1;
                }

                // Example without renumbering: the previous sibling is 100 and ref is 120, so the
                // note gets 110.
                note.setSortNumber(pre + diff / 2);
            }
        }

        // 重新指定新的父亲ID
        note.setParentId(ref.getParentId());

        // 开始保存
        boolean result = new NoteDao().saveSortOrder(note, notes);
        if (result)
            notifyHandlers(new NoteEvent(NoteHandleType.noteSort, note));

        return !result ? -1 : 1;
    }

    // A到B
    public int sortFolder(Note a, Note b, boolean after) {

        // Same return codes as sortNote: -4 for a drop onto itself or a descendant, -1 on a failed
        // save, 1 on success.
        if (isDescendant(a, b)) {
            return -4;
        }

        // 拖动后需要更新的列表
        List<Note> notes = null;

        // 在B后面插入
        if (after) {
            // This places a 16 past the target. Before the target it follows sortNote: 16 before
            // it when it comes first, or the midpoint otherwise. Siblings come from the child
            // folders only. A drop onto itself or a descendant is refused above.
            a.setSortNumber(b.getSortNumber() + 16);

        } // 在B前面插入
        else {

            // 这是一个平级的列表
            List<Note> siblings = NoteDao.getChildFolders(b.getParentId());

            int startIdx = siblings.indexOf(b);

            // 如果在B之前已经没有数据
            if (startIdx < 1) {
                // 获得B之前的一个Sortnumber
                a.setSortNumber(b.getSortNumber() - 16);

            } else {
                // 获得B之前一个item的sort
                double pre = siblings.get(startIdx - 1).getSortNumber();
                double cur = b.getSortNumber();

                double diff = cur - pre;
                // Example: the previous folder and b are both 30. B and the folders after it
                // (except a) are moved to 31, 32 and so on, and a gets 30.5.
                if (diff == 0) {

                    notes = new ArrayList<>();
                    // 从B开始，后面的排序号依次加1
                    for (int idx = startIdx; idx < siblings.size(); idx++) {

                        Note nextNote = siblings.get(idx);

                        if (nextNote.equals(a)) {

                            continue;
                        }

                        cur += 1;
                        nextNote.setSortNumber(cur);

                        notes.add(nextNote);
                    }
                    diff = 1;
                }

                a.setSortNumber(pre + diff / 2);
            }
        }

        // 重新指定新的父亲ID
        a.setParentId(b.getParentId());

        // 开始保存
        boolean result = new NoteDao().saveSortOrder(a, notes);
        if (result)
            notifyHandlers(new NoteEvent(NoteHandleType.folderSort, a));

        return !result ? -1 : 1;
    }

    //#endregion update

    public void optimizeSearchIndex() {

        new NoteDao().optimizeIndex();
    }

    public void setFlag(Note note) {

        // Persists only the flag value held on the note object, looked up by its id.
        new NoteDao().updateFlag(note.getNoteId(), note.getFlag());
    }

    public void indexNote(String noteId, String title, String body) {
        new NoteDao().insertIndex(noteId, title, body);
    }

    public void rebuildSearchIndex() {
        new NoteDao().rebuildSearchIndex();
    }

    public void deleteHistories(String noteId) {
        new NoteDao().deleteHistoriesByNote(noteId);
    }

    public void deleteHistory(String historyId) {
        new NoteDao().deleteHistory(historyId);
    }

    public void notifyEncryptChanged() {
        // Fires setEncrypt with no note and writes nothing. setEncrypted itself fires no event.
        notifyHandlers(new NoteEvent(NoteHandleType.setEncrypt, null));
    }

    public void updateIndex(String noteId, String title, String body) {

        new NoteDao().updateIndex(noteId, title, body);
    }

    //#region recycle bin

    /**
     * 把所有的笔记及其子孙笔记移动到回收站
     *
     * @param notes 要移入回收站的笔记
     * @return 是否移动成功
     */
    public boolean moveAllToRecycle(List<Note> notes) {

        // Each note's descendants are added before the note itself. The contains checks keep an
        // item reached through two selected ancestors from being listed twice.
        List<Note> all = new ArrayList<>();
        // 是否含有文件夹

        boolean hasFolder = false;
        for (Note note : notes) {
            // One folder anywhere among the selection or its descendants is enough to report
            // folderToRecycle instead of noteToRecycle.
            if (!hasFolder && note.getNoteType() == Note.NoteType.Folder)
                hasFolder = true;

            List<Note> children = listDescendants(note.getNoteId());
            for (Note child : children) {
                if (!all.contains(child))
                    all.add(child);

                if (!hasFolder && child.getNoteType() == Note.NoteType.Folder)
                    hasFolder = true;
            }

            if (!all.contains(note))
                all.add(note);

        }

        boolean result = new NoteDao().setRecycled(all, true);
        if (result) {
            notifyHandlers(new NoteEvent(
                    hasFolder
                            ? NoteHandleType.folderToRecycle
                            : NoteHandleType.noteToRecycle, null));
        }
        return result;

    }

    /**
     * 把note及其子孙节点移动到回收站中
     *
     * @param note 笔记
     * @return 是否成功
     */
    public boolean moveToRecycle(Note note) {

        List<Note> descendants = listDescendants(note.getNoteId());

        // The note goes last, after its subtree. Unlike moveAllToRecycle, the event here carries
        // the note.
        descendants.add(note);
        boolean result = new NoteDao().setRecycled(descendants, true);
        if (result) {
            boolean isFolder = note.getNoteType() == Note.NoteType.Folder;

            notifyHandlers(new NoteEvent(
                    isFolder
                            ? NoteHandleType.folderToRecycle
                            : NoteHandleType.noteToRecycle,
                    note));
        }
        return result;
    }

    /**
     * 永久删除回收站中的笔记及其子笔记
     *
     * @param note 要删除的笔记
     * @return 是否成功
     */
    public boolean deleteNotes(List<Note> note) {
        // Descendants are looked up only among notes already in the recycle bin, not in the live
        // tree.
        List<Note> all = listAllNotes();
        List<Note> children = new ArrayList<>();
        List<Note> deleted = new ArrayList<>();
        for (Note n : note) {
            // The children list is shared across iterations and never cleared, and it is added
            // whole each time. The contains check guards only the selected note itself, so deleted
            // can hold repeated entries.
            collectChildren(n, children, all);

            deleted.addAll(children);

            if (!deleted.contains(n))
                deleted.add(n);
        }

        boolean result = new NoteDao().deleteNotes(deleted);
        if (result) {

            notifyHandlers(new NoteEvent(NoteHandleType.del, null));
        }
        return result;
    }

    /**
     * 递归查询所有的子节点
     *
     * @param parent 父节点
     * @param result 结果列表
     * @param all    所有的数据列表，作为查询来源
     */
    public final void collectChildren(Note parent, List<Note> result, List<Note> all) {

        for (Note now : all) {
            // Depth-first: each match is added and then its own children are searched. Example: A
            // is the parent of B, and B of C, so collecting from A yields [B, C]. Every note in
            // all must have a non-null parentId.
            if (now.getParentId().equals(parent.getNoteId())) {

                result.add(now);

                collectChildren(now, result, all);
            }
        }
    }


    public void restoreFromRecycle(List<Note> notes) {
        List<Note> all = listAllNotes();

        // 当前的保存还原列表
        List<Note> parents = new ArrayList<>();
        // 子节点还原列表
        List<Note> children = new ArrayList<>();

        // 整个还原列表
        List<Note> result = new ArrayList<>();

        for (Note note : notes) {

            // Recycled ancestors are restored together with the note, along with its recycled
            // descendants. Ancestors outside the recycle bin are not in all and stop the climb.
            collectParents(note, parents, all);

            collectChildren(note, children, all);

            // parents and children accumulate across the loop and are added whole each time, so
            // result can hold an item more than once before it reaches setRecycled.
            result.addAll(parents);

            result.add(note);

            result.addAll(children);
        }

        // 操作结果
        NoteDao dao = new NoteDao();
        // The outcome only decides whether restoreRecycle is broadcast. The method returns nothing
        // to the caller.
        boolean recyled = dao.setRecycled(result, false);

        if (recyled) {

            notifyHandlers(new NoteEvent(NoteHandleType.restoreRecycle, null));
        }


    }

    //#endregion recycle bin

    /**
     * 递归查询所有的父节点
     *
     * @param note       当然有父节点的开始note
     * @param result     结果列表
     * @param allRecyled 所有的数据列表，作为查询来源
     */
    public final void collectParents(Note note, List<Note> result, List<Note> allRecyled) {

        Note parentNote = null;

        // Only the first entry whose id matches the parentId is taken.
        for (Note n : allRecyled) {

            if (n.getNoteId().equals(note.getParentId())) {

                parentNote = n;

                break;
            }

        }

        if (parentNote == null) {
            return;
        }

        // Ancestors are appended nearest first. Example: D's parent is B and B's parent is A, with
        // both in the list, so collecting from D gives [B, A].
        result.add(parentNote);

        // 递归进入
        collectParents(parentNote, result, allRecyled);
    }

    // #region flag

    public List<Note> searchFullText(String ftsQuery) {

        List<Note> notes = new NoteDao().searchNotes(ftsQuery);

        // Only lastEditTime is passed to toLocalTime here, unlike prepareNotes, which handles all
        // three timestamps.
        for (Note note : notes) {
            DateUtils.toLocalTime(note.getLastEditTime());
        }

        return notes;
    }

    /**
     * 搜索笔记
     *
     * @param search 搜索词
     * @return 查询结果
     */
    public List<Note> searchNotes(String search) {

        // Whitespace-only input returns an empty list without querying. The search string must not
        // be null.
        if (search.trim().isEmpty()) {
            return new ArrayList<>();
        }

        return prepareNotes(new NoteDao().searchVisibleNotes(search));
    }


    /**
     * 通过标签查找指定的关联笔记清单
     *
     * @param tag 标签
     * @return 关联的笔记
     */
    public List<Note> listByTag(String tagId) {
        List<Note> notes = new NoteDao().getNotesByTag(tagId);

        return prepareNotes(notes);
    }

    // #endregion flag

    //#region utils

    public final List<Note> filterChildren(String noteId, List<Note> all) {

        List<Note> result = new ArrayList<>();
        for (Note n : all) {
            // Exact, case-sensitive match on parentId, unlike findNodeById, which ignores case.
            if (n.getParentId().equals(noteId))
                result.add(n);

        }

        return result;
    }

    public final void buildTree(Note note, List<Note> all) {
        if (note == null || all == null)
            return;

        // Each level rescans the whole list, so building costs about nodes × list size
        // comparisons. The children lists are set on the note objects from all.
        List<Note> children = filterChildren(note.getNoteId(), all);
        note.setChilds(children);

        for (Note child : children) {
            buildTree(child, all);
        }
    }

    /**
     * Properly check if newToSet and oldTags has been changed.
     */
    public final boolean tagsChanged(List<Tag> newToSet, List<Tag> oldTags) {

        // both null
        if (oldTags == null && newToSet == null) {
            return false;
        }

        // now one is null

        if (oldTags == null) {

            // Example: old tags null with new tags empty counts as unchanged; old tags null with
            // new tags [work] counts as changed.
            return newToSet.size() > 0;
        }

        if (newToSet == null) {

            return oldTags.size() > 0;
        }

        // now both are not null

        Collections.sort(oldTags);

        Collections.sort(newToSet);

        // List.equals compares element by element with Tag.equals after sorting, so the same tags
        // in a different order count as unchanged.
        return !oldTags.equals(newToSet);
    }

    //#endregion utils

    //#region tags

    /**
     * 批量设置标签
     *
     * @param notes 批量设置的笔记
     * @param tags  标签列表
     */
    public void setTags(List<Note> notes, List<Tag> tags) {

        if (notes == null)
            return;

        // Names are wrapped in leading and trailing commas. Example: tags work and home give
        // ",work,home,". Null or empty tags give an empty string, which clears the tags.
        StringBuilder tagStringSb = new StringBuilder();

        if (tags != null && tags.size() > 0) {

            tagStringSb.append(",");

            for (Tag tag : tags) {

                tagStringSb.append(tag.getName()).append(",");
            }
        }

        String tagString = tagStringSb.toString();

        NoteDao dao = new NoteDao();
        for (Note note : notes) {
            note.setTags(tagString);
            note.setTagList(tags);
            // Each note is saved on its own, and the single setTag event is fired after the loop
            // even if the notes list was empty.
            dao.updateNoteWithTags(note);
        }

        notifyHandlers(new NoteEvent(NoteHandleType.setTag, null));
    }

    //#endregion tags

    //#region add edit note

    public final void updateTagString(Note editedNote) {

        List<Tag> tagList = editedNote.getTagList();

        // An empty or null tag list leaves the existing tags string untouched, unlike setTags,
        // which clears it.
        if (tagList == null || tagList.size() < 1) {
            return;
        }

        StringBuilder tagStringSb = new StringBuilder();
        tagStringSb.append(",");
        for (Tag tag : tagList) {
            tagStringSb.append(tag.getName()).append(",");
        }

        editedNote.setTags(tagStringSb.toString());
    }

    /**
     * 添加一个笔记，返回是否新增成功
     *
     * @param item   需要被添加的笔记节点
     * @param notify 新增成功后是否通知Listener
     * @return 是否新增成功
     */
    public boolean addNote(Note item, boolean notify) {
        // 生成ID
        item.setNoteId(IdGenerator.next());
        // Any type already on the item is overwritten, so this path always creates a plain note.
        item.setNoteType(Note.NoteType.Note);
        updateTagString(item);

        // Stored timestamps are UTC. Three separate utcNow calls can differ slightly.
        item.setCreateTime(DateUtils.utcNow());
        item.setLastModify(DateUtils.utcNow());
        item.setLastEditTime(DateUtils.utcNow());

        NoteDao dao = new NoteDao();
        boolean inserted = dao.insertNote(item);

        if (inserted) {
            // After a successful insert the in-memory item is switched to local-time values, so
            // listeners see local times while the database keeps UTC.
            item.setLastEditTime(DateUtils.now());
            item.setCreateTime(DateUtils.now());
            item.setLastModify(DateUtils.now());

            if (notify)
                notifyHandlers(new NoteEvent(NoteHandleType.noteAdd, item));

        }


        return inserted;
    }

    public boolean editNote(Note editedNote, Note noteSnapShot) {

        // The snapshot supplies the id, so whatever id editedNote carried is replaced and the
        // update targets the snapshot's row.
        editedNote.setNoteId(noteSnapShot.getNoteId());

        updateTagString(editedNote);

        editedNote.setLastModify(DateUtils.utcNow());
        editedNote.setLastEditTime(DateUtils.utcNow());

        // 比较是否标签改变过
        boolean tagModified = tagsChanged(editedNote.getTagList(),
                noteSnapShot.getTagList());

        boolean saved = new NoteDao().saveNote(editedNote, tagModified);
        if (saved) {

            // Here the return value of toLocalTime is assigned back, so the edited note holds
            // local times once saved.
            editedNote.setLastModify(DateUtils.toLocalTime(editedNote.getLastModify()));

            editedNote.setLastEditTime(DateUtils.toLocalTime(editedNote.getLastEditTime()));

            notifyHandlers(new NoteEvent(NoteHandleType.noteEdit, editedNote));
        }

        return saved;
    }

    public void saveHistory(NoteContentHistory history) {
        // 保存编辑历史
        history.setHistoryId(IdGenerator.next());
        // History bodies are always stored encrypted. getContentHistory decrypts them on read.
        String bodyEncrypted = AnnexCrypto.encrypt(history.getBody());
        history.setBody(bodyEncrypted);

        NoteDao dao = new NoteDao();
        dao.insertHistory(history);
    }

    public void setEncrypted(Note note, boolean encrypted) {

        if (note == null)
            return;

        // Nothing happens when the flag on the passed object already matches the request. The
        // comparison uses the caller's object, not the stored row.
        if (note.isEncrypt() == encrypted) {

            return;
        }

        // 状态不一致，需要进行加密或解密操作
        note = NoteSys.getNote(note.getNoteId());

        String body = note.getBody();

        //对原始内容进行加密或解密
        String newBody = encrypted
                ? AnnexCrypto.encrypt(body)
                : AnnexCrypto.decrypt(body);

        note.setBody(newBody);

        // saveBody receives the new flag along with the transformed body. No event is fired here.
        new NoteDao().saveBody(note, encrypted);
    }

    public Note getNoteWithTags(String noteId) {

        if (noteId == null || noteId.isEmpty())
            return null;

        Note note = NoteDao.getNoteById(noteId);

        if (note == null)
            return null;

        convertDates(note);

        // Tags come from TagSys rather than from the tags string on the note.
        note.setTagList(new TagSys().listTagsOfNote(noteId));

        return note;
    }

    /**
     * 读取指定的content历史
     *
     * @param historyId 历史的id
     * @return 历史的内容
     */
    public NoteContentHistory getContentHistory(String historyId) {
        NoteDao dao = new NoteDao();

        NoteContentHistory histroy = dao.getHistoryById(historyId);

        if (histroy == null)
            return null;

        String historyContent = histroy.getBody();

        // The stored body is decrypted before it is returned, mirroring the encryption in
        // saveHistory.
        String decrypted = AnnexCrypto.decrypt(historyContent);

        histroy.setBody(decrypted);

        DateUtils.toLocalTime(histroy.getCreateTime());

        return histroy;
    }

    /**
     * 添加一个文件夹节点
     */
    public boolean addFolder(Note folder) {

        // Appends "1" until no sibling folder shares the title. Example: siblings "Work" and
        // "Work1" turn a new "Work" into "Work11".
        while (hasSameTitleSibling(folder)) {
            folder.setTitle(folder.getTitle() + "1");
        }

        // 生成ID
        folder.setNoteId(IdGenerator.next());
        folder.setNoteType(Note.NoteType.Folder);

        // One Calendar instance is shared by all three timestamps, so they are identical, unlike
        // the separate utcNow calls in addNote.
        Calendar now = DateUtils.utcNow();
        folder.setCreateTime(now);
        folder.setLastModify(now);
        folder.setLastEditTime(now);

        NoteDao dao = new NoteDao();

        // New folders go 16 past the highest sort number under the parent, which places them at
        // the end.
        double topValue = dao.getTopSortNumber(folder.getParentId());
        folder.setSortNumber(topValue + 16);

        boolean added = dao.insertNote(folder);
        if (added) {

            // The search index entry, with an empty body, is written only after the insert
            // succeeds.
            dao.insertIndex(folder.getNoteId(), folder.getTitle(), "");

            notifyHandlers(new NoteEvent(NoteHandleType.folderAdd, folder));

        }

        return added;
    }

    /**
     * 判断父节点下是否有除自己外可能有同样名字的节点
     *
     * @param currentFolder 要判断是否可行的当前文件夹
     * @return 该父被节点下是否有其他同名的节点
     */
    public final boolean hasSameTitleSibling(Note currentFolder) {
        // Only folders are compared, not notes. The match is exact and case-sensitive. The item's
        // own id is skipped, so a folder being edited does not clash with itself.
        List<Note> sibilings = NoteDao.getChildFolders(currentFolder.getParentId());

        for (Note n : sibilings) {
            if (n.getNoteId().equals(currentFolder.getNoteId())) {
                continue;
            }

            if (n.getTitle().equals(currentFolder.getTitle())) {
                return true;
            }
        }

        return false;
    }

    public void editFolder(Note folder) {

        while (hasSameTitleSibling(folder)) {
            folder.setTitle(folder.getTitle() + "1");
        }

        NoteDao dao = new NoteDao();
        // The DAO result is not checked, so folderEdit is broadcast regardless.
        dao.updateNote(folder);

        notifyHandlers(new NoteEvent(NoteHandleType.folderEdit, folder));
    }

    public boolean moveToParent(List<Note> notes, String newParentId) {

        if (notes == null || notes.size() < 0)
            return true;

        // A null target means the root.
        if (newParentId == null)
            newParentId = "0";

        NoteDao dao = new NoteDao();

        double topSortNumber = dao.getTopSortNumber(newParentId);

        boolean hasFolder = false;
        {
            // Moved items are placed after the current top in list order. Example: top 100 with
            // three items gives 116, 132, 148.
            double value = topSortNumber;
            for (Note note : notes) {
                value += 16;
                note.setSortNumber(value);

                if (note.getNoteType() == Note.NoteType.Folder)
                    hasFolder = true;
            }
        }

        // Success means at least one row moved. The event kind depends on whether any moved item
        // is a folder.
        int count = dao.moveNotes(notes, newParentId);

        if (count > 0) {

            notifyHandlers(new NoteEvent(
                    hasFolder
                            ? NoteHandleType.folderSetParent
                            : NoteHandleType.noteSetParent, null));

            return true;
        }

        return false;
    }

    /**
     * 清空回收站
     */
    public boolean clearRecycle() {
        NoteDao dao = new NoteDao();

        boolean result = dao.purgeDeleted();

        if (result) {

            // The search index is optimized only after a successful purge, before listeners are
            // told.
            optimizeSearchIndex();

            notifyHandlers(new NoteEvent(NoteHandleType.clearRecycle, null));
        }

        return result;

    }

    public boolean mergeNote(String[] noteIds, Note editNote) {
        // 把已经修改的内容添加为新的笔记
        boolean result = addNote(editNote, false);

        if (result) {
            // 把其他笔记的内容转移并删除
            NoteDao dao = new NoteDao();
            // The returned value reflects only the insert above, not this transfer and delete
            // step.
            dao.moveChildrenAndDelete(noteIds, editNote);

            notifyHandlers(new NoteEvent(NoteHandleType.merge, editNote));
        }

        return result;
    }

    public void resortNote(Note note) {
        if (note == null)
            return;

        NoteDao dao = new NoteDao();

        // Persists whatever sortNumber the caller has already set on the note. The event is sent
        // without checking the DAO result.
        dao.updateSortNumber(note);

        boolean hasFolder = note.getNoteType() == Note.NoteType.Folder;
        notifyHandlers(new NoteEvent(
                hasFolder
                        ? NoteHandleType.folderSort
                        : NoteHandleType.noteSort,
                note));

    }

    public double computeSortNumber(Note currentNote, Note referNote, int option) {
        // 当前节点为空时，以根节点为父节点
        String parentId = currentNote == null ? "0" : currentNote.getNoteId();
        List<Note> children = getChildren(parentId);

        // 原prsort基数
        double prSortRadix = 100;

        // 当前没有节点，则直接返回prsort
        if (children.size() < 1) {

            return prSortRadix;

        }

        // 没有参照项时，添加到最后节点的后面
        if (option == 0 || referNote == null) {

            // Option 0 or a missing reference appends after the last child. Option values other
            // than 0, 1 and 2 fall through to the same result at the end.
            return children.get(children.size() - 1).getSortNumber() + 16;
        }

        // 找出参照项在当前列表中的位置
        int startIdx = indexOfNote(children, referNote);
        // A reference that is not among the children falls back to the base value of 100.
        if (startIdx < 0)

            // 没找到参照项
            return prSortRadix;

        // 在参考项的上面添加一个新的项
        if (option == 1) {

            // 如果参照项是列表中排在第一位时
            if (startIdx == 0) {

                // 直接在最前面插入新项
                return referNote.getSortNumber() - 16;
            }

            // 参照项在上面的兄弟的排序序号
            double nearUpRefSrnb = children.get(startIdx - 1).getSortNumber();

            // 找出两者间的排序号，从而确定应该出现的位置是最中间的地方
            return nearUpRefSrnb
                    + (referNote.getSortNumber() - nearUpRefSrnb)
                    / 2;

            // 在参考项的下面添加一个新的项
        } else if (option == 2) {
            // Example: children 100, 116 and 132 with reference 116. Option 1 yields 108 and
            // option 2 yields 124. With reference 132, option 2 yields 148.
            if (startIdx == children.size() - 1) {

                // 参照项在最后，直接在最后插入新项
                return referNote.getSortNumber() + 16;
            }

            // 得到当前项的序号
            double referSrnb = referNote.getSortNumber();

            // 参照项在下面的兄弟的排序序号
            double nearDownRefSrnb = children.get(startIdx + 1).getSortNumber();

            // 找出两者间的排序号，从而确定应该出现的位置是最中间的地方
            return referSrnb + (nearDownRefSrnb - referSrnb) / 2;
        }
        return children.get(children.size() - 1).getSortNumber() + 16;
    }

    public List<Note> listRecycledChildren(String parentId) {
        // Lists recycled items directly under the given parent, with timestamps passed through
        // prepareNotes.
        List<Note> notes = new NoteDao().getDeletedChildNotes(parentId);

        return prepareNotes(notes);
    }

    public List<Note> searchRecycled(String key) {
        List<Note> notes = new NoteDao().searchDeletedNotes(key);

        return prepareNotes(notes);
    }

    /**
     * 笔记在文件夹树中的层级（顶层为0）：沿 parentId 逐级读取父节点，直到根"0"
     *
     * @param note 参照节点
     * @return 层级数
     */
    public static int getNoteLevel(Note note) {
        int level = 0;
        // Each step reads the parent from the database. The climb ends at a top-level item, or
        // when getNote finds no parent. Example: a top-level note gives 0 and its child gives 1.
        while (note != null && !note.getParentId().equals("0")) {
            note = getNote(note.getParentId());
            level++;
        }
        return level;
    }

    /**
     * 读取父节点下的子文件夹（不含笔记），并填好各自的子项数，供文件夹选择树判断能否展开
     *
     * @param parentId 父节点ID
     * @return 子文件夹
     */
    public static List<Note> getChildFolders(String parentId) {
        List<Note> folders = prepareNotes(NoteDao.getChildFolders(parentId));
        // Counts are filled with deleted set to false, so only items outside the recycle bin are
        // counted.
        NoteDao.fillChildCounts(folders, false);
        return folders;
    }
}
