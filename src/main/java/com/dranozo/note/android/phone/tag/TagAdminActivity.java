/*
 * Shows the tag tree as a flat, indented RecyclerView list in which folder tags (type Class)
 * expand to reveal their children, and lets the user add, rename, delete, move and drag-reorder
 * tags. TagListModel flattens TagSys's tree into TagItem rows, guided by a comma-delimited string
 * of expanded ids that is read from ConfigCenter when the model is built and written back in
 * onDestroy; a TagItem's selected flag marks an expanded folder. TagFolderAdapter binds rows and
 * routes taps to the popup menu, the expand toggle or a long-press drag. The drag callbacks track
 * dragType, coverPosition and movePosition, and onDragEnd persists the drop through TagSys,
 * reloading the list when saving fails. Any TagSys event triggers a full rebind.
 */
package com.dranozo.note.android.phone.tag;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.DragSortListener;
import com.dranozo.note.android.phone.utils.DragSortTouchCallback;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tagui.TagDeleteDialog;
import tagui.TagItem;

public class TagAdminActivity extends SwipeBackActivity implements View.OnClickListener, DragSortListener, TagSys.TagListener, TagClassFragment.OnTagSelectedListener {
    public TagFolderAdapter adapter;
    public View emptyView;
    public ItemTouchHelper itemTouchHelper;
    public TagListModel tagList;
    public RecyclerView recyclerView;
    /**
     * Replaced in onCreate by 20dp in pixels; the left padding applied to a dragged row while it
     * hovers over a folder.
     */
    public int dragIndent = 100;
    /**
     * Replaced in onCreate by 4dp in pixels; used as both elevation and translationZ while a row
     * is being dragged.
     */
    public int dragElevation = 10;
    public int normalColor;
    /**
     * Null when no drag is running, Move after a swap or a cancelled cover, Cover while hovering a
     * folder; onDragEnd picks the save path from it.
     */
    public DoType dragType = DoType.Null;
    /**
     * Row index of the folder under the dragged row during a cover, -1 otherwise.
     */
    public int coverPosition = -1;
    /**
     * Row index at which the current drag started, -1 when idle; lets onDragEnd skip saving a row
     * dropped where it began.
     */
    public int movePosition = -1;
    /**
     * Tag the popup menu actions apply to; it is set by showItemMenu and kept across recreation by
     * its id.
     */
    public Tag selectedTag = null;
    /**
     * Built lazily on first use and then reused, so its click listeners are attached only once.
     */
    public PopupWindow menuPopup = null;

    /**
     * Rows in display order: a depth-first walk of the tag tree that descends only into expanded
     * folders.
     */
    public class TagListModel {
        // Comma separated ids of the expanded folders, e.g. ",id1,id2,"
        public String expandedIds = ",";
        public List<TagItem> items = new LinkedList();

        public TagListModel() {
            this.expandedIds = new ConfigCenter().getTagTreeStatus();
        }

        /**
         * Rebuilds every row from the root, so selected flags come only from expandedIds and any
         * flag set directly on an old TagItem is lost.
         */
        public void reload() {
            this.items.clear();
            loadChildren(TagSys.getRoot());
        }

        /**
         * Pre-order recursion places an expanded folder's visible descendants directly after it.
         * Example: root children A (expanded, children A1 and A2) and B give [A, A1, A2, B].
         */
        public final void loadChildren(Tag category) {
            if (category != null) {
                for (Tag tag : category.getChilds()) {
                    // Wrapping the id in commas keeps id 1 from matching inside ",11,".
                    boolean isExpanded = this.expandedIds.contains("," + tag.getTagId() + ",");
                    TagItem item = new TagItem(tag);
                    // A folder listed as expanded but with no children is shown collapsed; the
                    // recursion below adds nothing for it.
                    item.setSelected(isExpanded && tag.getChilds().size() > 0);
                    this.items.add(item);
                    if (isExpanded) {
                        loadChildren(tag);
                    }
                }
            }
        }

