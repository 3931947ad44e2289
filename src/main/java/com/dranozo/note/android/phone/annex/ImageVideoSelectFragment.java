/*
 * Shows image or video attachments in a grid where the user picks several, numbering each pick in
 * the order it was made. bindData and bindSearch load the list with AnnexSys on a single
 * background thread, then on the UI thread hand it to MyDataProvider, which holds the list and the
 * ordered selected positions that MyAdapter reads to draw cells. A tap goes from the adapter
 * through dispatchItemClick to itemClick, which flips the annex's deleted flag (used here as the
 * "selected" mark) and updates the provider. The host reads picks through getSelectAnnexs or
 * clears them with cancelSelect, and must only call the load and select methods after onCreateView
 * has built the views, provider and adapter.
 */
package com.dranozo.note.android.phone.annex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.utils.BlackBgTextErrorDrawable;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.entity.RivNodeType;
import com.dranozo.note.sys.AnnexSys;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.CalendarUtil;
import utils.FileUtils;

public class ImageVideoSelectFragment extends Fragment implements AnnexSelectmentInterface {

    private static final String SELECT_TYPE_KEY = "selectType";
    private static final String YEAR_DIR_KEY = "yearDir";
    private MyAdapter myAdapter;
    private RecyclerView mRecyclerView;

    private View mLyNull;
    private RivNodeType mSelectType = RivNodeType.imageGrid;
    private String mYearDir = "lately";
    /**
     * Lets the inner adapter reach the provider; it is null until onCreateView has run.
     */
    public static MyDataProvider getProvider(ImageVideoSelectFragment owner) {
        return owner.mProvider;
    }

    private MyDataProvider mProvider;

    private View mTvLoading;
    /**
     * A single thread, so load requests run one at a time in the order they were submitted.
     */
    private final ExecutorService pool =  Executors.newSingleThreadExecutor();
    private final Object mLock = new Object();
    /**
     * Entry point for taps from the adapter's click listeners; viewPos is an adapter position,
     * which is also the provider index.
     */
    public static void dispatchItemClick(ImageVideoSelectFragment fragment, int viewPos) {
        fragment.itemClick(viewPos);
    }


