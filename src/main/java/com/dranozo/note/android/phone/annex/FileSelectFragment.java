/*
 * Shows a list of attachment records of one node type and lets the user pick several of them in
 * order. bindData and bindSearch pass a key text to a private loader, which queries AnnexSys on a
 * single-thread executor and then, on the UI thread, hands the result to MyDataProvider, which
 * also clears any selection. MyDataProvider holds the list and, in selectedIndexLs, the picked
 * positions in click order; the adapter reads both to draw each row and its selection number.
 * Tapping a row toggles the Annex deleted flag, which serves as the selection mark, and tapping
 * its icon opens the stored file.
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

public class FileSelectFragment extends Fragment implements AnnexSelectmentInterface  {

    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState, so arguments and saved
     * state are written and read the same way.
     */
    private static final String SELECT_TYPE_KEY = "selectType";
    private static final String YEAR_DIR_KEY = "yearDir";

    /**
     * Defaults kept when neither saved state nor arguments are present.
     */
    private RivNodeType mSelectType = RivNodeType.file;

    private String mYearDir = "lately";

    private View mLyNull;

    private View mTvLoading;

    /**
     * A single worker runs queued loads one after another in submission order, so a later bindData
     * posts its result after an earlier one's.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    private final Object mLock = new Object();

    private RecyclerView mRecyclerView;

    private MyAdapter myAdapter;

    private MyDataProvider mProvider;

    /**
     * The type is stored as getValue() and turned back with RivNodeType.valueOf in onCreate, so
     * those two must agree on the string.
     */
    @NonNull
    public static FileSelectFragment newInstance(@NonNull RivNodeType selectType, @NonNull String yearDir) {
        FileSelectFragment fileSelectFragment = new FileSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SELECT_TYPE_KEY, selectType.getValue());
        bundle.putString(YEAR_DIR_KEY, yearDir);
        fileSelectFragment.setArguments(bundle);
        return fileSelectFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked before arguments, so a recreated fragment keeps the values it
        // held rather than its launch values.
        if (savedInstanceState != null) {
            mSelectType = RivNodeType.valueOf(savedInstanceState.getString(SELECT_TYPE_KEY));
            mYearDir = savedInstanceState.getString(YEAR_DIR_KEY);

        } else if (getArguments() != null) {
            mSelectType = RivNodeType.valueOf(getArguments().getString(SELECT_TYPE_KEY));
            mYearDir = getArguments().getString(YEAR_DIR_KEY);

        }

    }


    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_annex_select, container, false);

        mLyNull = contentView.findViewById(R.id.lyNull);

        mTvLoading = contentView.findViewById(R.id.tv_loading);

        mRecyclerView = contentView.findViewById(R.id.recycler_view);

        // The provider is created before the adapter, and the adapter constructor calls
        // getContext, so both are built only once the view is being created.
        mProvider = new MyDataProvider();
        myAdapter = new MyAdapter();

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setAdapter(myAdapter);

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops accepting work, waits up to one second for a running query, then interrupts it; if
        // this thread is interrupted while waiting, the flag is set again for callers.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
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

    @Override
    public void bindData(String noteId) {
        bindData(noteId, false);
    }

    @Override
    public void bindSearch(String searchText) {
        bindData(searchText, true);
    }

    /**
     * isSearch chooses a search over all records of mSelectType or the recent list for that type,
     * both given keyText. If the activity is absent, finishing or destroyed, nothing is queued and
     * the loading view is left as it was.
     */
    private void bindData(@Nullable final String keyText, final boolean isSearch) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        synchronized (mLock) {
            // Shown before the query is queued and hidden only in the UI step that binds the
            // result.
            mTvLoading.setVisibility(View.VISIBLE);

            pool.execute(() -> {
                List<Annex> list;

                if (isSearch) {
                    list = new AnnexSys().listByType(mSelectType, keyText, true);
                } else {
                    list = new AnnexSys().listRecentByType(mSelectType, keyText, true);
                }

                // Runs on the pool thread, so the activity may have gone since the check at the
                // top of bindData; the list is bound on the UI thread before the UI is refreshed.
                Activity current = getActivity();
                if (current == null) {
                    return;
                }
                current.runOnUiThread(() -> {
                    // Replacing the list also empties selectedIndexLs, so positions picked in an
                    // earlier list are not carried over.
                    mProvider.bindData(list);

                    mTvLoading.setVisibility(View.GONE);
                    myAdapter.notifyDataSetChanged();

                    // Exactly one of the list and the empty view ends up visible, chosen by
                    // hasData.
                    mRecyclerView.setVisibility(mProvider.hasData() ? View.VISIBLE : View.GONE);

                    mRecyclerView.scrollToPosition(0);

                    mLyNull.setVisibility(!mProvider.hasData() ? View.VISIBLE : View.GONE);
                });
            });
        }
    }

    @Override
    public boolean cancelSelect() {
        // Returns false when nothing is picked, so the caller can tell whether this call changed
        // anything; otherwise it clears each picked item's flag and redraws every row.
        if(mProvider.selectedIndexLs.size()<1){
            return false;
        }
        for(int idx : mProvider.selectedIndexLs){
            mProvider.get(idx).setDeleted(false);
        }
        mProvider.selectedIndexLs.clear();
        myAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public ArrayList<Annex> getSelectAnnexs(){
       return mProvider.getSelectAnnex();
    }

    /**
     * Toggles one row. Example: picking rows 4 then 1 gives selectedIndexLs [4, 1] with badges 1
     * and 2; picking row 4 again leaves [1], and row 1's badge becomes 1.
     */
    private void itemClick(int position) {

        Annex item = mProvider.get(position);

        if (item != null) {

            if (item.isDeleted()) {
                item.setDeleted(false);
                mProvider.removeSelectIdx(position);

            } else {
                item.setDeleted(true);
                mProvider.addSelectIdx(position);

            }

            // Every still-picked row is redrawn as well as the clicked one, because removing an
            // entry shifts the badge numbers of those after it.
            myAdapter.notifyItemChanged(position);
            for(int idx : mProvider.selectedIndexLs){
                myAdapter.notifyItemChanged(idx);
            }
        }
    }

    private void openItem(int position) {

        Annex item = mProvider.get(position);

        if (item == null) {
            return;
        }

        // The file is addressed as fileDir/fileType/fileName before it is handed to
        // AnnexUtil.openInnerFile.
        String path = item.getFileDir() + "/" + item.getFileType() + "/" + item.getFileName();

        AnnexUtil.openInnerFile(getContext(), path);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private Context mContext;

        private String fileDir;

        public MyAdapter() {
            mContext = getContext();
            // Root folder read once; onBindViewHolder prefixes it to each item's fileDir to find
            // thumbnails.
            fileDir = AnnexUtil.getAnnexDirPath(mContext);
        }


        @Override
        public int getItemCount() {
            if (mProvider == null)
                return 0;

            return mProvider.getCount();
        }

        @Override
        public long getItemId(int position) {
            Annex data = mProvider.get(position);
            // Derives a long id from the hash of the file id string.
            return data.getFileId().hashCode();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_annex_select_file_item, parent, false);

            return new MyViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            Annex item = mProvider.get(position);

            if (item == null) {
                return;
            }

            // Lower-cased so the extension checks below and the shown label do not depend on
            // letter case.
            String extName = FileUtils.getExtension(item.getFileName()).toLowerCase();

            // Images and videos use their stored thumbnail when the file exists; otherwise a video
            // or general image icon is chosen by fileType.
            if (item.isImageOrVideo()) {
                String thumbPath = fileDir + item.getFileDir() + File.separator + AnnexUtil.getThumbFilePath(item.getFileName());

                File file = new File(thumbPath);
                if (file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    holder.imgType.setImageBitmap(bm);
                } else {

                    if (item.getFileType().equals("video")) {
                        holder.imgType.setImageResource(R.drawable.ic_video);
                    } else {
                        holder.imgType.setImageResource(R.drawable.ic_filter);
                    }
                }
            } else {

                // Other files start with the generic icon, replaced by the first match of pdf,
                // audio extension or video extension.
                int fileIconId = R.drawable.ic_file;

                if ("pdf".equals(extName)) {
                    fileIconId = R.drawable.ic_file_pdf;

                } else if (AnnexUtil.AUDIO_EXT.contains(extName)) {
                    fileIconId = R.drawable.ic_file_audio;

                } else if (AnnexUtil.VIDEO_EXT.contains(extName)) {
                    fileIconId = R.drawable.ic_video;

                }

                holder.imgType.setImageResource(fileIconId);
            }

            holder.tvName.setText(item.getFilePath());

            String updateTimeText = CalendarUtil.formatTime(item.getUpdateTime());
            String fileSizeText = FileUtils.formatSize(item.getFileSize());

            // The second line joins update time, extension and formatted size, separated by runs
            // of spaces.
            holder.tvTypeSize.setText(updateTimeText + "      " + extName + "      " + fileSizeText);

            if (item.isDeleted()) {
                // The badge shows the row's place in click order plus one; a flagged row whose
                // position is not in the list shows no badge.
                int newIdx = mProvider.getSelectedIndex(position);

                holder.tvSelectNo.setVisibility(newIdx >= 0 ? View.VISIBLE : View.GONE);

                if (newIdx >= 0) {
                    holder.tvSelectNo.setText(String.valueOf(newIdx + 1));
                }

            } else {
                holder.tvSelectNo.setVisibility(View.GONE);
            }

            holder.lyMain.setOnClickListener((view) -> {
                // The position is read when the click happens rather than captured at bind time,
                // so it matches the row's current place in the layout.
                itemClick(holder.getLayoutPosition());
            });

            holder.lyIcon.setOnClickListener((view) -> {
                openItem(holder.getLayoutPosition());
            });

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public ImageView imgType;

            public TextView tvName;

            public TextView tvTypeSize;

            public LinearLayout lyMain;

            public LinearLayout lyIcon;

            public TextView tvSelectNo;

            public MyViewHolder(View itemView) {
                super(itemView);
                imgType = itemView.findViewById(R.id.imgType);
                tvName = itemView.findViewById(R.id.txtName);
                tvTypeSize = itemView.findViewById(R.id.txtTypeSize);
                lyMain = itemView.findViewById(R.id.lyMain);
                lyIcon = itemView.findViewById(R.id.lyIcon);
                tvSelectNo = itemView.findViewById(R.id.txtSelectNo);
            }


        }

    }

    /**
     * Owns the bound list and the selection for one fragment; positions in selectedIndexLs index
     * straight into mData.
     */
    public class MyDataProvider {
        private List<Annex> mData;
        /**
         * Positions in the order they were picked; that order sets both the badge numbers and the
         * order of getSelectAnnex.
         */
        public List<Integer> selectedIndexLs = new ArrayList<>();

        private MyDataProvider() {
        }

        public int getCount() {
            if (mData == null) {
                return 0;
            }

            return mData.size();
        }

        public Annex get(int position) {

            // Null for no list or an out-of-range position, which every caller in this class
            // checks for except getItemId and cancelSelect.
            if (mData == null || position < 0 || position >= mData.size()) {
                return null;
            }

            return mData.get(position);
        }


        public boolean hasData() {
            return mData != null && mData.size() > 0;
        }

        public void bindData(List<Annex> data) {
            mData = data;
            selectedIndexLs.clear();
        }

        public int getSelectedIndex(int layoutIdx){
            return selectedIndexLs.indexOf(layoutIdx);
        }

        public void addSelectIdx(int idx){
            selectedIndexLs.add(idx);
        }

        public void removeSelectIdx(int idx){

            // indexOf boxes idx and searches by value, so remove below takes an index and drops
            // that entry, not the element at position idx.
            int newSelectIdx = selectedIndexLs.indexOf(idx);

            if(newSelectIdx>=0){
                selectedIndexLs.remove(newSelectIdx);
            }
        }

        public ArrayList<Annex> getSelectAnnex(){
            // A new list each call, empty when nothing is picked, with items in click order.
            ArrayList<Annex> resultList = new ArrayList<>();

            if (selectedIndexLs.size() < 1) {
                return resultList;
            }

            for (int idx : selectedIndexLs) {
                resultList.add(mData.get(idx));
            }

            return resultList;
        }
    }

}
