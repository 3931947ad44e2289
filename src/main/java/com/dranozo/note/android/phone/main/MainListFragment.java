/*
 * Shows one list of notes, folders or tags in a RecyclerView and lets the user open items,
 * multi-select them, act on the selection, and drag rows to reorder or re-parent them. The list
 * parameter mCurrListParam picks what is shown. bindData loads it in a GetDataTask into a separate
 * MainListDataProvider, and the result is copied into the adapter's provider on the UI thread.
 * Selected items open a bottom popup whose buttons route through onClick to the batch actions.
 * Encrypted notes first go through a password dialog, whose onNotePwOk callback resumes the action
 * stored in mOpenNotePwMode. Events from NoteSys, TagSys and Sync trigger reloads through
 * reBindData, except a set-parent or sort event that follows a drop the adapter has already shown.
 */
package com.dranozo.note.android.phone.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.Sync;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.note.NoteOneMenuFragment;
import com.dranozo.note.android.phone.note.NoteSelectOneActivity;
import com.dranozo.note.android.phone.tag.AddTagFragment;
import com.dranozo.note.android.phone.tag.TagSelectFragment;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.DragSortListener;
import com.dranozo.note.android.phone.utils.DragSortTouchCallback;
import com.dranozo.note.android.phone.utils.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.List;

import app.share.ShareHelper;
import ui.NotePasswordDialog;

import ui.folder.FolderAddFragment;
import com.dranozo.note.android.phone.folder.FolderSelectFragment;

/**
 * Acts as the listener for its own adapter, the drag callback, the dialogs, the picker fragments
 * and the note, tag and sync systems, so most behaviour arrives through the interface methods
 * below rather than through direct calls.
 */
