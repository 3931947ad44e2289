/*
 * Shows the notes in the recycle bin as a list in one of three views: every note from listAllNotes
 * except those whose parent is also in that list, the recycled children of one parent note, or
 * search results. Each view change sets mListType and mListParam and then calls bindData, which
 * starts a GetDataTask; the task's MyDataProvider copies the type and parameter when it is
 * created, loads in the background, and onPostExecute swaps it into mProvider and refreshes the
 * adapter, title and visibility. Any NoteSys event also reloads the current view. A per-item
 * RecycleMenuFragment reports restore or delete back through onRecycleMenuSelected. The view type
 * and parameter survive recreation through the saved-state bundle.
 */
package com.dranozo.note.android.phone.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import app.net.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleActivity extends SwipeBackActivity implements View.OnClickListener, NoteSys.NoteListener,
        RecycleMenuFragment.RecycleMenuListener {

    /**
     * Loading indicator, made visible in onPreExecute and hidden in onPostExecute or onCancelled.
     */
    private View mTvLoading;

    /**
     * Replaced as a whole by each finished load; the adapter and the click handlers read positions
     * from whichever provider is current.
     */
    private MyDataProvider mProvider;
    private RecycleActivity.MyAdapter mAdapter;
    private RecyclerView mRecycleView;
    private View mImgBtnToParent;
    private View mLyNull;
    private View mLySearch;
    private View mLyTitle;
    private TextView mTitle;
    private ImageView mImgSearchClear;
    private EditText mETxtSearch;
    private ImageView mImgBack;

    /**
     * The current view: mListParam holds a note id for parent, the trimmed search text for search,
     * and is not read for all. MyDataProvider field initializers read both when a provider is
     * constructed.
     */
    private ListType mListType = ListType.all;
    private String mListParam = "";

    /**
     * Fragment tag, so the open item menu can be found again after the activity is recreated.
     */
    private static final String KEY_RecycleOneMenuFrag = "RecycleOneMenuFrag";
    private static final String KEY_ListParam = "listParam";
    private static final String KEY_ListType = "listType";

    public RecycleActivity() {
    }

    /**
     * Saved with name() and restored with valueOf, so renaming a constant makes older saved state
     * fail to restore.
     */
    public enum ListType {
        all,
        search,
        parent
    }

    /**
     * Drills into the tapped item: the list switches to that note's recycled children.
     */
    private void OnItemClick(int position) {
        mListType = RecycleActivity.ListType.parent;
        mListParam = mProvider.get(position).getNoteId();
        bindData();
    }

    /**
     * Only after confirmation: empties the recycle bin through NoteSys, calls clearSpeechFiles
     * with 30, clears annexes, then closes the activity without reloading.
     */
    private void clear(){
        final RecycleActivity thisActivity = this;
        new AlertDialog.Builder(this).setMessage(getString(R.string.clear)+" ?")
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NoteSys noteSys = new NoteSys();
                        noteSys.clearRecycle();
                        new Tool().clearSpeechFiles(thisActivity,30);
                        new AnnexUtil().clear(thisActivity);
                        dialog.dismiss();
                        Toast.makeText(thisActivity, getString(R.string.clear),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Emptying the text fires searchWatch with an empty key, which only hides the clear icon; the
     * list type and results stay as they were.
     */
    private void clearSearch(){
        mETxtSearch.setText("");
        mETxtSearch.requestFocus();
    }

    /**
     * The early return makes repeated calls harmless; onPostExecute calls this after every
     * non-search load. Setting the text to "" here reaches searchWatch with an empty key, so it
     * starts no new load.
     */
    private void closeSearch(){
        if (mLySearch.getVisibility()== View.GONE)return;
        mLySearch.setVisibility(View.GONE);
        mLyTitle.setVisibility(View.VISIBLE);
        mImgBack.setImageResource(R.drawable.ic_arrow_left);
        mETxtSearch.setText("");
        mETxtSearch.clearFocus();
        softInputOpenOrHide(false);
    }

    private void openSearch() {
        mLySearch.setVisibility(View.VISIBLE);
        mLyTitle.setVisibility(View.GONE);
        mImgBack.setImageResource(R.drawable.ic_arrow_back);
        mETxtSearch.requestFocus();
        softInputOpenOrHide(true);
    }

    /**
     * Builds "recycle label + space + suffix" with the suffix sized at 14sp. Example: in parent
     * view for a note titled "Work" the suffix is "Work"; in search view for "ab" it is "ab"; in
     * all view nothing is appended.
     */
    private void setTitle() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.recycle));
        ssb.append(" ");
        int start = ssb.length();
        if (mListType== ListType.parent) {
            Note note = NoteSys.getNote(mListParam);
            if (note != null) ssb.append(note.getTitle());
        }else if (mListType== ListType.search){
            ssb.append(mListParam);
        }
        ssb.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this, 14)), start,
                ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitle.setText(ssb);
    }

    /**
     * Shows or hides the keyboard for the search field; does nothing if the input method service
     * is unavailable.
     */
    private void softInputOpenOrHide(boolean isOpen) {
        Object service = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null) return;
        InputMethodManager imm = (InputMethodManager) service;
        if (isOpen) {
            imm.showSoftInput(mETxtSearch, 0);
        } else {
            imm.hideSoftInputFromWindow(mETxtSearch.getWindowToken(), 0);
        }
    }

    /**
     * Moves up one level. Falls back to the all view when the current note is missing, is
     * top-level (parent id "0"), or its parent is missing or not deleted. notifyDataSetChanged
     * only redraws the old data; the new rows arrive when the started task finishes.
     */
    private void toParent() {
        Note note = NoteSys.getNote(mListParam);
        if (note==null|| note.getParentId().equals("0")) {
            mListType = RecycleActivity.ListType.all;
            bindData();
            mAdapter.notifyDataSetChanged();
            return;
        }
        Note parent = NoteSys.getNote(note.getParentId());
        if (parent==null|| !parent.isDel()){
            mListType = RecycleActivity.ListType.all;
            bindData();
            mAdapter.notifyDataSetChanged();
            return;
        }
        mListType = ListType.parent;
        mListParam = note.getParentId();
        // The deleted parent always has this note among its deleted children, so its list is
        // never empty.
        bindData();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title:
                // Tapping the title returns to the all view; mListParam is kept but not read by
                // that view.
                mListType = ListType.all;
                bindData();
                break;
            case R.id.imgToParent:
                toParent();
                break;
            case R.id.imgClear:
                clear();
                break;
            case R.id.imgSearchClear:
                clearSearch();
                break;
            case R.id.imgSearch:
                openSearch();
                break;
            // Back first leaves search mode and returns to the all view; only when the search bar
            // is hidden does it close the activity.
            case R.id.imgBack:
                if (mLySearch.getVisibility() == View.VISIBLE) {
                    closeSearch();
                    mListType = ListType.all;
                    mListParam = "";
                    bindData();
                } else finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait or landscape changes are handled; for the title-image skins the cached
        // background is dropped and set again on the main layout for the new configuration.
        if (newConfig.orientation != this.getResources().getConfiguration().ORIENTATION_PORTRAIT
                && newConfig.orientation != this.getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
            return;
        }
        switch (SkinUtil.getSkin()) {
            case TitleImage1:
            case TitleImage2:
            case TitleImage3:
            case TitleImage4:
            case TitleImage5:
            case TitleImage6:
                SkinUtil.setBackgroundDrawableNull();
                SkinUtil.setBackground(this, findViewById(R.id.ly_main));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycle_activity);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));
        mImgBtnToParent = findViewById(R.id.imgToParent);
        mImgBtnToParent.setOnClickListener(this);
        mLyNull = findViewById(R.id.lyNull);
        mTvLoading = findViewById(R.id.tv_loading);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setOnClickListener(this);
        mRecycleView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));

        mProvider = new MyDataProvider();
        mAdapter = new MyAdapter();
        mRecycleView.setAdapter(mAdapter);
        mLySearch = findViewById(R.id.lySearch);
        mLyTitle = findViewById(R.id.lyTitle);
        mETxtSearch = (EditText) findViewById(R.id.editSearch);
        mImgSearchClear = (ImageView) findViewById(R.id.imgSearchClear);
        mImgSearchClear.setOnClickListener(this);
        mImgBack = (ImageView) findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(this);
        mETxtSearch.addTextChangedListener(searchWatch);
        findViewById(R.id.imgClear).setOnClickListener(this);
        findViewById(R.id.imgSearch).setOnClickListener(this);

        NoteSys.addListener(this);

        if (savedInstanceState != null) {
            mListParam = savedInstanceState.getString(KEY_ListParam);
            mListType = ListType.valueOf(savedInstanceState.getString(KEY_ListType));
            Fragment f = getSupportFragmentManager().findFragmentByTag(KEY_RecycleOneMenuFrag);
            if (f != null) {
                ((RecycleMenuFragment) f).setListener(this);
            }
        }
        bindData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NoteSys.removeListener(this);
        if (mRecycleView != null) mRecycleView.setAdapter(null);
        mAdapter = null;
        mProvider = null;
        mRecycleView = null;
    }

    @Override
    public void onRecycleMenuSelected(Note note, boolean del) {
        if (note == null) return;
        final List<Note> notes = new ArrayList<>();
        notes.add(note);
        if (del) {
            int childSum = NoteSys.countChildren(note.getNoteId());
            new AlertDialog.Builder(this).setTitle(getString(R.string.delTitle)).setMessage(childSum > 0 ?
                    String.format(getString(R.string.noteDelNote), note.getTitle(), String.valueOf(childSum))
                    : note.getTitle()).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    NoteSys noteSys = new NoteSys();
                    noteSys.deleteNotes(notes);
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            NoteSys noteSys = new NoteSys();
            noteSys.restoreFromRecycle(notes);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ListParam, mListParam);
        outState.putString(KEY_ListType, mListType.name());
    }

    /**
     * Each call starts a new task and earlier tasks are not cancelled, so overlapping loads each
     * replace mProvider as they finish. The "" argument is not read by doInBackground.
     */
    private void bindData() {
        new RecycleActivity.GetDataTask().execute("");
    }

    private void onItemLongClick(int position) {
        onMoreToolClick(position);
    }

    /**
     * Passes only the note id; the fragment looks the note up again when it builds its view.
     */
    private void onMoreToolClick(int position) {
        RecycleMenuFragment dialog = RecycleMenuFragment.newInstance(
                mProvider.get(position).getNoteId(), this);
        dialog.show(getSupportFragmentManager(), KEY_RecycleOneMenuFrag);
    }

    @Override
    public void handleNoteEvent(NoteSys.NoteEvent noteEvent) {
        bindData();
    }

    /**
     * 搜索关键词监控
     */
    public TextWatcher searchWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String key = s.toString().trim();
            if (key.length() > 0) {
                mListType = RecycleActivity.ListType.search;
                mListParam = key;
                bindData();
            }
            mImgSearchClear.setVisibility(key.length() > 0 ? View.VISIBLE
                    : View.INVISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Loads one view off the UI thread. Its provider is created with the task, on the UI thread in
     * bindData, so later changes to mListType or mListParam do not affect a load already started.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        private final MyDataProvider loaded = new MyDataProvider();

        @Override
        public void onCancelled() {
            super.onCancelled();
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... params) {
            try {
                // Uses the list type and parameter captured on the UI thread when the task was
                // created.
                loaded.bindData();
            } catch (Exception e) {
                // Failures come back as the exception message; anything other than "ok" is shown
                // in an error toast and the old list stays.
                return e.getMessage();
            }
            return "ok";
        }

        @Override
        public void onPostExecute(String string) {
            mTvLoading.setVisibility(View.GONE);
            if (!"ok".equals(string)) {
                Toast.makeText(RecycleActivity.this,
                        getString(R.string.error) + ":" + string,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Null only after onDestroy; the loaded data is then dropped.
            if (mAdapter == null) return;
            // The whole provider is swapped, so the adapter never sees a half-built list.
            mProvider = loaded;
            mAdapter.notifyDataSetChanged();
            setTitle();
            mRecycleView.setVisibility(mProvider.hasData() ? View.VISIBLE : View.GONE);
            mLyNull.setVisibility(mProvider.hasData() ? View.GONE : View.VISIBLE);
            mImgBtnToParent.setVisibility(mListType== ListType.parent? View.VISIBLE:View.GONE);
            // Any non-search result hides the search bar, so drilling into a search result also
            // leaves search mode.
            if (mListType!=ListType.search){
                closeSearch();
            }
        }

        @Override
        public void onPreExecute() {
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Holds one loaded list; mType and mParam are copied from the activity at construction and
     * never change.
     */
    public class MyDataProvider {

        private List<Note> mData;
        private final ListType mType = mListType;
        private final String mParam = mListParam;

        private MyDataProvider() {
        }

        /**
         * Keeps roots of the deleted subtrees. Example: A (parent "0"), B (child of A), C (child
         * of D, where D is not in the list) gives A and C; B is dropped because A is present. The
         * nested search is quadratic in the list size.
         */
        private List<Note> getAll() {
            NoteSys noteSys = new NoteSys();
            List<Note> notes = noteSys.listAllNotes();
            List<Note> needDel = new ArrayList<Note>();
            for (Note cn : notes) {
                if (cn.getParentId().equals("0")) {
                } else if (isInTheList(cn.getParentId(), notes))
                    needDel.add(cn);
            }
            for (Note d : needDel) {
                notes.remove(d);
            }
            return notes;
        }

        private boolean isInTheList(String noteId, List<Note> notes) {
            for (Note note : notes) {
                if (note.getNoteId().equals(noteId)) return true;
            }
            return false;
        }

        /**
         * Runs in the background task: loads by type, fills each note's child count (with the flag
         * true), then sorts by last edit.
         */
        public void bindData() {
            switch (mType) {
                case all:
                    mData = getAll();
                    break;
                case parent:
                    mData = new NoteSys().listRecycledChildren(mParam);
                    break;
                case search:
                    mData = new NoteSys().searchRecycled(mParam);
                    break;
            }
            NoteSys.fillChildCounts(mData,true);
            NoteHelper.sortNoteList(mData, NoteHelper.OrderField.LastEdit);
        }

        /**
         * Returns null for an unloaded list or an out-of-range position.
         */
        public Note get(int position) {
            if (mData == null) return null;
            if (position < 0 || position >= mData.size()) return null;
            return mData.get(position);
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public boolean hasData() {
            return mData != null && mData.size() > 0;
        }
    }

    /**
     * Draws each note as a row, reading from the activity's current mProvider rather than holding
     * its own list.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView tvTitle;
            public TextView tvTime;
            public ImageView imgFolder;
            public ImageView imgMore;
            public ImageView imgStar;
            public LinearLayout lyItem;

            public MyViewHolder(View v) {
                super(v);
                imgFolder = (ImageView) v.findViewById(R.id.imgFolder);
                imgMore = (ImageView) v.findViewById(R.id.imgMore);
                imgStar = (ImageView) v.findViewById(R.id.imgStar);
                tvTitle = (TextView) v.findViewById(R.id.txtTitle);
                tvTime = (TextView) v.findViewById(R.id.txtTime);
                lyItem = (LinearLayout) v.findViewById(R.id.lyItem);
            }
        }

        private Context mContext;
        private String noteImgDir;
        private ImageSpan mArrowDown;

        /**
         * Builds one 12sp tinted down-arrow span shared by all rows, and the thumbnail directory
         * path with a trailing separator.
         */
        public MyAdapter() {
            mContext = RecycleActivity.this;
            int size = DisplayUtil.sp2px(RecycleActivity.this, 1);
            Drawable drawable = mContext.getDrawable(R.drawable.ic_arrow_s_down);
            drawable.setTint(SkinUtil.getColor("textColor"));
            drawable.setBounds(0, 0, size * 12, size * 12);
            mArrowDown = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            noteImgDir = NoteHelper.getNoteThumbnailDir(mContext) + File.separator;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            Note data = mProvider.get(position);
            if (data == null) return;
            holder.tvTitle.setText(data.getTitle());
            // The time line is the date, two spaces, the child count, then the tags. The arrow
            // image replaces the second space: the span runs from start+1 over one character.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(DateUtils.formatDotDateAlt(data.getLastEditTime()));
            int start = sb.length();
            sb.append("  ");
            sb.setSpan(mArrowDown, start + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(String.valueOf(data.getChildSum()));
            sb.append("  " + NoteHelper.getTagStr(data));
            holder.tvTime.setText(sb);
            // A stored thumbnail named "<noteId>.png" wins; otherwise folders get their numbered
            // folder icon and other notes a shared note bitmap.
            File img = new File(noteImgDir + data.getNoteId() + ".png");
            if (img.exists()) {
                holder.imgFolder.setImageURI(Uri.fromFile(img));
            } else {
                if (data.getNoteType() == Note.NoteType.Folder) {
                    holder.imgFolder.setImageResource(NoteHelper.getFolderImageResId(mContext, data.getIconNumber()));
                } else {
                    holder.imgFolder.setImageBitmap(NoteHelper.getNoteBitmap(mContext));
                }
            }
            holder.imgStar.setVisibility(data.isOften()?View.VISIBLE:View.GONE);
            // Listeners capture the position at bind time and use it to look up the item in the
            // current provider.
            holder.imgMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onMoreToolClick(position);
                }
            });
            holder.lyItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    OnItemClick(position);
                }
            });
            holder.lyItem.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    onItemLongClick(position);
                    return true;
                }
            });
        }

        @Override
        public RecycleActivity.MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item,
                    parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Zero while no provider is attached, e.g. after onDestroy.
            return mProvider == null ? 0 : mProvider.getCount();
        }
    }
}