    /**
     * Treats spacePx as a density-independent size, converts it to pixels and sees how many fit
     * across the screen. Example: 120 at density 2.0 gives 240 px, so a 1080 px wide screen gets 4
     * columns; at least one column is always returned.
     */
    private int calculateSpanCount(int spacePx) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int screenWidthPx = displayMetrics.widthPixels;
        int dpValue = (int) (spacePx * displayMetrics.density);
        return Math.max(screenWidthPx / dpValue, 1);
    }

    GridLayoutManager mLayoutManager;

    @Override
    public boolean cancelSelect() {
        // Returns false with nothing to undo, so the caller can tell whether there was a
        // selection.
        if(mProvider.selectedIndexLs.size() < 1) {
            return false;
        }

        // Clears the selected mark on every picked annex before the index list is emptied, or the
        // cells would keep showing as picked.
        for (int idx : mProvider.selectedIndexLs) {
            Annex annex = mProvider.get(idx);
            annex.setDeleted(false);
        }

        mProvider.selectedIndexLs.clear();

        myAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public ArrayList<Annex> getSelectAnnexs() {
        return mProvider.getSelectAnnex();
    }

    /**
     * Holds the current list and selectedIndexLs, the picked positions in tap order; a position's
     * place in that list, plus one, is the number shown on its cell.
     */
    public class MyDataProvider {
        private List<Annex> mData;
        public List<Integer> selectedIndexLs = new ArrayList<>();

        private MyDataProvider() {}

        public void addSelectIdx(int idx) {
            selectedIndexLs.add(idx);

        }

        /**
         * A new list makes the old positions meaningless, so the selection is dropped along with
         * it.
         */
        public void bindData(List<Annex> resData) {
            mData = resData;
            selectedIndexLs.clear();
        }

        /**
         * Returns null for an out-of-range index or before any data is bound, which
         * onBindViewHolder and itemClick both check for.
         */
        public Annex get(int idx) {
            if (mData == null || idx < 0 || idx >= mData.size()) {
                return null;
            }
            return mData.get(idx);
        }
        public int getCount() {
            if (mData == null) {
                return 0;
            }
            return mData.size();
        }

        /**
         * Keeps tap order, so the first annex picked comes first in the result.
         */
        public ArrayList<Annex> getSelectAnnex() {
            ArrayList<Annex> resData = new ArrayList<>();
            if( selectedIndexLs.size() < 1) {
                return resData;
            }

            for (int idx : selectedIndexLs) {
                resData.add(mData.get(idx));
            }
            return resData;
        }

        /**
         * Returns -1 when the position is not selected.
         */
        public int getSelectedIndex(int dataIdx) {
           return selectedIndexLs.indexOf(dataIdx);
        }

        public boolean hasData() {
            return mData != null && mData.size() > 0;
        }

        /**
         * Looks up where dataIdx sits in the list before removing it, so the remove(int) overload
         * drops that entry rather than the element at position dataIdx.
         */
        public void removeSelectIdx(int dataIdx) {
            int lsIdx = selectedIndexLs.indexOf(dataIdx);
            if (lsIdx >=0) {
                selectedIndexLs.remove(lsIdx);
            }
        }
    }

    public static ImageVideoSelectFragment newInstance(RivNodeType selectType, String yearDir) {
        ImageVideoSelectFragment fragment = new ImageVideoSelectFragment();
        Bundle args = new Bundle();
        args.putString(SELECT_TYPE_KEY, selectType.getValue());
        args.putString(YEAR_DIR_KEY, yearDir);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Toggles the pick for one position and keeps the annex flag and the provider list in step.
     */
    private void itemClick(int idx) {
        Annex annex = mProvider.get(idx);
        if(annex != null) {
            if(annex.isDeleted()) {

                annex.setDeleted(false);
                mProvider.removeSelectIdx(idx);
            } else {
                annex.setDeleted(true);
                mProvider.addSelectIdx(idx);
            }
            myAdapter.notifyItemChanged(idx);

            // Every remaining pick is redrawn because removing one shifts the numbers of those
            // picked after it. Example: picks at positions 3, 7 and 9 show 1, 2 and 3; tapping 7
            // leaves 3 and 9, and 9 must now show 2.
            for (int  selectIdx : mProvider.selectedIndexLs) {
                myAdapter.notifyItemChanged(selectIdx);
            }
        }

    }

    @Override
    public void bindData(String yearDir) {
        // bindData and bindSearch share one path; search passes the key where the year directory
        // would go.
        bindData(yearDir, false);
    }

    @Override
    public void bindSearch(String key) {
        bindData(key, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first so a recreated fragment keeps the type and directory it had;
        // otherwise the newInstance arguments are used, and without either the field defaults
        // stay.
        if (savedInstanceState != null) {
            mSelectType = RivNodeType.valueOf(savedInstanceState.getString(SELECT_TYPE_KEY));
            mYearDir = savedInstanceState.getString(YEAR_DIR_KEY);
        } else {
            if (getArguments() != null) {
                mSelectType = RivNodeType.valueOf(getArguments().getString(SELECT_TYPE_KEY));
                mYearDir = getArguments().getString(YEAR_DIR_KEY);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // One cell size feeds both the column count and GridCenterDecoration, so the layout and
        // the spacing agree.
        int itemSize = 120;
        int spanCount = calculateSpanCount(itemSize);
        View rootView = inflater.inflate(R.layout.fragment_annex_select, container, false);

        mLyNull = rootView.findViewById(R.id.lyNull);
        mTvLoading = rootView.findViewById(R.id.tv_loading);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The provider is created before the adapter because the adapter reads it for its item
        // count as soon as it is attached.
        mProvider = new MyDataProvider();
        myAdapter = new MyAdapter();

        // 设置Adapter
        mRecyclerView.setAdapter(myAdapter);
        mLayoutManager = new GridLayoutManager(getContext(), spanCount);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addItemDecoration(new GridCenterDecoration(spanCount, itemSize));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a running load finish for up to one second, then interrupts it; an interrupt during
        // the wait also forces shutdown and is passed on to the thread.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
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

    /**
     * Loads the list on the single-thread pool, so requests run one at a time in call order. The
     * provider's data is replaced and the selection cleared on the UI thread, right before the
     * notify. Returns early when the
     * activity is gone or finishing.
     */
    private void bindData (String yearDir, boolean isSearch) {

        // Nothing is queued once the host is going away, since the result would have no screen to
        // land on.
        Activity activity = this.getActivity();
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The lock only covers showing the spinner and queueing the task; the loading itself runs
        // later on the pool thread.
        synchronized (mLock) {

            mTvLoading.setVisibility(View.VISIBLE);
            pool.execute(() -> {
                List<Annex> annexs = isSearch ? new AnnexSys().listByType(mSelectType, yearDir, true) :
                        new AnnexSys().listRecentByType(mSelectType, yearDir, true);

                // The fragment may have been detached while the query ran, so the host is checked
                // again before posting back.
                Activity host = getActivity();
                if (host == null) {
                    return;
                }
                host.runOnUiThread(() -> {
                    mProvider.bindData(annexs);
                    mTvLoading.setVisibility(View.GONE);
                    myAdapter.notifyDataSetChanged();
                    // Visibility depends on the new data, so it is set only after the provider has
                    // been rebound; the list scrolls to the top and the empty layout shows in its
                    // place when nothing came back.
                    mRecyclerView.setVisibility(mProvider.hasData() ? View.VISIBLE : View.GONE);
                    mRecyclerView.scrollToPosition(0);
                    mLyNull.setVisibility(mProvider.hasData() ? View.GONE : View.VISIBLE);
                });
            });
        }
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * These are set when the adapter is built, so it must be created while the fragment has a
         * context, as onCreateView does.
         */
        private Context mContext = ImageVideoSelectFragment.this.getContext();
        private String fileDir = AnnexUtil.getAnnexDirPath(mContext);
        BlackBgTextErrorDrawable fileErrDraw = new BlackBgTextErrorDrawable(mContext, R.string.waitDownload);


        @Override
        public MyViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            View itemView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.note_annex_select_img_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder( MyViewHolder holder, int position) {
            Annex annex = getProvider(ImageVideoSelectFragment.this).get(position);
            if (annex == null) {
                return;
            }
            // The thumbnail lives under the attachment root, then the annex's own directory, then
            // the thumb name built from the file name; when it is absent the placeholder drawable
            // is shown without going through Glide.
            String thumbFilePath = fileDir + annex.getFileDir() + File.separator + AnnexUtil.getThumbFilePath(annex.getFileName());
            File thumbFile = new File(thumbFilePath);
            if(thumbFile.exists()) {
                Glide.with(ImageVideoSelectFragment.this).load(thumbFile).error(fileErrDraw).into(holder.imgMain);
            } else {
                holder.imgMain.setImageDrawable(fileErrDraw);
            }
            holder.tvName.setText(annex.getFilePath());
            // Anything whose file type is not exactly "image" is labelled as a video and gets the
            // video mark.
            String typeSizeTime = (annex.getFileType().equals("image") ? mContext.getString(R.string.image) : mContext.getString(R.string.video) ) + " " +
                    FileUtils.formatFileSize(annex.getFileSize()) + " " + CalendarUtil.formatDateTime(annex.getCreateTime());
            holder.tvTypeSize.setText(typeSizeTime);
            holder.imgVideo.setVisibility(annex.getFileType().equals("image") ? View.GONE : View.VISIBLE);

            // Only a picked annex can show a number, and only if its position is in the provider's
            // list.
            if(annex.isDeleted()) {
                int idx = getProvider(ImageVideoSelectFragment.this).getSelectedIndex(position);
                holder.tvSelectNo.setVisibility((idx < 0 ? View.GONE : View.VISIBLE));
                if(idx >= 0) {
                    holder.tvSelectNo.setText(String.valueOf(idx + 1));
                }
            } else {
                holder.tvSelectNo.setVisibility(View.GONE);
            }

            holder.lyMain.setOnClickListener(v -> {
                // The position is read when the tap happens, not when the cell was bound, so it
                // stays right after the list shifts.
                ImageVideoSelectFragment.dispatchItemClick(getFragment(), holder.getLayoutPosition());
            });

        }

        private ImageVideoSelectFragment getFragment() {
            return ImageVideoSelectFragment.this;
        }

        @Override
        public int getItemCount() {
            // Returns 0 until onCreateView has created the provider.
            if (ImageVideoSelectFragment.getProvider(ImageVideoSelectFragment.this) == null) {
                return 0;
            }
            return ImageVideoSelectFragment.getProvider(ImageVideoSelectFragment.this).getCount();
        }
        @Override
        public long getItemId(int position) {
            // The id comes from the file id's hash, so two different files can share an id.
            return ImageVideoSelectFragment.getProvider(ImageVideoSelectFragment.this).get(position).getFileId().hashCode();
        }


        public  class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgMain;
            public ImageView imgVideo;
            public TextView tvName;
            public TextView tvTypeSize;
            public TextView tvSelectNo;
            public LinearLayout lyMain;


            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                imgMain = itemView.findViewById(R.id.imgMain);
                imgVideo = itemView.findViewById(R.id.imgVideo);
                tvName = itemView.findViewById(R.id.txtName);
                tvSelectNo = itemView.findViewById(R.id.txtSelectNo);
                tvTypeSize = itemView.findViewById(R.id.txtTypeSize);
                lyMain = itemView.findViewById(R.id.lyMain);
            }
        }
    }
}
