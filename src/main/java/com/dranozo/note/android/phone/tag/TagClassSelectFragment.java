/*
 * A dialog that shows tag classes as an expandable tree so the user can pick a parent.
 * TagSelectionModel flattens TagSys's tree into a list of TagNode rows: a synthetic root with id
 * "0" comes first, then classes depth-first. It descends only into classes whose ids are in a
 * comma-delimited expanded set, and skips those listed in noIncludeIds. TagListAdapter draws each
 * row indented by level. Tapping a row's body reports its tag to the listener and closes the
 * dialog, while tapping the indent or expand area toggles expansion. The expanded set is loaded
 * from ConfigCenter when the model is built and written back in onDestroyView.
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

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

import tree.TagNode;

import java.util.ArrayList;
import java.util.List;

public class TagClassSelectFragment extends DialogFragment {
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    /**
     * Set by newInstance or setOnTagSelectedListener. It is not stored in the arguments, so it is
     * lost on recreation, and onDetach clears it.
     */
    public OnTagSelectedListener listener;
    public TagSelectionModel selectionModel; //数据
    /**
     * Comma-wrapped ids, such as ",12,". Testing ",id," means id 1 does not match inside ",12,".
     */
    public String noIncludeIds; //不包括的分类
    /**
     * A class with children is expanded or collapsed and the list is rebuilt. A childless class is
     * picked, the same as tapping its body.
     */
    private void checkItem(int position) {
        TagNode child = selectionModel.getItem(position);
        if (TagSys.hasChildren(child.getTag().getTagId())) {
            selectionModel.toggleItem(child);
            // reload replaces every row, so positions can shift and the whole list is redrawn.
            adapter.notifyDataSetChanged();
        } else {
            onItemClick(position);
        }
    }

    /**
     * The root row passes the synthetic tag whose id is "0".
     */
    private void onItemClick(int position) {
        if (listener != null) {
            listener.onTagSelected(selectionModel.getItem(position).getTag());
        }
        dismiss();
    }

    public static TagClassSelectFragment newInstance(OnTagSelectedListener listener, String noIncludeIds) {
        TagClassSelectFragment fragment = new TagClassSelectFragment();
        Bundle args = new Bundle();
        // "" becomes ",,", which matches no non-empty id, and "12" becomes ",12,".
        args.putString("noIncludeIds", "," + noIncludeIds + ",");
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setOnTagSelectedListener(OnTagSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            noIncludeIds = getArguments().getString("noIncludeIds");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // Requesting no title must come before the dialog's content view is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.folder_select_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The model only exists from here on, which is why getItemCount checks for null.
        selectionModel = new TagSelectionModel();
        adapter = new TagListAdapter(getContext());
        recyclerView.setAdapter(adapter);
        selectionModel.reload();
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stores the expanded ids so the next picker opens with the same branches expanded.
        new ConfigCenter().setTagSelectExpandIds(selectionModel.getSelectedIds()); //保存展开状态
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the caller, the adapter and the list once the fragment is
        // detached.
        listener = null;
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }

    public class TagSelectionModel {
        /**
         * Comma-delimited set of expanded ids, such as ",3,7,". The constructor replaces it with
         * the stored value.
         */
        public String selectedIds = ",";
        public List<TagNode> items = new ArrayList<>();

        public TagSelectionModel() {
            ConfigCenter configCenter = new ConfigCenter();
            selectedIds = configCenter.getTagSelectExpandIds();
        }

        /**
         * Rebuilds every row from scratch. The first row is always a fresh root tag with id "0",
         * named from resources.
         */
        public void reload() {
            items.clear();

            Tag root = new Tag();
            root.setTagId("0");
            root.setName(getString(R.string.root), false);
            TagNode node = new TagNode(root);
            items.add(node);

            // The children of TagSys's root become the top-level rows under the synthetic root.
            addChildren(TagSys.getRootTag());
        }

        /**
         * Depth-first walk. For example, with class 1 holding class 2 and selectedIds ",1,", the
         * rows are root, 1, 2; class 2's children are added only if ",2," is also present.
         */
        public final void addChildren(Tag parent) {
            if (parent == null) {
                return;
            }
            for (Tag tag : parent.getChilds()) {
                //只显示分类，跳过普通标签
                if (tag.getTagType() == Tag.TagType.Tag) {
                    continue;
                }
                //如果在不包括的id中则不添加
                if (noIncludeIds.contains("," + tag.getTagId() + ",")) {
                    continue;
                }
                boolean isSelected = selectedIds.contains("," + tag.getTagId() + ",");
                TagNode node = new TagNode(tag);
                node.setExpanded(isSelected);
                items.add(node);
                if (isSelected) {
                    addChildren(tag);
                }
            }
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Built from the visible rows only, so an expanded class hidden under a collapsed ancestor
         * is left out of the saved set.
         */
        public String getSelectedIds() {
            StringBuilder builder = new StringBuilder(",");
            for (TagNode child : items){
                if(child.isExpanded()){
                    builder.append(child.getTag().getTagId()+",");
                }
            }
            return builder.toString();
        }

        public TagNode getItem(int position) {
            // Out-of-range positions return null.
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        /**
         * Collapsing replaces ",id," with ",": removing 3 from ",3,7," gives ",7,". Expanding
         * appends "id,", which relies on the set always ending with a comma. reload then applies
         * the change.
         */
        public void toggleItem(TagNode tagNode) {
            if (tagNode.isExpanded()) {
                selectedIds = selectedIds.replace("," + tagNode.getTag().getTagId() + ",", ",");
            } else {
                selectedIds = selectedIds + tagNode.getTag().getTagId() + ",";
            }
            reload();
        }
    }

    public interface OnTagSelectedListener {
        void onTagSelected(Tag tag);
    }

    public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagItemViewHolder> {
        /**
         * Pixels of indent per tree level, from 20 dp.
         */
        public int indentPx = 0;

        public class TagItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;
            public ImageView folderIcon;
            public FrameLayout levelLayout;
            public FrameLayout childLayout;
            public TextView nameView;
            public ImageView expandIcon;

            public TagItemViewHolder(View view) {
                super(view);
                mainLayout = (LinearLayout) view.findViewById(R.id.lyMain);
                levelLayout = (FrameLayout) view.findViewById(R.id.flyLevel);
                nameView = (TextView) view.findViewById(R.id.txtName);
                childLayout = (FrameLayout) view.findViewById(R.id.flyChild);
                folderIcon = (ImageView) view.findViewById(R.id.imgFolder);
                expandIcon = (ImageView) view.findViewById(R.id.imgExp);
            }
        }

        public TagListAdapter(final Context context) {
            indentPx = DisplayUtil.dip2px(context, 20.0F);
        }

        /**
         * The root gets no indent, and other rows get level times indentPx; a level-2 class is
         * indented by 40 dp in pixels.
         */
        public final int getIndent(String tagId) {
            return tagId.equals("0") ? 0 : TagSys.getLevel(tagId) * indentPx;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(TagItemViewHolder holder, int position) {
            bindRow(holder, position);
        }

        public void bindRow(TagItemViewHolder holder, final int position) {
            TagNode child = selectionModel.getItem(position);
            holder.nameView.setText(child.getTag().getName());
            String tagId = child.getTag().getTagId();
            holder.levelLayout.setPadding(getIndent(tagId), 0, 0, 0);
            // Rows without children hide the expand area. Tapping their indent area still reaches
            // checkItem, which picks them.
            final boolean isLeaf = !TagSys.hasChildren(tagId);
            holder.childLayout.setVisibility(isLeaf ? View.GONE : View.VISIBLE);
            holder.expandIcon.setImageResource(child.isExpanded() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            holder.folderIcon.setImageResource(child.isExpanded() ? R.drawable.ic_folder_tag_open : R.drawable.ic_folder_tag);

            // The body picks the row even when it has children. Expansion only happens through the
            // indent or expand areas.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(position);
                }
            });
            holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkItem(position);
                }
            });
            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkItem(position);
                }
            });

        }

        @Override
        public TagItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_list_item, parent, false);
            return new TagItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until onCreateView has created the model.
            return selectionModel == null ? 0 : selectionModel.getCount();
        }
    }
}
