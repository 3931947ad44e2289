/*
 * Lets the user pick tags in a dialog. A RecyclerView shows the tag tree, and a FlowLayout above
 * it shows one chip for each chosen tag. The selection lives in selectedIds as a comma-wrapped
 * list such as ",a,b,", so a tag is found by searching for ",id,". Adding a tag appends "id," and
 * removing one replaces ",id," with ",". Tapping a tag row or a chip changes selectedIds, updates
 * the tree model's copy and refreshes the row. OK passes selectedIds to the listener, Clear passes
 * an empty string, and the open folders are stored in ConfigCenter on detach.
 */
package com.dranozo.note.android.phone.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dranozo.note.android.phone.utils.FlowLayout;
import com.dranozo.note.entity.Tag;
import tagui.TagItem;
import com.dranozo.note.sys.TagSys;

import java.util.ArrayList;
import java.util.List;

public class TagSelectFragment extends DialogFragment implements View.OnClickListener, AddTagFragment.AddTagListener {
	/**
	 * Set by newInstance through setListener rather than through the arguments Bundle, so a
	 * fragment that the system recreates from its arguments has none until it is set again; every
	 * call through it checks for null.
	 */
	private OnTagsSelectedListener listener;
	/**
	 * Comma-wrapped id list that must start with "," so the ",id," search can match the first id;
	 * onCreate turns an empty argument into "," for that reason.
	 */
	private String selectedIds = "";
	private FlowLayout tagContainer;
	private RecyclerView recyclerView;
	private TagTreeModel treeModel;
	private RecyclerView.Adapter adapter;

	public static TagSelectFragment newInstance(String ids,
	                                            OnTagsSelectedListener listener) {
		TagSelectFragment fragment = new TagSelectFragment();
		Bundle args = new Bundle();
		args.putString("ids", ids);
		fragment.setArguments(args);
		fragment.setListener(listener);
		return fragment;
	}

