/*
 * Shows a dialog with folder-type tags as an expandable tree, from which a parent folder is
 * chosen. TagTree flattens the TagSys hierarchy into a list of TagItem: first a made-up root with
 * id "0", then folders depth-first, descending only into expanded ones and skipping excluded ids.
 * The set of expanded folders is a comma-delimited id string loaded from ConfigCenter and written
 * back when the view is destroyed. FolderAdapter draws each item indented by its level. A tap on
 * the row selects it and closes the dialog, while a tap on the indent or child area expands or
 * collapses the folder, or selects it if it has no subfolders.
 */
package com.dranozo.note.android.phone.tag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.entity.Tag;
import tagui.TagItem;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.List;

public class TagClassFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Set directly by newInstance rather than through arguments, so it is lost on recreation; the
     * host re-attaches it through setOnSelectedListener. It is cleared in onDetach.
     */
    public OnTagSelectedListener selectListener;

    /**
     * Comma-wrapped ids, for example ",12,". It is matched against ",id,", so an id of 1 never
     * matches 12.
     */
    public String noIncludeIds;

    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public TagTree tree;

    public class TagTree {
        /**
         * Uses each TagItem's selected flag to mean "expanded", not "chosen".
         */
        public List<TagItem> items = new ArrayList<>();
        //展开节点的id，以逗号分隔
        public String expandedIds = ",";

        public TagTree() {
            ConfigCenter configCenter = new ConfigCenter();
            expandedIds = configCenter.getTagTreeStatus();
        }

        /**
         * Rebuilds the whole list from scratch on each call. The root entry is built here rather
         * than taken from TagSys, and it is never marked expanded.
         */
        public void reload() {
            items.clear();

            Tag root = new Tag();
            root.setTagId("0");
            root.setName(getString(R.string.root), false);
            TagItem rootNode = new TagItem(root);
            items.add(rootNode);

            addChildren(TagSys.getRoot());
        }

        /**
         * Depth-first walk that adds a folder and then, only if it is expanded, its subfolders. An
         * excluded folder is skipped together with its whole subtree, because the recursion never
         * reaches it. For example, with expandedIds ",3," and folder 3 holding folders 5 and 6,
         * the list reads root, 3, 5, 6, followed by the later siblings of 3.
         */
        public final void addChildren(Tag folder) {

            if (folder == null) {
                return;
            }

            List<Tag> children = folder.getChilds();

            for (Tag item : children) {
                if (item.getTagType() == Tag.TagType.Tag) {
                    continue;
                }

                //排除id指定节点
                String idStr = "," + item.getTagId() + ",";
                if (noIncludeIds.contains(idStr)) {
                    continue;
                }

                boolean expanded = expandedIds.contains(idStr);

                TagItem node = new TagItem(item);
                node.setSelected(expanded);
                items.add(node);

                if (expanded) {
                    addChildren(item);
                }
            }
        }

        /**
         * Rebuilds the string from the listed items only, so an expanded folder hidden under a
         * collapsed parent is not recorded.
         */
        public String getExpandedIds() {
            StringBuilder ids = new StringBuilder(",");

            for (TagItem node : items) {
                if (node.isSelected()) {
                    ids.append(node.getTag().getTagId() + ",");
                }
            }

            return ids.toString();
        }

        public TagItem getItem(int index) {
            if (index < 0 || index >= getCount()) {
                return null;
            }
            return items.get(index);
        }

        /**
         * Collapsing replaces ",id," with ",", and expanding appends "id,". For example, ",3,"
         * becomes ",3,7," after expanding 7, and ",7," after collapsing 3. The list is then
         * reloaded.
         */
        public void toggleNode(TagItem node) {
            if (node.isSelected()) {
                expandedIds = expandedIds.replace("," + node.getTag().getTagId() + ",", ",");
            } else {
                expandedIds = expandedIds + node.getTag().getTagId() + ",";
            }
            reload();
        }

        public int getCount() {
            return items.size();
        }
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        /**
         * Pixel width of one indentation level, converted from 20dp.
         */
        public int indent;

        public FolderAdapter(Context context) {
            indent = DisplayUtil.dip2px(context, 20.0F);
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;
            public FrameLayout levelLayout;
            public TextView nameText;
            public FrameLayout childLayout;
            public ImageView folderIcon;
            public ImageView expandIcon;

            public FolderViewHolder(View itemView) {
                super(itemView);
                mainLayout = (LinearLayout) itemView.findViewById(R.id.lyMain);
                levelLayout = (FrameLayout) itemView.findViewById(R.id.flyLevel);
                nameText = (TextView) itemView.findViewById(R.id.txtName);
                childLayout = (FrameLayout) itemView.findViewById(R.id.flyChild);
                folderIcon = (ImageView) itemView.findViewById(R.id.imgFolder);
                expandIcon = (ImageView) itemView.findViewById(R.id.imgExp);
            }
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_list_item, parent, false);
            return new FolderViewHolder(itemView);
        }

        /**
         * The made-up root is not looked up in TagSys and gets no indent. Any other folder gets
         * its TagSys level times the step, so level 2 becomes 40dp.
         */
        public final int calcIndent(String folderId) {
            if (folderId.equals("0")) {
                return 0;
            }

            int level = TagSys.getLevel(folderId);
            return level * indent;
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, final int position) {
            TagItem node = tree.getItem(position);

            holder.nameText.setText(node.getTag().getName());
            final String tagId = node.getTag().getTagId();

            int leftIndent = calcIndent(tagId);
            holder.levelLayout.setPadding(leftIndent, 0, 0, 0);

            // The expand area appears only for folders with folder children. onItemTapped uses the
            // same check to decide between toggling and selecting.
            boolean isHasChild = TagSys.hasClassChild(tagId);
            holder.childLayout.setVisibility(isHasChild ? View.VISIBLE : View.GONE);

            holder.expandIcon.setImageResource(
                    node.isSelected() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            holder.folderIcon.setImageResource(
                    node.isSelected() ? R.drawable.ic_folder_tag_open : R.drawable.ic_folder_tag);

            // The position is captured at bind time. Every toggle calls notifyDataSetChanged, so
            // all rows rebind and their captured positions stay current.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });
            holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemTapped(position);
                }
            });
            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemTapped(position);
                }
            });

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Returns zero until onCreateView has built the tree.
            return tree == null ? 0 : tree.getCount();
        }
    }

    public static TagClassFragment newInstance(OnTagSelectedListener selectListener, String noIncludeIds) {
        TagClassFragment fragment = new TagClassFragment();
        Bundle args = new Bundle();
        // Wraps the id list in commas, so "12" becomes ",12,", matching the form tested in
        // addChildren.
        noIncludeIds = "," + noIncludeIds + ",";
        args.putString("noIncludeIds", noIncludeIds);
        fragment.setArguments(args);
        fragment.selectListener = selectListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            noIncludeIds = getArguments().getString("noIncludeIds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the content is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.folder_select_fragment, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        tree = new TagTree();
        adapter = new FolderAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // Fills the tree after the adapter is attached, then refreshes the list.
        tree.reload();
        adapter.notifyDataSetChanged();

        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ConfigCenter configCenter = new ConfigCenter();
        // Stores the expansion state when the view is destroyed, so the next picker opens with the
        // same folders expanded.
        configCenter.setTagTreeStatus(tree.getExpandedIds());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the listener and the adapter references once the fragment leaves its host.
        this.selectListener = null;
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }

    /**
     * Selecting the root passes the made-up Tag with id "0". The dialog closes whether or not a
     * listener is set.
     */
    public final void onItemClick(int index) {

        if (selectListener != null) {
            TagItem node = tree.getItem(index);
            selectListener.onTagSelected(node.getTag());
        }

        dismiss();
    }

    /**
     * A folder with subfolders is expanded or collapsed and stays open; any other folder is
     * selected just as a row tap would.
     */
    public final void onItemTapped(int index) {
        TagItem node = tree.getItem(index);

        if (TagSys.hasClassChild(node.getTag().getTagId())) {
            tree.toggleNode(node);
            adapter.notifyDataSetChanged();
        } else {
            onItemClick(index);
        }
    }

    public interface OnTagSelectedListener {
        void onTagSelected(Tag folder);
    }

    public void setOnSelectedListener(OnTagSelectedListener listener) {
        this.selectListener = listener;
    }
}
