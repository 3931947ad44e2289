/*
 * Shows the attachments of one type, for a year directory or a search keyword, in a RecyclerView
 * and lets the user build a multi-selection by tapping rows. bindData queues each query on a
 * single worker thread, sorts the result (except for the doc type), then on the UI thread swaps
 * the provider's list, clears the selection, updates the loading, list and empty views, and tells
 * the listener. A selection is kept in two places: each Annex's deleted flag drives the row's
 * check mark, and the provider's selectedIndexLs holds row positions, which getSelectAnnex maps
 * back to items. The views, adapter and provider exist only after onCreateView, so the public
 * methods need it to have run.
 */
package com.dranozo.note.android.phone.annex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.entity.RivNodeType;
import com.dranozo.note.sys.AnnexSys;

import util.CalendarUtil;
import util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FileManageSelectFragment extends Fragment {

    //region fields and Interface
    private MyDataProvider mProvider;
    private RecyclerView mRecyclerView;
    private MyAdapter myAdapter;
    private View mLyNull, mTvLoading;

    private RivNodeType mSelectType = RivNodeType.body;
    private String mYearDir = "lately";
    private boolean mIsSearch = false;

    private AnnexSelectInterface mMyListener;

    private final static String SELECT_TYPE_KEY = "selectType";
    private final static String YEAR_DIR_KEY = "yearDir";

    /**
     * With one worker thread, queued loads run one at a time in submission order, so the last
     * queued query is the one whose list stays shown.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Object mLock = new Object();

    public interface AnnexSelectInterface {
        void onAnnexSelectChange();
    }

    //endregion

    //region 生命周期

    public FileManageSelectFragment() {

    }

    /**
     * The listener goes straight into a field, not into the arguments bundle, so a recreated
     * fragment has none until setListener is called.
     */
    public static FileManageSelectFragment newInstance(AnnexSelectInterface listener) {
        FileManageSelectFragment fragment = new FileManageSelectFragment();
        fragment.mMyListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the type and directory written by onSaveInstanceState. mIsSearch is not saved,
        // so after a restore reBindData treats mYearDir as a year directory even if it held a
        // search keyword.
        if (savedInstanceState != null) {
            mSelectType = RivNodeType.valueOf(savedInstanceState.getString(SELECT_TYPE_KEY));
            mYearDir = savedInstanceState.getString(YEAR_DIR_KEY);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_annex_select, container, false);

        mLyNull = view.findViewById(R.id.lyNull);
        mTvLoading = view.findViewById(R.id.tv_loading);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        //create data provider
        mProvider = new MyDataProvider();

        myAdapter = new MyAdapter();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // specify an adapter
        mRecyclerView.setAdapter(myAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 关闭线程池
        pool.shutdown();
        try {
            // Gives a running query up to one second to finish, then interrupts the worker.
            if (!pool.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException ex) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SELECT_TYPE_KEY, mSelectType.getValue());
        outState.putString(YEAR_DIR_KEY, mYearDir);
    }
    
    //endregion

    //region 方法
    /**
     * 绑定显示指定类型、年份目录的数据
     * @param type 附件类型
     * @param yearDir 年份目录
     */
    public void bindData(RivNodeType type, String yearDir) {
        // Type and directory are stored before loading, so that reBindData and later searches
        // reuse them.
        mSelectType = type;
        mYearDir = yearDir;

        bindData(yearDir, false);
    }

    /**
     * 按照搜索结果绑定显示
     * @param keyword 搜索关键字
     */
    public void bindSearch(String keyword) {
        // The keyword is kept in mYearDir so that reBindData repeats the search; the type stays
        // whatever the last bindData(type, yearDir) set.
        mYearDir = keyword;
        bindData(keyword, true);
    }

    public void reBindData() {
        bindData(mYearDir, mIsSearch);
    }

    public void reOrder() {
        // The selection is cleared before sorting because selectedIndexLs holds positions, which
        // would point at other items once the list is reordered.
        cancelSelect();
        mProvider.reOrder();
        myAdapter.notifyDataSetChanged();
    }

    public boolean cancelSelect() {
        // With nothing selected, it returns false without notifying the listener.
        if (mProvider.selectedIndexLs.size() < 1) {
            return false;
        }

        for (int idx : mProvider.selectedIndexLs) {
            mProvider.get(idx).setDeleted(false);
            //item的位置变化的通知
            myAdapter.notifyItemChanged(idx);
        }

        mProvider.selectedIndexLs.clear();

        if (null != mMyListener) {
            mMyListener.onAnnexSelectChange();
        }

        return true;
    }

    public List<Annex> getAnnexs() {
        return mProvider.getAnnexList();
    }

    public ArrayList<Annex> getSelectAnnexs() {
        return mProvider.getSelectAnnex();
    }

    public void setListener(AnnexSelectInterface listener) {
        mMyListener = listener;
    }

    /**
     *  数据绑定，异步加载，控件反馈
     * @param yearDir 年份目录
     * @param isSearch 是否搜索
     */
    private void bindData(final String yearDir, final boolean isSearch) {
        Activity activity = getActivity();

        // Skips the load when the fragment is detached or its host is finishing or destroyed,
        // since the result could not be shown.
        if (null == activity || activity.isFinishing() || activity.isDestroyed())
            return;

        synchronized(mLock) {
            mIsSearch = isSearch;

            mTvLoading.setVisibility(View.VISIBLE);

            // mSelectType is read when the task runs on the worker, not when it is queued, so a
            // type set by a later bindData call can apply to a load that is still waiting.
            pool.execute(() -> {

                List<Annex> annexList;
                if (isSearch) {
                    annexList = new AnnexSys().listByType(mSelectType, yearDir, false);
                } else {
                    annexList = new AnnexSys().listRecentByType(mSelectType, yearDir, false);
                }

                // Doc attachments keep the order in which AnnexSys returned them; every other type
                // follows the sort setting from ConfigCenter.
                if (mSelectType != RivNodeType.doc) {
                    AnnexUtil.sortAnnexList(annexList, ConfigCenter.getAnnexSortType());
                }

                // the fragment may have been detached while loading
                Activity hostActivity = getActivity();
                if (hostActivity == null) return;

                hostActivity.runOnUiThread(() -> {
                    mTvLoading.setVisibility(View.GONE);
                    // The provider's list is swapped and the selection cleared on the UI thread,
                    // right before the adapter is told.
                    mProvider.bindData(annexList);
                    myAdapter.notifyDataSetChanged();
                    // The list and the empty-state view are shown alternately, never together,
                    // based on whether the new list has any items.
                    mRecyclerView.setVisibility(mProvider.hasData() ? View.VISIBLE : View.GONE);
                    mRecyclerView.scrollToPosition(0);
                    mLyNull.setVisibility(mProvider.hasData() ? View.GONE : View.VISIBLE);
                    if (null != mMyListener) {
                        mMyListener.onAnnexSelectChange();
                    }
                });

            });
        }

    }
    //endregion

    //region MyAdapter
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private Context mContext;
        private String mAnnexDir;

        /**
         * The adapter is built in onCreateView, where getContext() is non-null; the attachment
         * root directory is resolved once and reused for every thumbnail path.
         */
        MyAdapter() {
            mContext = getContext();
            mAnnexDir = AnnexUtil.getAnnexDirPath(mContext);
        }

        @Override
        public int getItemCount() {
            if (mProvider == null) return 0;
            return mProvider.getCount();
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the file id's hash code, so two files whose ids hash alike share
            // an id.
            return mProvider.get(position).getFileId().hashCode();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_annex_select_file_item, parent, false);
            MyViewHolder viewHolder = new MyViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int position) {
            Annex item = mProvider.get(position);

            String itemExt = FileUtils.getExtension(item.getFileName()).toLowerCase();
            if (item.isImageOrVideo()) {
                // The thumbnail path is the attachment root, then the item's directory, then the
                // thumbnail name derived from the file name; the type is not part of this path.
                String thumbFullPath = mAnnexDir + item.getFileDir() + File.separator + AnnexUtil.getThumbFilePath(item.getFileName());
                File thumbFile = new File(thumbFullPath);
                if (thumbFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                    viewHolder.imgType.setImageBitmap(bitmap);
                } else {
                    // Without a thumbnail file, items whose type is "video" get the video icon and
                    // all other media items get the generic image icon.
                    if (item.getFileType().equals("video"))
                        viewHolder.imgType.setImageResource(R.drawable.ic_video);
                    else {
                        viewHolder.imgType.setImageResource(R.drawable.ic_filter);
                    }
                }
            }
            else {
                // Non-media items get an icon from the lowercased extension, so "PDF" and "pdf"
                // both match: pdf first, then the audio list, then the video list, otherwise the
                // generic file icon.
                int drawable = R.drawable.ic_file;
                if (itemExt.equals("pdf")) {
                    drawable = R.drawable.ic_file_pdf;
                }
                else if (AnnexUtil.AUDIO_EXT.contains(itemExt)) {
                    drawable = R.drawable.ic_file_audio;
                }
                else if (AnnexUtil.VIDEO_EXT.contains(itemExt)) {
                    drawable = R.drawable.ic_video;
                }
                viewHolder.imgType.setImageResource(drawable);
            }

            viewHolder.tvName.setText(item.getFilePath());
            StringBuilder timeSb = new StringBuilder();
            // The second line reads time, extension and formatted size, separated by two spaces,
            // with a sync status appended when one applies.
            timeSb.append(CalendarUtil.formatTime(item.getUpdateTime())).append("  ");
            timeSb.append(itemExt).append("  ");
            timeSb.append(FileUtils.formatSize(item.getFileSize()));

            // WaitDownload and NeedDownload show the same text; any other sync flag adds nothing.
            if (item.getSyncFlag() == Annex.SyncFlag.WaitDownload || item.getSyncFlag() == Annex.SyncFlag.NeedDownload) {
                timeSb.append(" ").append(getString(R.string.waitDownload));
            } else if (item.getSyncFlag() == Annex.SyncFlag.ServerReturnNotExist) {
                timeSb.append(" ").append(getString(R.string.serverNoExist));
            } else if(item.getSyncFlag() == Annex.SyncFlag.WaitUpload){
                timeSb.append(" ").append(getString(R.string.waitUpload));
            }

            viewHolder.tvTypeSize.setText(timeSb.toString());

            //是否删除标志，选择标志
            viewHolder.imgSelect.setVisibility(item.isDeleted() ? View.VISIBLE : View.GONE);
            // The selection-number badge is always hidden in this list.
            viewHolder.tvSelectNo.setVisibility(View.GONE);

            // Both handlers read getLayoutPosition() at click time, so a recycled holder acts on
            // the row it currently shows, not the one it was first bound to.
            viewHolder.lyMain.setOnClickListener(v -> FileManageSelectFragment.clickItemAt(outerFragment(), viewHolder.getLayoutPosition()));
            viewHolder.lyIcon.setOnClickListener(v -> FileManageSelectFragment.openItemAt(outerFragment(), viewHolder.getLayoutPosition()));
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgType, imgSelect;
            public TextView tvName, tvTypeSize, tvSelectNo;
            public LinearLayout lyMain, lyIcon;

            public MyViewHolder(View view) {
                super(view);
                imgType = view.findViewById(R.id.imgType);
                imgSelect = view.findViewById(R.id.imgSelect);
                tvName = view.findViewById(R.id.txtName);
                tvTypeSize =  view.findViewById(R.id.txtTypeSize);
                lyMain = view.findViewById(R.id.lyMain);
                lyIcon = view.findViewById(R.id.lyIcon);
                tvSelectNo = view.findViewById(R.id.txtSelectNo);
            }

        }

        private FileManageSelectFragment outerFragment() {
            return FileManageSelectFragment.this;
        }

    }
    //endregion

    public static MyDataProvider getProvider(FileManageSelectFragment fragment) {
        return fragment.mProvider;
    }
    
    public static void clickItemAt(FileManageSelectFragment fragment, int idx) {
        fragment.itemClick(idx);
    }

    public static void openItemAt(FileManageSelectFragment fragment, int idx) {
        fragment.openItem(idx);
    }
    
    private void itemClick(int position) {
        Annex item = mProvider.get(position);
        // get returns null for a position outside the list, such as -1 when the holder has no
        // position, so stale clicks do nothing.
        if (item == null) return;

        if (item.isDeleted()) {
            item.setDeleted(false);
            // removeSelectIdx removes by value: with selectedIndexLs [5, 2], clicking row 2 finds
            // it at index 1 and removes it, leaving [5].
            mProvider.removeSelectIdx(position);
        }
        else {
            item.setDeleted(true);
            mProvider.addSelectIdx(position);
        }
        myAdapter.notifyItemChanged(position);

        if (null != mMyListener) {
            mMyListener.onAnnexSelectChange();
        }
    }

    private void openItem(int position) {
        Annex item = mProvider.get(position);
        if (null == item) return;

        // Builds the path as directory/type/file name with "/", a layout that differs from the
        // thumbnail path, which has no type segment.
        String relativePath = item.getFileDir() + "/" + item.getFileType() + "/" + item.getFileName();
        AnnexUtil.openInnerFile(this.getContext(), relativePath);
    }

    //region  MyDataProvider
    public class MyDataProvider {
        private List<Annex> mData;
        /**
         * Row positions in the order they were clicked; they are valid only for mData's current
         * order and are cleared by bindData and cancelSelect.
         */
        public List<Integer> selectedIndexLs= new ArrayList<>();

        public void addSelectIdx(int idx) {
            this.selectedIndexLs.add(idx);
        }

        public void removeSelectIdx(int idx) {
            int pos = this.selectedIndexLs.indexOf(idx);
            if (pos >= 0)
                this.selectedIndexLs.remove(pos);
        }

        public void bindData(List<Annex> data) {
            mData = data;
            // Indices from the previous list would point into the new one, so the selection is
            // dropped with every swap.
            selectedIndexLs.clear();
        }

        public boolean hasData() {
            return mData != null && mData.size() > 0;
        }

        public void reOrder() {
            if (mData == null) return;
            AnnexUtil.sortAnnexList(mData, ConfigCenter.getAnnexSortType());
        }

        public Annex get(int position) {
            if (mData == null || position < 0 || position >= mData.size()) return null;
            return mData.get(position);
        }

        /**
         * Items come back in click order, looked up by position in mData.
         */
        public ArrayList<Annex> getSelectAnnex() {
            ArrayList<Annex> annexs = new ArrayList<>();
            if (selectedIndexLs.size() >= 1) {
                for (int selIdx : selectedIndexLs) {
                    annexs.add(mData.get(selIdx));
                }
            }

            return annexs;
        }

        /**
         * Returns the provider's own list, not a copy, so a caller's changes alter what the
         * adapter shows; it is null before the first load finishes.
         */
        public List<Annex> getAnnexList() {
            return mData;
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }
    }
    //endregion

}
