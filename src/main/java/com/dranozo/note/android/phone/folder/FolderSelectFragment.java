/*
 * Shows the folder hierarchy in a dialog as a flat, indented list. The user can expand or collapse
 * folders that have children, and picking a folder passes it to a listener and closes the dialog.
 * FolderTree builds the list: a made-up root item with id "0" comes first, then child folders from
 * NoteSys are added depth-first. It skips excluded ids and descends only into folders whose id is
 * in the comma-delimited expanded string. FolderAdapter reads rows from that tree by position, and
 * each toggle rebuilds the whole list. The expanded set is read from ConfigCenter when the tree is
 * created and written back when the view is destroyed.
 */
package com.dranozo.note.android.phone.folder;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteItemData;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.util.ArrayList;
import java.util.List;

public class FolderSelectFragment extends DialogFragment {
    /**
     * 文件夹事件响应接口
     */
    public interface OnFolderSelectedListener {
        /**
         * 文件选择事件回调
         * @param selectedNote 选中的文件夹
         */
        void onFolderSelected(Note selectedNote);
    }

    /**
     * Set only by assignment, never put in the arguments Bundle, so an instance the framework
     * re-creates has no listener until setListener is called.
     */
    public OnFolderSelectedListener listener;
    public RecyclerView recyclerView;
    public FolderAdapter adapter;
    public FolderTree folderTree;
    /**
     * Comma-wrapped id list such as ",12,34,", so the substring test on ",id," matches whole ids
     * only.
     */
    public String excludedIds;

    public FolderSelectFragment() {

    }

    public static FolderSelectFragment newInstance(OnFolderSelectedListener listener, String noIncludeIds)
    {
        FolderSelectFragment fragment = new FolderSelectFragment();

        Bundle args = new Bundle();
        // Wraps the list in commas, e.g. "12,34" becomes ",12,34,". A lookup for ",3," then fails
        // while ",34," matches. A null argument becomes ",null,".
        args.putString("noIncludeIds", (new StringBuilder()).append(",").append(noIncludeIds).append(",").toString());
        fragment.setArguments(args);

        fragment.listener = listener;

        return fragment;
    }

    /**
     * Folders with children are expanded or collapsed; any other row is chosen as the result.
     */
    public final void toggleOrSelect(int position) {
        NoteItemData noteData = folderTree.getItem(position);
        Note note = noteData.getNote();

        if (note.getChildSum() > 0) {
            folderTree.toggleExpand(noteData);
            // Toggling rebuilds the list and shifts the positions of every row below, so the whole
            // data set is refreshed rather than one item.
            adapter.notifyDataSetChanged();
        }
        else {
            onItemClick(position);
        }
    }