	/**
	 * Rebuilds the visible rows from TagSys and the stored open-folder state, then redraws the
	 * whole list.
	 */
	private void bindData() { //根据绑定选中内容列表
		treeModel.reload();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTagSaved(Tag newTag) {
		// Only items of type Tag can be checked; a new tag of any other type just appears in the
		// tree after the reload.
		if (newTag.getTagType() == Tag.TagType.Tag) {
			addTag(newTag);
			treeModel.setCheckedIds(selectedIds);
		}
		bindData();
	}

	/**
	 * Does nothing on null or when ",id," is already present, so the same tag never gets two
	 * chips; for example ",a," plus b becomes ",a,b,".
	 */
	private void addTag(Tag tag) {
		if (tag == null) return;
		String id = wrapTagId(tag.getTagId());
		if (selectedIds.contains(id)) return;
		selectedIds += tag.getTagId() + ",";
		tagContainer.addView(createTagView(tag));
		treeModel.setCheckedIds(selectedIds);
	}

	/**
	 * Reports an empty string instead of the current list and closes without changing selectedIds.
	 */
	private void clearTags() {
		if (listener != null) {
			listener.onTagsSelected("");
		}
		dismiss();
	}

	/**
	 * ",a,b," splits into "", "a" and "b"; the empty piece is skipped, and ids that TagSys.findTag
	 * cannot resolve are dropped.
	 */
	private List<Tag> getSelectedTags() {
		var tags = new ArrayList<Tag>();
		for (var id : selectedIds.split(",")) {
			if (id.isEmpty() || id.equals(",")) continue;
			var tag = TagSys.findTag(id);
			if (tag != null) {
				tags.add(tag);
			}
		}

		return tags;
	}

	/**
	 * The chip keeps the tag id as its view tag; removeTag and removeTagView read it back, and
	 * tapping the chip unselects the tag.
	 */
	private TagItemView createTagView(Tag tag) {
		TagItemView view = new TagItemView(getContext(), tag.getName());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		view.setLayoutParams(params);
		view.setOnClickListener(v -> removeTagView(v));
		view.setTag(tag.getTagId());
		return view;
	}

	/**
	 * Rebuilds every chip from selectedIds, so a selection restored from arguments or saved state
	 * gets its chips.
	 */
	private void refreshTagViews() {
		tagContainer.removeAllViews();
		for (Tag tag : getSelectedTags()) {
			tagContainer.addView(createTagView(tag));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imgAdd) {
			showAddDialog();
		} else if (id == R.id.imgAdmin) {
			dismiss();
			Intent i = new Intent(getContext(), TagAdminActivity.class);
			// 设置TagAdminActivity的启动标志
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else if (id == R.id.btn_ok) {
			confirmSelection();
		} else if (id == R.id.btn_clear) {
			clearTags();
		} else if (id == R.id.btn_cancel) {
			dismiss();
		}
	}

	private void showAddDialog() {
		// The "addFragment" tag is how onCreateView finds this dialog again after recreation, so
		// it can reattach the save callback.
		AddTagFragment dialog = AddTagFragment.newInstance(0, "0");
		dialog.setOnSaveListener(TagSelectFragment.this);
		dialog.show(getFragmentManager(), "addFragment");
	}

	private void confirmSelection() {
		// Passes the list as is, so with nothing chosen the listener usually gets ",".
		if (listener != null) {
			listener.onTagsSelected(selectedIds);
		}
		dismiss();
	}

	public void setListener(OnTagsSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty argument becomes "," so the first appended id is wrapped on both sides.
		if (getArguments() != null) {
			selectedIds = getArguments().getString("ids");
			if (selectedIds.isEmpty()) {
				selectedIds = ",";
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;
		getDialog().requestWindowFeature(STYLE_NO_TITLE);
		root = inflater.inflate(R.layout.tag_select_fragment, container, false);
		root.findViewById(R.id.imgAdd).setOnClickListener(this);
		root.findViewById(R.id.imgAdmin).setOnClickListener(this);
		root.findViewById(R.id.btn_ok).setOnClickListener(this);
		root.findViewById(R.id.btn_clear).setOnClickListener(this);
		root.findViewById(R.id.btn_cancel).setOnClickListener(this);

		tagContainer = root.findViewById(R.id.flowLayout_tag);

		// 初始化视图
		recyclerView = root.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// After recreation the saved list replaces the argument. An add dialog that is still open
		// gets its save callback pointed back at this new fragment.
		if (savedInstanceState != null) {
			selectedIds = savedInstanceState.getString("ids");
			var fg = getFragmentManager().findFragmentByTag("addFragment");
			if (fg != null) {
				((AddTagFragment) fg).setOnSaveListener(this);
			}
		}

		// treeModel must exist before bindData and refreshTagViews, which both read it.
		treeModel = new TagTreeModel(selectedIds);
		adapter = new TagTreeAdapter(getContext());
		recyclerView.setAdapter(adapter);

		bindData();
		refreshTagViews();
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stores the ids of open folders, which getCheckedIds returns, so the tree opens the same
		// way next time; TagTreeModel reads them back in its constructor.
		var cs = new ConfigCenter();
		cs.setTagSelectTreeStatus(treeModel.getCheckedIds());

		// Drops the listener and adapter so the detached fragment holds on to no views and no
		// caller.
		listener = null;
		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		adapter = null;
	}

	//从布局容器移除标签视图，并更新相关状态
	private void removeTagView(View v) {
		// Removes the chip and its ",id,": ",a,b,c," minus b gives ",a,c,". It then unchecks the
		// matching row only if the row is shown, since a tag inside a closed folder is not in the
		// list.
		tagContainer.removeView(v);
		String id = v.getTag().toString();
		selectedIds = selectedIds.replace(wrapTagId(id), ",");
		treeModel.setCheckedIds(selectedIds);

		int pos = treeModel.indexOfTag(id);
		if (pos >= 0) {
			var node = treeModel.getNode(pos);
			node.setExpanded(false);
			adapter.notifyItemChanged(pos);
		}
	}

	private String wrapTagId(String id) {
		return "," + id + ",";
	}

	//从视图容器中移除指定标签的视图
	private void removeTag(Tag tag) {
		// Only the first chip with this id is removed, which is enough because addTag never adds a
		// duplicate.
		for (int i = 0, len = tagContainer.getChildCount(); i < len; i++) {
			var v = tagContainer.getChildAt(i);
			if (tag.getTagId().equals(v.getTag().toString())) {
				removeTagView(v);
				return;
			}
		}
	}

	/**
	 * A folder row opens or closes and the whole list is rebuilt, because rows are inserted or
	 * removed. A tag row flips its checkbox through isExpanded and adds or removes its chip.
	 */
	private void onItemClick(int pos) {
		var nd = treeModel.getNode(pos);
		if (nd == null) return;

		var tag = nd.getTag();
		if (tag.getTagType() == Tag.TagType.Class) {
			treeModel.toggleNode(nd);
			adapter.notifyDataSetChanged();
		} else {
			if (nd.isExpanded()) {
				nd.setExpanded(false);
				removeTag(tag);
				adapter.notifyItemChanged(pos);
			} else {
				nd.setExpanded(true);
				addTag(tag);
				adapter.notifyItemChanged(pos);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ids", selectedIds);
	}

	public interface OnTagsSelectedListener {
		void onTagsSelected(String selectedIds);
	}

	//定义标签树形结构适配器RecyclerView.Adapter，连接数据模型与RecyclerView
	private class TagTreeAdapter extends RecyclerView.Adapter<TagTreeAdapter.TagTreeViewHolder> {
		/**
		 * 20dp converted to pixels, applied once for each tree level.
		 */
		private int indentPx;

		public TagTreeAdapter(Context ctx) {
			indentPx = DisplayUtil.dip2px(ctx, 20);
		}

		/**
		 * Id "0" gets no indent; any other id gets its level times indentPx, for example level 2
		 * with a 40 px step gives 80 px.
		 */
		private int calculateIndent(String tagId) {
			int indent;
			if (tagId.equals("0")) {
				indent = 0;
			} else {
				indent = TagSys.getLevel(tagId) * indentPx;
			}

			return indent;
		}

		@Override
		public TagTreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.folder_list_item, parent, false);
			return new TagTreeViewHolder(v);
		}

		@Override
		public void onBindViewHolder(TagTreeViewHolder holder, int position) {
			var node = treeModel.getNode(position);
			holder.nameView.setText(node.getTag().getName());

			String tagId = node.getTag().getTagId();
			holder.levelLayout.setPadding(calculateIndent(tagId), 0, 0, 0);
			holder.childLayout.setVisibility(View.VISIBLE);

			// For folders isSelected means open (up arrow, open folder icon); for tags isExpanded
			// means checked.
			if (node.getTag().getTagType() == Tag.TagType.Class) {
				holder.expandIcon.setImageResource(
						node.isSelected() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down
				);
				holder.folderIcon.setImageResource(
						node.isSelected() ? R.drawable.ic_folder_tag_open : R.drawable.ic_folder_tag
				);
			} else {
				holder.folderIcon.setImageResource(R.drawable.ic_tag);
				holder.expandIcon.setImageResource(
						node.isExpanded() ? R.drawable.ic_check_box : R.drawable.ic_check_box_outline
				);
			}

			// The position captured here stays correct because every change in row order goes
			// through notifyDataSetChanged, which rebinds all rows.
			holder.mainLayout.setOnClickListener(v -> onItemClick(position));
			holder.childLayout.setOnClickListener(v -> onItemClick(position));
			holder.levelLayout.setOnClickListener(v -> onItemClick(position));
		}

		@Override
		public int getItemCount() {
			// treeModel is null until onCreateView builds it.
			return treeModel == null ? 0 : treeModel.getCount();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// ViewHolder类
		private class TagTreeViewHolder extends RecyclerView.ViewHolder {
			ImageView folderIcon;
			ImageView expandIcon;
			TextView nameView;
			LinearLayout mainLayout;
			FrameLayout levelLayout;
			FrameLayout childLayout;

			public TagTreeViewHolder(View v) {
				super(v);
				mainLayout = v.findViewById(R.id.lyMain);
				levelLayout = v.findViewById(R.id.flyLevel);
				nameView = v.findViewById(R.id.txtName);
				childLayout = v.findViewById(R.id.flyChild);
				folderIcon = v.findViewById(R.id.imgFolder);
				expandIcon = v.findViewById(R.id.imgExp);
			}
		}
	}

	//标签数据模型，维护标签数据和展开状态
	private class TagTreeModel {
		/**
		 * expandedIds holds open folder ids and feeds setSelected; checkedIds holds chosen tag ids
		 * and feeds setExpanded. Both are comma-wrapped lists.
		 */
		private String expandedIds, checkedIds;
		private List<TagItem> items = new ArrayList<>();

		TagTreeModel(String checkedIds) {
			this.checkedIds = checkedIds;
			var conf = new ConfigCenter();
			expandedIds = conf.getTagSelectTreeStatus();
		}

		/**
		 * Flattens the tree depth-first into items and descends only into open folders, so items
		 * matches the rows on screen, in order.
		 */
		public void reload() {
			items.clear();
			addChildNodes(TagSys.getRoot());
		}

		/**
		 * Each child's open flag and checked flag come from searching for ",id," in the two lists.
		 */
		private void addChildNodes(Tag tag) {
			if (tag == null) return;
			for (Tag child : tag.getChilds()) {
				var id = "," + child.getTagId() + ",";
				boolean exp = expandedIds.contains(id);
				var nd = new TagItem(child);
				nd.setSelected(exp);
				nd.setExpanded(checkedIds.contains(id));
				items.add(nd);

				if (exp) {
					addChildNodes(child);
				}
			}
		}

		/**
		 * Collects open folders (isSelected), not chosen tags, as ",id1,id2,". Only rows currently
		 * in items count, so an open folder hidden inside a closed parent is dropped.
		 */
		public String getCheckedIds() {
			var ret = new StringBuilder(",");
			for (var nd : items) {
				if (nd.isSelected()) {
					ret.append(nd.getTag().getTagId() + ",");
				}
			}
			return ret.toString();
		}

		int getCount() {
			return items.size();
		}

		void setCheckedIds(String checkedIds) {
			this.checkedIds = checkedIds;
		}

		/**
		 * Linear search over the visible rows; returns -1 when the tag sits inside a closed
		 * folder.
		 */
		private int indexOfTag(String id) {
			int count = getCount();
			for (int i = 0; i < count; i++) {
				var nd = getNode(i);
				if (nd.getTag().getTagId().equals(id)) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * Returns null for an index out of range instead of throwing.
		 */
		private TagItem getNode(int index) {
			if (index < 0 || index >= getCount()) {
				return null;
			}

			return items.get(index);
		}

		/**
		 * Closing removes ",id," and opening appends "id,", then reload makes the folder's
		 * children appear or vanish.
		 */
		private void toggleNode(TagItem node) { //展开或折叠节点
			if (node.isSelected()) {
				expandedIds = expandedIds.replace("," + node.getTag().getTagId() + ",", ",");
			} else {
				expandedIds += node.getTag().getTagId() + ",";
			}
			reload();
		}
	}
}
