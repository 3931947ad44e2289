/*
 * Loads the notes for a NoteListParam, wraps each in a MainListItemData with a sequential id, and
 * answers position, selection and reordering requests against that list. bindData queries NoteSys
 * by list type, fills child counts, sorts and builds rows; reOrder rebuilds from the current rows;
 * both restart ids at 0. dragSort and setParent store drag results through NoteSys, while move and
 * remove change only the rows in memory. mCurrListParam is set by bindData or setData and must be
 * present before reOrder.
 */
package com.dranozo.note.android.phone.main;

import android.content.Context;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主列表数据提供器
 */
public class MainListDataProvider {

    /**
     * Row count passed to NoteSys.listByCategory for the Lately list.
     */
    public static final int LATELY_SUM = 50;

    /**
     * Next row id, incremented for every row added, notes and tags alike.
     */
    private long mDateId = 0;
    private List<MainListItemData> mData;
    private NoteListParam mCurrListParam;  //当前的查询数据的条件

    /**
     * For [F1, F2, N1, N2] the rows become F1, F2, the often tags, N1, N2; with no Note-type entry
     * the tags go at the end, and with an empty list they are the only rows.
     */
    private void bindOftenData(final List<Note> list) {
        boolean isFindNote = false;
        for (Note note : list) {
            if (!isFindNote) {  //找到第一条记事就是标记的分隔符
                if (note.getNoteType() == Note.NoteType.Note) {
                    isFindNote = true;

                    bindOftenTag();
                }
            }

            mData.add(new MainListItemData(mDateId++, note));
        }

        if (!isFindNote) {
            bindOftenTag();
        }
    }

    private void bindOftenTag() {
        List<Tag> oftenTags = TagSys.getOftenTags();
        if (oftenTags == null) {
            return;
        }

        for (Tag tag : oftenTags) {
            mData.add(new MainListItemData(mDateId++, tag));
        }
    }

    public void bindData(final NoteListParam noteListParam) {
        mCurrListParam = noteListParam;

        List<Note> list;
        // The list is cleared in place rather than replaced, so a provider that took this list
        // through setData sees the change.
        mDateId = 0;
        if (mData == null) {
            mData = new ArrayList<>();
        } else {
            mData.clear();
        }

        switch (noteListParam.getType()) {
            case Folder:
                list = NoteSys.getChildren(noteListParam.getFactor());
                break;
            case Tag:
                NoteSys noteSys = new NoteSys();
                list = noteSys.listByTag(noteListParam.getFactor());
                break;
            case Search:
                noteSys = new NoteSys();
                list = noteSys.searchNotes(noteListParam.getFactor());
                break;
            case Lately:
                list = NoteSys.listByCategory(LATELY_SUM);
                break;
            case Often:
                list = NoteSys.listTopLevel();
                break;
            // Any other list type returns with no rows, though mCurrListParam has already been
            // updated.
            default:
                return;
        }

        // Child counts are filled before rows are built so bindNote can show them.
        NoteSys.fillChildCounts(list, false);

        // Folder lists always sort by the manual sort number, other types except Lately by the
        // configured order field, and Lately keeps the order NoteSys returned.
        if (noteListParam.getType() != NoteListParam.NoteListType.Lately) {
            NoteHelper.OrderField of = NoteHelper.OrderField.SortNumber;
            if (noteListParam.getType() != NoteListParam.NoteListType.Folder) {
                of = ConfigCenter.getOrderField();
            }

            NoteHelper.sortNoteList(list, of);
        }

        if (noteListParam.getType() == NoteListParam.NoteListType.Often) {
            bindOftenData(list);

        } else {
            for (Note note : list) {
                mData.add(new MainListItemData(mDateId++, note));
            }
        }
    }

    /**
     * Takes the rows and list param that another provider loaded, on the main thread.
     */
    public void setData(final MainListDataProvider loaded) {
        // Takes the other provider's list object itself, so both now share the same rows; mDateId
        // is not carried over.
        mData = loaded.mData;
        mCurrListParam = loaded.mCurrListParam;
    }

    public void clearSelect() {
        if (mData == null) {
            return;
        }

        for (MainListItemData data : mData) {
            data.setSelected(false);
        }
    }

    public void dragSort(final int pos) {
        if (pos < 0 || pos >= getCount()) {
            return;
        }

        MainListItemData currData = get(pos);
        final Note currNote = currData.getNote();
        if (currNote == null) {
            return;
        }

        double sort;
        // The new sort number goes 16 past a neighbor at either end, or between neighbors in the
        // middle. At position 0 with the next row at 40, sort becomes 24; at the last position
        // with the previous row at 40, it becomes 56.
        if (pos == 0) {
            currData = get(1);
            if (currData == null) {
                return;
            }
            final Note nextNote = currData.getNote();
            if (nextNote == null) {
                return;
            }

            sort = nextNote.getSortNumber() - 16;

        } else if (pos == getCount() - 1) {
            currData = get(pos - 1);
            final Note forwardNote = currData.getNote();
            if (forwardNote == null) {
                return;
            }

            sort = forwardNote.getSortNumber() + 16;

        } else {
            currData = get(pos + 1);
            final Note next1Note = currData.getNote();

            currData = get(pos - 1);
            final Note next2Note = currData.getNote();

            if (next1Note == null || next2Note == null) {
                return;
            }

            double val1 = next2Note.getSortNumber();
            double val2 = next1Note.getSortNumber();

            // Keeps folders ahead of notes: a folder dropped just before a note goes 16 after the
            // previous row, and a note dropped just after a folder goes 16 before the next row.
            if (currNote.getNoteType() == Note.NoteType.Folder && next1Note.getNoteType() == Note.NoteType.Note) {
                sort = val1 + 16;

            } else if (currNote.getNoteType() == Note.NoteType.Note && next2Note.getNoteType() == Note.NoteType.Folder) {
                sort = val2 - 16;

            } else {
                // Midpoint case: neighbors 10 and 20 give 10 + 5 = 15. Equal neighbors, 10 and 10,
                // leave no gap, so 0.5 is used and the result is 10.5.
                double val = val2 - val1;
                if (val == 0) {
                    val = 0.5;
                } else {
                    val /= 2;
                }

                sort = val1 + val;
            }
        }

        // Only the dragged note gets a new number; neighbors keep theirs, and resortNote stores
        // the change.
        currNote.setSortNumber(sort);
        final NoteSys noteSys = new NoteSys();
        noteSys.resortNote(currNote);
    }

