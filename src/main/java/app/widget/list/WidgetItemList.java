/*
 * Builds and holds the row list for one widget. load reads the widget's parameters and fills items
 * according to the list type. Folder and Tag lists query notes. Often lists mix top-level notes
 * with frequent tags. Tree lists load the whole subtree under a root note and flatten only the
 * expanded branches. Expanded state is a comma-wrapped id string such as ",a,b,", stored per root
 * note through ConfigCenter. toggleExpand and toggleExpandAll edit that string and rebuild the
 * rows from the cached rootNote. nextId numbers the items in the order they are added.
 */
package app.widget.list;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.widget.ListWidgetParam;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.List;

public class WidgetItemList {
    /**
     * Set by load and read by queryNotes, so load must run first.
     */
    public NoteListParam listParam;
    public long nextId = 0;
    public Note rootNote;
    /**
     * Each id is wrapped in commas so that a contains check on ",id," cannot match part of a
     * longer id.
     */
    public String expandedIds = "";
    /**
     * Current nesting level during the addChildren recursion. It returns to its starting value
     * after each top-level call.
     */
    public int depth = 0;
    public List<WidgetListItem> items = new ArrayList<>();

    public final void reloadItems() {
        List<Note> notes = queryNotes();
        // When the query returns nothing, items stays empty as load left it.
        if (notes.size() < 1) return;
        items = toItems(notes);
    }

    /**
     * Each load resets items and the id counter, so item ids restart at 0. Synchronized, like the
     * expand and collapse rebuilds, because the widget's row factory and WidgetUpdateTask load the
     * same list from different threads.
     */
    public synchronized void load(int appWidgetId) {
        ListWidgetParam param = WidgetParamStore.findParam(appWidgetId);
        listParam = param.getListParam();
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        nextId = 0;

        switch (listParam.getType()) {
            case Tag:
            case Folder:
                reloadItems();
                break;
            case Often:
                loadOften();
                break;
            case Tree:
                loadTree(listParam.getFactor());
                break;
        }
    }

    /**
     * Sorts by level, then inserts the tags just before the first note of type Note, so other note
     * types come first. With no such note, the tags go at the end. For example, [F1, F2, N1]
     * becomes F1, F2, tags, N1.
     */
    public final void loadOften() {
        List<Note> notes = NoteSys.listTopLevel();
        NoteHelper.sortNoteList(notes, NoteHelper.OrderField.Lev);

        boolean tagAdded = false;
        for (Note note : notes) {
            if (!tagAdded && note.getNoteType() == Note.NoteType.Note) {
                tagAdded = true;
                addTags();
            }
            items.add(new WidgetListItem(nextId++, note));
        }
        if (!tagAdded) addTags();
    }

    public final void addTags() {
        List<Tag> tags = TagSys.getOftenTags();
        if (tags == null) return;
        for (Tag tag : tags) {
            items.add(new WidgetListItem(nextId++, tag));
        }
    }

    /**
     * 加载一个树，keyNoteId 为根节点id
     */
    public void loadTree(String keyNoteId) {
        // Resets again because loadTree can be called directly, not only through load.
        items.clear();
        nextId = 0;
        rootNote = NoteSys.getNote(keyNoteId);
        if (rootNote == null) return;
        // For example, ",12,15," means notes 12 and 15 are expanded.
        expandedIds = ConfigCenter.getNoteTreeStatus(rootNote.getNoteId());

        WidgetListItem item = new WidgetListItem(nextId++, rootNote);
        item.setDepth(0);
        item.setExpanded(expandedIds.contains("," + keyNoteId + ","));
        items.add(item);
        // Loads the full subtree first, so addChildren and hasChildren can walk getChilds without
        // further queries.
        loadChildren(rootNote);
        addChildren(rootNote);
    }

    /**
     * Walks depth first: each child is added right after its parent, and the child's own children
     * follow only if its id is in expandedIds. For example, a root with children A (expanded, with
     * child A1) and B gives root, A, A1, B at depths 0, 1, 2, 1.
     */
    public final void addChildren(Note note) {
        if (note == null) return;

        depth++;
        for (Note child : note.getChilds()) {
            WidgetListItem item = new WidgetListItem(nextId++, child);
            item.setDepth(depth);
            boolean childExpand = expandedIds.contains("," + child.getNoteId() + ",");
            // A child is marked expanded only if it also has children, so a childless id found in
            // expandedIds still shows as collapsed.
            item.setExpanded(
                    childExpand
                            && child.getChilds() != null
                            && child.getChilds().size() > 0);

            items.add(item);

            if (childExpand) {
                addChildren(child);
            }
        }
        depth--;
    }