public class MainListFragment extends Fragment implements View.OnClickListener, DragSortListener, MainListAdapter.MainListAdapterListener,
        NoteSys.NoteListener, NoteOneMenuFragment.NoteOneMenuFragmentListener, FolderSelectFragment.OnFolderSelectedListener, TagSelectFragment.OnTagsSelectedListener,
        NotePasswordDialog.NotePasswordListener, Sync.SyncListener, TagSys.TagListener {
    /**
     * The framework uses this no-argument constructor when it recreates the fragment; newInstance
     * adds the arguments bundle that onCreate reads.
     */
    public MainListFragment() {

    }

    private RecyclerView mRecyclerView;
    private MainListAdapter myAdapter;
    private View mImgBtnToParent;

    /**
     * Keys for the saved state (list param string, pending note id), the arguments (start folder
     * id, list type) and the tags of dialog fragments that onCreate looks up again after
     * recreation.
     */
    private final static String KEY_ListParam = "KEY_ListParam";
    private final static String KEY_StartFolderId = "startFolderId";
    private final static String KEY_ListType = "listType";
    private final static String KEY_FolderSelectFrag = "FolderSelectFrag";
    private static final String KEY_NOTE_PW_FRAG = "notePwFrag";
    private static final String KEY_MenuOneFragment = "noteOneMenuFragment";
    private static final String KEY_CURR_NOTE_ID = "currNoteId";

    /**
     * Request codes for the note picker activity: one note moved from its own menu (handled by
     * move) or the whole selection (handled by moveMore), told apart in onActivityResult.
     */
    private final static int REQU_CODE_MOVE_ONE = 1;
    private final static int REQU_CODE_MOVE_MORE = 2;
    private static final String KEY_tagSelectFrag = "key_tagSelectFrag";

    /**
     * A null list type is stored as an empty string, so onCreate leaves mCurrListParam unset and
     * onCreateView falls back to the list saved in ConfigCenter. The listener goes only into a
     * field, not the bundle, so a fragment recreated by the system has no listener until
     * setListener is called.
     */
    public static MainListFragment newInstance(MainListFragmentListener listener, NoteListParam.NoteListType noteListType, String startFolderId) {
        MainListFragment fragment = new MainListFragment();
        Bundle argument = new Bundle();
        argument.putString(KEY_StartFolderId, startFolderId);
        argument.putString(KEY_ListType, noteListType == null ? "" : noteListType.name());
        fragment.setArguments(argument);
        fragment.mMyListener = listener;
        return fragment;
    }

    /**
     * Data the adapter reads; GetDataTask.onPostExecute fills this same object through setData
     * instead of replacing it, so the adapter keeps a valid reference.
     */
    private MainListDataProvider mData;
    private View mLyNull;
    private View mTvLoading;
    private PopupWindow mBottomMenuPopwin;
    private PopupWindow mBottomMorePopwin;
    private PopupWindow mBottomLevelPopwin;
    private MainListFragmentListener mMyListener;
    /**
     * What the list shows: a type plus a factor such as a folder id, with "0" treated as the root
     * folder throughout this class. It is saved as a string in onSaveInstanceState and rebuilt
     * from that string.
     */
    private NoteListParam mCurrListParam;
    /**
     * The single item a pending action applies to: the note opened for editing or encryption
     * behind the password dialog, or the item moved through the picker or folder selector. A null
     * value sends onNotePwOk's setEncry case to the batch branch.
     */
    private Note mCurrNote;
    /**
     * Pixel defaults only; onCreate replaces both with 60dp and 4dp converted for the screen.
     */
    private int mDragCoverLeftPadding = 100;
    private int mDragElevation = 10;
    private int mDragColor;
    /**
     * True while a GetDataTask runs; startDrag and canDropMove refuse to act then, so rows do not
     * move under a reload.
     */
    private boolean mIsBindDataing = false;
    /**
     * True from startDrag until onDragEnd; bindData loads nothing while it is set.
     */
    private boolean mIsDraging = false;
    /**
     * Comma-joined ids held while the password dialog is open; the ...OfDescry methods read them
     * after onNotePwOk.
     */
    private String mMargeIds = "";
    /**
     * Selection captured by openMoveMore; moveMore uses it when the live selection is empty by the
     * time the picker returns.
     */
    private List<Note> moveLs = null;
    /**
     * Action that onNotePwOk resumes; openNotePwFragment sets it before showing the dialog.
     */
    private NoteHelper.ToForOpenNotePw mOpenNotePwMode = NoteHelper.ToForOpenNotePw.edit;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Drag state: the last drop kind seen (Move, Cover or Null), the row being covered, and the
     * row where the drag began. -1 means none, and onDragEnd resets all three.
     */
    private DragSortListener.DoType mLastDoType = DoType.Null;
    private int mDragCoverTargetPosition = -1;
    private int mDragStartPosition = -1;
    /**
     * Cleared by onDragEnd before it changes data itself, so the next set-parent or sort event
     * does not reload a list the adapter already shows. handleNoteEvent sets it back to true after
     * any event, so the suppression covers one event.
     */
    private boolean mIsReBindData = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These registrations are paired with the removals in onDestroy.
        NoteSys.addListener(this);
        TagSys.addListener(this);
        Sync.addListener(this);
        mDragCoverLeftPadding = DisplayUtil.dip2px(getContext(), 60f);
        mDragElevation = DisplayUtil.dip2px(getContext(), 4f);
        // Row background colour during a drag, taken from the current skin.
        mDragColor = SkinUtil.getColor("colorPrimaryDark");
        // The arguments give the starting list. Without a type, mCurrListParam stays null here and
        // onCreateView picks the ConfigCenter default.
        if (getArguments() != null) {
            String factor = getArguments().getString(KEY_StartFolderId);
            String type = getArguments().getString(KEY_ListType);
            if (type != null && !type.isEmpty()) {
                mCurrListParam = new NoteListParam(NoteListParam.NoteListType.valueOf(type), factor);
            }
        }
        // After recreation the dialog fragments come back from the fragment manager by tag;
        // setting this new instance as their listener lets their results reach it.
        if (savedInstanceState != null) {
            NoteOneMenuFragment menuFrag = (NoteOneMenuFragment) getFragmentManager().findFragmentByTag(KEY_MenuOneFragment);
            if (menuFrag != null) {
                menuFrag.setListener(this);
            }
            FolderSelectFragment folderFrag = (FolderSelectFragment) getFragmentManager().findFragmentByTag(KEY_FolderSelectFrag);
            if (folderFrag != null) {
                folderFrag.setListener(this);
            }
            Fragment fragment = getFragmentManager().findFragmentByTag(KEY_NOTE_PW_FRAG);
            if (fragment != null) {
                NotePasswordDialog pwFragment = (NotePasswordDialog) fragment;
                pwFragment.setListener(this);
            }
            TagSelectFragment tagFrag = (TagSelectFragment) getFragmentManager().findFragmentByTag(KEY_tagSelectFrag);
            if (tagFrag != null) {
                tagFrag.setListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_list_fragment, container, false);
        mLyNull = rootView.findViewById(R.id.lyNull);
        mTvLoading = rootView.findViewById(R.id.tv_loading);
        mImgBtnToParent = rootView.findViewById(R.id.imgToParent);
        mImgBtnToParent.setOnClickListener(this);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        // The adapter starts on an empty provider that bindData fills asynchronously.
        mData = new MainListDataProvider();
        myAdapter = new MainListAdapter(getContext(), mData, this);
        mRecyclerView.setAdapter(myAdapter);
        // ItemTouchHelper drives the drag, and DragSortTouchCallback reports back to this fragment
        // as its listener.
        DragSortTouchCallback ddd = new DragSortTouchCallback(getContext(), this);
        mItemTouchHelper = new ItemTouchHelper(ddd);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        // On a fresh start the list comes from the arguments or the ConfigCenter default. On
        // recreation the saved list string is used instead, and the pending note is looked up
        // again by id; an empty id means no note was pending.
        if (savedInstanceState == null) {
            if (mCurrListParam == null) {
                mCurrListParam = ConfigCenter.getMainListParam();
            }
            bindData();
        } else {
            bindDataToTop(new NoteListParam(savedInstanceState.getString(KEY_ListParam)));
            String currNoteId = savedInstanceState.getString(KEY_CURR_NOTE_ID);
            if (!currNoteId.isEmpty()) {
                mCurrNote = NoteSys.getNote(currNoteId);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NoteSys.removeListener(this);
        TagSys.removeListener(this);
        Sync.removeListener(this);
    }

    /**
     * Loads into its own provider off the UI thread, so the adapter's data is left untouched until
     * onPostExecute copies the result over on the UI thread.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        private final MainListDataProvider loaded = new MainListDataProvider();

        @Override
        public void onCancelled() {
            super.onCancelled();
            // Clears the loading flag so drags are allowed again after a cancel.
            mIsBindDataing = false;
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            mIsBindDataing = true;
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                loaded.bindData(mCurrListParam);
                return "ok";
            } catch (Exception ex) {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(String s) {
            mTvLoading.setVisibility(View.GONE);
            // doInBackground never returns null, so s is not null here.
            if (s.equals("ok")) {
                if (myAdapter == null) {
                    return;
                }
                // Copies the loaded data into mData and redraws every row; the list and the
                // empty-state view swap visibility depending on whether there is data.
                mData.setData(loaded);
                myAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(mData.hasData() ? View.VISIBLE : View.GONE);
                mLyNull.setVisibility(mData.hasData() ? View.GONE : View.VISIBLE);
                // The to-parent button shows only inside a folder other than the root "0".
                if (mCurrListParam.getType() == NoteListParam.NoteListType.Folder) {
                    mImgBtnToParent.setVisibility(!mCurrListParam.getFactor().equals("0") ? View.VISIBLE : View.GONE);
                } else {
                    mImgBtnToParent.setVisibility(View.GONE);
                }
                // Reports the list now shown to the host listener, if one is set.
                if (mMyListener != null) {
                    mMyListener.onListBindData(mCurrListParam);
                }
            } else {
                // On failure mData keeps the previous list and only the toast appears.
                Toast.makeText(getContext(), getString(R.string.error) + ":" + s, Toast.LENGTH_LONG).show();
            }
            mIsBindDataing = false;
        }
    }

    private void bindData() {
        // Closes popups and clears the selection, because the old rows are about to be replaced.
        // Nothing loads while a drag is in progress, when no list is set, or while RecyclerView is
        // computing layout, when adapter changes are not allowed.
        closeAllWin(true);
        if (mIsDraging == false) {
            if (mCurrListParam != null) {
                if (mRecyclerView.isComputingLayout()) {
                    return;
                }
                // The title comes from the new list's name before loading finishes.
                getActivity().setTitle(mCurrListParam.getName(getContext()));
                GetDataTask get = new GetDataTask();
                get.execute("");
            }
        }
    }

    /**
     * Switches to a new list, loads it and scrolls to the top. The choice is saved in ConfigCenter
     * (the default onCreateView reads) only when the host is MainActivity and the list is not a
     * search.
     */
    public void bindDataToTop(NoteListParam param) {
        mCurrListParam = param;
        bindData();
        mRecyclerView.scrollToPosition(0);
        if (mCurrListParam.getType() != NoteListParam.NoteListType.Search) {
            if (getActivity() instanceof MainActivity) {
                ConfigCenter.setMainListParam(mCurrListParam);
            }
        }
    }

    /**
     * Public way out of selection mode: closes the popups, clears the selection, redraws, and
     * reports the current list as after a load.
     */
    public void clearSelected() {
        closeAllWin(true);
        mData.clearSelect();
        myAdapter.notifyDataSetChanged();
        if (mMyListener != null) {
            mMyListener.onListBindData(mCurrListParam);
        }
    }

    public void setListener(MainListFragmentListener mMyListener) {
        this.mMyListener = mMyListener;
    }

    @Override
    public void onClick(View v) {
        // Single handler for the to-parent button and for every button in the three popups; each
        // popup registers this fragment when it is first built.
        switch (v.getId()) {
            case R.id.bottom_menu_add:
                addClickMore();
                break;
            case R.id.bottom_menu_del:
                toRecycleMore();
                break;
            case R.id.bottom_menu_more:
                openMoreWin();
                break;
            case R.id.bottom_menu_tag:
                setTagMore();
                break;
            case R.id.bottom_menu_level:
                openLevelMore();
                break;
            case R.id.bottom_menu_decry:
                setEncryMore(false);
                break;
            case R.id.bottom_menu_delOften:
                setOften(false);
                break;
            case R.id.bottom_menu_encry:
                setEncryMore(true);
                break;
            case R.id.bottom_menu_addOften:
                setOften(true);
                break;
            case R.id.bottom_menu_copy_note:
                copy();
                break;
            case R.id.bottom_open_list:
                openList();
                break;
            case R.id.bottom_menu_move:
                openMoveMore();
                break;
            case R.id.bottom_menu_copy:
                copyTitle();
                break;
            case R.id.bottom_menu_share:
                share();
                break;
            case R.id.bottom_menu_copyToOne:
                copyToOne();
                break;
            case R.id.imgLevel1:
                setLevel(1);
                break;
            case R.id.imgLevel2:
                setLevel(2);
                break;
            case R.id.imgLevel3:
                setLevel(3);
                break;
            case R.id.imgLevel4:
                setLevel(4);
                break;
            case R.id.imgLevel5:
                setLevel(5);
                break;
            case R.id.imgToParent:
                toParent();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is stored through toString and read back with the NoteListParam(String)
        // constructor in onCreateView.
        outState.putString(KEY_ListParam, mCurrListParam.toString());
        // An empty string stands for no pending note.
        outState.putString(KEY_CURR_NOTE_ID, mCurrNote == null ? "" : mCurrNote.getNoteId());
    }

    private void addChildNote(Note note) {
        // Opens the add screen in AddChild mode with this note as parent and text input.
        NoteHelper.openAdd(getActivity(), getFragmentManager(), note.getNoteId(), "", NoteHelper.DoType.AddChild, NoteHelper.AddMode.Input);
    }

    private void addClickMore() {
        // With exactly one item selected, the add button acts on that item. View type 5 is a note
        // or folder row; any other type is handled as a tag row. A single note gets a new child,
        // and a folder or tag opens its edit dialog in mode 1. Any other count merges the selected
        // notes, which matches the labels set in showBottomMenu.
        if (mData.getSelectedSum() == 1) {
            MainListItemData mfd = mData.getSelectedList().get(0);
            if (mfd.getViewType() == 5) {
                Note note = mfd.getNote();
                if (note.getNoteType() == Note.NoteType.Note) {
                    addChildNote(note);
                } else {
                    FolderAddFragment.newInstance(1, note.getNoteId()).show(getFragmentManager(), "folderEditFragment");
                }
            } else {
                AddTagFragment.newInstance(1, mfd.getTag().getTagId()).show(getFragmentManager(), "tagEditFrag");
            }
        } else {
            merge();
        }
    }

    @Override
    public boolean canDropCover(RecyclerView.ViewHolder cur_vh, RecyclerView.ViewHolder target_vh) {
        // A cover drop needs a note on both rows, and a folder cannot be dropped onto a plain
        // note. Rows whose getNote is null are refused.
        Note note = mData.get(target_vh.getLayoutPosition()).getNote();
        Note curNote = mData.get(cur_vh.getLayoutPosition()).getNote();
        return note != null && curNote != null && !(note.getNoteType() == Note.NoteType.Note && curNote.getNoteType() == Note.NoteType.Folder);
    }

    @Override
    public boolean canDropMove(RecyclerView.ViewHolder cur_vh, RecyclerView.ViewHolder target_vh) {
        // Reordering is refused during a load and allowed only between rows of the same note type,
        // so a folder swaps only with folders and a note only with notes.
        if (mIsBindDataing) {
            return false;
        }
        Note curNote = mData.get(cur_vh.getLayoutPosition()).getNote();
        Note targetNode = mData.get(target_vh.getLayoutPosition()).getNote();
        return curNote != null && targetNode != null && targetNode.getNoteType() == curNote.getNoteType();
    }

    private void closeLevelWin() {
        if (mBottomLevelPopwin != null) {
            mBottomLevelPopwin.dismiss();
        }
    }

    private void closeMoreWin() {
        if (mBottomMorePopwin != null) {
            mBottomMorePopwin.dismiss();
        }
    }

    private void copy() {
        // Needs exactly one selected note that is not encrypted; the copy screen then opens for
        // its id.
        closeMoreWin();
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() != 1) {
            disNoSelectNoteMsg();
            return;
        }
        if (ls.get(0).isEncrypt()) {
            Toast.makeText(getContext(), R.string.encrtyCopyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        new NoteHelper().openCopy(getContext(), ls.get(0).getNoteId());
    }

    private void copyTitle() {
        closeMoreWin();
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        // Each title is followed by a newline, so notes A and B give "A\nB\n"; the text goes to
        // the clipboard as plain text.
        StringBuilder sb = new StringBuilder();
        for (Note n : ls) {
            sb.append(n.getTitle());
            sb.append("\n");
        }
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("TreedNote notes", sb.toString());
        manager.setPrimaryClip(clipData);
        Toast.makeText(getContext(), getString(R.string.copyToClipboard), Toast.LENGTH_SHORT).show();
    }

    private void copyToOne() {
        closeMoreWin();
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        // Builds "id1,id2," and trims the last comma to give "id1,id2". If any note is encrypted,
        // the ids wait in mMargeIds while the password dialog is open, and copyToOneOfDescry sends
        // them after onNotePwOk.
        StringBuilder sb = new StringBuilder();
        boolean hasEncrypted = false;
        for (Note li : ls) {
            sb.append(li.getNoteId());
            sb.append(",");
            if (li.isEncrypt()) {
                hasEncrypted = true;
            }
        }
        if (hasEncrypted) {
            mMargeIds = sb.substring(0, sb.length() - 1);
            openNotePwFragment(NoteHelper.ToForOpenNotePw.copyToOne);
        } else {
            new NoteHelper().openCopyToOne(getContext(), sb.substring(0, sb.length() - 1));
        }
    }

    private void copyToOneOfDescry() {
        // Empty ids mean nothing was stored, so nothing opens.
        if (!mMargeIds.isEmpty()) {
            new NoteHelper().openCopyToOne(getContext(), mMargeIds);
        }
    }

    private void disNoSelectNoteMsg() {
        Toast.makeText(getContext(), R.string.noSelectNote, Toast.LENGTH_SHORT).show();
    }

    private void edit(Note note) {
        // A folder opens the folder edit dialog; a note goes through openEdit, which asks for the
        // password first when the note is encrypted.
        if (note.getNoteType() == Note.NoteType.Folder) {
            FolderAddFragment.newInstance(1, note.getNoteId())
                    .show(getFragmentManager(), "folderEditFragment");
        } else {
            openEdit(note);
        }
    }

    // [1]: 1 = one folder, 2 = one note, 3 = several notes, 4 = several folders, 0 = otherwise
    private int[] getSelectNoteState(List<Note> ls) {
        // Counts folders and plain notes; ret[0] stays 0 and callers read only ret[1]. For
        // example, one folder plus one note matches no branch and gives 0, which moveMore handles
        // like a folder selection.
        int[] ret = new int[2];
        int folder = 0;
        int n = 0;
        for (Note mn : ls) {
            if (mn.getNoteType() == Note.NoteType.Folder) {
                folder++;
            } else {
                n++;
            }
        }
        ret[0] = 0;
        if (folder == 1 && n == 0) {
            ret[1] = 1;
        } else if (folder == 0 && n == 1) {
            ret[1] = 2;
        } else if (folder == 0 && n > 1) {
            ret[1] = 3;
        } else if (folder > 1 && n == 0) {
            ret[1] = 4;
        }
        return ret;
    }

    // [0]: number of selected items; [1]: kind of selection as in getSelectNoteState, 6 = a single tag
    private int[] getSelectState(List<MainListItemData> ls) {
        // View type 5 rows are split into folders and notes; other rows count as tags and only
        // affect ret[0] and the single-tag case. For example, one note plus one tag gives {2, 2}:
        // two items, and the note branch still matches because tags are not part of its test.
        int[] ret = new int[2];
        int note = 0, folder = 0;
        int n = 0, i = 0;
        for (MainListItemData mfd : ls) {
            n++;
            if (mfd.getViewType() == 5) {
                if (mfd.getNote().getNoteType() == Note.NoteType.Folder) {
                    folder++;
                } else {
                    note++;
                }
            } else {
                i++;
            }
        }
        ret[0] = n;
        if (folder == 1 && note == 0) {
            ret[1] = 1;
        } else if (folder == 0 && note == 1) {
            ret[1] = 2;
        } else if (folder == 0 && note > 1) {
            ret[1] = 3;
        } else if (folder > 1 && note == 0) {
            ret[1] = 4;
        }
        if (n == 1 && i == 1) {
            ret[1] = 6;
        }
        return ret;
    }

    /**
     * True when the target parent is the note itself or any of its descendants, because moving
     * there would make the note its own ancestor.
     */
    private boolean isSelfOrDescendant(Note note, String toParentId) {
        boolean isWrong = false;
        if (note.getNoteId().equals(toParentId)) {
            isWrong = true;
        } else {
            for (Note ln : NoteSys.listDescendants(note.getNoteId())) {
                if (ln.getNoteId().equals(toParentId)) {
                    isWrong = true;
                    break;
                }
            }
        }
        return isWrong;
    }

    @Override
    public void handleNoteEvent(NoteSys.NoteEvent event) {
        // Parent and sort changes reload only while mIsReBindData is set, so a drop that already
        // updated the adapter is not loaded again. Every other listed event calls reBindData.
        switch (event.type) {
            case folderSetParent:
            case noteSetParent:
                if (mIsReBindData) {
                    reBindData();
                }
                break;
            case noteEdit:
            case merge:
            case noteAdd:
            case folderAdd:
            case folderEdit:
            case setEncrypt:
            case setLevel:
            case setOften:
            case setTag:
            case noteToRecycle:
            case folderToRecycle:
            case restoreRecycle:
                reBindData();
                break;
            case folderSort:
            case noteSort:
                if (mIsReBindData) {
                    reBindData();
                }
                break;
        }
        mIsReBindData = true;
    }

    private void reBindData() {
        // Listener events can arrive off the UI thread. bindData touches views and starts an
        // AsyncTask, so it is posted to the UI thread in that case.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData();
                }
            });
        }
    }

    @Override
    public void handleSyncEvent(Sync.SyncStatus status, boolean isUpload, String message) {
        // Only a successful sync reloads; other statuses are ignored.
        switch (status) {
            case succeed:
                reBindData();
                break;
        }
    }

    @Override
    public void onNoteItemClick(int position) {
        // While anything is selected, a click toggles this row's selection. Otherwise, a folder
        // opens in place, or in its own screen when the list is a search. A note with children
        // opens its tree list, a childless note opens for editing, and a tag row shows that tag's
        // list.
        MainListItemData np = mData.get(position);
        if (np == null) {
            return;
        }
        if (mData.getSelectedSum() > 0) {
            np.setSelected(!np.isSelected());
            myAdapter.notifyItemChanged(position);
            showBottomMenu();
        } else {
            if (np.getViewType() == 5) {
                Note note = np.getNote();
                if (note.getNoteType() == Note.NoteType.Folder) {
                    if (mCurrListParam.getType() == NoteListParam.NoteListType.Search) {
                        NoteHelper.openFolderChildsActivity(getContext(), note.getNoteId());
                    } else {
                        bindDataToTop(new NoteListParam(NoteListParam.NoteListType.Folder, note.getNoteId()));
                    }
                } else {
                    if (note.getChildSum() > 0) {
                        NoteHelper.openTreeList(getContext(), note.getNoteId());
                    } else {
                        openEdit(note);
                    }
                }
            } else {
                Tag tag = np.getTag();
                bindDataToTop(new NoteListParam(NoteListParam.NoteListType.Tag, tag.getTagId()));
            }
        }
    }

    @Override
    public void onNoteItemLongClick(int position) {
        // Toggles selection. On the first long click, showBottomMenu finds a selected item and
        // shows the menu, which starts selection mode.
        MainListItemData np = mData.get(position);
        if (np == null) {
            return;
        }
        np.setSelected(!np.isSelected());
        myAdapter.notifyItemChanged(position);
        showBottomMenu();
    }

    @Override
    public void onNoteOneMenuSelected(NoteOneMenuFragment.DoType type, Note note) {
        // Dispatches the action picked in the single-note menu that openOneMenu shows; that
        // fragment hands the note back with the action.
        switch (type) {
            case edit:
                edit(note);
                break;
            case toRecycle:
                toRecycle(note);
                break;
            case setParent:
                setParent(note);
                break;
            case addChild:
                addChildNote(note);
                break;
            case setOften:
                setOften(note);
                break;
            case setLock:
                setEncry(note);
                break;
        }
    }

    private void openOneMenu(int position) {
        // Only rows that carry a note get the menu. It is shown under KEY_MenuOneFragment so
        // onCreate can reconnect it after recreation.
        MainListItemData mfd = mData.get(position);
        if (mfd == null) {
            return;
        }
        Note note = mfd.getNote();
        if (note == null) {
            return;
        }
        NoteOneMenuFragment fragment = NoteOneMenuFragment.newInstance(note.getNoteId(), this);
        fragment.show(getFragmentManager(), KEY_MenuOneFragment);
    }

    private void merge() {
        // Collects ids the same way as copyToOne, but passes them with their trailing comma, such
        // as "id1,id2,". In the encrypted case the ids wait for the password in mMargeIds.
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        StringBuilder sb = new StringBuilder();
        boolean hasEncrypted = false;
        for (Note li : ls) {
            sb.append(li.getNoteId());
            sb.append(",");

            if (li.isEncrypt()) {
                hasEncrypted = true;
            }
        }
        if (hasEncrypted) {
            mMargeIds = sb.toString();
            openNotePwFragment(NoteHelper.ToForOpenNotePw.merge);
        } else {
            new NoteHelper().openMerge(getContext(), sb.toString());
        }
    }

    private void mergeOfDescry() {
        if (!mMargeIds.isEmpty()) {
            new NoteHelper().openMerge(getContext(), mMargeIds);
        }
    }

    private void move(String parentId) {
        // Moves mCurrNote, which setParent set, under the id chosen in the picker. The move is
        // refused when the target is the note itself or one of its descendants. Parent "0" is the
        // root and is named with R.string.root in the toast.
        if (mCurrNote == null) {
            return;
        }
        if (isSelfOrDescendant(mCurrNote, parentId)) {
            Toast.makeText(getContext(), getString(R.string.parentNotIsChilds) + ":" + mCurrNote.getTitle(), Toast.LENGTH_SHORT).show();
            return;
        }
        List<Note> list = new ArrayList<>();
        list.add(mCurrNote);
        if (new NoteSys().moveToParent(list, parentId)) {
            Note newPar = NoteSys.getNote(parentId);
            // Notes moved under an encrypted parent are encrypted too; the first flag is true, as
            // in the other encrypt calls in this class.
            if (newPar != null && newPar.isEncrypt()) {
                new NoteHelper().dataAndAnnexEncryDecry(getContext(), list, true, false);
            }
            Toast.makeText(getContext(), getString(R.string.moveTo) + ":" + (parentId.equals("0") ? getString(R.string.root) : NoteSys.getNote(parentId).getTitle()), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    private void moveMore(String parentId) {
        // Uses the live selection, or moveLs if the selection was emptied while the picker was
        // open.
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            if (moveLs != null && moveLs.size() >= 1) {
                ls = moveLs;
            } else {
                disNoSelectNoteMsg();
                return;
            }
        }
        // The root "0" has no note, so newPar stays null there. A selection with any folder
        // (states 0, 1 and 4) may only go under a folder; only pure note selections (2 and 3) may
        // go under a note. For example, two folders (state 4) dropped onto a note are refused.
        Note newPar = parentId.equals("0") ? null : NoteSys.getNote(parentId);
        if (!parentId.equals("0")) {
            int[] lss = getSelectNoteState(ls);
            if ((lss[1] == 1 || lss[1] == 0 || lss[1] == 4) && newPar != null && newPar.getNoteType() != Note.NoteType.Folder) {
                Toast.makeText(getContext(), getString(R.string.folderNotToNote), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Invalid items are skipped one at a time, each with its own toast, and the rest still
        // move; if none remain, nothing is saved.
        List<Note> list = new ArrayList<>();
        for (Note mn : ls) {
            if (isSelfOrDescendant(mn, parentId)) {
                Toast.makeText(getContext(), getString(R.string.parentNotIsChilds) + ":" + mn.getTitle(), Toast.LENGTH_SHORT).show();
                continue;
            }
            list.add(mn);
        }
        if (list.size() < 1) {
            return;
        }
        if (new NoteSys().moveToParent(list, parentId)) {
            if (newPar != null && newPar.isEncrypt()) {
                new NoteHelper().dataAndAnnexEncryDecry(getContext(), list, true, false);
            }
            Toast.makeText(getContext(), getString(R.string.moveTo) + ":" + (parentId.equals("0") ? getString(R.string.root) : newPar.getTitle()), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNotePwOk() {
        // Resumes the action that opened the dialog. In the setEncry case, a non-null mCurrNote
        // means the single-note path from setEncry(Note); setEncryMore clears it, so the selected
        // notes are decrypted instead.
        switch (mOpenNotePwMode) {
            case copyToOne:
                copyToOneOfDescry();
                break;
            case merge:
                mergeOfDescry();
                break;
            case share:
                shareOfDescry();
                break;
            case edit:
                if (mCurrNote != null) {
                    NoteHelper.openEdit(getContext(), mCurrNote);
                }
                break;
            case setEncry:
                if (mCurrNote != null) {
                    List<Note> list = new ArrayList<>();
                    list.add(mCurrNote);
                    // The first flag false decrypts, which matches the decrypt toast.
                    new NoteHelper().dataAndAnnexEncryDecry(getContext(), list, false, true);
                    Toast.makeText(getContext(), getString(R.string.decrypt), Toast.LENGTH_SHORT).show();
                } else {
                    List<Note> ns = mData.getSelectedNotes();
                    if (ns.size() < 1) {
                        return;
                    }
                    new NoteHelper().dataAndAnnexEncryDecry(getContext(), ns, false, true);
                    Toast.makeText(getContext(), getString(R.string.decrypt), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void openEdit(Note note) {
        // An encrypted note is kept in mCurrNote for the password callback, whose edit case opens
        // the editor.
        if (note.isEncrypt()) {
            mCurrNote = note;
            openNotePwFragment(NoteHelper.ToForOpenNotePw.edit);
        } else {
            NoteHelper.openEdit(getContext(), note);
        }
    }

    private void openLevelMore() {
        // The level popup is built once and reused; its five buttons come back through onClick as
        // setLevel(1) to setLevel(5).
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        if (mBottomLevelPopwin == null) {
            mBottomLevelPopwin = Tool.getPopupWindow(getActivity(), R.layout.note_level_menu_layout);
            View contentView = mBottomLevelPopwin.getContentView();
            contentView.findViewById(R.id.imgLevel1).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel2).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel3).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel4).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel5).setOnClickListener(this);
        }
        mBottomLevelPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -200);
    }

    private void openList() {
        // Acts only when exactly one note is selected and the first selected row is a plain note;
        // it then opens that note's tree list.
        closeMoreWin();
        if (mData.getSelectedNotes().size() != 1) {
            return;
        }
        MainListItemData itm = mData.getSelectedList().get(0);
        if (itm.getViewType() != 5) {
            return;
        }
        Note note = itm.getNote();
        if (note.getNoteType() != Note.NoteType.Note) {
            return;
        }
        NoteHelper.openTreeList(getContext(), note.getNoteId());
    }

    private void openMoreWin() {
        // The popup and its listeners are built once; the visibility of two entries is recomputed
        // from the selection each time it opens.
        if (mBottomMorePopwin == null) {
            mBottomMorePopwin = Tool.getPopupWindow(getActivity(), R.layout.note_more_menu);
            View contentView = mBottomMorePopwin.getContentView();
            contentView.findViewById(R.id.bottom_menu_tag).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_decry).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_encry).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_delOften).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_addOften).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_copy).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_open_list).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_copy_note).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_share).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_copyToOne).setOnClickListener(this);
        }
        int[] ret = getSelectState(mData.getSelectedList());
        View contentView = mBottomMorePopwin.getContentView();
        // With one item, the state can only be 1 (folder), 2 (note) or 6 (tag), so copy shows only
        // for a single note, like open list below.
        contentView.findViewById(R.id.bottom_menu_copy_note).setVisibility((ret[0] == 1 && ret[1] != 1 && ret[1] != 6) ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.bottom_open_list).setVisibility(
                (ret[0] == 1 && ret[1] == 2) ? View.VISIBLE : View.GONE);
        mBottomMorePopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.LEFT, 0, -200);
    }

    private void openMoveMore() {
        // The selection is stored in moveLs before the picker starts, so moveMore can fall back on
        // it.
        moveLs = mData.getSelectedNotes();
        if (moveLs.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        String startId;
        // The picker starts in the current folder, otherwise in the single note's parent,
        // otherwise at the root "0".
        if (mCurrListParam.getType() == NoteListParam.NoteListType.Folder) {
            startId = mCurrListParam.getFactor();
        } else if (moveLs.size() == 1) {
            startId = moveLs.get(0).getParentId();
        } else {
            startId = "0";
        }
        Intent i = new Intent(getContext(), NoteSelectOneActivity.class);
        i.putExtra("startNoteId", startId);
        i.putExtra("isStartFolder", true);
        startActivityForResult(i, REQU_CODE_MOVE_MORE);
    }

    private void openNotePwFragment(NoteHelper.ToForOpenNotePw openMode) {
        // Records which action to resume before showing the dialog; the tag lets onCreate reattach
        // the listener after recreation.
        mOpenNotePwMode = openMode;
        NotePasswordDialog pwFragment = new NotePasswordDialog();
        pwFragment.setListener(this);
        pwFragment.show(getFragmentManager(), KEY_NOTE_PW_FRAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored; the chosen id comes in the
        // "noteId" extra.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQU_CODE_MOVE_ONE:
                move(data.getStringExtra("noteId"));
                break;
            case REQU_CODE_MOVE_MORE:
                moveMore(data.getStringExtra("noteId"));
                break;
        }
    }

    @Override
    public void onDragEnd(RecyclerView.ViewHolder vh) {
        // Restores the row's normal look, then commits the drop the drag ended on.
        mIsDraging = false;
        vh.itemView.setBackgroundColor(mDragColor);
        vh.itemView.setBackground(getContext().getDrawable(R.drawable.list_item_background));
        vh.itemView.setElevation(0);
        vh.itemView.setTranslationZ(0);
        vh.itemView.setPadding(0, 0, 0, 0);
        int curPosi = vh.getLayoutPosition();
        switch (mLastDoType) {
            case Cover:
                // Cover onto another row: mIsReBindData is cleared first so handleNoteEvent skips
                // the next set-parent event. The dragged item is then re-parented under the
                // target, the target row redrawn and the dragged row removed. A failed save leaves
                // the rows as they are and shows a toast.
                if (mDragCoverTargetPosition != curPosi) {
                    mIsReBindData = false;
                    if (mData.setParent(getContext(), curPosi, mDragCoverTargetPosition)) {
                        myAdapter.notifyItemChanged(mDragCoverTargetPosition);
                        if (mData.remove(curPosi)) {
                            myAdapter.notifyItemRemoved(curPosi);
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case Move:
            case Null:
            default:
                // Move or no drop: if the row ended in a new place, dragSort saves the order. The
                // adapter already shows that order from onDragMove.
                if (mDragStartPosition != curPosi) {
                    mIsReBindData = false;
                    mData.dragSort(curPosi);
                }
        }
        // Resets the drag state for the next drag; -1 and Null mean no drag.
        mDragStartPosition = -1;
        mDragCoverTargetPosition = -1;
        mLastDoType = DoType.Null;
    }

    @Override
    public void onDragMove(RecyclerView.ViewHolder cur_vh, RecyclerView.ViewHolder target_vh) {
        // Swaps the rows in the data and in the adapter and marks the drag as Move, which replaces
        // an earlier Cover.
        cur_vh.itemView.setBackgroundColor(mDragColor);
        cur_vh.itemView.setPadding(0, 0, 0, 0);
        mData.move(cur_vh.getLayoutPosition(), target_vh.getLayoutPosition());
        myAdapter.notifyItemMoved(cur_vh.getLayoutPosition(), target_vh.getLayoutPosition());
        mLastDoType = DoType.Move;
    }

    @Override
    public void onCancelCover(RecyclerView.ViewHolder vh) {
        // Removes the cover look. Only a pending Cover is reset, so a Move stays.
        vh.itemView.setBackgroundColor(mDragColor);
        vh.itemView.setPadding(0, 0, 0, 0);
        if (mLastDoType == DoType.Cover) {
            mLastDoType = DoType.Null;
        }
    }

    @Override
    public void onDragCover(RecyclerView.ViewHolder cur_vh, RecyclerView.ViewHolder target_vh) {
        // The target position is recorded even when the cover is refused. A folder over a plain
        // note shows as no drop (Null). Otherwise the row is indented by mDragCoverLeftPadding and
        // its background alpha set to 200 of 255 to mark Cover.
        mDragCoverTargetPosition = target_vh.getLayoutPosition();
        Note tn = mData.get(mDragCoverTargetPosition).getNote();
        Note currNote = mData.get(cur_vh.getLayoutPosition()).getNote();
        if (currNote == null || tn == null) {
            return;
        }
        if (currNote.getNoteType() == Note.NoteType.Folder && tn.getNoteType() == Note.NoteType.Note) {
            cur_vh.itemView.setBackgroundColor(mDragColor);
            cur_vh.itemView.setPadding(0, 0, 0, 0);
            mLastDoType = DoType.Null;
        } else {
            cur_vh.itemView.setPadding(mDragCoverLeftPadding, 0, 0, 0);
            cur_vh.itemView.getBackground().setAlpha(200);
            mLastDoType = DoType.Cover;
        }
    }

    @Override
    public void onToolMoreBtnClick(int position) {
        // The row's more button opens the single-note menu for that row.
        openOneMenu(position);
    }

    @Override
    public void onSwiping(RecyclerView.ViewHolder viewHolder, float dX, boolean isCurrentlyActive) {

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void startDrag(RecyclerView.ViewHolder mViewHolder) {
        // Drags are allowed only in folder lists, and not during a load or a layout pass. Rows
        // without a note do not start a drag.
        if (mIsBindDataing) {
            return;
        }
        if (mRecyclerView.isComputingLayout()) {
            return;
        }
        if (mCurrListParam.getType() != NoteListParam.NoteListType.Folder) {
            return;
        }
        mDragCoverTargetPosition = -1;
        mDragStartPosition = mViewHolder.getLayoutPosition();
        Note dn = mData.get(mDragStartPosition).getNote();
        if (dn == null) {
            return;
        }
        // Deselects the dragged note and refreshes the bottom menu, then lifts the row and hands
        // it to ItemTouchHelper. mIsDraging blocks bindData until onDragEnd.
        dn.setSelected(false);
        showBottomMenu();
        mViewHolder.itemView.setBackgroundColor(mDragColor);
        mViewHolder.itemView.setElevation(mDragElevation);
        mViewHolder.itemView.setTranslationZ(mDragElevation);
        mItemTouchHelper.startDrag(mViewHolder);
        mIsDraging = true;
    }

    @Override
    public void onFolderSelected(Note folder) {
        // Result of the folder selector that setParent opens for a folder: the folder in mCurrNote
        // gets the chosen parent and is saved through editFolder.
        if (mCurrNote == null || folder == null) {
            return;
        }
        mCurrNote.setParentId(folder.getNoteId());
        new NoteSys().editFolder(mCurrNote);
        Toast.makeText(getContext(), getString(R.string.moveTo) + ":" + folder.getTitle(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTagsSelected(String ids) {
        // ids is comma-separated, and empty parts and unknown ids are skipped. For example,
        // ",t1,t2," gives the tags t1 and t2, and that set is applied to every selected note.
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        List<Tag> tags = new ArrayList<>();
        String[] nids = ids.split(",");
        for (String nid : nids) {
            if (nid.isEmpty()) {
                continue;
            }
            Tag nn = TagSys.findTag(nid);
            if (nn == null) {
                continue;
            }
            tags.add(nn);
        }
        new NoteSys().setTags(ls, tags);
    }

    @Override
    public void handleTagEvent(TagSys.TagEvent event) {
        // Only the Often list reloads on tag events.
        if (mCurrListParam.getType() == NoteListParam.NoteListType.Often) {
            reBindData();
        }
    }

    /**
     * onListBindData follows each successful load and each clearSelected call. onMoreSelectChanged
     * reports whether anything is selected each time showBottomMenu runs.
     */
    public interface MainListFragmentListener {
        void onListBindData(NoteListParam listParam);

        void onMoreSelectChanged(boolean isMore);
    }

    public void reOrder() {
        // Re-sorts the current data in place and redraws all rows without reloading.
        mData.reOrder();
        myAdapter.notifyDataSetChanged();
    }

    public void toParent() {
        // Uses the param of the loaded data. In a non-root folder it opens that folder's parent.
        // If the folder no longer exists, or the list is the root or not a folder, the button is
        // only hidden.
        NoteListParam param = mData.getCurrListParam();
        if (param.getType() == NoteListParam.NoteListType.Folder) {
            if (!param.getFactor().equals("0")) {
                Note note = NoteSys.getNote(mData.getCurrListParam().getFactor());
                if (note == null) {
                    mImgBtnToParent.setVisibility(View.GONE);
                } else {
                    bindDataToTop(new NoteListParam(NoteListParam.NoteListType.Folder, note.getParentId()));
                }
                return;
            }
        }
        mImgBtnToParent.setVisibility(View.GONE);
    }

    /**
     * With isBreak false, each call closes one layer: the level popup first, then the more popup
     * together with the selection. For example, with the level popup open and two items selected,
     * the first call returns true and keeps the selection, the second clears it and returns true,
     * and the third returns false. With isBreak true, everything closes in one call. Closing only
     * the more popup returns false.
     */
    public boolean closeAllWin(boolean isBreak) {
        boolean isClosed = false;
        if (mBottomLevelPopwin != null && mBottomLevelPopwin.isShowing()) {
            mBottomLevelPopwin.dismiss();
            isClosed = true;
            if (!isBreak) {
                return true;
            }
        }
        if (!isBreak && isClosed) {
            return true;
        }
        if (mBottomMorePopwin != null && mBottomMorePopwin.isShowing()) {
            mBottomMorePopwin.dismiss();
        }
        // Clearing the selection also hides the bottom menu and restores the title through
        // showBottomMenu.
        if (mData != null && mData.getSelectedSum() > 0) {
            mData.clearSelect();
            myAdapter.notifyDataSetChanged();
            showBottomMenu();
            return true;
        }
        return false;
    }

    public NoteListParam getListParam() {
        return mCurrListParam;
    }

    /**
     * Lets the host check for an active drag; startDrag sets the flag and onDragEnd clears it.
     */
    public boolean isDragIng() {
        return mIsDraging;
    }

    public boolean isSelectMore() {
        return mData.getSelectedSum() > 0;
    }

    /**
     * Handles ids the same way as copyToOne ("id1,id2" without the last comma) and sends them with
     * the current list's name. If any note is encrypted, the ids wait in mMargeIds for the
     * password.
     */
    private void share() {
        closeMoreWin();
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        StringBuilder sb = new StringBuilder();
        boolean hasEncrypted = false;
        for (Note li : ls) {
            sb.append(li.getNoteId());
            sb.append(",");
            if (li.isEncrypt()) {
                hasEncrypted = true;
            }
        }
        if (hasEncrypted) {
            mMargeIds = sb.substring(0, sb.length() - 1);
            openNotePwFragment(NoteHelper.ToForOpenNotePw.share);
        } else {
            new ShareHelper().shareManyNotes(getContext(), sb.substring(0, sb.length() - 1), mCurrListParam.getName(getContext()));
        }
    }

    private void shareOfDescry() {
        if (!mMargeIds.isEmpty()) {
            new ShareHelper().shareManyNotes(getContext(), mMargeIds, mCurrListParam.getName(getContext()));
        }
    }

    /**
     * Null notes are ignored; otherwise the note is passed to NoteHelper.toRecycle.
     */
    private void toRecycle(Note note) {
        if (note == null) {
            return;
        }
        new NoteHelper().toRecycle(getContext(), note);
    }

    /**
     * Flips the flag on the note object first, then saves the new value for that one note.
     */
    private void setOften(Note note) {
        List<Note> temp = new ArrayList<>();
        temp.add(note);
        note.setIsOften(!note.isOften());
        new NoteSys().markOften(temp, note.isOften());
    }

    private void setEncry(Note note) {
        // Returns when isNoSetNotePw reports that no note password is set. An encrypted note needs
        // the password before onNotePwOk decrypts it; a plain note is encrypted at once.
        if (NoteHelper.isNoSetNotePw(getFragmentManager())) {
            return;
        }
        if (note.isEncrypt()) {
            mCurrNote = note;
            openNotePwFragment(NoteHelper.ToForOpenNotePw.setEncry);
        } else {
            List<Note> list = new ArrayList<>();
            list.add(note);
            Toast.makeText(getContext(), getString(R.string.encrypt) + "...", Toast.LENGTH_SHORT).show();
            new NoteHelper().dataAndAnnexEncryDecry(getContext(), list, true, true);
        }
    }

    /**
     * Batch version of setEncry: encryption runs at once, while decryption waits for the password.
     * mCurrNote is cleared so onNotePwOk takes the batch branch.
     */
    private void setEncryMore(boolean isSet) {
        closeMoreWin();
        List<Note> ns = mData.getSelectedNotes();
        if (ns.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        if (NoteHelper.isNoSetNotePw(getFragmentManager())) {
            return;
        }
        mCurrNote = null;
        if (isSet) {
            List<Note> list = mData.getSelectedNotes();
            if (list.size() < 1) {
                return;
            }
            new NoteHelper().dataAndAnnexEncryDecry(getContext(), list, true, true);
            Toast.makeText(getContext(), getString(R.string.encrypt), Toast.LENGTH_SHORT).show();
        } else {
            openNotePwFragment(NoteHelper.ToForOpenNotePw.setEncry);
        }
    }

    /**
     * Called from the level buttons with 1 to 5; applies the level to all selected notes and
     * reports only a failure.
     */
    private void setLevel(int lv) {
        closeLevelWin();
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        if (!new NoteSys().setLevel(ls, lv)) {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selected rows are split into notes (view type 5) and tags, and each group is saved by its
     * own system.
     */
    private void setOften(boolean isOften) {
        closeMoreWin();
        List<MainListItemData> ls = mData.getSelectedList();
        if (ls.size() < 1) {
            return;
        }
        List<Note> mns = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        for (MainListItemData li : ls) {
            if (li.getViewType() == 5) {
                mns.add(li.getNote());
            } else {
                tags.add(li.getTag());
            }
        }
        // When both notes and tags are selected, the save counts as failed if either part fails.
        boolean ret = true;
        if (mns.size() > 0) {
            ret = new NoteSys().markOften(mns, isOften);
        }
        if (tags.size() > 0) {
            ret = new TagSys().setTagsOften(tags, isOften) && ret;
        }
        Toast.makeText(getContext(), ret ? R.string.saveSucceed : R.string.saveFail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Remembers the item in mCurrNote. A folder picks its new parent through FolderSelectFragment,
     * with the result in onFolderSelected. A note uses the picker activity, starting at its parent
     * or at the root "0" when it has none, and move handles the result.
     */
    private void setParent(Note n) {
        mCurrNote = n;
        if (n.getNoteType() == Note.NoteType.Folder) {
            FolderSelectFragment ff = FolderSelectFragment.newInstance(this, n.getNoteId());
            ff.show(getFragmentManager(), KEY_FolderSelectFrag);
        } else {
            String dds = n.getParentId().isEmpty() ? "0" : n.getParentId();
            Intent intent = new Intent(getContext(), NoteSelectOneActivity.class);
            intent.putExtra("startNoteId", dds);
            intent.putExtra("isStartFolder", true);
            startActivityForResult(intent, REQU_CODE_MOVE_ONE);
        }
    }

    private void setTagMore() {
        closeMoreWin();
        List<Note> nls = mData.getSelectedNotes();
        if (nls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        // For a single selection the note's current tag ids are prefilled in the form ",t1,t2,",
        // the format onTagsSelected parses. With several notes selected, the list starts empty.
        String ids = "";
        if (mData.getSelectedSum() == 1) {
            Note note = mData.getSelectedList().get(0).getNote();
            if (note == null) {
                return;
            }
            List<Tag> tags = new TagSys().listTagsOfNote(note.getNoteId());
            if (tags != null && tags.size() > 0) {
                ids += ",";
                for (Tag t : tags) {
                    ids += t.getTagId() + ",";
                }
            }
        }
        TagSelectFragment tb = TagSelectFragment.newInstance(ids, this);
        tb.show(getFragmentManager(), KEY_tagSelectFrag);
    }

    private void toRecycleMore() {
        // Asks for confirmation showing the count, then moves all selected notes at once and
        // reports the result; checkRecycle runs after either outcome.
        List<Note> ls = mData.getSelectedNotes();
        if (ls.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setMessage(String.format(getString(R.string.moreToRecycle), ls.size() + ""))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ls is the selection captured when the dialog was built, not the
                        // selection at the moment of confirming.
                        boolean ret = new NoteSys().moveAllToRecycle(ls);
                        Toast.makeText(getContext(), getString(ret ? R.string.toRecycle : R.string.saveFail),
                                Toast.LENGTH_SHORT).show();
                        new NoteHelper().checkRecycle(getContext());
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Rebuilds the menu from the selection on every call. The add button reads edit for one folder
     * or one tag, add child for one note and merge for several notes, and is hidden otherwise.
     * While anything is selected, the title shows the selected label and the count; with nothing
     * selected, the popup closes and the list name comes back.
     */
    private void showBottomMenu() {
        if (mBottomMenuPopwin == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.note_tool_menu, null);
            mBottomMenuPopwin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.findViewById(R.id.bottom_menu_more).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_add).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_move).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_del).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_level).setOnClickListener(this);
        }
        int[] ret = getSelectState(mData.getSelectedList());
        if (ret[0] > 0) {
            View menuView = mBottomMenuPopwin.getContentView();
            ImageView btnAdd = menuView.findViewById(R.id.imgAdd);
            TextView txtAdd = menuView.findViewById(R.id.txtAdd);
            View btnAddMenu = menuView.findViewById(R.id.bottom_menu_add);
            if (ret[0] == 1) {
                switch (ret[1]) {
                    case 1:
                        btnAddMenu.setVisibility(View.VISIBLE);
                        btnAdd.setImageResource(R.drawable.ic_edit);
                        txtAdd.setText(getString(R.string.edit));
                        break;
                    case 2:
                        btnAddMenu.setVisibility(View.VISIBLE);
                        btnAdd.setImageResource(R.drawable.ic_add_big);
                        txtAdd.setText(getString(R.string.addChild));
                        break;
                    case 6:
                        btnAddMenu.setVisibility(View.VISIBLE);
                        btnAdd.setImageResource(R.drawable.ic_edit);
                        txtAdd.setText(getString(R.string.edit));
                        break;
                    default:
                        btnAddMenu.setVisibility(View.GONE);
                        break;
                }
            } else if (ret[1] == 3) {
                btnAddMenu.setVisibility(View.VISIBLE);
                btnAdd.setImageResource(R.drawable.ic_merge);
                txtAdd.setText(getString(R.string.merge));
            } else {
                btnAddMenu.setVisibility(View.GONE);
            }
            mBottomMenuPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);
            getActivity().setTitle(getString(R.string.selected) + ":" + ret[0]);
            if (mMyListener != null) {
                mMyListener.onMoreSelectChanged(true);
            }
        } else {
            mBottomMenuPopwin.dismiss();
            getActivity().setTitle(mCurrListParam.getName(getContext()));
            if (mMyListener != null) {
                mMyListener.onMoreSelectChanged(false);
            }
        }
    }
}
