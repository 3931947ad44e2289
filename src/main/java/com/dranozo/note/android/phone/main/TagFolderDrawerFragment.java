/*
 * Shows a navigation drawer holding two collapsible trees in one RecyclerView: a tag section under
 * a title row and an admin row, followed by the folder tree. MyDataProvider flattens the tag tree
 * and the loaded folder tree into a row list. It expands only the nodes whose ids sit in a
 * comma-delimited string persisted through ConfigCenter. GetDataTask builds a fresh provider off
 * the UI thread and swaps it into mProvider, and tag, note and sync events trigger such reloads
 * through reBindData. Long-pressing a tag or folder starts a drag whose moves and covers are saved
 * as sort or reparent operations when the drag ends; a press released in place opens a rename,
 * add-child and delete popup instead.
 */
package com.dranozo.note.android.phone.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.Sync;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.tag.AddTagFragment;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.DragSortListener;
import com.dranozo.note.android.phone.utils.DragSortTouchCallback;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tagui.TagDeleteDialog;
import ui.folder.FolderAddFragment;
import compat.ColorUtil;

/**
 * Acts as its own DragSortListener, so the drag callbacks below decide both the visual feedback
 * and what gets saved; it also handles clicks on the popup menu entries.
 */
public class TagFolderDrawerFragment extends Fragment implements DragSortListener, TagSys.TagListener, NoteSys.NoteListener, View.OnClickListener, Sync.SyncListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every call through it is
     * null-checked for that reason.
     */
    private OnTagFolderDrawerListener mListener;

    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    /**
     * Replaced by the provider each finished GetDataTask built, so a reference kept across a
     * reload points at stale rows.
     */
    private MyDataProvider mProvider;

    /**
     * Converts the drag indent and elevation from dp, replacing the field defaults, and registers
     * for tag, note and sync events; onDetach removes these registrations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDragCoverLeftPadding = DisplayUtil.dip2px(getContext(), 20);
        mDragElevation = DisplayUtil.dip2px(getContext(), 4);

        mDragColor = SkinUtil.getColor("colorPrimaryDark");

        TagSys.addListener(this);
        NoteSys.addListener(this);
        Sync.addListener(this);
    }

    /**
     * Creates an empty provider, so the list shows nothing until bindDataIfNull starts the first
     * load; bindDataIfNull relies on this method having run, since it reads mProvider.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_folder_drawer_fragment, container, false);

        // Only the full-image skins get the skin background on the main layout; other skins keep
        // the layout's own background.
        switch (SkinUtil.getSkin()) {
            case FullImageLight1:
            case FullImageLight2:
            case FullImageLight3:
            case FullImageLight4:
            case FullImageLight5:
            case FullImageLight6:
            case FullImageLight7:
            case FullImageLight8:
            case FullImageLight9:
            case FullImageLight10:
            case FullImageLight11:
            case FullImageLight12:
            case FullImageLight13:
            case FullImageLight14:
            case FullImageLight15:
            case FullImageLight16:
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
                SkinUtil.setBackground(getContext(), view.findViewById(R.id.ly_main));
                break;
            default:
                break;
        }

        // set the adapter object to the Recyclerview
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mProvider = new MyDataProvider();

        mAdapter = new MyAdapter();


        mRecyclerView.setAdapter(mAdapter);


        // The touch callback reports back to this fragment's DragSortListener methods; drags are
        // started by hand from long clicks through mItemTouchHelper in startDrag.
        DragSortTouchCallback callback = new DragSortTouchCallback(getContext(), this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        return view;
    }


    /**
     * Throws a RuntimeException at once when the host does not implement
     * OnTagFolderDrawerListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTagFolderDrawerListener) {
            mListener = (OnTagFolderDrawerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTagFolderDrawerListener");
        }
    }

    /**
     * Nulling mAdapter makes a GetDataTask that finishes later skip swapping in its provider,
     * because onPostExecute checks mAdapter first.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        mAdapter = null;

        TagSys.removeListener(this);
        NoteSys.removeListener(this);
        Sync.removeListener(this);
    }

    /**
     * Entry for the first load: it starts a load only while no folder tree has been loaded.
     * reBindData refuses to load until a tree is present, so event-driven reloads depend on this
     * call having succeeded once.
     */
    public void bindDataIfNull() {
        if (mProvider.getRootTreeNote() == null) {
            bindData();
        }
    }

    /**
     * Every tag event reloads the whole list; the switch has no cases and always falls through to
     * reBindData.
     */
    @Override
    public void handleTagEvent(TagSys.TagEvent event) {
        switch (event.type) {
            default:
                break;
        }
        reBindData();
    }

    /**
     * Folder structure changes reload at once. Note-level changes reload after a three second
     * delay on a one-shot Timer thread; each such event starts its own Timer, so a burst of events
     * yields one reload per event. Other event types are ignored.
     */
    @Override
    public void handleNoteEvent(NoteSys.NoteEvent event) {
        switch (event.type) {
            case folderAdd:
            case folderToRecycle:
            case folderEdit:
            case folderSetParent:
            case restoreRecycle:
            case folderSort:
                reBindData();
                break;
            case merge:
            case noteAdd:
            case noteEdit:
            case noteSetParent:
            case setTag:
            case noteToRecycle:
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside run ends the Timer's thread after this single task;
                        // reBindData then moves the work back to the UI thread itself.
                        timer.cancel();
                        reBindData();
                    }
                }, 3000);
                break;
        }
    }

    /**
     * Only a successful sync that also saved data reloads; failures and other statuses leave the
     * list as it is.
     */
    @Override
    public void handleSyncEvent(Sync.SyncStatus status, boolean saveSucceed, String msg) {
        switch (status){
            case succeed:
                if(saveSucceed){
                    reBindData();
                }
                break;
        }
    }

    /**
     * Does nothing before the first load, leaving that to bindDataIfNull. Off the main thread, as
     * when called from the Timer in handleNoteEvent, the load is posted to the UI thread, because
     * AsyncTask.execute is meant to be called there.
     */
    private void reBindData() {
        if (mProvider.getRootTreeNote() == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData();
        } else {
            // Checked before posting because getActivity() is null after detach, and again inside
            // the Runnable because the activity can finish while the post waits.
            if (isFinishOrDestroyed()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishOrDestroyed()) {
                        return;
                    }

                    bindData();
                }
            });
        }
    }

    /**
     * Treats a detached fragment, a destroyed activity and a finishing activity alike as unable to
     * show results.
     */
    private boolean isFinishOrDestroyed() {
        if (getActivity() == null) {
            return true;
        }
        if (getActivity().isDestroyed()) {
            return true;
        }

        return getActivity().isFinishing();
    }


    /**
     * Implemented by the host activity: OnTagFolderSelected receives a tag or folder note-list
     * request, and toTagAdmin is called from the admin row.
     */
    public interface OnTagFolderDrawerListener {

        void OnTagFolderSelected(NoteListParam param);

        void toTagAdmin();
    }


    /**
     * Reads every row from mProvider at bind time, so it keeps working after GetDataTask swaps the
     * provider, provided notifyDataSetChanged follows the swap.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private final int mColorToolGray = SkinUtil.getColor("toolColorGray");
        /**
         * One indentation step per tree level in pixels; m50dp is the fixed width of the sum for
         * rows without children. These are read when the adapter is built, which needs the
         * fragment's context.
         */
        private final int mLevLeftDp = DisplayUtil.dip2px(getContext(), 20);
        private final int m50dp = DisplayUtil.dip2px(getContext(), 50);

        /**
         * Tags sit one step deeper than their TagSys level so they appear under the title row, and
         * the admin row shares that first step. Example: a top-level tag with TagSys level 0 gets
         * lev 1, so one mLevLeftDp of padding, while a folder takes its level directly from
         * NoteSys.getLevel against the loaded root.
         */
        private int getLevelPaddingLeft(TagFolderTreeItemData item) {
            int lev = 0;

            switch (item.getItemType()) {
                case Tag:
                    lev = TagSys.getLevel(item.getTag().getTagId()) + 1;
                    break;
                case Folder:
                    lev = NoteSys.getLevel(item.getFolder().getNoteId(), mProvider.getRootTreeNote());
                    break;
                case TagTitle:
                    lev = 0;
                    break;
                case TagAdmin:
                    lev = 1;
                    break;
            }

            return lev * mLevLeftDp;
        }

        /**
         * Title and admin rows use fixed string resources; an unmatched type yields an empty name.
         */
        private String getName(TagFolderTreeItemData item) {
            switch (item.getItemType()) {
                case Tag:
                    return item.getTag().getName();
                case Folder:
                    return item.getFolder().getTitle();
                case TagTitle:
                    return getContext().getString(R.string.tag);
                case TagAdmin:
                    return getContext().getString(R.string.tagAdmin);
            }

            return "";
        }

        @Override
        public int getItemCount() {
            return mProvider.getCount();
        }

        /**
         * Derives a long from the row's string id through its hashCode.
         */
        @Override
        public long getItemId(int position) {
            String id = mProvider.get(position).getItemId();
            return id.hashCode();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_folder_tree_item, parent, false);

            return new MyViewHolder(view);
        }

        /**
         * Listeners are set on every bind and look up the row with holder.getLayoutPosition() at
         * click time instead of using the position argument. Drags and collapses shift rows
         * through notifyItemMoved and notifyItemRangeRemoved without rebinding, so the argument
         * can be out of date.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final TagFolderTreeItemData itemData = mProvider.get(position);
            if (itemData == null) {
                return;
            }

            holder.mTxtName.setText(getName(itemData));

            holder.mFlyLevel.setPadding(getLevelPaddingLeft(itemData), 0, 0, 0);

            boolean hasChild = itemData.hasChild();
            // The expand arrow shows only for rows with children; the switch below then overrides
            // this for the title and admin rows.
            holder.mFlyExpland.setVisibility(hasChild ? View.VISIBLE : View.GONE);

            setSum(holder, itemData, hasChild);

            setFolderImg(holder, itemData);

            switch (itemData.getItemType()) {
                // The title row always shows its arrow, whatever hasChild reports, because it
                // opens and closes the whole tag section.
                case TagTitle:
                    holder.mFlyAdd.setVisibility(View.GONE);
                    holder.mFlyExpland.setVisibility(View.VISIBLE);
                    break;
                case TagAdmin:
                    holder.mFlyExpland.setVisibility(View.GONE);
                    holder.mFlyAdd.setVisibility(View.VISIBLE);
                    // The add button on the admin row creates a new tag through onItemAddClick.
                    holder.mFlyAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemAddClick();
                        }
                    });
                    break;
                default:
                    holder.mFlyAdd.setVisibility(View.GONE);
                    break;
            }

            holder.mLyMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(holder.getLayoutPosition());
                }
            });
            holder.mFlyLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemExplandClick(holder.getLayoutPosition());
                }
            });
            holder.mFlyExpland.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemExplandClick(holder.getLayoutPosition());
                }
            });

            // A long press on the row or on its indentation area starts a drag for tags and
            // folders; returning true stops a click from following.
            holder.mLyMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(holder);
                    return true;
                }
            });

            holder.mFlyLevel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(holder);
                    return true;
                }
            });

        }

        /**
         * Plain tags show their count from TagSys.countNotes, and folders show the count from
         * NoteSys.countChildren. Class tags, the title row and the admin row show no sum.
         */
        private void setSum(MyViewHolder holder, TagFolderTreeItemData itemData, boolean hasChild) {
            boolean doIt = true;

            switch (itemData.getItemType()) {
                case Tag:
                    Tag tag = itemData.getTag();
                    if (tag.getTagType() == Tag.TagType.Tag) {
                        holder.mTxtSum.setVisibility(View.VISIBLE);
                        holder.mTxtSum.setText(String.valueOf(TagSys.countNotes(tag.getTagId())));
                    } else {
                        holder.mTxtSum.setVisibility(View.GONE);
                        doIt = false;
                    }
                    break;
                case Folder:
                    holder.mTxtSum.setVisibility(View.VISIBLE);
                    holder.mTxtSum.setText(String.valueOf(NoteSys.countChildren(itemData.getItemId())));
                    break;
                default:
                    holder.mTxtSum.setVisibility(View.GONE);
                    doIt = false;
                    break;
            }

            if (!doIt) {
                return;
            }

            // Rows with children share the line with the arrow, so the sum wraps its text and
            // aligns right; childless rows give it a fixed 50dp slot with centred text.
            holder.mTxtSum.setGravity(hasChild ? android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL : android.view.Gravity.CENTER);
            ((LinearLayout.LayoutParams) holder.mTxtSum.getLayoutParams()).width = hasChild ? ViewGroup.LayoutParams.WRAP_CONTENT : m50dp;
        }

        /**
         * Public because startDrag calls it to refresh the arrow after collapsing a row. The arrow
         * follows isExpland(), and the icon and tint follow the row type, with tag classes getting
         * an open or closed folder outline.
         */
        public void setFolderImg(MyViewHolder holder, TagFolderTreeItemData itemData) {
            holder.mImgExplan.setImageResource(itemData.isExpland() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

            switch (itemData.getItemType()) {
                case Tag:
                    // Folder rows clear the color filter here, so a recycled holder does not keep a
                    // filter left by an earlier tag row.
                    holder.mImgFolder.setColorFilter(mColorToolGray);
                    if (itemData.getTag().getTagType() == Tag.TagType.Class) {
                        holder.mImgFolder.setImageResource(itemData.isExpland() ? R.drawable.ic_folder_line_open : R.drawable.ic_folder_line);
                    } else {
                        holder.mImgFolder.setImageResource(R.drawable.ic_tag);
                    }
                    break;
                case Folder:
                    holder.mImgFolder.clearColorFilter();
                    holder.mImgFolder.setImageResource(NoteHelper.getFolderImageResId(getContext(), itemData.getFolder().getIconNumber()));
                    break;
                case TagTitle:
                    holder.mImgFolder.setColorFilter(mColorToolGray);
                    holder.mImgFolder.setImageResource(R.drawable.ic_label);
                    break;
                case TagAdmin:
                    // The admin row is tinted with the accent color, unlike the gray tag and title
                    // rows.
                    holder.mImgFolder.setColorFilter(ColorUtil.getColor(getContext(), R.color.colorAccent));
                    holder.mImgFolder.setImageResource(R.drawable.ic_set);
                    break;
            }
        }

        /**
         * Holds the row views looked up once per inflated layout; mFlyExpland maps to the flyChild
         * view and mImgExplan to imgExp.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLyMain;
            public FrameLayout mFlyLevel;
            public TextView mTxtName;
            public TextView mTxtSum;
            public FrameLayout mFlyExpland;
            public FrameLayout mFlyAdd;
            public ImageView mImgFolder;
            public ImageView mImgExplan;

            public MyViewHolder(View v) {
                super(v);
                mLyMain = (LinearLayout) v.findViewById(R.id.lyMain);
                mFlyLevel = (FrameLayout) v.findViewById(R.id.flyLevel);
                mTxtName = (TextView) v.findViewById(R.id.txtName);
                mTxtSum = (TextView) v.findViewById(R.id.txtSum);
                mFlyExpland = (FrameLayout) v.findViewById(R.id.flyChild);
                mFlyAdd = (FrameLayout) v.findViewById(R.id.flyAdd);
                mImgFolder = (ImageView) v.findViewById(R.id.imgFolder);
                mImgExplan = (ImageView) v.findViewById(R.id.imgExp);
            }
        }

    }

    /**
     * Holds the flattened rows in display order: title row, then the visible tags and the admin
     * row when the tag section is open, then the visible folders. mExplandIds lists open node ids
     * between commas, shaped like ",TagTitle,12,", so a contains lookup for ",12," cannot match
     * inside a longer id such as 112.
     */
    public class MyDataProvider {

        private List<TagFolderTreeItemData> mData = new ArrayList<>();
        private Note mRootTreeNote;
        private String mExplandIds;


        /**
         * Each new provider rereads the stored expansion string, so the open or closed state saved
         * by toggleItem and collapse carries over into providers built by later reloads.
         */
        public MyDataProvider() {

            mExplandIds = new ConfigCenter().getTagFolderTreeStatus();
        }

        /**
         * Rebuilds mData from scratch on this provider only, from the trees it already has. It is
         * distinct from the fragment's bindData, which starts an asynchronous reload.
         */
        private void bindData() {
            mData.clear();

            TagFolderTreeItemData tagItemData = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.TagTitle);
            boolean isExpland = isExplandTagTitle();
            tagItemData.setExpland(isExpland);
            mData.add(tagItemData);

            // Tag rows and the admin row exist only while the title row is open; folders are
            // listed either way.
            if (isExpland) {
                bindTag(TagSys.getRoot());

                TagFolderTreeItemData tagAdmin = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.TagAdmin);
                mData.add(tagAdmin);
            }

            bindFolder(mRootTreeNote);
        }

        public Note getRootTreeNote() {
            return mRootTreeNote;
        }

        /**
         * Depth-first, so each folder row is followed directly by its visible descendants, which
         * is the contiguous run collapse later removes. A folder listed as open is recursed into
         * even without children, but its row is marked expanded only when it has some.
         */
        private void bindFolder(Note noteTree) {
            if (noteTree == null) {
                return;
            }
            List<Note> list = noteTree.getChilds();

            for (Note note : list) {
                boolean isExpland = mExplandIds.contains("," + note.getNoteId() + ",");

                TagFolderTreeItemData itemData = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.Folder);
                itemData.setFolder(note);
                itemData.setExpland(isExpland && itemData.hasChild());
                mData.add(itemData);

                if (isExpland) {
                    bindFolder(note);
                }
            }
        }

        /**
         * Same depth-first layout as bindFolder, starting from the children of the given tag.
         */
        private void bindTag(Tag tags) {
            if (tags == null) {
                return;
            }

            List<Tag> children = tags.getChilds();
            for (Tag tag : children) {
                boolean isExpland = mExplandIds.contains("," + tag.getTagId() + ",");

                TagFolderTreeItemData itemData = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.Tag);
                itemData.setTag(tag);
                itemData.setExpland(isExpland && itemData.hasChild());
                mData.add(itemData);

                if (isExpland) {
                    bindTag(tag);
                }
            }
        }

        /**
         * Runs on the AsyncTask's background thread, on a provider of its own that onPostExecute
         * puts in place of mProvider.
         */
        public void getTreeNoteAndBindData() {
            mRootTreeNote = new NoteSys().loadTree();

            bindData();
        }

        /**
         * Flips one node in the expansion string, rebuilds synchronously, then saves. Example:
         * from ",TagTitle,12,", closing 12 replaces ",12," with "," giving ",TagTitle,"; opening 7
         * then appends "7," giving ",TagTitle,7,". Appending relies on the string ending with a
         * comma.
         */
        public void toggleItem(TagFolderTreeItemData item) {

            if (item.isExpland()) {
                mExplandIds = mExplandIds.replace("," + item.getItemId() + ",", ",");
            } else {
                mExplandIds += item.getItemId() + ",";
            }

            bindData();

            new ConfigCenter().setTagFolderTreeStatus(mExplandIds);
        }

        private boolean isExplandTagTitle() {
            return mExplandIds.contains("," + TagFolderTreeItemData.ItemType.TagTitle.name() + ",");
        }

        /**
         * Saves a reorder for the row now at targetPosition by comparing it with a neighbour. True
         * means nothing to save or a saved sort; false means the neighbour has another type or the
         * sort call did not return 1, and onDragEnd then reloads. Position 0, the title row, and
         * out-of-range values count as nothing to save.
         */
        public boolean dragSort(int targetPosition) {
            if (targetPosition < 1 || targetPosition > getCount() - 1) {
                return true;
            }

            boolean result = false;
            TagFolderTreeItemData dragItem = get(targetPosition);

            if (dragItem.getItemType() == TagFolderTreeItemData.ItemType.Folder) {

                TagFolderTreeItemData compareData;
                boolean isUp;
                // The last row has no successor, so it compares with the row above and isUp
                // becomes true; otherwise the row below is used with isUp false. Example: with
                // rows title, A, B, admin, F2, F1 after dragging F1 to index 5, F1 is compared
                // with F2 at index 4 and isUp is true.
                if (targetPosition == getCount() - 1) {
                    compareData = get(targetPosition - 1);
                    isUp = true;
                } else {
                    compareData = get(targetPosition + 1);
                    isUp = false;
                }

                if (isNotSameType(dragItem, compareData)) {
                    return false;
                }

                NoteSys sys = new NoteSys();
                int ret = sys.sortFolder(dragItem.getFolder(), compareData.getFolder(), isUp);
                result = ret == 1;
            } else if (dragItem.getItemType() == TagFolderTreeItemData.ItemType.Tag) {
                TagFolderTreeItemData compareData;
                boolean isUp;
                // Tags prefer the row below, but the last tag of the section is followed by the
                // admin row, so it falls back to the row above. Example: a tag dropped at index 2
                // just above the admin row compares with the tag at index 1 and passes isUp true.
                if (targetPosition == getCount() - 1) {
                    compareData = get(targetPosition - 1);
                    isUp = true;
                } else if (get(targetPosition + 1).getItemType() == TagFolderTreeItemData.ItemType.Tag) {
                    compareData = get(targetPosition + 1);
                    isUp = false;
                } else {
                    compareData = get(targetPosition - 1);
                    isUp = true;
                }

                if (isNotSameType(dragItem, compareData)) {
                    return false;
                }

                TagSys sys = new TagSys();
                int ret = sys.sortTag(get(targetPosition).getTag(), compareData.getTag(), isUp);
                result = ret == 1;
            } else {
                result = true;
            }

            return result;
        }

        /**
         * Searches the whole subtree below noteTree depth-first for a note whose id equals
         * parentId; despite the parameter name, true means that id belongs to a descendant of
         * noteTree.
         */
        private boolean isChilder(String parentId, Note noteTree) {

            for (Note note : noteTree.getChilds()) {

                if (note.getNoteId().equals(parentId)) {
                    return true;
                }

                if (isChilder(parentId, note)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Saves a drop of one row onto another as a move under it. True covers the no-op cases of
         * a negative origin or equal positions as well as a successful move. False covers
         * mismatched types, a plain tag as target, any other row type and a refused move, and
         * makes onDragEnd reload and show a failure toast.
         */
        public boolean setParent(int orginPosition, int targetPosition) {
            if (orginPosition < 0 || orginPosition == targetPosition) {
                return true;
            }

            TagFolderTreeItemData orginData = get(orginPosition);
            TagFolderTreeItemData targetData = get(targetPosition);

            if (isNotSameType(orginData, targetData)) {
                return false;
            }

            if (targetData.getItemType() == TagFolderTreeItemData.ItemType.Folder) {

                List<Note> notes = new ArrayList<>();
                notes.add(orginData.getFolder());
                NoteSys sys = new NoteSys();

                boolean result = sys.moveToParent(notes, targetData.getFolder().getNoteId());

                // After a successful move into an encrypted folder, the moved folder is passed
                // through NoteHelper.dataAndAnnexEncryDecry; the return value still reflects only
                // the move.
                if (result) {
                    if (targetData.getFolder().isEncrypt()) {
                        NoteHelper helper = new NoteHelper();
                        helper.dataAndAnnexEncryDecry(getContext(), notes, true, false);
                    }
                }

                return result;

            } else if (targetData.getItemType() == TagFolderTreeItemData.ItemType.Tag) {
                Tag parent = targetData.getTag();
                // Only tag classes can hold children, so dropping onto a plain tag is refused.
                if (parent.getTagType() != Tag.TagType.Class) {
                    return false;
                }

                TagSys sys = new TagSys();
                return sys.moveToParent(orginData.getTag(), parent.getTagId());
            }

            return false;
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Returns null for out-of-range positions, including the -1 that getLayoutPosition() gives
         * for a holder that is not laid out.
         */
        public TagFolderTreeItemData get(int position) {
            if (mData == null || position < 0 || position >= mData.size()) {
                return null;
            }
            return mData.get(position);
        }

        /**
         * Exchanges two rows in place; onDragMove pairs it with notifyItemMoved for the same two
         * positions.
         */
        public void move(int from, int to) {
            Collections.swap(mData, from, to);
        }

        /**
         * Removes the contiguous run of descendant rows right after an expanded row and returns
         * how many were removed, or -1 if the row was not expanded. The scan stops at the first
         * row that is not a descendant, which works because bindFolder and bindTag place
         * descendants directly after their parent. The id is removed from the expansion string and
         * saved only when rows were removed; the row's own isExpland flag is left for the caller
         * to clear.
         */
        public int collapse(int position) {
            TagFolderTreeItemData parentData = get(position);

            if (!parentData.isExpland()) {
                return -1;
            }

            int count = getCount();
            List<TagFolderTreeItemData> toDel = new ArrayList<>();
            if (parentData.getItemType() == TagFolderTreeItemData.ItemType.Folder) {
                for (int i = position + 1; i < count; i++) {
                    TagFolderTreeItemData noteItem = get(i);
                    if (isChilder(noteItem.getFolder().getNoteId(), parentData.getFolder())) {
                        toDel.add(noteItem);
                    } else {
                        break;
                    }
                }
            } else if (parentData.getItemType() == TagFolderTreeItemData.ItemType.Tag) {
                // The type check comes first because the admin row follows the last tag and has no
                // tag to test.
                for (int i = position + 1; i < count; i++) {
                    TagFolderTreeItemData tagFolderItem = get(i);
                    if (tagFolderItem.getItemType() == TagFolderTreeItemData.ItemType.Tag
                            && TagSys.containsDescendant(tagFolderItem.getTag().getTagId(), parentData.getTag())) {
                        toDel.add(tagFolderItem);
                    } else {
                        break;
                    }
                }
            }

            if (toDel.size() > 0) {
                for (TagFolderTreeItemData item : toDel) {
                    mData.remove(item);
                }
                mExplandIds = mExplandIds.replace("," + parentData.getItemId() + ",", ",");

                new ConfigCenter().setTagFolderTreeStatus(mExplandIds);
            }

            return toDel.size();
        }

    }
    //region 特有属性
    private int mDragCoverLeftPadding = 100;
    /**
     * Runs the drags started from long clicks; its callback reports to the DragSortListener
     * methods below.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Replaced in onCreate by 4dp in pixels; the dragged row is lifted by this amount.
     */
    private int mDragElevation = 10;
    /**
     * The last drag action: Null before any, Move after a swap or a cancelled cover, Cover while
     * hovering a valid drop target. onDragEnd uses it to choose between saving a sort, saving a
     * reparent or opening the menu.
     */
    private DoType mLastDoType = DoType.Null;
    /**
     * Row being hovered for a reparent, or -1 when there is none.
     */
    private int mDragCoverTargetPosition = -1;
    /**
     * Row where the drag began; onDragEnd compares it with the final position to tell a press
     * released in place from a real move.
     */
    private int mDragStartPosition = -1;
    /**
     * Created on the first menu request and reused for later rows.
     */
    private PopupWindow mToolMenuWindow = null;
    /**
     * Row the popup menu acts on; set in openToolMenu and read by addChild, toEdit and toDel.
     */
    private TagFolderTreeItemData mCurrData = null;
    /**
     * Background of the row while it is dragged, taken from the skin's colorPrimaryDark.
     */
    private int mDragColor;
    //endregion

    //region 特有方法

    private void closeToolWindow() {
        if (mToolMenuWindow != null) {
            mToolMenuWindow.dismiss();
        }
    }

    /**
     * A click on a tag class or on the title row toggles it as the arrow does; plain tags and
     * folders open their note list; the admin row opens tag administration.
     */
    private void onItemClick(int position) {
        TagFolderTreeItemData curTagFolderData = mProvider.get(position);
        if (curTagFolderData == null) {
            return;
        }

        switch (curTagFolderData.getItemType()) {
            case Tag:
                if (curTagFolderData.getTag().getTagType() == Tag.TagType.Class) {   //点击标签分类打开子列表
                    onItemExplandClick(position);
                } else {
                    onSelected(new NoteListParam(NoteListParam.NoteListType.Tag, curTagFolderData.getItemId()));
                }
                break;
            case Folder:
                onSelected(new NoteListParam(NoteListParam.NoteListType.Folder, curTagFolderData.getItemId()));
                break;
            case TagTitle:
                onItemExplandClick(position);
                break;
            case TagAdmin:
                if (mListener != null) {
                    mListener.toTagAdmin();
                }
                break;
        }
    }

    /**
     * Arrow or indent click. Only tag classes, folders with children and the title row actually
     * toggle; plain tags and childless folders open their list instead. The toggle rebuilds all
     * rows synchronously, so the whole adapter is refreshed.
     */
    private void onItemExplandClick(int position) {
        TagFolderTreeItemData itemData = mProvider.get(position);
        if (itemData == null) {
            return;
        }

        switch (itemData.getItemType()) {
            case TagTitle:
                break;
            case TagAdmin:
                if (mListener != null) {
                    mListener.toTagAdmin();
                }
                return;
            case Tag:
                if (itemData.getTag().getTagType() == Tag.TagType.Tag) {     //点击标签打开笔记列表
                    onSelected(new NoteListParam(NoteListParam.NoteListType.Tag, itemData.getItemId()));
                    return;
                }
                break;
            case Folder:
                if (!itemData.hasChild()) {
                    onSelected(new NoteListParam(NoteListParam.NoteListType.Folder, itemData.getItemId()));
                    return;
                }
                break;
        }

        mProvider.toggleItem(itemData);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only tags and folders can be dragged; a long press on the title or admin row does nothing.
     */
    private void onItemLongClick(TagFolderDrawerFragment.MyAdapter.MyViewHolder holder) {
        TagFolderTreeItemData itemData = mProvider.get(holder.getLayoutPosition());
        if (itemData == null) {
            return;
        }

        switch (itemData.getItemType()) {
            case Tag:
            case Folder:
                startDrag(holder);
                break;
            case TagTitle:
                break;
            case TagAdmin:
                break;
        }
    }

    /**
     * Passes the same first argument, 0, that addChild uses, with "0" where addChild passes a
     * parent tag id.
     */
    private void onItemAddClick() {
        AddTagFragment.newInstance(0, "0")
                .show(getFragmentManager(), "tagAddEditFragment");
    }

    /**
     * For folders, stops when UserLimitDialogs.isCountLimitReached returns true before offering
     * FolderAddFragment; tag classes open AddTagFragment under the current tag without that check.
     */
    private void addChild() {
        closeToolWindow();

        if (mCurrData.getItemType() == TagFolderTreeItemData.ItemType.Folder) {
            String parentId = mCurrData.getFolder().getNoteId();
            if(UserLimitDialogs.isCountLimitReached(getActivity(), getFragmentManager())){
                return;
            }
            FolderAddFragment.newInstance(0, parentId)
                    .show(getFragmentManager(), "FolderAddFragment");
        } else {
            String parentTagId = mCurrData.getTag().getTagId();
            AddTagFragment.newInstance(0, parentTagId)
                    .show(getFragmentManager(), "tagAddEditFrag");
        }
    }

    /**
     * Passes 1 as the first argument to both dialogs, where addChild passes 0, together with the
     * row's own id.
     */
    private void toEdit() {
        closeToolWindow();

        if (mCurrData.getItemType() == TagFolderTreeItemData.ItemType.Folder) {
            FolderAddFragment.newInstance(1, mCurrData.getFolder().getNoteId())
                    .show(getFragmentManager(), "folderEditFragment");
        } else {
            AddTagFragment.newInstance(1, mCurrData.getTag().getTagId())
                    .show(getFragmentManager(), "tagEditFargme");
        }
    }

    /**
     * Folders go through NoteHelper.toRecycle; tags go through TagDeleteDialog's confirmation.
     */
    private void toDel() {
        closeToolWindow();

        if (mCurrData.getItemType() == TagFolderTreeItemData.ItemType.Folder) {
            NoteHelper helper = new NoteHelper();
            helper.toRecycle(getContext(), mCurrData.getFolder());
        } else {
            TagDeleteDialog dlg = new TagDeleteDialog();
            dlg.showDeleteConfirm(getContext(), mCurrData.getTag());
        }
    }

    /**
     * Treats a null on either side as a mismatch, so callers can pass get() results straight in.
     */
    private boolean isNotSameType(TagFolderTreeItemData one, TagFolderTreeItemData two) {
        if (one == null || two == null || one.getItemType() != two.getItemType()) {
            return true;
        }

        return false;
    }

    /**
     * Title and admin rows get no menu. The Move entry is always hidden, and add-child is shown
     * for folders and tag classes but not plain tags.
     */
    private void openToolMenu(View target, TagFolderTreeItemData currData) {
        if (currData.getItemType() == TagFolderTreeItemData.ItemType.TagAdmin || currData.getItemType() == TagFolderTreeItemData.ItemType.TagTitle) {
            return;
        }
        mCurrData = currData;

        if (mToolMenuWindow == null) {
            mToolMenuWindow = Tool.getPopupWindow(getActivity(), R.layout.tag_folder_menu);
            View inflate = mToolMenuWindow.getContentView();

            inflate.findViewById(R.id.txtRename).setOnClickListener(this);
            inflate.findViewById(R.id.txtMove).setVisibility(View.GONE);
            inflate.findViewById(R.id.txtDel).setOnClickListener(this);
            inflate.findViewById(R.id.txtAddChild).setOnClickListener(this);
        }

        View inflate = mToolMenuWindow.getContentView();

        if (currData.getItemType() == TagFolderTreeItemData.ItemType.Tag) {
            Tag tag = currData.getTag();

            inflate.findViewById(R.id.txtAddChild).setVisibility(tag.getTagType() == Tag.TagType.Tag ? View.GONE : View.VISIBLE);
        } else {
            inflate.findViewById(R.id.txtAddChild).setVisibility(View.VISIBLE);
        }

        // MeasureSpec value 0 is UNSPECIFIED, so this yields the menu's natural height before it
        // is shown.
        inflate.measure(0, 0);

        int menuHeight = inflate.getMeasuredHeight();
        int screenHeight = DisplayUtil.getScreenHeight(getContext());
        int[] location = new int[2];
        target.getLocationInWindow(location);


        // The menu drops from the row and is pulled up by the row height so it overlaps the row;
        // if it would pass the screen bottom, it is pulled up by its own height so it ends at the
        // row's lower edge. Example: a row at y 1800 with height 150 and a 400 high menu on a 2000
        // screen gives 2200 > 2000, so the offset is -400.
        mToolMenuWindow.showAsDropDown(target, target.getWidth() / 3, location[1] + menuHeight > screenHeight ? -menuHeight : -target.getHeight());
    }

    /**
     * Collapses an expanded row before dragging so its children do not stay at the old place, then
     * clears its expanded flag and arrow by hand because collapse leaves them. The cover target is
     * reset to -1 and the start position recorded for onDragEnd.
     */
    private void startDrag(TagFolderDrawerFragment.MyAdapter.MyViewHolder holder) {
        mDragCoverTargetPosition = -1;
        mDragStartPosition = holder.getLayoutPosition();

        if (mProvider.get(mDragStartPosition).isExpland()) {
            int nums = mProvider.collapse(mDragStartPosition);
            if (nums > 0) {
                mAdapter.notifyItemRangeRemoved(mDragStartPosition + 1, nums);

                TagFolderTreeItemData item = mProvider.get(mDragStartPosition);
                item.setExpland(false);
                mAdapter.setFolderImg(holder, item);
            }
        }

        // Colors and lifts the row to mark it as dragged; onDragEnd restores the list item
        // background and zero elevation.
        holder.itemView.setBackgroundColor(mDragColor);
        holder.itemView.setElevation(mDragElevation);
        holder.itemView.setTranslationZ(mDragElevation);

        mItemTouchHelper.startDrag(holder);
    }

    private void onSelected(NoteListParam param) {
        if (mListener != null) {
            mListener.OnTagFolderSelected(param);
        }
    }
    //endregion


    //以下为实现

    @Override
    public void onSwiping(RecyclerView.ViewHolder viewHolder, float dX, boolean isCurrentlyActive) {
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * A swap clears any cover indent and background, swaps the two rows in the data and the
     * adapter, and marks the action as a move.
     */
    @Override
    public void onDragMove(RecyclerView.ViewHolder orginHolder, RecyclerView.ViewHolder targetHolder) {
        orginHolder.itemView.setBackgroundColor(mDragColor);
        orginHolder.itemView.setPadding(0, 0, 0, 0);

        mProvider.move(orginHolder.getLayoutPosition(), targetHolder.getLayoutPosition());
        mAdapter.notifyItemMoved(orginHolder.getLayoutPosition(), targetHolder.getLayoutPosition());

        mLastDoType = DoType.Move;
    }

    /**
     * Records the hovered row. A folder or tag class as target indents the dragged row, makes its
     * background translucent and sets Cover; any other target only resets the look and leaves
     * mLastDoType as it was.
     */
    @Override
    public void onDragCover(RecyclerView.ViewHolder orginHolder, RecyclerView.ViewHolder targetHolder) {
        mDragCoverTargetPosition = targetHolder.getLayoutPosition();

        TagFolderTreeItemData targetData = mProvider.get(mDragCoverTargetPosition);
        if (targetData == null) {
            return;
        }

        boolean canDrop = targetData.isTagClassOrFolder();

        if (canDrop) {
            orginHolder.itemView.setPadding(mDragCoverLeftPadding, 0, 0, 0);
            orginHolder.itemView.getBackground().setAlpha(200);

            mLastDoType = DoType.Cover;
        } else {
            orginHolder.itemView.setBackgroundColor(mDragColor);
            orginHolder.itemView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Restores the row's look, then decides what the gesture meant. With no cover and the row back
     * at its start position, it was a press in place, so the menu opens and nothing is saved.
     * Otherwise a move is saved through dragSort and a cover through setParent, and a refused save
     * reloads the list from storage to undo the on-screen change.
     */
    @Override
    public void onDragEnd(RecyclerView.ViewHolder orginHolder) {
        orginHolder.itemView.setBackgroundColor(mDragColor);
        orginHolder.itemView.setBackground(getContext().getDrawable(R.drawable.list_item_background));
        orginHolder.itemView.setElevation(0);
        orginHolder.itemView.setTranslationZ(0);
        orginHolder.itemView.setPadding(0, 0, 0, 0);

        int origPos = orginHolder.getLayoutPosition();

        if (mLastDoType == DoType.Cover || origPos != mDragStartPosition) {

        } else {
            TagFolderTreeItemData orig = mProvider.get(origPos);
            openToolMenu(orginHolder.itemView, orig);

            mDragStartPosition = -1;

            mDragCoverTargetPosition = -1;
            return;
        }

        switch (mLastDoType) {
            case Move:
                if (mDragStartPosition != origPos) {
                    if (!mProvider.dragSort(origPos)) {
                        // The fragment's asynchronous bindData puts the rows back in their stored
                        // order.
                        bindData();
                    }
                }
                break;
            case Cover:
                if (origPos != mDragCoverTargetPosition) {
                    if (!mProvider.setParent(origPos, mDragCoverTargetPosition)) {
                        bindData();
                        Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }


        // Reset after each saved or refused gesture so the next drag starts with no target and no
        // action.
        mDragStartPosition = -1;
        mDragCoverTargetPosition = -1;
        mLastDoType = DoType.Null;
    }


    /**
     * Called when the dragged row leaves a drop target: the look returns to plain dragging and the
     * gesture counts as a move again.
     */
    @Override
    public void onCancelCover(RecyclerView.ViewHolder orginHolder) {
        orginHolder.itemView.setBackgroundColor(mDragColor);
        orginHolder.itemView.setPadding(0, 0, 0, 0);
        mLastDoType = DoType.Move;
        mDragCoverTargetPosition = -1;
    }

    /**
     * Swaps are allowed only between two rows of the same type and only for tags or folders, which
     * keeps rows inside their own section and leaves the title and admin rows in place.
     */
    @Override
    public boolean canDropMove(RecyclerView.ViewHolder dragable, RecyclerView.ViewHolder target) {
        TagFolderTreeItemData origItem = mProvider.get(dragable.getLayoutPosition());
        TagFolderTreeItemData targetItem = mProvider.get(target.getLayoutPosition());

        if (isNotSameType(origItem, targetItem)) {
            return false;
        }

        return targetItem.getItemType() == TagFolderTreeItemData.ItemType.Folder
                || targetItem.getItemType() == TagFolderTreeItemData.ItemType.Tag;
    }

    /**
     * A cover needs matching types and a target that is a folder or a tag class.
     */
    @Override
    public boolean canDropCover(RecyclerView.ViewHolder orig, RecyclerView.ViewHolder target) {
        TagFolderTreeItemData origItem = mProvider.get(orig.getLayoutPosition());
        TagFolderTreeItemData targetItem = mProvider.get(target.getLayoutPosition());

        if (isNotSameType(origItem, targetItem)) {
            return false;
        }

        return targetItem.isTagClassOrFolder();
    }

    /**
     * Handles the popup entries wired in openToolMenu; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRename:
                toEdit();
                break;
            case R.id.txtAddChild:
                addChild();
                break;
            case R.id.txtDel:
                toDel();
                break;
        }
    }



    /**
     * The provider is created with the task, so the expansion string is read on the thread that
     * constructs it. doInBackground then loads the folder tree and flattens the rows into that
     * provider only, off the UI thread, leaving the shown provider untouched until onPostExecute.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        private final MyDataProvider loaded = new MyDataProvider();

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... params) {

            try {
                // A failure is reported by returning the exception's message, which onPostExecute
                // shows in a toast.
                loaded.getTreeNoteAndBindData();
            } catch (Exception ex) {
                return ex.getMessage();
            }


            return "ok";
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }


        @Override
        public void onPostExecute(String msg) {
            // A null exception message is not equal to "ok", so it takes the error branch.
            if ("ok".equals(msg)) {
                // A detached fragment has a null mAdapter, and the loaded provider is then
                // dropped.
                if (mAdapter != null) {
                    mProvider = loaded;
                    mAdapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(getContext(), getString(R.string.error) + ":" + msg, Toast.LENGTH_LONG).show();
            }
        }


        @Override
        public void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        // Each call starts a separate task and the key is ignored; when several tasks overlap,
        // whichever finishes last leaves its provider in mProvider.
        String key = "";
        new GetDataTask().execute(key);
    }
}