    /**
     * Recurses through the tree. setChilds is skipped when a query returns no children, so a leaf
     * keeps whatever childs value it already had.
     */
    public final void loadChildren(Note note) {
        if (note == null) return;

        List<Note> notes = NoteSys.getChildren(note.getNoteId());
        if (notes.size() < 1) return;
        note.setChilds(notes);

        for (Note childNote : notes) {
            loadChildren(childNote);
        }
    }

    public final List<Note> queryNotes() {
        List<Note> notes;

        switch (listParam.getType()) {
            case Folder:
                // For Folder lists the factor is the parent note id; for Tag lists it is passed to
                // listByTag.
                notes = NoteSys.getChildren(listParam.getFactor());
                NoteHelper.sortNoteList(notes, NoteHelper.OrderField.SortNumber);
                break;
            case Tag:
                notes = new NoteSys().listByTag(listParam.getFactor());
                NoteHelper.sortNoteList(notes, NoteHelper.OrderField.Lev);
                break;
            case Tree:
            case Often:
            default:
                notes = new ArrayList<Note>();
                break;
        }
        return notes;
    }

    public WidgetListItem getItem(int position) {
        if (position < 0 || position >= size()) return null;
        return items.get(position);
    }

    public final List<WidgetListItem> toItems(List<Note> notes) {
        List<WidgetListItem> itemList = new ArrayList<>();
        if (notes == null) return itemList;

        for (Note note : notes) {
            itemList.add(new WidgetListItem(nextId++, note));
        }
        return itemList;
    }

    /**
     * Appends the id and a comma for each descendant that has children, leaving out the root.
     * expandedIds must already end in a comma for the result to stay delimited.
     */
    public final void collectExpandedIds(Note note) {
        // 收集所有含子节点的子孙节点id，不含根节点
        for (Note child : note.getChilds()) {
            if (child.getChilds().size() > 0) {
                expandedIds += child.getNoteId() + ",";
            }
            collectExpandedIds(child);
        }
    }

    /**
     * 重新生成根节点及展开的节点
     */
    public final void rebuildRoot() {
        items.clear();
        nextId = 0;
        if (rootNote == null) return;

        // The root takes id 0 explicitly, so nextId is bumped first and the children start at 1.
        nextId++;
        WidgetListItem item = new WidgetListItem(0, rootNote);// 根节点的id为0
        item.setDepth(0);
        item.setExpanded(
                expandedIds.contains("," + item.getNote().getNoteId() + ","));
        items.add(item);

        addChildren(rootNote);
    }

    /**
     * 伸开或者收起子节点
     */
    public synchronized void toggleExpand(WidgetListItem item) {
        // Rereads the stored string so that state saved elsewhere for the same root is kept.
        expandedIds = ConfigCenter.getNoteTreeStatus(rootNote.getNoteId());
        if (item.isExpanded()) {
            // Replacing ",id," with "," keeps the neighbours delimited; for example, removing 7
            // from ",3,7,9," gives ",3,9,".
            expandedIds =
                    expandedIds.replace("," + item.getNote().getNoteId() + ",", ",");
        } else {
            // Appending works because the string ends in a comma; for example, adding 9 to ",3,"
            // gives ",3,9,".
            expandedIds += item.getNote().getNoteId() + ",";
        }
        // Rebuilds the rows from the cached tree without querying notes again, then saves the new
        // state.
        rebuildRoot();
        ConfigCenter.saveNoteTreeStatus(rootNote.getNoteId(), expandedIds);
    }

    /**
     * 根节点未展开时展开全部节点，否则全部收起
     */
    public synchronized void toggleExpandAll() {
        if (rootNote == null) return;

        // Starts from a single comma so every appended id ends up wrapped.
        expandedIds = ",";
        // Decides from the root row's state. If the root is collapsed, the root and every
        // descendant with children are marked; otherwise expandedIds stays "," and everything
        // collapses.
        if (!items.get(0).isExpanded()) {
            // 先保存根节点
            expandedIds += rootNote.getNoteId() + ",";
            // 保存根节点的子节点
            collectExpandedIds(rootNote);
        }
        rebuildRoot();
        ConfigCenter.saveNoteTreeStatus(rootNote.getNoteId(), expandedIds);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

}