        /**
         * Collapses the row at pos in place without a reload and returns how many rows were
         * removed, or -1 when the row is not expanded. Its descendants form one contiguous block
         * after it, so the scan stops at the first row that is not a descendant. Example: [A, A1,
         * A2, B] with pos 0 removes A1 and A2 and returns 2. The row's own selected flag is left
         * set for the caller to clear.
         */
        public int removeChildren(int pos) {
            TagItem item = getItem(pos);
            if (!item.isSelected()) {
                return -1;
            }
            Tag parentTag = TagSys.findTag(item.getTag().getTagId());
            int count = getCount();
            List<TagItem> list = new ArrayList<>();
            for (int i = pos + 1; i < count; i++) {
                TagItem t = getItem(i);
                if (TagSys.containsDescendant(t.getTag().getTagId(), parentTag)) {
                    list.add(t);
                } else {
                    break;
                }
            }
            if (list.size() > 0) {
                for (TagItem r : list) {
                    this.items.remove(r);
                }
                // Only the collapsed folder's id is dropped; ids of expanded folders nested inside
                // stay, so they reopen expanded when this folder is expanded again.
                this.expandedIds = this.expandedIds.replace("," + item.getTag().getTagId() + ",", ",");
            }
            return list.size();
        }

        /**
         * Persists a cover-drop: succeeds only when the row at folderPosition is a folder and
         * TagSys.moveToParent accepts the move.
         */
        public boolean moveIntoFolder(int itemPosition, int folderPosition) {
            Tag folder = getItem(folderPosition).getTag();
            Tag item = getItem(itemPosition).getTag();
            if (folder == null || item == null) {
                return false;
            }
            if (folder.getTagType() != Tag.TagType.Class) {
                return false;
            }
            return new TagSys().moveToParent(item, folder.getTagId());
        }

        /**
         * Persists a reorder by placing the tag at targetPosition relative to a neighbour: before
         * the row below it, or, for the last row, after the row above. Example: with 5 rows,
         * target 4 is placed after row 3; target 2 is placed before row 3. Succeeds only when
         * sortTag returns 1.
         */
        public boolean moveToSibling(int targetPosition) {
            boolean result = false;
            if (targetPosition < 0 || targetPosition >= getCount()) {
                return false;
            }
            Tag targetTag;
            boolean isAfter = false;
            if (targetPosition == getCount() - 1) {
                targetTag = getItem(targetPosition - 1).getTag();
                isAfter = true;
            } else {
                targetTag = getItem(targetPosition + 1).getTag();
            }
            if (new TagSys().sortTag(getItem(targetPosition).getTag(), targetTag, isAfter) == 1) {
                result = true;
            }
            return result;
        }

        /**
         * Changes only the in-memory order during a drag; nothing is saved until onDragEnd.
         */
        public void swapItems(int fromPos, int toPos) {
            Collections.swap(this.items, fromPos, toPos);
        }

        /**
         * Flips the folder's membership in expandedIds and rebuilds the rows; the caller must
         * notify the adapter. Appending relies on the string ending with a comma so the ",id,"
         * delimiting holds.
         */
        public void toggleExpanded(TagItem tag) {
            if (tag.isSelected()) {
                this.expandedIds = this.expandedIds.replace("," + tag.getTag().getTagId() + ",", ",");
            } else {
                this.expandedIds += tag.getTag().getTagId() + ",";
            }
            reload();
        }

        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        public TagItem getItem(int pos) {
            if (this.items == null || pos < 0 || pos >= this.items.size()) {
                return null;
            }
            return this.items.get(pos);
        }

        /**
         * Built from the visible selected rows rather than from expandedIds, so an expanded folder
         * hidden inside a collapsed parent is not included in what onDestroy saves.
         */
        public String getExpandedIds() {
            StringBuilder ids = new StringBuilder(",");
            for (TagItem i : this.items) {
                if (i.isSelected()) {
                    ids.append(i.getTag().getTagId() + ",");
                }
            }
            return ids.toString();
        }

        public boolean hasItems() {
            return this.items != null && this.items.size() > 0;
        }
    }

    /**
     * Reads its rows from the activity's tagList on every call, so the model must be reloaded or
     * edited before notifying.
     */
    public class TagFolderAdapter extends RecyclerView.Adapter<TagFolderAdapter.FolderViewHolder> {
        public int indentPx;
        /**
         * Shared by all rows: the raw screen coordinates of the last touch-down, or the level
         * area's window position, used to place the popup menu.
         */
        public float[] touchPos;

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout childLayout;
            public ImageView expandIcon;
            public ImageView folderIcon;
            public FrameLayout levelLayout;
            public LinearLayout mainLayout;
            public TextView nameText;