    public void setListener(OnFolderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            excludedIds = getArguments().getString("noIncludeIds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Removes the dialog's title bar before the content view is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.folder_select_fragment, container, false);

        recyclerView  = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A new tree is made each time the view is created, so it picks up the stored expanded
        // state.
        folderTree = new FolderTree();

        adapter = new FolderAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // The adapter reads the tree's size on demand, so filling the tree after attaching the
        // adapter only needs this refresh.
        folderTree.rebuild();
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

        //记录文件夹展开状态
        ConfigCenter config = new ConfigCenter();
        // Stores the ids of rows that are shown and expanded, not the raw expandedIds string. An
        // expanded folder hidden under a collapsed parent is therefore not remembered.
        config.setFolderTreeStatus(folderTree.getExpandedIdsString());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the listener and the list's adapter and animator when the fragment leaves its
        // host.
        listener = null;
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);

            recyclerView.setAdapter(null);

            recyclerView = null;
        }
        adapter = null;
    }

    /**
     * Passes the note at the position to the listener and then always dismisses. Position 0 yields
     * the root note with id "0".
     */
    public final void onItemClick(int position)
    {
        if (listener != null)
            listener.onFolderSelected(folderTree.getItem(position).getNote());

        dismiss();
    }

    /**
     * 文件列表树型结构
     */
    public class FolderTree
    {
        /**
         * 列表数据源
         */
        public List<NoteItemData> items;

        /**
         * 展开节点id列表（str,str,str...）
         */
        public String expandedIds = ",";

        /**
         * Replaces the default "," with the stored expanded string. Toggling relies on that string
         * starting and ending with a comma.
         */
        public FolderTree() {
            items = new ArrayList<NoteItemData>();

            ConfigCenter config = new ConfigCenter();
            expandedIds = config.getFolderTreeStatus();
        }

        /**
         * 列表元素数量
         * @return 列表元素数量
         */
        public int getCount() {
            return items.size();
        }

        /**
         * 获取列表元素的展开信息（str,str,str...）
         * @return str,str,str...
         */
        public String getExpandedIdsString() {
            // Collects ids from the current rows only, e.g. expanded folders 5 and 9 give ",5,9,".
            // With none expanded the result is ",".
            StringBuilder str = new StringBuilder(",");

            for (NoteItemData item : items) {
                if (item.isExpland()) {
                    str.append(item.getNote().getNoteId()).append(",");
                }
            }

            return str.toString();
        }

        /**
         * 获取指定列表项
         * @param position 列表位置
         * @return 列表项，位置越界时为null
         */
        public NoteItemData getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            }

            return null;
        }

        /**
         * 切换列表项展开状态
         * @param item 列表项
         */
        public void toggleExpand(NoteItemData item) {
            if (item.isExpland()) {
                // Cuts ",id," down to ",", e.g. removing 5 from ",5,9," leaves ",9,".
                expandedIds = expandedIds.replace((new StringBuilder()).append(",").append(item.getNote().getNoteId()).append(",").toString(), ",");
            }
            else {
                // Appends "id,", e.g. ",9," becomes ",9,5,". This keeps the comma at both ends.
                expandedIds += item.getNote().getNoteId() + ",";
            }

            rebuild();
        }

        /**
         * 重新构建列表树
         */
        public void rebuild() {
            // Starts over from an empty list. The root item is always at position 0, with the
            // localized root title.
            items.clear();

            Note parent = new Note();
            parent.setNoteId("0");
            parent.setTitle(getString(R.string.root));

            NoteItemData parentItem = new NoteItemData(parent);
            items.add(parentItem);

            // The root's own expanded flag is left unset; its children are always listed.
            addChildren(parent);
        }

        /**
         * 插入子节点
         */
        public final void addChildren(Note parentNote) {
            if (parentNote == null) {
                return;
            }

            // Each call fetches children from NoteSys and also stores them on the parent note.
            List<Note> children = NoteSys.getChildFolders(parentNote.getNoteId());
            parentNote.setChilds(children);

            for (Note note : children) {
                String noteIdCodeStr = (new StringBuilder()).append(",").append(note.getNoteId()).append(",").toString();
                //剔除指定节点
                if (excludedIds.contains(noteIdCodeStr)) {
                    // Skipping an excluded folder also hides its whole subtree, because recursion
                    // only follows folders that were added.
                    continue;
                }

                boolean b = expandedIds.contains(noteIdCodeStr);
                // A folder counts as expanded only if it is listed and still has children. A
                // listed folder with no children shows collapsed, and the next save drops it.
                b = b && (note.getChildSum() > 0);

                NoteItemData noteData = new NoteItemData(note);
                noteData.setExpland(b);

                items.add(noteData);

                if (b) {
                    // Recursing right after adding the item puts each folder's children directly
                    // below it (pre-order).
                    addChildren(note);
                }
            }
        }
    }

    /**
     * 文件列表适配器
     */
    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        /**
         * 每级缩进像素数
         */
        public int itemIndent;

        public FolderAdapter(Context context) {
            super();

            // Indent per level is 20dp converted to pixels.
            itemIndent = DisplayUtil.dip2px(context, 20);
        }

        /**
         * 获取文件层次缩进，每级20dip
         * @return 缩进像素数
         */
        public final int getIndent(Note note) {
            // Indent is level times itemIndent, e.g. a folder at level 2 with 20dp per level gets
            // 40dp.
            return NoteSys.getNoteLevel(note) * itemIndent;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no tree exists.
            if (folderTree == null) {
                return 0;
            } else {
                return folderTree.getCount();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull FolderAdapter.FolderViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false);
            return new FolderViewHolder(view);
        }

        /**
         * 文件列表数据绑定
         * @param holder 列表项视图
         * @param position 列表位置
         */
        public void bindItem(FolderViewHolder holder, int position) {
            NoteItemData noteData = folderTree.getItem(position);
            holder.nameView.setText(noteData.getNote().getTitle());

            Note note = noteData.getNote();

            holder.levelLayout.setPadding(getIndent(note), 0, 0, 0);

            // The root never shows the expand control; other folders show it only when they have
            // children.
            boolean isRootNode = note.getNoteId().equals("0");
            //可展开移动
            boolean isExpend = !isRootNode && (note.getChildSum() > 0);
            holder.childLayout.setVisibility(isExpend ? View.VISIBLE : View.GONE);
            // An up arrow means expanded; collapsed folders and those without children show a down
            // arrow.
            if (noteData.isExpland() && isExpend) {
                holder.expandIcon.setImageResource(R.drawable.ic_arrow_up);
            } else {
                holder.expandIcon.setImageResource(R.drawable.ic_arrow_down);
            }

            holder.folderIcon.setImageResource(NoteHelper.getFolderImageResId(getContext(), noteData.getNote().getIconNumber()));

            // The position is captured at bind time. Each toggle calls notifyDataSetChanged, so
            // rows are bound again with their new positions.
            final int position2 = position;

            //移动事件
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                // Tapping the main row always selects, even a folder that has children.
                public void onClick(View view) {
                    onItemClick(position2);
                }
            });
            //展开事件
            holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                // The indent area and the expand control both toggle a folder with children and
                // select any other row.
                public void onClick(View view) {
                    toggleOrSelect(position2);
                }
            });
            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggleOrSelect(position2);
                }
            });
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout mainLayout;
            public FrameLayout levelLayout;
            public FrameLayout childLayout;

            public ImageView folderIcon;
            public ImageView expandIcon;
            public TextView nameView;

            public FolderViewHolder(View view)
            {
                super(view);

                this.mainLayout = view.findViewById(R.id.lyMain);
                this.levelLayout = view.findViewById(R.id.flyLevel);
                this.nameView = view.findViewById(R.id.txtName);
                this.childLayout = view.findViewById(R.id.flyChild);
                this.folderIcon = view.findViewById(R.id.imgFolder);
                this.expandIcon = view.findViewById(R.id.imgExp);
            }
        }
    }
}