    /**
     * Unloaded or out-of-range positions give null rather than throwing, which the null checks in
     * dragSort and setParent rely on.
     */
    public MainListItemData get(final int pos) {
        if (mData == null) {
            return null;
        }

        if (pos < 0 || pos >= mData.size()) {
            return null;
        }

        return mData.get(pos);
    }

    /**
     * Includes tag rows; getSelectedNotes keeps only note rows, and getSelectedSum counts both.
     */
    public List<MainListItemData> getSelectedList() {
        List<MainListItemData> dataList = new ArrayList<>();
        if (mData == null) {
            return dataList;
        }

        for (MainListItemData data : mData) {
            if (data.isSelected()) {
                dataList.add(data);
            }
        }

        return dataList;
    }

    public List<Note> getSelectedNotes() {
        List<Note> noteList = new ArrayList<>();
        if (mData == null) {
            return noteList;
        }

        for (MainListItemData data : mData) {
            if (data.isSelected()) {
                if (data.getViewType() == MainListItemData.VIEW_NOTE) {
                    noteList.add(data.getNote());
                }
            }
        }

        return noteList;
    }

    public int getSelectedSum() {
        if (mData == null) {
            return 0;
        }

        int sum = 0;
        for (MainListItemData data : mData) {
            if (data.isSelected()) {
                sum++;
            }
        }

        return sum;
    }

    public boolean hasData() {
        return mData != null && mData.size() > 0;
    }

    public void move(final int fromPos, final int toPos) {
        // Exchanges only the two rows in memory; no sort number changes, and mData must already be
        // loaded.
        Collections.swap(mData, fromPos, toPos);
    }

    /**
     * Rebuilds from note rows only: tag rows are dropped and, for Often, freshly fetched tags are
     * inserted again by bindOftenData. Ids restart at 0.
     */
    public void reOrder() {
        if (mData == null) {
            return;
        }

        List<Note> notes = new ArrayList<>();

        for (MainListItemData listItemData : mData) {
            if (listItemData.getViewType() == MainListItemData.VIEW_NOTE) {
                notes.add(listItemData.getNote());
            }
        }

        NoteHelper.OrderField of = NoteHelper.OrderField.SortNumber;
        if (mCurrListParam.getType() != NoteListParam.NoteListType.Folder) {
            of = ConfigCenter.getOrderField();
        }

        if (mCurrListParam.getType() != NoteListParam.NoteListType.Lately) {
            NoteHelper.sortNoteList(notes, of);
        }

        mData.clear();
        mDateId = 0;

        if (mCurrListParam.getType() == NoteListParam.NoteListType.Often) {
            bindOftenData(notes);

        } else {
            for (Note note : notes) {
                mData.add(new MainListItemData(mDateId++, note));
            }
        }
   }

    public boolean remove(final int pos) {
        // Unlike get, this expects mData to be loaded.
        if (pos < 0 || pos >= mData.size()) {
            return false;
        }

        mData.remove(pos);
        return true;
    }

    public boolean setParent(final Context context, final int posFrom, final int posTo) {
        // The row at posTo supplies the new parent and the row at posFrom the note being moved. A
        // folder cannot go into a plain note, so that pair returns false; every other pairing of
        // types is allowed.
        MainListItemData fromData = get(posTo);
        MainListItemData toData = get(posFrom);
        if (fromData == null || toData == null) {
            return false;
        }

        final Note fromNote = fromData.getNote();
        final Note toNote = toData.getNote();
        if (fromNote == null || toNote == null) {
            return false;
        }

        if (fromNote.getNoteType() == Note.NoteType.Note && toNote.getNoteType() == Note.NoteType.Folder) {
            return false;
        }

        List<Note> newList = new ArrayList<>();
        newList.add(toNote);

        NoteSys noteSys = new NoteSys();
        final boolean isSuc = noteSys.moveToParent(newList, fromNote.getNoteId());
        if (isSuc) {
            // On success only the parent's cached child count is raised locally; when the parent
            // is encrypted, the moved note is also passed through
            // NoteHelper.dataAndAnnexEncryDecry.
            fromNote.setChildSum(fromNote.getChildSum() + 1);
            if (fromNote.isEncrypt()) {
                final NoteHelper noteHelper = new NoteHelper();
                noteHelper.dataAndAnnexEncryDecry(context, newList, true, false);
            }
        }
        return isSuc;
    }

    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    public NoteListParam getCurrListParam() {
        return mCurrListParam;
    }
}