            public FolderViewHolder(View itemView) {
                super(itemView);
                this.mainLayout = (LinearLayout) itemView.findViewById(R.id.lyMain);
                this.levelLayout = (FrameLayout) itemView.findViewById(R.id.flyLevel);
                this.nameText = (TextView) itemView.findViewById(R.id.txtName);
                this.childLayout = (FrameLayout) itemView.findViewById(R.id.flyChild);
                this.folderIcon = (ImageView) itemView.findViewById(R.id.imgFolder);
                this.expandIcon = (ImageView) itemView.findViewById(R.id.imgExp);
            }
        }

        public TagFolderAdapter(Context context) {
            this.touchPos = new float[2];
            // Indent per tree level, 20dp converted to pixels.
            this.indentPx = DisplayUtil.dip2px(context, 20.0f);
        }

        public final void updateFolderIcons(FolderViewHolder holder, TagItem item) {
            holder.folderIcon.setImageResource(item.isSelected() ? R.drawable.ic_folder_tag_open : R.drawable.ic_folder_tag);
            holder.expandIcon.setImageResource(item.isSelected() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        }

        @Override
        public int getItemCount() {
            return TagAdminActivity.this.tagList == null ? 0 : TagAdminActivity.this.tagList.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the hash of the tag id string.
            return TagAdminActivity.this.tagList.getItem(position).getTag().getTagId().hashCode();
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final FolderViewHolder holder, int position) {
            TagItem item = TagAdminActivity.this.tagList.getItem(position);
            Tag f = item.getTag();
            holder.nameText.setText(f.getName());
            String tagId = f.getTagId();
            // Example: a tag at level 2 gets 2 × indentPx, i.e. 40dp of left padding.
            holder.levelLayout.setPadding(TagSys.getLevel(tagId) * this.indentPx, 0, 0, 0);
            // Plain tags hide the expand area and show the tag icon; folders show it only when
            // TagSys reports children.
            if (f.getTagType() == Tag.TagType.Tag) {
                holder.childLayout.setVisibility(View.GONE);
                holder.folderIcon.setImageResource(R.drawable.ic_tag);
            } else {
                holder.childLayout.setVisibility(TagSys.hasChildren(tagId) ? View.VISIBLE : View.GONE);
                updateFolderIcons(holder, item);
            }
            holder.mainLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The listener returns false so that the click and long-click listeners
                    // still fire.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        TagFolderAdapter.this.touchPos[0] = event.getRawX();
                        TagFolderAdapter.this.touchPos[1] = event.getRawY();
                    }
                    return false;
                }
            });
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the row body opens the menu at the last touch-down point recorded
                    // above.
                    TagAdminActivity.this.showItemMenu(holder, TagFolderAdapter.this.touchPos);
                }
            });
            holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The level area anchors the popup at the view's own window position instead
                    // of the touch point, overwriting the shared touchPos.
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    TagFolderAdapter.this.touchPos[0] = location[0];
                    TagFolderAdapter.this.touchPos[1] = location[1];
                    TagAdminActivity.this.onLevelClick(holder, TagFolderAdapter.this.touchPos);
                }
            });
            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses whatever touchPos currently holds to place the menu for a childless
                    // folder.
                    TagAdminActivity.this.onExpandToggle(holder, TagFolderAdapter.this.touchPos);
                }
            });
            // A long press on any of the three areas starts a drag of the whole row.
            holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TagAdminActivity.this.startItemDrag(holder);
                    return true;
                }
            });
            holder.childLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TagAdminActivity.this.startItemDrag(holder);
                    return true;
                }
            });
            holder.levelLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TagAdminActivity.this.startItemDrag(holder);
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_admin_activity);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));
        // The field defaults are replaced here with density-aware pixel values.
        this.dragIndent = DisplayUtil.dip2px(this, 20.0f);
        this.dragElevation = DisplayUtil.dip2px(this, 4.0f);
        this.normalColor = SkinUtil.getColor("colorPrimaryDark");
        findViewById(R.id.imgAdd).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        this.emptyView = findViewById(R.id.lyNull);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.tagList = new TagListModel();
        this.adapter = new TagFolderAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
        DragSortTouchCallback callback = new DragSortTouchCallback(this, this);
        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
        // Registered for TagSys events until onDestroy; each event rebuilds the list.
        TagSys.addListener(this);
        // Must follow the adapter's creation, because bindData notifies it and toggles the empty
        // view.
        bindData();
        // Restores selectedTag by id and reattaches this activity to a move dialog restored by the
        // fragment manager, so its selection still reaches onTagSelected.
        if (savedInstanceState != null) {
            String selectedId = savedInstanceState.getString("selectedTagId");
            if (selectedId != null) {
                this.selectedTag = TagSys.findTag(selectedId);
            }
            Fragment frag = getSupportFragmentManager().findFragmentByTag("KEY_tagClassFragment");
            if (frag != null) {
                ((TagClassFragment) frag).setOnSelectedListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.selectedTag != null) {
            outState.putString("selectedTagId", this.selectedTag.getTagId());
        }
    }

    /**
     * Opens the add dialog with the selected folder as parent; the menu item leading here is shown
     * only for folders.
     */
    public final void addChildTag() {
        dismissMenu();
        if (this.selectedTag != null) {
            showTagEditor(this.selectedTag.getTagId());
        }
    }

    /**
     * Called with parent id "0" from the header add button and with a folder's id from
     * addChildTag; renameSelectedTag uses mode 1 with the tag's own id instead.
     */
    public final void showTagEditor(String pid) {
        AddTagFragment.newInstance(0, pid).show(getSupportFragmentManager(), "tagAddEditFrag");
    }

    /**
     * Shows the menu for selectedTag at a position DisplayUtil derives from touchPos; the
     * add-child item is shown only for folders.
     */
    public final void showFolderMenu(View parent, float[] touchPos) {
        if (this.selectedTag != null) {
            if (this.menuPopup == null) {
                this.menuPopup = Tool.getPopupWindow(this, R.layout.tag_folder_menu);
                View rootView = this.menuPopup.getContentView();
                rootView.findViewById(R.id.txtRename).setOnClickListener(this);
                rootView.findViewById(R.id.txtMove).setOnClickListener(this);
                rootView.findViewById(R.id.txtDel).setOnClickListener(this);
                rootView.findViewById(R.id.txtAddChild).setOnClickListener(this);
            }
            boolean isFolder = this.selectedTag.getTagType() == Tag.TagType.Class;
            this.menuPopup.getContentView().findViewById(R.id.txtAddChild).setVisibility(isFolder ? View.VISIBLE : View.GONE);
            int[] menuPosition = DisplayUtil.calculatePopWindowPos(this, this.menuPopup.getContentView(), touchPos);
            this.menuPopup.showAtLocation(parent, Gravity.START | Gravity.TOP, menuPosition[0], menuPosition[1]);
        }
    }

    /**
     * Reached only from the popup, which is only shown while selectedTag is non-null.
     */
    public final void renameSelectedTag() {
        dismissMenu();
        AddTagFragment.newInstance(1, this.selectedTag.getTagId()).show(getSupportFragmentManager(), "tagEditFargme");
    }

    public final void deleteSelectedTag() {
        dismissMenu();
        new TagDeleteDialog().showDeleteConfirm(this, this.selectedTag);
    }

    /**
     * Opens the folder chooser; the chosen target comes back through onTagSelected.
     */
    public final void moveSelectedTag() {
        dismissMenu();
        TagClassFragment.newInstance(this, this.selectedTag.getTagId()).show(getSupportFragmentManager(), "KEY_tagClassFragment");
    }

    public final void dismissMenu() {
        if (this.menuPopup != null) {
            this.menuPopup.dismiss();
        }
    }

    public final void refresh() {
        bindData();
    }

    /**
     * Full reload and notify; swaps between the list and the empty view depending on whether any
     * rows exist.
     */
    public void bindData() {
        this.tagList.reload();
        this.adapter.notifyDataSetChanged();
        this.recyclerView.setVisibility(this.tagList.hasItems() ? View.VISIBLE : View.GONE);
        this.emptyView.setVisibility(this.tagList.hasItems() ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles both the header buttons and the popup items, since all of them register this
     * activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAdd:
                showTagEditor("0");
                return;
            case R.id.imgBack:
                finish();
                return;
            case R.id.txtAddChild:
                addChildTag();
                return;
            case R.id.txtDel:
                deleteSelectedTag();
                return;
            case R.id.txtMove:
                moveSelectedTag();
                return;
            case R.id.txtRename:
                renameSelectedTag();
                return;
            default:
                return;
        }
    }

    /**
     * Records the hovered row; over a folder the dragged view is indented and made translucent and
     * dragType becomes Cover, otherwise its look is reset and dragType is left unchanged.
     */
    @Override
    public void onDragCover(RecyclerView.ViewHolder categoryFolder, RecyclerView.ViewHolder targetItem) {
        this.coverPosition = targetItem.getLayoutPosition();
        Tag tag = this.tagList.getItem(this.coverPosition).getTag();
        if (tag != null) {
            if (tag.getTagType() == Tag.TagType.Class) {
                categoryFolder.itemView.setPadding(this.dragIndent, 0, 0, 0);
                categoryFolder.itemView.getBackground().setAlpha(200);
                this.dragType = DoType.Cover;
                return;
            }
            categoryFolder.itemView.setBackgroundColor(this.normalColor);
            categoryFolder.itemView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Leaving a folder turns the pending drop back into a reorder.
     */
    @Override
    public void onCancelCover(RecyclerView.ViewHolder categoryFolder) {
        categoryFolder.itemView.setBackgroundColor(this.normalColor);
        categoryFolder.itemView.setPadding(0, 0, 0, 0);
        this.coverPosition = -1;
        this.dragType = DoType.Move;
    }

    /**
     * Swaps the rows in the model and the adapter together so positions stay in step during the
     * drag.
     */
    @Override
    public void onDragMove(RecyclerView.ViewHolder item, RecyclerView.ViewHolder targetItem) {
        item.itemView.setBackgroundColor(this.normalColor);
        item.itemView.setPadding(0, 0, 0, 0);
        this.tagList.swapItems(item.getAdapterPosition(), targetItem.getAdapterPosition());
        this.adapter.notifyItemMoved(item.getAdapterPosition(), targetItem.getAdapterPosition());
        this.dragType = DoType.Move;
    }

    /**
     * Restores the row's resting look, then saves according to dragType using the row's final
     * position. Example: a row dragged from row 1 to row 3 with dragType Move calls
     * moveToSibling(3), which places it before row 4.
     */
    @Override
    public void onDragEnd(RecyclerView.ViewHolder item) {
        item.itemView.setBackgroundColor(this.normalColor);
        item.itemView.setBackground(getDrawable(R.drawable.list_item_background));
        item.itemView.setElevation(0.0f);
        item.itemView.setTranslationZ(0.0f);
        item.itemView.setPadding(0, 0, 0, 0);
        int targetPos = item.getLayoutPosition();
        // Persist the drop; on failure reload the list to undo the visual change
        switch (this.dragType) {
            case Move:
                // A Move dropped back on its start row is not saved; a failed save reloads the
                // list to undo the visual reorder.
                if (this.movePosition != targetPos && !this.tagList.moveToSibling(targetPos)) {
                    bindData();
                }
                break;
            case Cover:
                // A failed move into the folder shows a toast and reloads the list to undo the
                // visual change.
                if (this.coverPosition != targetPos && !this.tagList.moveIntoFolder(targetPos, this.coverPosition)) {
                    Toast.makeText(this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    bindData();
                }
                break;
            default:
                break;
        }
        // Clears drag state so the next drag starts from idle.
        this.movePosition = -1;
        this.coverPosition = -1;
        this.dragType = DoType.Null;
    }

    /**
     * Covers are allowed only onto collapsed folders, so a tag cannot be dropped onto a folder
     * whose children are shown below it.
     */
    @Override
    public boolean canDropCover(RecyclerView.ViewHolder currentItem, RecyclerView.ViewHolder targetItem) {
        TagItem tagItem = this.tagList.getItem(targetItem.getLayoutPosition());
        return tagItem != null && tagItem.getTag().getTagType() == Tag.TagType.Class && !tagItem.isSelected();
    }

    @Override
    public boolean canDropMove(RecyclerView.ViewHolder currentItem, RecyclerView.ViewHolder targetItem) {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder item, int direction) {
    }

    @Override
    public void onSwiping(RecyclerView.ViewHolder item, float dX, boolean isCurrentlyActive) {
    }

    /**
     * Saves the expanded state from the visible rows, then unregisters before nulling tagList so a
     * late TagSys event cannot reach bindData.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        new ConfigCenter().setTagTreeStatus(this.tagList.getExpandedIds());
        TagSys.removeListener(this);
        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(null);
            this.recyclerView = null;
        }
        this.tagList = null;
        this.adapter = null;
    }

    /**
     * Starts a drag from the held row. An expanded folder is collapsed first so its subtree does
     * not stay behind; example: a folder at row 2 with 3 visible descendants removes rows 3 to 5
     * via notifyItemRangeRemoved(3, 3). The row is then raised, the device vibrates for 20 ms and
     * ItemTouchHelper takes over.
     */
    public void startItemDrag(TagFolderAdapter.FolderViewHolder holder) {
        this.coverPosition = -1;
        this.movePosition = holder.getLayoutPosition();
        // Collapse an expanded folder before dragging it
        if (this.tagList.getItem(this.movePosition).isSelected()) {
            int rc = this.tagList.removeChildren(this.movePosition);
            if (rc > 0) {
                this.adapter.notifyItemRangeRemoved(this.movePosition + 1, rc);
                TagItem tagItem = this.tagList.getItem(this.movePosition);
                // removeChildren leaves the folder's selected flag set, so it is cleared here
                // before the icons are refreshed.
                tagItem.setSelected(false);
                this.adapter.updateFolderIcons(holder, tagItem);
            }
        }
        holder.itemView.setBackgroundColor(this.normalColor);
        holder.itemView.setElevation(this.dragElevation);
        holder.itemView.setTranslationZ(this.dragElevation);
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
        this.itemTouchHelper.startDrag(holder);
    }

    /**
     * Sets selectedTag before the menu opens, since every menu action reads it.
     */
    public void showItemMenu(RecyclerView.ViewHolder holder, float[] touchPos) {
        TagItem folderItem = this.tagList.getItem(holder.getLayoutPosition());
        this.selectedTag = folderItem.getTag();
        showFolderMenu(holder.itemView, touchPos);
    }

    /**
     * A level-area tap expands or collapses a tag that has children; any other tag opens the menu.
     */
    public void onLevelClick(RecyclerView.ViewHolder holder, float[] touchPos) {
        TagItem item = this.tagList.getItem(holder.getLayoutPosition());
        if (TagSys.hasChildren(item.getTag().getTagId())) {
            this.tagList.toggleExpanded(item);
            this.adapter.notifyDataSetChanged();
            return;
        }
        if (touchPos != null) {
            showItemMenu(holder, touchPos);
        }
    }

    /**
     * Acts only on folders: one with children toggles, a childless one opens the menu.
     */
    public void onExpandToggle(RecyclerView.ViewHolder holder, float[] touchPos) {
        TagItem tagItem = this.tagList.getItem(holder.getLayoutPosition());
        if (tagItem.getTag().getTagType() == Tag.TagType.Class) {
            if (TagSys.hasChildren(tagItem.getTag().getTagId())) {
                this.tagList.toggleExpanded(tagItem);
                this.adapter.notifyDataSetChanged();
            } else if (touchPos != null) {
                showItemMenu(holder, touchPos);
            }
        }
    }

    /**
     * Moves selectedTag under the chosen folder and reports success or failure in a toast.
     */
    @Override
    public void onTagSelected(Tag target) {
        if (this.selectedTag != null && target != null) {
            if (new TagSys().moveToParent(this.selectedTag, target.getTagId())) {
                Toast.makeText(this, getString(R.string.moveTo) + ":" + target.getName(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every TagSys event, of any kind, rebuilds the whole list.
     */
    @Override
    public void handleTagEvent(TagSys.TagEvent ent) {
        refresh();
    }

    public static TagListModel getTagList(TagAdminActivity activity) {
        return activity.tagList;
    }
}
