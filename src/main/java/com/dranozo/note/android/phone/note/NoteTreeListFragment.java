/*
 * Shows one note and its descendants as an indented list that can be expanded and collapsed, and
 * lets the user select, edit, reorder and regroup those notes. MyDataProvider flattens the note
 * tree into rows, keeping the ids of expanded notes in a comma-wrapped string that is saved per
 * note through ConfigCenter. MyAdapter draws those rows and sends clicks back to the fragment.
 * Selecting rows opens bottom popup menus whose actions call NoteSys and NoteHelper on the
 * selected notes. Dragging by a row's level button either reorders rows or drops one row onto
 * another to make it a child. Actions that touch encrypted notes first open NotePasswordDialog,
 * and mOpenNotePwMode decides what onNotePwOk runs afterwards.
 */
package com.dranozo.note.android.phone.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.share.ShareHelper;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui.NotePasswordDialog;

import compat.ColorUtil;

/**
 * Acts as its own click handler for every popup menu button, as the drag callback's listener, as a
 * NoteSys change listener, and as the receiver of the tag picker and password dialog results.
 */
public class NoteTreeListFragment extends Fragment implements View.OnClickListener,
        DragSortListener, NoteSys.NoteListener, TagSelectFragment.OnTagsSelectedListener,
        NotePasswordDialog.NotePasswordListener {
    /**
     * Callbacks to the host: one for picking a single note in MODE_SELECT, and one for whether a
     * selection currently exists.
     */
    public interface NoteTreeListFragmentListener {
        /**
         * Called only from a row's select button, which is shown only in MODE_SELECT.
         */
        void onNoteSelectedOne(Note note);

        /**
         * Receives true while at least one row is selected and the bottom menu is shown, and false
         * once the selection is empty.
         */
        void onMoreSelectChanged(boolean show);
    }

    /**
     * MODE_ALL turns on selection, dragging and menus. Every check in this class compares only
     * against MODE_ALL, so MODE_SELECT and MODE_DIS both turn those off. MODE_SELECT also shows
     * each row's select button.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_DIS = 2;

    /**
     * KEY_NOTE_ID is used both as the creation argument and as the saved-state key for the note
     * whose tree is shown. The two tag keys find dialogs again after the fragment is recreated.
     */
    private static final String KEY_NOTE_ID = "noteId";
    private static final String KEY_IS_OPEN_EDIT = "isOpenEdit";
    private static final String KEY_CURR_OPEN_EDIT_NOTE_ID = "currOpenEditNoteId";
    private static final String KEY_MODE = "modeDo";
    private static final String KEY_tagSelectFrag = "KEY_tagSelectFrag";
    private static final String KEY_NOTE_PW_FRAG = "notePwFrag";

    private MyDataProvider mProvider;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    /**
     * These starting pixel values are replaced in onCreate with 20dp and 4dp converted for the
     * screen.
     */
    private int mDragCoverLeftPadding = 100;
    private int mDragElevation = 10;
    /**
     * The note that the add menu adds next to or under. Row clicks and long clicks reset it to
     * null, and addChildOrBrother then fills it from a single selected row.
     */
    private Note mSwipeNote = null;
    //合并的ids
    private String mMargeIds = "";
    //要移动的笔记
    private List<NoteItemData> moveLs = null;
    //当前正在打开编辑的笔记
    private Note mCurrOpenEditNote = null;
    //打开加密笔记的操作
    private NoteHelper.ToForOpenNotePw mOpenNotePwMode = NoteHelper.ToForOpenNotePw.edit;

    //添加的菜单
    private PopupWindow mAddChildMenPopwin;
    //笔记树的底部菜单
    private PopupWindow mBottomMenuPopwin;
    //设置优先级的菜单
    private PopupWindow mBottomLevelPopwin;
    //底部多余的菜单
    private PopupWindow mBottomMorePopwin;

    /**
     * Attached to mRecyclerView in onCreateView. startDrag hands rows to it explicitly, so
     * dragging begins only from a long press on a row's level button.
     */
    private ItemTouchHelper mItemTouchHelper;
    private View mTvLoading;                   //Loading进度条

    /**
     * Kept only in a field, not in the arguments, so a recreated fragment has no listener until
     * setListener is called again.
     */
    private NoteTreeListFragmentListener mListener;

    /**
     * 当前的笔记id
     */
    private String mNoteId;

    //最开始显示的笔记ID
    private String mStartNoteId;

    //最后处理的的处理类型
    private DoType mLastDoType = DoType.Null;

    /**
     * Both drag positions are -1 when no drag is active. onDragEnd resets them after every drop.
     */
    private int mDragCoverTargetPosition = -1; //拖动时的目标放置位置

    private int mDragStartPosition = -1; //拖动开始位置

    private int mDragColor; //拖动时背景颜色

    /**
     * 当前的模式
     * <p/>
     * 0 全部模式
     * <p/>
     * 1.可选择模式
     */
    private int mMode = MODE_ALL;


    /**
     * Stores the listener directly on the new instance, and puts the start note id and mode into
     * the arguments bundle that onCreate reads.
     */
    public static NoteTreeListFragment newInstance(NoteTreeListFragmentListener lis, String noteId, int mode) {
        NoteTreeListFragment f = new NoteTreeListFragment();
        f.mListener = lis;
        Bundle b = new Bundle();
        b.putString(KEY_NOTE_ID, noteId);
        b.putInt(KEY_MODE, mode);
        f.setArguments(b);
        return f;
    }

    /**
     * Dismisses every popup so none stays on screen after the fragment is gone. It detaches the
     * adapter and removes the NoteSys listener that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAddChildMenPopwin != null)
            mAddChildMenPopwin.dismiss();
        if (mBottomMenuPopwin != null)
            mBottomMenuPopwin.dismiss();
        closeLevelWin();
        closeMoreWin();
        mListener = null;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        mAdapter = null;
        NoteSys.removeListener(this);
    }


    /**
     * 绑定数据
     */
    private void bindData() {
        //获取笔记信息
        Note note = NoteSys.getNote(mNoteId);
        // A note that is missing or marked deleted cannot be shown, so the whole activity is
        // finished instead of showing an empty tree.
        if (note != null) {
            if (note.isDel()) {
                closeActivity();
                return;
            }
            getActivity().setTitle(note.getTitle());
            // The argument is ignored by GetDataTask. The rows themselves are rebuilt in its
            // onPostExecute.
            new GetDataTask().execute("");
        } else {
            closeActivity();
        }
    }

    /**
     * 关闭整个页面
     */
    private void closeActivity() {
        getActivity().finish();
    }


    /**
     * Lets the host reattach its callbacks, for example after the fragment is recreated and the
     * field set by newInstance is lost.
     */
    public void setListener(NoteTreeListFragmentListener noteTreeListFragmentListener) {
        this.mListener = noteTreeListFragmentListener;
    }

    public String getNoteId() {
        return mNoteId;
    }


    /**
     * Wraps a rebuild in a loading indicator: the indicator is shown before the task and hidden
     * when it finishes or is cancelled.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        @Override
        public void onPreExecute() {
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... strings) {
            // No background work happens here. The fixed "ok" becomes the success value that
            // onPostExecute checks.
            return "ok";
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            // The rows are rebuilt here on the UI thread; result stays "ok" on success, or becomes
            // the exception message on failure, which is shown to the user.
            try {
                mProvider.bindData(null);
            } catch (Exception e) {
                result = e.getMessage();
            }
            if ("ok".equals(result)) {
                // mAdapter is null once onDestroy has run, so a task that finishes late updates
                // nothing.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    showBottomMenu();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.error) + ":" + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Converts the drag padding and elevation from dp to pixels and reads the drag color from the
     * current skin. The start note id and mode come from the arguments given to newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDragCoverLeftPadding = DisplayUtil.dip2px(getContext(), 20);
        mDragElevation = DisplayUtil.dip2px(getContext(), 4);
        mDragColor = SkinUtil.getColor("colorPrimaryDark");
        // Paired with the removeListener call in onDestroy. While registered, handleNoteEvent
        // rebinds the tree after any matching store change.
        NoteSys.addListener(this);
        if (getArguments() != null) {
            mStartNoteId = getArguments().getString(KEY_NOTE_ID);
            mMode = getArguments().getInt(KEY_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_tree_list_fragment, container, false);

        mTvLoading = view.findViewById(R.id.tv_loading);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        mProvider = new MyDataProvider();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        //加入拖放帮助类
        DragSortTouchCallback callback = new DragSortTouchCallback(getContext(),this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        // The callback reports covers, moves and drops back to this fragment through
        // DragSortListener.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        //设置要显示的列表
        if (savedInstanceState == null) {
            // On a fresh start the tree is bound only when a non-empty start id was passed. With a
            // null or empty id the list stays empty.
            if (mStartNoteId != null && !mStartNoteId.isEmpty()) {
                bindData(mStartNoteId);
            }
        } else {
            //重设监听
            Fragment frag = getFragmentManager().findFragmentByTag(KEY_tagSelectFrag);
            // Dialogs recreated by the fragment manager come back without this fragment as their
            // listener, so it is set again here before their results can arrive.
            if (frag != null) {
                ((TagSelectFragment) frag).setListener(this);
            }
            frag = getFragmentManager().findFragmentByTag(KEY_NOTE_PW_FRAG);
            if (frag != null) {
                ((NotePasswordDialog) frag).setListener(this);
            }
            //设置之前的关联数据
            bindData(savedInstanceState.getString(KEY_NOTE_ID));
            // Restores the pending password action by its enum name, as written in
            // onSaveInstanceState. An empty saved id means no note was waiting to be opened.
            mOpenNotePwMode = NoteHelper.ToForOpenNotePw.valueOf(savedInstanceState.getString(KEY_IS_OPEN_EDIT));
            String id = savedInstanceState.getString(KEY_CURR_OPEN_EDIT_NOTE_ID);
            if (!id.isEmpty())
                mCurrOpenEditNote = NoteSys.getNote(id);
        }
        return view;
    }

    /**
     * Switches the tree to another root note: it loads that note's saved expansion state, rebuilds
     * the rows, and closes every menu that belonged to the old tree.
     */
    public void bindData(String noteId) {
        mNoteId = noteId;
        // Must run after mNoteId is set, because it reads the saved expansion ids keyed by the new
        // note id.
        mProvider.initExplnIds();
        bindData();
        closeMoreWin();
        closeLevelWin();
        if (mBottomMenuPopwin != null)
            mBottomMenuPopwin.dismiss();
    }

    /**
     * Saves the current root id, the id of the note waiting for its password (empty string when
     * there is none), and the name of the pending password action, for onCreateView to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NOTE_ID, mNoteId);
        outState.putString(KEY_CURR_OPEN_EDIT_NOTE_ID, mCurrOpenEditNote == null ? "" : mCurrOpenEditNote.getNoteId());
        outState.putString(KEY_IS_OPEN_EDIT, mOpenNotePwMode.name());
    }

    /**
     * Every listed event type triggers a full rebind from the store. Any other event type leaves
     * the list as it is.
     */
    @Override
    public void handleNoteEvent(NoteSys.NoteEvent event) {
        switch (event.type) {
            case noteAdd:
            case merge:
            case setTag:
            case setOften:
            case setLevel:
            case setEncrypt:
            case noteEdit:
            case noteSort:
            case noteToRecycle:
            case restoreRecycle:
            case noteSetParent:
                bindData();
                break;
        }
    }

    public RecyclerView getRecycleView() {
        return mRecyclerView;
    }

    @Override
    public void onClick(View view) {
        // Routes every popup menu button, since each button's listener is this fragment. Each add
        // button passes where to add (above, below or child) and how the content is entered.
        switch (view.getId()) {
            case R.id.bottom_open_list:  //打开为列表
                openList();
                break;
            case R.id.bottom_menu_addOften: //添加到常用
                setOften(true);
                break;
            case R.id.bottom_menu_delOften: //从常用删除
                setOften(false);
                break;
            case R.id.bottom_menu_tag:   //标签
                openTagSelect();
                break;
            case R.id.bottom_menu_encry:  //加密
                setEncry(true);
                break;
            case R.id.bottom_menu_decry:  //解密
                setEncry(false);
                break;
            case R.id.bottom_menu_add:   //添加或合并
                onAddClick();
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
            case R.id.img_addAboveText:
                addChildOrBrother(NoteHelper.DoType.AddAbove, NoteHelper.AddMode.Input);
                break;
            case R.id.img_addAboveSpeech:
                addChildOrBrother(NoteHelper.DoType.AddAbove, NoteHelper.AddMode.Speech);
                break;
            case R.id.img_addAbovePhoto:
                addChildOrBrother(NoteHelper.DoType.AddAbove, NoteHelper.AddMode.Photo);
                break;
            case R.id.img_addAboveScan:
                addChildOrBrother(NoteHelper.DoType.AddAbove, NoteHelper.AddMode.Scan);
                break;
            case R.id.img_addChildText:
                addChildOrBrother(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Input);
                break;
            case R.id.img_addChildSpeech:
                addChildOrBrother(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Speech);
                break;
            case R.id.img_addChildPhoto:
                addChildOrBrother(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Photo);
                break;
            case R.id.img_addChildScan:
                addChildOrBrother(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Scan);
                break;
            case R.id.img_addBelowText:
                addChildOrBrother(NoteHelper.DoType.AddBelow, NoteHelper.AddMode.Input);
                break;
            case R.id.img_addBelowSpeech:
                addChildOrBrother(NoteHelper.DoType.AddBelow, NoteHelper.AddMode.Speech);
                break;
            case R.id.img_addBelowPhoto:
                addChildOrBrother(NoteHelper.DoType.AddBelow, NoteHelper.AddMode.Photo);
                break;
            case R.id.img_addBelowScan:
                addChildOrBrother(NoteHelper.DoType.AddBelow, NoteHelper.AddMode.Scan);
                break;
            case R.id.bottom_menu_del:   //删除
                toRecycle();
                break;
            case R.id.bottom_menu_move: //移动
                openMove();
                break;
            case R.id.bottom_menu_copy: //复制标题
                copyTitle();
                break;
            case R.id.bottom_menu_copyToOne: //复制为一个笔记
                copyToOne();
                break;
            case R.id.bottom_menu_copy_note: //复制笔记
                copy();
                break;
            case R.id.bottom_menu_share: //分享
                share();
                break;
            case R.id.bottom_menu_more: //更多
                openMoreWin();
                break;
            case R.id.bottom_menu_level: //优先级
                openLevel();
                break;
        }
    }

    /**
     * 打开为列表
     */
    private void openList() {
        closeMoreWin();

        // Works only with exactly one selected row, and only when the host activity is
        // NoteTreeListActivity. Otherwise nothing happens.
        List<Note> ls = getSelectNotes();
        if (ls.size() != 1)
            return;
        //打开当前的笔记为列表模式
        Activity ac = getActivity();
        if (ac instanceof NoteTreeListActivity) {
            ((NoteTreeListActivity) ac).toNote(ls.get(0));
        }
    }

    /**
     * 分享
     */
    private void share() {
        // Builds a comma-separated id list from the selection. If any selected note is encrypted,
        // sharing waits for the password dialog and resumes in shareOfDescry.
        closeMoreWin();
        //分享笔记
        List<Note> ls = getSelectNotes();
        if (ls.size() < 1)
            return;
        StringBuilder sb = new StringBuilder();
        boolean hasEncry = false;
        for (Note note : ls) {
            sb.append(note.getNoteId());
            sb.append(",");
            if (note.isEncrypt()) {
                hasEncry = true;
            }
        }
        //处理加密笔记
        if (hasEncry) {
            // Drops the trailing comma. For notes a and b, "a,b," becomes "a,b".
            mMargeIds = sb.substring(0, sb.length() - 1);
            openNotePwFragment(NoteHelper.ToForOpenNotePw.share);
        } else {
            Note note = NoteSys.getNote(mNoteId);
            new ShareHelper().shareManyNotes(getContext(), sb.substring(0, sb.length() - 1), (note == null ? "" : note.getTitle()));
        }
    }

    /**
     * Runs after the password is accepted, using the ids kept by share. The current root note's
     * title is passed along, or an empty string if that note no longer exists.
     */
    private void shareOfDescry() {
        if (!mMargeIds.isEmpty()) {
            Note note = NoteSys.getNote(mNoteId);
            new ShareHelper().shareManyNotes(getContext(), mMargeIds, (note == null ? "" : note.getTitle()));
        }
    }

    /**
     * 复制为一个笔记
     */
    private void copyToOne() {
        // Builds the same comma-separated id list as share. If any note is encrypted, the ids are
        // kept in mMargeIds until the password is entered, and copyToOneOfDescry finishes the
        // work.
        closeMoreWin();
        List<Note> ls = getSelectNotes();
        if (ls.size() < 1)
            return;
        StringBuilder sb = new StringBuilder();
        boolean hasEncry = false;
        for (Note note : ls) {
            sb.append(note.getNoteId());
            sb.append(",");
            if (note.isEncrypt()) {
                hasEncry = true;
            }
        }
        //处理加密笔记
        if (hasEncry) {
            mMargeIds = sb.substring(0, sb.length() - 1);
            openNotePwFragment(NoteHelper.ToForOpenNotePw.copyToOne);
        } else {
            new NoteHelper().openCopyToOne(getContext(), sb.substring(0, sb.length() - 1));
        }
    }

    /**
     * Does nothing when no ids were kept, so a password confirmation without a pending copy has no
     * effect.
     */
    private void copyToOneOfDescry() {
        if (!mMargeIds.isEmpty()) {
            new NoteHelper().openCopyToOne(getContext(), mMargeIds);
        }
    }


    /**
     * 复制笔记
     */
    private void copy() {
        closeMoreWin();
        List<Note> ls = getSelectNotes();
        // Copying works on exactly one selected note. An encrypted note is refused with a message
        // instead of asking for the password.
        if (ls.size() != 1)
            return;
        if (ls.get(0).isEncrypt()) {
            Toast.makeText(getContext(), R.string.encrtyCopyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        new NoteHelper().openCopy(getContext(), ls.get(0).getNoteId());
    }

    /**
     * 复制标题
     */
    private void copyTitle() {
        closeMoreWin();
        List<Note> ls = getSelectNotes();
        if (ls.size() < 1)
            return;

        StringBuilder sb = new StringBuilder();
        // Puts each selected title on its own line in selection order, with a newline after the
        // last one too, and places the result on the clipboard as plain text.
        for (Note n : ls) {
            sb.append(n.getTitle());
            sb.append("\n");
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("TreedNote notes", sb.toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), getString(R.string.copyToClipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置单个笔记的优先级
     *
     * @param level 1~5
     */
    private void setLevel(int level) {
        // level comes from the five level buttons, 1 to 5. A message is shown only when saving
        // fails.
        closeLevelWin();
        List<Note> selectNoteList = getSelectNotes();
        if (selectNoteList.size() < 1)
            return;
        NoteSys sys = new NoteSys();
        boolean flag = sys.setLevel(selectNoteList, level);
        if (!flag)
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
    }

    /**
     * 加密当当前节点
     *
     * @param en true加密，否则解密
     */
    private void setEncry(boolean en) {
        closeMoreWin();
        // Returns early whenever NoteHelper.isNoSetNotePw reports true for this fragment manager,
        // so neither branch runs in that case.
        if (NoteHelper.isNoSetNotePw(getFragmentManager()))
            return;
        if (en) {
            //加密
            List<Note> selectNoteList = getSelectNotes();
            if (selectNoteList.size() < 1)
                return;
            // Encrypting needs no password entry here. The third argument is true for encryption,
            // while onNotePwOk passes false to decrypt.
            new NoteHelper().dataAndAnnexEncryDecry(getContext(), selectNoteList, true, true);
            Toast.makeText(getContext(), getString(R.string.encrypt), Toast.LENGTH_SHORT).show();
        } else {
            //解密，输入密码
            openNotePwFragment(NoteHelper.ToForOpenNotePw.setEncry);
        }
    }

    /**
     * 设置某笔记为非常用
     *
     * @param sign true 打上 false去除
     */
    private void setOften(boolean sign) {
        closeMoreWin();
        List<Note> selectNoteList = getSelectNotes();
        if (selectNoteList.size() < 1)
            return;
        NoteSys sys = new NoteSys();
        // Applies the often-used mark, or removes it, on every selected note in one call, and
        // reports success or failure either way.
        boolean flag = sys.markOften(selectNoteList, sign);
        Toast.makeText(getContext(), getString(flag ? R.string.saveSucceed : R.string.saveFail), Toast.LENGTH_SHORT).show();
    }

    /**
     * 移动
     */
    private void openMove() {
        // Keeps a snapshot of the selected rows before the picker opens, so move can still use
        // them if the selection is empty when the result comes back.
        moveLs = mProvider.getSelectedList();
        Intent i = new Intent(getContext(), NoteSelectOneActivity.class);
        i.putExtra("startNoteId", mNoteId);
        i.putExtra("isStartFolder", false);
        // Request code 1 is the only one onActivityResult handles, and it leads to move.
        startActivityForResult(i, 1);
    }

    /**
     * 合并
     */
    private void merge() {
        // Reached from the add button when the number of selected rows is not exactly one. The
        // encrypted case waits for the password and finishes in mergeOfDescry.
        List<NoteItemData> selectNoteList = mProvider.getSelectedList();
        if (selectNoteList.size() < 1)
            return;
        StringBuilder sb = new StringBuilder();
        boolean hasEncry = false;
        for (NoteItemData it : selectNoteList) {
            sb.append(it.getNote().getNoteId());
            sb.append(",");
            if (it.getNote().isEncrypt()) {
                hasEncry = true;
            }
        }
        //处理加密笔记
        if (hasEncry) {
            // Unlike share and copyToOne, the ids here keep a comma after each id, for example
            // "a,b,".
            mMargeIds = sb.toString();
            openNotePwFragment(NoteHelper.ToForOpenNotePw.merge);
        } else {
            //直接合并
            new NoteHelper().openMerge(getContext(), sb.toString());
        }
    }

    /**
     * Merges using the ids kept by merge. An empty value means nothing is waiting, so nothing
     * happens.
     */
    private void mergeOfDescry() {
        if (!mMargeIds.isEmpty()) {
            new NoteHelper().openMerge(getContext(), mMargeIds);
        }
    }

    /**
     * 移动到放入笔记的一级子目录
     */
    private void move(String nid) {
        // Uses the live selection first and falls back to the snapshot from openMove. It returns
        // when both are empty.
        List<NoteItemData> ls = mProvider.getSelectedList();
        if (ls.size() < 1) {
            if (moveLs != null && moveLs.size() >= 1)
                ls = moveLs;
            else
                return;
        }

        List<Note> toParentLs = new ArrayList<>();

        for (NoteItemData it : ls) {
            //检查是否有错误的层级父子目录顾虑
            if (!isSelfOrDescendant(it.getNote(), nid)) {
                toParentLs.add(it.getNote());
            } else {
                Toast.makeText(getContext(), getString(R.string.parentNotIsChilds) + ":" + it.getNote().getTitle(), Toast.LENGTH_SHORT).show();
            }
        }
        if (toParentLs.size() < 1)
            return;
        NoteSys sys = new NoteSys();
        boolean flag = sys.moveToParent(toParentLs, nid);
        if (flag) {
            Note toParent = NoteSys.getNote(nid);
            if (toParent != null) {
                //检查如果是移入加密笔记中则加密
                if (toParent.isEncrypt()) {
                    // Notes moved into an encrypted parent are encrypted to match. Moving out of
                    // an encrypted parent does not decrypt them.
                    new NoteHelper().dataAndAnnexEncryDecry(getContext(), toParentLs, true, false);
                }
            }

            // The picker reports the root as id "0", which is shown by the localized root name
            // instead of a note title.
            Toast.makeText(getContext(), getString(R.string.moveTo) + ":" + (nid.equals("0") ? getString(R.string.root) : toParent.getTitle()), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 判断要移动到的笔记是否是源笔记的自己或子孙笔记
     * 以防止循环嵌套
     *
     * @param note           源笔记
     * @param toMoveParentId 要移动到的笔记id
     * @return
     */
    private boolean isSelfOrDescendant(Note note, String toMoveParentId) {
        // Returns true when the target is the note itself or any note in its subtree, as listed by
        // NoteSys.listDescendants.
        if (note.getNoteId().equals(toMoveParentId))
            return true;

        List<Note> ls = NoteSys.listDescendants(note.getNoteId());
        for (Note n : ls) {
            if (n.getNoteId().equals(toMoveParentId))
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //移动完成
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == 1)
                move(data.getStringExtra("noteId"));
        }
    }

    /**
     * 删除（放入回收站）
     */
    @SuppressLint("StringFormatMatches")
    private void toRecycle() {
        final List<Note> ls = getSelectNotes();
        if (ls.size() < 1)
            return;
        // Asks for confirmation with the number of selected notes. Only the confirm button moves
        // them to the recycle bin and then runs NoteHelper.checkRecycle.
        new AlertDialog.Builder(getContext())
                .setMessage(String.format(getString(R.string.moreToRecycle), ls.size()))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        NoteSys sys = new NoteSys();
                        boolean flag = sys.moveAllToRecycle(ls);
                        Toast.makeText(getContext(), getString(flag ? R.string.toRecycle : R.string.saveFail), Toast.LENGTH_SHORT).show();
                        new NoteHelper().checkRecycle(getContext());
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 开始拖动
     */
    private void startDrag(MyAdapter.MyViewHolder holder) {
        // Row 0 is the root note and can never be dragged, and dragging is only available in
        // MODE_ALL.
        if (mMode != MODE_ALL)
            return;
        if (holder.getLayoutPosition() < 1)
            return;
        //拖动笔记之前其下面的笔记全部折叠，避免拖动后的混乱
        mDragCoverTargetPosition = -1;
        mDragStartPosition = holder.getLayoutPosition();
        NoteItemData itm = mProvider.get(mDragStartPosition);
        // An expanded row is collapsed first so its descendants do not stay behind at their old
        // positions. For example, with row levels [0,1,2,2,1], dragging row 1 removes rows 2 and
        // 3, and notifyItemRangeRemoved(2, 2) is called.
        if (itm.isExpland()) {
            int rSum = mProvider.collapse(mDragStartPosition);
            if (rSum > 0) {
                mAdapter.notifyItemRangeRemoved(mDragStartPosition + 1, rSum);
                mProvider.get(mDragStartPosition).setExpland(false);
                holder.mImgLevel.setImageResource(R.drawable.ic_arrow_s_right);
            }
        }
        //取消所有选择
        itm.setSelected(false);
        // Only the dragged row is deselected. showBottomMenu then updates the menu and title for
        // whatever selection is left.
        showBottomMenu();
        //显示拖动状态
        holder.itemView.setBackgroundColor(mDragColor);
        holder.itemView.setElevation(mDragElevation);
        holder.itemView.setTranslationZ(mDragElevation);
        mItemTouchHelper.startDrag(holder);
    }

    /**
     * 设置为拖放目标状态
     */
    @Override
    public void onDragCover(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Records which row the dragged row is held over. The drop in onDragEnd will make that
        // row's note the parent.
        mDragCoverTargetPosition = target.getLayoutPosition();
        source.itemView.setPadding(mDragCoverLeftPadding, 0, 0, 0); //出现左边填充
        // The left indent and an alpha of 200 out of 255 show visually that this is a drop onto
        // the target rather than a reorder.
        source.itemView.getBackground().setAlpha(200);
        mLastDoType = DoType.Cover;
    }

    @Override
    public void onDragMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //恢复背景和去除左边填充
        source.itemView.setBackgroundColor(mDragColor);
        source.itemView.setPadding(0, 0, 0, 0);
        // The two rows are swapped in the data before notifyItemMoved, so the adapter's positions
        // agree with mData.
        mProvider.move(source.getLayoutPosition(), target.getLayoutPosition()); //改变两者位置
        //noinspection ConstantConditions
        mAdapter.notifyItemMoved(source.getLayoutPosition(), target.getLayoutPosition()); //改变两者位置显示
        mLastDoType = DoType.Move;
    }

    @Override
    public void onCancelCover(RecyclerView.ViewHolder source) {
        //恢复背景和去除左边填充
        source.itemView.setBackgroundColor(mDragColor);
        source.itemView.setPadding(0, 0, 0, 0);
        // Resets mLastDoType to Null, so a later drop is treated as a plain reorder.
        mLastDoType = DoType.Null;
    }

    @Override
    public void onDragEnd(RecyclerView.ViewHolder self) {
        //恢复
        self.itemView.setBackgroundColor(mDragColor);
        // Puts back the normal row background and removes the drag styling, because the holder may
        // be reused for another row.
        self.itemView.setBackground(getContext().getDrawable(R.drawable.list_item_background));
        self.itemView.setElevation(0);
        self.itemView.setTranslationZ(0);
        self.itemView.setPadding(0, 0, 0, 0); //恢复左边填充
        //找出结束位置
        int pos = self.getLayoutPosition();
        //判断是否有实际操作
        switch (mLastDoType) {
            // The last drag action decides the outcome. A cover makes the row a child of the
            // target, and anything else reorders based on where the row ended up.
            case Cover:
                //目标不相同
                if (pos != mDragCoverTargetPosition) {
                    // On failure the rows are rebuilt from the store, because the list may have
                    // changed during the drag.
                    boolean r = mProvider.setParent(getContext(), pos, mDragCoverTargetPosition);
                    if (!r) {
                        bindData();
                        Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // A row dropped at its starting position means nothing happens. Otherwise dragSort
                // places the note relative to the rows around it.
                if (mDragStartPosition != pos) {
                    boolean flag = mProvider.dragSort(getContext(), pos);
                    if (!flag)
                        bindData();
                }
                break;
        }
        //完成拖动操作，进行恢复标志
        mDragStartPosition = -1;
        mDragCoverTargetPosition = -1;
    }

    @Override
    public boolean canDropCover(RecyclerView.ViewHolder source, RecyclerView.ViewHolder self) {
        // The root row and expanded rows cannot take a dropped note, so a note cannot be dropped
        // onto a visible, open group.
        if (self.getLayoutPosition() < 1)
            return false;
        return !mProvider.get(self.getLayoutPosition()).isExpland();
    }

    @Override
    public boolean canDropMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder self) {
        // Reorders that involve row 0 are refused, which keeps the root note first.
        return source.getLayoutPosition() > 0 && self.getLayoutPosition() > 0;
    }

    @Override
    public void onSwiping(RecyclerView.ViewHolder viewHolder, float dX, boolean isCurrentlyActive) {

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    public List<NoteItemData> getDataList() {
        return mProvider.getAll();
    }

    /**
     * 点击行
     * <p/>
     * 如果没有选择则编辑此笔记，
     * 选择则切换为选择状态
     */
    private void onItemClick(int pos) {
        // While any row is selected, a click toggles that row's selection, and only in MODE_ALL.
        // With no selection, a click opens the note for editing.
        mSwipeNote = null;
        NoteItemData itm = mProvider.get(pos);
        if (itm == null) return;
        // In modes other than MODE_ALL, a click made during a selection does nothing.
        if (mProvider.getSelectedSum() > 0) {
            if (mMode != MODE_ALL)
                return;
            itm.setSelected(!itm.isSelected());
            mAdapter.notifyItemChanged(pos);
            showBottomMenu();
        } else {
            openEdit(itm.getNote());
        }
    }

    /**
     * 打开编辑此笔记
     *
     * @param note
     */
    private void openEdit(Note note) {
        // An encrypted note is remembered and the password dialog opens. The note is edited only
        // in onNotePwOk, through the edit action.
        if (note.isEncrypt()) {
            //弹出输入密码窗口
            mCurrOpenEditNote = note;
            openNotePwFragment(NoteHelper.ToForOpenNotePw.edit);
        } else {
            NoteHelper.openEdit(getContext(), note);
        }
    }

    /**
     * 在当前文件夹或笔记下添加子笔记
     */
    private void addChildOrBrother(NoteHelper.DoType t, NoteHelper.AddMode addMode) {
        if (mAddChildMenPopwin != null)
            mAddChildMenPopwin.dismiss();
        // With no remembered note, exactly one row must be selected. Otherwise nothing is added.
        if (mSwipeNote == null) {
            List<NoteItemData> selectList = mProvider.getSelectedList();
            if (selectList == null || selectList.size() != 1)
                return;
            mSwipeNote = selectList.get(0).getNote();
        }
        NoteHelper.openAdd(getActivity(), getFragmentManager(), mSwipeNote.getNoteId(), "", t, addMode);
    }

    /**
     * 获取选择的笔记
     *
     * @return
     */
    private List<Note> getSelectNotes() {
        // Returns the selected rows' notes in row order. The list is empty, not null, when nothing
        // is selected.
        List<Note> ls = new ArrayList<>();
        List<NoteItemData> itemls = mProvider.getSelectedList();
        if (itemls.size() > 0)
            for (NoteItemData it : itemls) {
                ls.add(it.getNote());
            }
        return ls;
    }


    /**
     * Owns the flat list of visible rows. Row 0 is the root note and the rows after it are its
     * shown descendants, depth first, each with its depth stored as its level.
     */
    public class MyDataProvider {

        private List<NoteItemData> mData = new ArrayList<>();

        /**
         * Lookups wrap an id in commas, as in ",id,", so the string must start and end with a
         * comma. For example ",r,a," marks notes r and a as expanded.
         */
        private String mExplandIds = ""; //展开图标笔记树id列表，用于在刷新笔记树后保持状态
        private Note mNoteTree;  //笔记树
        private int mLevel = 0;  //层级，方便计算

        public List<NoteItemData> getAll() {
            return mData;
        }

        /**
         * Returns null rather than an empty list when nothing is selected, and bindNote then
         * leaves every selection flag at its default.
         */
        private List<String> getSelectIds() {
            List<String> ids = new ArrayList<>();
            for (NoteItemData it : mData) {
                if (it.isSelected())
                    ids.add(it.getNote().getNoteId());
            }
            return ids.size() <= 0 ? null : ids;
        }

        /**
         * Rebuilds the flat row list from the store. Row 0 is always the current note itself at
         * level 0, and its visible descendants follow. This runs on the UI thread in
         * GetDataTask.onPostExecute.
         */
        public void bindData(List<String> selectIds) {
            //清除数据显示
            mData.clear();
            //构建Note树
            mNoteTree = NoteSys.getNote(mNoteId);
            // If the root note has gone from the store, the activity is finished and mData stays
            // empty.
            if (mNoteTree == null) {
                closeActivity();
                return;
            }

            NoteItemData fix = new NoteItemData(mNoteTree);
            //设置层级
            fix.setLevel(0);
            //允许展开设置
            boolean flag = mExplandIds.contains("," + mNoteId + ",");
            // The root row's flag only controls its arrow and toogleAll. bindNote always lists the
            // root's direct children whatever this flag is.
            fix.setExpland(flag);

            //选择设置
            if (selectIds != null)
                fix.setSelected(selectIds.contains(mNoteId));

            mData.add(fix);

            //加载子笔记
            NoteSys.loadChildren(mNoteTree);
            //绑定子笔记数据
            bindNote(mNoteTree, selectIds);

        }

        /**
         * 遍历绑定笔记
         * 用来由笔记节点组件显示数据
         *
         * @param note
         */
        private void bindNote(Note note, List<String> selectIds) {
            // mLevel rises by one before each child list and falls back afterwards, so every row's
            // level equals its depth. For example, with ids ",r,a,", the rows are r at level 0, a
            // at level 1 and expanded, a's child b at level 2, and r's next child c at level 1.
            if (note == null) return;
            //递增层级
            mLevel++;
            NoteItemData itm;
            //遍历绑定子笔记
            for (Note n : note.getChilds()) {
                itm = new NoteItemData(n);
                //设置层级
                itm.setLevel(mLevel);
                //设置展开
                boolean flag = mExplandIds.contains("," + n.getNoteId() + ",");
                // A row shows as expanded only if its id is in the list and it has children. A
                // listed id still causes recursion even when the note has no children.
                itm.setExpland(flag && n.getChilds() != null && n.getChilds().size() > 0);
                if (selectIds != null)
                    itm.setSelected(selectIds.contains(n.getNoteId()));
                //加入到界面数据中
                mData.add(itm);
                //遍历下级
                if (flag)
                    bindNote(n, selectIds);
            }
            //递减层级
            mLevel--;
        }

        /**
         * Makes the note at row sPos a child of the note at row toPos. It returns true without
         * doing anything when sPos is negative, equals toPos, or toPos is outside the list.
         */
        public boolean setParent(Context c, int sPos, int toPos) {
            if (sPos < 0 || sPos == toPos)
                return true;
            //拖动的笔记单位
            List<Note> ls = new ArrayList<>();
            ls.add(get(sPos).getNote());
            //放入到的笔记
            NoteItemData toData = get(toPos);
            if (toData == null)    //检查放入到底部
                return true;
            else {
                Note to = toData.getNote();
                //更改拖动的笔记父笔记
                NoteSys sys = new NoteSys();
                boolean flag = sys.moveToParent(ls, to.getNoteId());
                if (flag) {
                    //如果移入加密文件夹则加密移入的文件
                    if (to.isEncrypt()) {
                        new NoteHelper().dataAndAnnexEncryDecry(c, ls, true, false);
                    }
                }

                return flag;
            }
        }

        /**
         * Places the dragged row relative to the row below it. When the row ends last, the row
         * above is used with dropLast set instead. Row 0 and positions outside the list return
         * false.
         */
        public boolean dragSort(Context c, int sPos) {
            if (sPos < 1 || sPos >= getCount())
                return false;
            //拖动的笔记
            NoteItemData srcData = get(sPos);
            //放入到的笔记
            NoteItemData toData;
            //标志是否放入到底部的下一个笔记之下
            boolean dropLast = false;
            // For example, with 5 rows and sPos 4, toData is row 3 and dropLast is true. With sPos
            // 2, toData is row 3.
            if (sPos == getCount() - 1) { //检查放入到底部
                toData = get(sPos - 1);
                dropLast = true;
            } else
                toData = get(sPos + 1);

            String oldParentId = srcData.getNote().getParentId();
            NoteSys sys = new NoteSys();
            String waitMoveId = srcData.getNote().getNoteId();
            // Only a result of exactly 1 from sortNote counts as success.
            boolean flag = sys.sortNote(srcData.getNote(), toData.getNote(), dropLast) == 1;
            if (flag) {
                Note waitMoveNote = NoteSys.getNote(waitMoveId);
                // A change of parent id means the sort also moved the note under another parent.
                // If that parent is encrypted, the moved note is encrypted too.
                if (!oldParentId.equals(waitMoveNote.getParentId())) {//有移动处理
                    //如果移入加密文件夹则加密移入的文件
                    Note to = NoteSys.getNote(waitMoveNote.getParentId());
                    if (to != null && to.isEncrypt()) {
                        List<Note> ls = new ArrayList<>();
                        ls.add(waitMoveNote);
                        new NoteHelper().dataAndAnnexEncryDecry(c, ls, true, false);
                    }
                }
            }
            return flag;
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Returns null for any index outside the list, so callers that do not check can get null.
         */
        public NoteItemData get(int index) {
            if (mData == null || index < 0 || index >= mData.size())
                return null;
            return mData.get(index);
        }

        /**
         * 折叠笔记树
         *
         * @param pos
         * @return 折叠的笔记数量，如果小于1表示处理
         */
        public int collapse(int pos) {
            // Returns -1 when the row is not expanded. Otherwise it removes every following row
            // with a deeper level. For example, with levels [0,1,2,2,1] and pos 1, it removes rows
            // 2 and 3 and returns 2.
            NoteItemData basePos = get(pos);
            //如果无展开则无处理
            if (!basePos.isExpland())
                return -1;
            //获取要折叠的位置层级作为依据
            Note baseNote = basePos.getNote();
            //折叠前的数量，循环中不重取count
            int matchPos = getCount();
            //要折叠的项
            List<NoteItemData> collapseLs = new ArrayList<>();
            while (++pos < matchPos) {
                NoteItemData it = get(pos);
                if (it.getLevel() <= basePos.getLevel())
                    break;
                collapseLs.add(it);
            }
            //折叠项
            if (collapseLs.size() > 0) {
                for (NoteItemData it : collapseLs) {
                    mData.remove(it);
                }
                //取消其展开设置
                mExplandIds = mExplandIds.replace("," + baseNote.getNoteId() + ",", ",");
            }
            // When rows were removed, the id is taken out of the expansion list. The caller still
            // has to clear the row's own expanded flag and notify the adapter.
            return collapseLs.size();
        }

        /**
         * 清除显示的笔记列表中的所有选择
         */
        public void clearSelect() {
            for (NoteItemData it : mData) {
                it.setSelected(false);
            }
        }

        /**
         * 获取显示的笔记列表中的所有选择
         *
         * @return
         */
        public List<NoteItemData> getSelectedList() {
            List<NoteItemData> ls = new ArrayList<>();
            for (NoteItemData it : mData) {
                if (it.isSelected())
                    ls.add(it);
            }
            return ls;
        }

        /**
         * 获取显示的笔记列表中的所有选择数量
         *
         * @return
         */
        public int getSelectedSum() {
            int i = 0;
            for (NoteItemData it : mData) {
                if (it.isSelected())
                    i++;
            }
            return i;
        }

        /**
         * 展开或折叠开笔记
         *
         * @param itm
         */
        public void toggleItem(NoteItemData itm) {
            //改变展开标志
            if (itm.isExpland()) { //折叠
                // Collapsing replaces ",id," with ",". Expanding appends "id," and relies on the
                // string already ending with a comma, so ",a," becomes ",a,b,".
                mExplandIds = mExplandIds.replace("," + itm.getNote().getNoteId() + ",", ",");
            } else {
                mExplandIds += itm.getNote().getNoteId() + ",";
            }
            //按照展开情况刷新
            reBindNote(mNoteTree, getSelectIds());
            //保存状态到配置中去
            ConfigCenter.saveNoteTreeStatus(mNoteId, mExplandIds);
        }

        /**
         * 展开折叠所有笔记树
         */
        public void toogleAll() {
            // The root row's flag decides the direction. If the root was expanded, the list resets
            // to "," and everything collapses. Otherwise the root and every note with children are
            // added.
            boolean flag = get(0).isExpland(); //判断是否有展开
            mExplandIds = ",";
            //展开全部笔记树
            if (!flag) {//不全部展开的状态下切换为全部展开的状态
                mExplandIds += mNoteId + ",";
                getExplandAllId(mNoteTree);
            }
            //刷新笔记
            reBindNote(mNoteTree, getSelectIds());
            //保存状态到配置中去
            ConfigCenter.saveNoteTreeStatus(mNoteId, mExplandIds);
        }

        /**
         * 重新绑定笔记树
         */
        private void reBindNote(Note note, List<String> selectIds) {
            //清除数据显示
            mData.clear();
            //固定项的复原
            NoteItemData fix = new NoteItemData(mNoteTree);
            //设置层级
            fix.setLevel(0);
            //允许展开设置
            boolean flag = mExplandIds.contains("," + mNoteId + ",");
            // Unlike bindData, this reuses the tree already loaded into mNoteTree without reading
            // the store again, and it keeps the current selection through the ids passed in.
            fix.setExpland(flag);
            if (selectIds != null)
                fix.setSelected(selectIds.contains(mNoteId));

            mData.add(fix);
            //重新遍历绑定
            bindNote(mNoteTree, selectIds);
        }

        /**
         * 获取笔记树中属于该树的笔记
         *
         * @param findNote
         * @param nowTreeNote
         * @return
         */
        private Note getNoteForThisTree(Note findNote, Note nowTreeNote) {
            // Searches the loaded tree depth first with equals and returns the first match, or
            // null when no match is found.
            for (Note n : nowTreeNote.getChilds()) {
                if (n.equals(findNote))
                    return n;
                Note s = getNoteForThisTree(findNote, n);
                if (s != null)
                    return s;
            }
            return null;
        }

        /**
         * 获取当前笔记树中所有有子笔记的项的id
         *
         * @param note
         */
        private void getExplandAllId(Note note) {
            // Appends the id of each note below the given one that has children. The children
            // lists of the loaded tree must be non-null for this walk.
            for (Note n : note.getChilds()) {
                if (n.getChilds().size() > 0) {
                    mExplandIds += n.getNoteId() + ",";
                }
                getExplandAllId(n);
            }
        }

        /**
         * Swaps the two rows. For adjacent positions this gives the same order as notifyItemMoved.
         */
        public void move(int sourcePosition, int targetPosition) {
            Collections.swap(mData, sourcePosition, targetPosition);
        }

        /**
         * 初始化展开标识的笔记ids
         */
        public void initExplnIds() {
            //获取默认展开情况
            mExplandIds = ConfigCenter.getNoteTreeStatus(mNoteId);
        }
    }

    /**
     * Draws each row from MyDataProvider. Its colors, spans and sizes are computed once in the
     * constructor, so they follow the skin that was active when the adapter was created.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {


        private int mLevLeftDp;
        private ImageSpan mRemarkSpan;
        private ImageSpan mLockSpan;
        private int mTagColor;
        private int mBgItemSelectColor;
        private int mTagTextSize;
        private String noteImgDir;
        private int[] mLevelColorArray;

        public MyAdapter() {
            Context c = getContext();
            int color = SkinUtil.getColor("textColorGray");
            // of is the pixel size of 1dp, so the indent is 18dp for each tree level.
            int of = DisplayUtil.dip2px(c, 1);
            mLevLeftDp = 18 * of;
            Drawable pic = c.getDrawable(R.drawable.ic_description);
            pic.setTint(color);
            pic.setBounds(0, 5 * of, 11 * of, 16 * of);
            // Both icon drawables are 11dp square and pushed 5dp down, so they line up with the
            // title text when aligned to the baseline.
            mRemarkSpan = new ImageSpan(pic, ImageSpan.ALIGN_BASELINE);
            pic = c.getDrawable(R.drawable.ic_lock);
            pic.setTint(color);
            pic.setBounds(0, 5 * of, 11 * of, 16 * of);
            mLockSpan = new ImageSpan(pic, ImageSpan.ALIGN_BASELINE);
            mTagColor = color;
            mBgItemSelectColor = SkinUtil.getColor("bgItemSelected");
            mTagTextSize = DisplayUtil.sp2px(c, 14);
            mLevelColorArray = new int[5];
            mLevelColorArray[0] = ColorUtil.getColor(c, R.color.level1);
            mLevelColorArray[1] = ColorUtil.getColor(c, R.color.level2);
            mLevelColorArray[2] = ColorUtil.getColor(c, R.color.level3);
            mLevelColorArray[3] = ColorUtil.getColor(c, R.color.level4);
            mLevelColorArray[4] = ColorUtil.getColor(c, R.color.level5);

            // Thumbnails are looked up in this directory as the note id plus ".png".
            noteImgDir = NoteHelper.getNoteThumbnailDir(c) + File.separator;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.note_tree_list_item, viewGroup, false));
        }

        @Override
        public long getItemId(int i) {
            // Row ids come from the note's hashCode, so two rows with equal notes get the same id.
            return mProvider.get(i).getNote().hashCode();
        }

        @Override
        public int getItemCount() {
            return mProvider.getCount();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int pos) {
            final NoteItemData it = mProvider.get(pos);
            if (it == null)
                return;
            //设置选择项的显示
            if (it.isSelected())
                holder.mLyMain.setBackgroundColor(mBgItemSelectColor);
            else
                holder.mLyMain.setBackgroundResource(R.drawable.list_item_background);

            //标题项
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(it.getNote().getTitle());
            //标签
            if (ConfigCenter.isDisTagOfTree()) {// 树中显示标签
                // Tag text is appended after two spaces and drawn smaller in the gray text color.
                // The spans start where the title ends.
                int i1 = sb.length();
                String sTag = NoteHelper.getTagStr(it.getNote());
                if (!sTag.isEmpty()) {
                    sTag = "  " + sTag;
                    sb.append(sTag);
                    sb.setSpan(new ForegroundColorSpan(mTagColor), i1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new AbsoluteSizeSpan(mTagTextSize), i1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            //图标
            if (it.getNote().isEncrypt()) {
                int i1 = sb.length();
                sb.append("  ");
                // The span covers only the second of the two spaces, so one space separates the
                // icon from the text. For title "Abc", the spaces fill positions 3 and 4, and the
                // icon takes [4,5).
                sb.setSpan(mLockSpan, i1 + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (it.getNote().hasBody()) {
                int i1 = sb.length();
                sb.append("  ");
                sb.setSpan(mRemarkSpan, i1 + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.mTxtTitle.setText(sb);
            // The level button is indented by the row's depth. A level-2 row gets 36dp.
            holder.mFlyLevel.setPadding(it.getLevel() * mLevLeftDp, 0, 0, 0);
            setLevelImg(holder, it);

            //缩略图
            File img = new File(noteImgDir + it.getNote().getNoteId() + ".png");
            // The thumbnail view is hidden when no file exists, so a reused holder does not keep
            // another note's image.
            if (img.exists()) {
                holder.mImgNote.setVisibility(View.VISIBLE);
                holder.mImgNote.setImageURI(Uri.fromFile(img));
            } else {
                holder.mImgNote.setVisibility(View.GONE);
            }

            holder.mLyMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listeners read the holder's current position at click time instead of
                    // the bound pos, because drag moves change positions without rebinding the
                    // row.
                    onItemClick(holder.getLayoutPosition());
                }
            });
            holder.mLyMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemLongClick(holder.getLayoutPosition());
                    return true;
                }
            });
            holder.mFlyLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemLevelClick(holder.getLayoutPosition());
                }
            });
            holder.mFlyLevel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemLevelLongClick(holder);
                    return true;
                }
            });
            //选择
            if (mMode == MODE_SELECT) {
                // The select button is made visible and wired only in MODE_SELECT.
                holder.mTvSelect.setVisibility(View.VISIBLE);
                holder.mTvSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemSelected(holder.getLayoutPosition());
                    }
                });
            }

        }

        private void setLevelImg(MyViewHolder holder, NoteItemData it) {
            // The arrow shows the expand state only for notes with children; leaf notes get a dot.
            // The note's level must be between 1 and 5, since it indexes the five colors.
            if (hasChild(it.getNote())) {
                holder.mImgLevel.setImageResource(it.isExpland() ? R.drawable.ic_arrow_s_down : R.drawable.ic_arrow_s_right);
            } else {
                holder.mImgLevel.setImageResource(R.drawable.ic_brightness);
            }
            //设置颜色
            holder.mImgLevel.setColorFilter(mLevelColorArray[it.getNote().getLevel() - 1]);
        }

        /**
         * A null children list is treated as having no children.
         */
        private boolean hasChild(Note note) {
            return note.getChilds() != null && note.getChilds().size() > 0;
        }

        /**
         * Holds the row's views, found once when the holder is created.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView mTxtTitle;          //标题
            public ImageView mImgLevel;         //重要度
            public ImageView mImgNote;          //配图
            public TextView mTvSelect;          //选择
            public LinearLayout mLyMain;        //主要项的
            public FrameLayout mFlyLevel;         //等级按钮

            public MyViewHolder(View itemView) {
                super(itemView);
                mLyMain = (LinearLayout) itemView.findViewById(R.id.lyItem);
                mFlyLevel = (FrameLayout) itemView.findViewById(R.id.flyLevel);
                mTxtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                mImgLevel = (ImageView) itemView.findViewById(R.id.imgLevel);
                mImgNote = (ImageView) itemView.findViewById(R.id.imgNote);
                mTvSelect = (TextView) itemView.findViewById(R.id.tvSelect);
            }
        }
    }

    /**
     * A tap on the level button expands, collapses or edits. Long pressing the same button starts
     * a drag instead.
     */
    private void onItemLevelClick(int pos) {
        toggleItem(pos);
    }

    /**
     * 点击等级按钮
     * 无子笔记则进入编辑笔记模式，
     * 有子笔记则展开/折叠
     *
     * @param pos
     */
    private void toggleItem(int pos) {
        NoteItemData itm = mProvider.get(pos);
        if (itm == null)
            return;
        // A note with no children opens for editing, so tapping a leaf's dot works like tapping
        // the row.
        if (itm.getNote().getChildSum() < 1) {//无子笔记则打开编辑
            openEdit(itm.getNote());
        } else {
            // The root row toggles the whole tree, while other rows toggle only their own subtree.
            // Either way every row is redrawn.
            if (pos == 0)
                mProvider.toogleAll();
            else {
                mProvider.toggleItem(itm);
            }
            mAdapter.notifyDataSetChanged();
            showBottomMenu();
        }
    }

    /**
     * 笔记选择
     *
     * @param pos
     */
    private void onItemSelected(int pos) {
        // Hands the picked note to the host. It has no effect when no listener is set.
        if (mListener != null) {
            mListener.onNoteSelectedOne(mProvider.get(pos).getNote());
        }
    }

    /**
     * 长按进入选择模式
     *
     * @param pos
     */
    private void onItemLongClick(int pos) {
        // In MODE_ALL, a long press toggles the row's selection. That is the only way to start a
        // selection, since a plain click needs one to exist already.
        if (mMode != MODE_ALL)
            return;
        mSwipeNote = null;
        NoteItemData itm = mProvider.get(pos);
        //改变选择
        itm.setSelected(!itm.isSelected());
        mAdapter.notifyItemChanged(pos);
        showBottomMenu();
    }


    /**
     * 等级长按就移动
     *
     * @param holder
     */
    private void onItemLevelLongClick(MyAdapter.MyViewHolder holder) {
        // Dragging starts only in MODE_ALL. startDrag checks the mode again and also refuses row
        // 0.
        if (mMode != MODE_ALL)
            return;
        startDrag(holder);
    }

    /**
     * 选择一项时显示添加菜单，多项时合并
     */
    private void onAddClick() {
        // With exactly one selection the add menu opens. With none or with several, merge runs,
        // and merge returns when nothing is selected.
        if (mProvider.getSelectedSum() == 1) {
            showAddChildOrBrotherMenu();
        } else {
            merge();
        }
    }

    /**
     * 显示添加层级
     */
    private void showAddChildOrBrotherMenu() {

        // The popup and its button listeners are created once and reused on every later open.
        if (mAddChildMenPopwin == null) {
            mAddChildMenPopwin = Tool.getPopupWindow(getActivity(), R.layout.add_child_menu);
            View view = mAddChildMenPopwin.getContentView();
            view.findViewById(R.id.img_addAboveText).setOnClickListener(this);
            view.findViewById(R.id.img_addAboveSpeech).setOnClickListener(this);
            view.findViewById(R.id.img_addAbovePhoto).setOnClickListener(this);
            view.findViewById(R.id.img_addAboveScan).setOnClickListener(this);
            view.findViewById(R.id.img_addBelowText).setOnClickListener(this);
            view.findViewById(R.id.img_addBelowSpeech).setOnClickListener(this);
            view.findViewById(R.id.img_addBelowPhoto).setOnClickListener(this);
            view.findViewById(R.id.img_addBelowScan).setOnClickListener(this);
            view.findViewById(R.id.img_addChildText).setOnClickListener(this);
            view.findViewById(R.id.img_addChildSpeech).setOnClickListener(this);
            view.findViewById(R.id.img_addChildPhoto).setOnClickListener(this);
            view.findViewById(R.id.img_addChildScan).setOnClickListener(this);
        }
        int x = 0;
        // The add menu is shown 80dp above the bottom edge.
        int y = DisplayUtil.dip2px(getContext(), 80);
        mAddChildMenPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM, x, y);
    }


    /**
     * 显示底部菜单
     */
    private void showBottomMenu() {
        // Keeps the bottom menu, activity title and host callback in line with the selection
        // count. Outside MODE_ALL nothing happens.
        if (mMode != MODE_ALL)
            return;
        if (mBottomMenuPopwin == null) {
            View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tree_bottom_menu, null);
            mBottomMenuPopwin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.findViewById(R.id.bottom_menu_more).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_add).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_move).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_del).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_level).setOnClickListener(this);
        }

        // One selection labels the button as add and more than one as merge, matching the choice
        // made in onAddClick. The title shows the count.
        int i = mProvider.getSelectedSum();
        if (i > 0) {
            View view = mBottomMenuPopwin.getContentView();
            ImageView img = (ImageView) view.findViewById(R.id.imgAdd);
            TextView txt = (TextView) view.findViewById(R.id.txtAdd);
            if (i == 1) {
                img.setImageResource(R.drawable.ic_add_big);
                txt.setText(getString(R.string.add));
            } else {
                img.setImageResource(R.drawable.ic_merge);
                txt.setText(getString(R.string.merge));
            }

            mBottomMenuPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);
            getActivity().setTitle(getString(R.string.selected) + ":" + i);
            if (mListener != null)
                mListener.onMoreSelectChanged(true);
        } else {
            mBottomMenuPopwin.dismiss();
            // With no selection the menu closes and the title goes back to the root note's title,
            // if that note still exists.
            Note note = NoteSys.getNote(mNoteId);
            if (note != null) {
                getActivity().setTitle(note.getTitle());
            }
            if (mListener != null)
                mListener.onMoreSelectChanged(false);
        }
    }

    /**
     * 打开加密笔记密码输入窗口
     */
    private void openNotePwFragment(NoteHelper.ToForOpenNotePw mode) {
        // The mode is stored before the dialog opens, because onNotePwOk reads it to choose the
        // action. It is also saved with the instance state.
        mOpenNotePwMode = mode;
        NotePasswordDialog f = new NotePasswordDialog();
        f.setListener(this);
        f.show(getFragmentManager(), KEY_NOTE_PW_FRAG);
    }

    /**
     * 打开标签选择器
     */
    private void openTagSelect() {
        closeMoreWin();
        //设置选中状态，获取当前网下的标签选择
        String tagIds = "";
        // Only with exactly one selected note are that note's current tags passed in, as
        // ",id1,id2,". Otherwise the picker starts with nothing preselected.
        if (mProvider.getSelectedSum() == 1) {
            Note note = mProvider.getSelectedList().get(0).getNote();
            if (note == null) {
                return;
            }
            List<Tag> ls = new TagSys().listTagsOfNote(note.getNoteId());
            if (ls != null && ls.size() > 0) {
                tagIds = ",";
                for (Tag t : ls) {
                    tagIds += t.getTagId() + ",";
                }
            }
        }
        //显示标签选择
        TagSelectFragment f = TagSelectFragment.newInstance(tagIds, this);

        f.show(getFragmentManager(), KEY_tagSelectFrag);
    }

    /**
     * 标签输入完毕回调
     *
     * @param tagIds
     */
    @Override
    public void onTagsSelected(String tagIds) {
        List<Note> selectNoteList = getSelectNotes();
        if (selectNoteList.size() < 1)
            return;
        List<Tag> ls = new ArrayList<>();
        // Empty parts of the comma list are skipped and unknown tag ids are dropped. The rest
        // replace the tags through setTags on every selected note.
        for (String it : tagIds.split(",")) {
            if (it.isEmpty())
                continue;
            Tag t = TagSys.findTag(it);
            if (t != null)
                ls.add(t);
        }
        NoteSys sys = new NoteSys();
        sys.setTags(selectNoteList, ls);
    }

    /**
     * 打开笔记树操作菜单
     */
    private void openMoreWin() {
        // Outside MODE_ALL nothing opens. The popup is created once and reused.
        if (mMode != MODE_ALL)
            return;
        if (mBottomMorePopwin == null) {
            mBottomMorePopwin = Tool.getPopupWindow(getActivity(), R.layout.note_more_menu);
            View view = mBottomMorePopwin.getContentView();
            view.findViewById(R.id.bottom_menu_tag).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_decry).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_encry).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_delOften).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_addOften).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_copy).setOnClickListener(this);
            view.findViewById(R.id.bottom_open_list).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_copy_note).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_share).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_copyToOne).setOnClickListener(this);
        }
        //根据选择多少显示复制功能
        View view = mBottomMorePopwin.getContentView();
        // With more than one selection, opening as a list and copying a note are hidden, since
        // both need exactly one note.
        int i = mProvider.getSelectedSum();
        //多项选择显示为列表
        view.findViewById(R.id.bottom_open_list).setVisibility(i > 1 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.bottom_menu_copy_note).setVisibility(i > 1 ? View.GONE : View.VISIBLE);
        mBottomMorePopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.LEFT, 0, -200);
    }

    /**
     * Closes only the first open layer it finds: the more menu, then the level menu, then the add
     * menu, then the selection. It returns whether anything was closed, so repeated calls peel one
     * layer at a time.
     */
    public boolean closeAllWin() {
        if (mBottomMorePopwin != null && mBottomMorePopwin.isShowing()) {
            mBottomMorePopwin.dismiss();
            return true;
        }

        if (mBottomLevelPopwin != null && mBottomLevelPopwin.isShowing()) {
            mBottomLevelPopwin.dismiss();
            return true;
        }

        if (mAddChildMenPopwin != null && mAddChildMenPopwin.isShowing()) {
            mAddChildMenPopwin.dismiss();
            return true;
        }

        // Clearing the selection also hides the bottom menu and restores the title through
        // showBottomMenu.
        if (mProvider.getSelectedSum() > 0) {
            mProvider.clearSelect();
            mAdapter.notifyDataSetChanged();
            showBottomMenu();
            return true;
        }

        return false;
    }


    /**
     * 关闭笔记树操作菜单
     */
    private void closeMoreWin() {
        // Safe to call before the popup exists.
        if (mBottomMorePopwin != null)
            mBottomMorePopwin.dismiss();
    }

    /**
     * 打开优先度菜单
     */
    private void openLevel() {
        // Outside MODE_ALL nothing opens. The level buttons route through onClick to setLevel with
        // values 1 to 5.
        if (mMode != MODE_ALL)
            return;
        if (mBottomLevelPopwin == null) {
            mBottomLevelPopwin = Tool.getPopupWindow(getActivity(), R.layout.note_level_menu_layout);
            View view = mBottomLevelPopwin.getContentView();
            view.findViewById(R.id.imgLevel1).setOnClickListener(this);
            view.findViewById(R.id.imgLevel2).setOnClickListener(this);
            view.findViewById(R.id.imgLevel3).setOnClickListener(this);
            view.findViewById(R.id.imgLevel4).setOnClickListener(this);
            view.findViewById(R.id.imgLevel5).setOnClickListener(this);
        }
        mBottomLevelPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -200);
    }

    /**
     * 关闭优先度菜单
     */
    private void closeLevelWin() {
        if (mBottomLevelPopwin != null)
            mBottomLevelPopwin.dismiss();
    }

    @Override
    public void onNotePwOk() {
        // Runs the action stored by openNotePwFragment. The merge, copy-to-one and share actions
        // use the ids kept in mMargeIds.
        switch (mOpenNotePwMode) {
            case edit:
                if (mCurrOpenEditNote != null) {
                    NoteHelper.openEdit(getContext(), mCurrOpenEditNote);
                }
                break;
            case setEncry:
                // Decryption works on the selection as it is now, which can differ from the
                // selection when the dialog opened.
                List<Note> selectNoteList = getSelectNotes();
                if (selectNoteList.size() < 1) {
                    return;
                }
                new NoteHelper().dataAndAnnexEncryDecry(getContext(), selectNoteList, false, true);
                Toast.makeText(getContext(), getString(R.string.decrypt), Toast.LENGTH_SHORT).show();
                break;
            case merge:
                mergeOfDescry();
                break;
            case copyToOne:
                copyToOneOfDescry();
                break;
            case share:
                shareOfDescry();
        }
    }
}
