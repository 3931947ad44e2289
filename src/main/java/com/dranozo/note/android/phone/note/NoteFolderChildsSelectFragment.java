/*
 * Shows a scrolling list of notes and lets the user walk folders and pick one, reporting the
 * outcome to a NoteFolderChildsSelectOneListener. The current view is held in mCurrListParam (list
 * type plus factor, such as a folder id or search text). bindData() sets the activity title from
 * it and starts a GetDataTask, which fills a fresh MyDataProvider off the main thread. Its
 * onPostExecute then swaps that provider in, refreshes the adapter and updates the empty view and
 * the parent button. Tapping a folder row or the parent button changes the parameter and calls
 * bindData() again, and the select button hands the row's note to the listener.
 */
package com.dranozo.note.android.phone.note;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.io.File;
import java.util.List;

import app.net.DateUtils;
import compat.ColorUtil;

public class NoteFolderChildsSelectFragment extends Fragment {
    private static final String KEY_START_NOTE_ID = "startNoteId";
    /**
     * Bundle argument read in onCreate; "Often" opens the often-used list, any other non-empty
     * value is taken as a folder id, and null or empty loads nothing at start.
     */
    private String mStartNoteId="0";
    private RecyclerView mRecyclerView;
    private MyAdapter myAdapter;
    private MyDataProvider mProvider;
    private View mImgBtnToParent;
    private View mLyNull;
    private NoteListParam mCurrListParam;
    private static final String KEY_CURRLISTPARAM = "currListParam";
    private View mTvLoading;

    private NoteFolderChildsSelectOneListener mListener;

    /**
     * Tapping a folder row drills into it by rewriting the current parameter in place and
     * reloading. Tapping any other note is passed to the listener. Positions outside the loaded
     * list give null and are ignored.
     */
    private void itemClick(int position) {
        Note note = mProvider.get(position);
        if (note == null) return;
        if (note.getNoteType() == Note.NoteType.Folder) {
            mCurrListParam.setType(NoteListParam.NoteListType.Folder);
            mCurrListParam.setFactor(note.getNoteId());
            bindData();
        } else {
                if (mListener != null) {
                    mListener.onToNoteTreeList(note);
                }
        }
    }

    /**
     * The note may be null if the position is outside the loaded list, and it is still passed on.
     */
    private void itemSelected(int position){
        Note note = mProvider.get(position);
        selectedNote(note);
    }

    private void selectedNote(Note note){
        if (mListener != null){
            mListener.onNoteSelectedOne(note);
        }
    }


    /**
     * The listener is stored only in the field, not in the Bundle, so a fragment recreated by the
     * system has no listener until setListener is called.
     */
    public static NoteFolderChildsSelectFragment newInstance(String startNoteId,NoteFolderChildsSelectOneListener listener) {
        NoteFolderChildsSelectFragment fragment = new NoteFolderChildsSelectFragment();
        fragment.mListener = listener;
        Bundle args = new Bundle();
        args.putString(KEY_START_NOTE_ID, startNoteId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public entry for switching the list; the parameter must not be null, since the private
     * bindData reads its name for the title.
     */
    public void bindData(NoteListParam param) {
        this.mCurrListParam = param;
        bindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStartNoteId = getArguments().getString(KEY_START_NOTE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_list_fragment, container, false);

        mLyNull = view.findViewById(R.id.lyNull);

        mTvLoading = view.findViewById(R.id.tv_loading);

        mImgBtnToParent = view.findViewById(R.id.imgToParent);
        mImgBtnToParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onParentClick();
            }
        });

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mProvider = new MyDataProvider();

        myAdapter = new MyAdapter();
        mRecyclerView.setAdapter(myAdapter);

        // A restored parameter is overwritten below whenever a start id is present, so on
        // recreation the list reopens at the start id, not where the user had navigated.
        if (savedInstanceState != null) {
            mCurrListParam = new NoteListParam(savedInstanceState.getString(KEY_CURRLISTPARAM));
        }
        if(mStartNoteId!=null && !mStartNoteId.isEmpty()) {
            if(mStartNoteId.equals(NoteListParam.NoteListType.Often.name())){
                bindData(new NoteListParam(NoteListParam.NoteListType.Often,""));
            }else{
                bindData(new NoteListParam(NoteListParam.NoteListType.Folder,mStartNoteId));
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener so results arriving after destruction reach no caller.
        mListener = null;
    }

    /**
     * Each row shows title, modification time, child count, level colour, lock or remark marker,
     * thumbnail and star. Rows are read from whatever provider mProvider holds at bind time.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private String noteImgDir;
        private Context mContext;
        private ImageSpan mRemarkSpan;
        private ImageSpan mLockSpan;
        private ImageSpan mArrowDown;
        private int[] mLevelColorArray;
        private int mTimeColor;
        /**
         * Builds the three icon spans once, tinted and sized to an 11sp square, so binding rows
         * does not load drawables again; the fragment must be attached, since the context comes
         * from getContext().
         */
        public MyAdapter() {
            mContext = getContext();
            int color=SkinUtil.getColor("textColorGray");
            Drawable drawable = mContext.getDrawable(R.drawable.ic_description);
            drawable.setTint(color);
            //noinspection ConstantConditions
            int imgSize = DisplayUtil.sp2px(mContext, 11.0F);
            drawable.setBounds(0, 0, imgSize, imgSize);
            mRemarkSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

            drawable= mContext.getDrawable(R.drawable.ic_lock);
            drawable.setTint(color);
            drawable.setBounds(0, 0, imgSize, imgSize);
            mLockSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

            drawable= mContext.getDrawable(R.drawable.ic_arrow_s_down);
            drawable.setTint(SkinUtil.getColor("textColor"));
            drawable.setBounds(0, 0, imgSize, imgSize);
            mArrowDown = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

            // Index level-1 is used for levels 2 to 5; levels below 2 use mTimeColor instead, so
            // index 0 is not read by onBindViewHolder.
            mLevelColorArray=new int[5];
            mLevelColorArray[0]=SkinUtil.getColor("toolImgColor");
            mLevelColorArray[1]= ColorUtil.getColor(mContext,R.color.level2);
            mLevelColorArray[2]= ColorUtil.getColor(mContext,R.color.level3);
            mLevelColorArray[3]=ColorUtil.getColor(mContext, R.color.level4);
            mLevelColorArray[4]            = ColorUtil.getColor(mContext, R.color.level5);

            mTimeColor = color;

            noteImgDir= NoteHelper.getNoteThumbnailDir(mContext)+ File.separator;
        }


        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_select_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
            final Note item = mProvider.get(position);
            holder.tvTitle.setText(item.getTitle());

            // Note id "0" is the synthetic root row inserted by MyDataProvider; it gets fixed text
            // instead of a time and count.
            if (item.getNoteId().equals("0")) {
                holder.tvTime.setText("0000");
            } else {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String timeStr = DateUtils.getFormatDateTime(item.getLastModify());
                ssb.append(timeStr);
                int length = ssb.length();
                ssb.append("  ");
                // The arrow covers only the second of the two spaces. If the time text is 16
                // chars, length is 16, the spaces sit at 16 and 17, and the arrow spans 17 to 18.
                ssb.setSpan(mArrowDown, length+1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String numStr = String.valueOf(item.getChildSum());
                ssb.append(numStr);
                int color;
                int level = item.getLevel();
                if (level < 2) {
                    color=mTimeColor;
                } else {
                    color=mLevelColorArray[level - 1];
                }
                // Colours from the first space through the child count, so the arrow and count
                // take the level colour while the time text stays default. With the 16-char time
                // and count "3", the span is 16 to 19.
                ssb.setSpan(new ForegroundColorSpan(color), length, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                int lastLength=ssb.length();
                // An encrypted note shows the lock even if it has a body; the remark icon appears
                // only for unencrypted notes with a body, each again on the second of two appended
                // spaces.
                if (item.isEncrypt()) {
                    ssb.append("  ");
                    ssb.setSpan(mLockSpan, lastLength+1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    if (item.hasBody()) {
                        ssb.append("  ");
                        ssb.setSpan(mRemarkSpan, lastLength+1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.tvTime.setText(ssb);
            }

            // A saved PNG named after the note id in the thumbnail directory takes priority;
            // otherwise folders get an icon chosen by icon number and other notes a shared bitmap.
            String thumbPath = noteImgDir + item.getNoteId() + ".png";
            File thumb = new File(thumbPath);
            if (thumb.exists()) {
                holder.imgFolder.setImageURI(Uri.fromFile(thumb));
            } else {
                if (item.getNoteType() == Note.NoteType.Folder) {
                    int resId = NoteHelper.getFolderImageResId(mContext, item.getIconNumber());
                    holder.imgFolder.setImageResource(resId);
                } else {
                    holder.imgFolder.setImageBitmap(NoteHelper.getNoteBitmap(mContext));
                }
            }
            holder.imgStar.setVisibility(item.isOften() ? View.VISIBLE : View.GONE);
            // Listeners are set again on every bind and read getLayoutPosition when clicked, so
            // they act on the row's current position, not the one it was bound at.
            holder.tvSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemSelected(holder.getLayoutPosition());
                }
            });
            holder.lyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(holder.getLayoutPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mProvider == null ? 0 : mProvider.getCount();
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the note id string, so two different ids can map to the same
            // value.
            Note note = mProvider.get(position);
            return note.getNoteId().hashCode();
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgFolder;
            public ImageView imgStar;
            public TextView tvTitle;
            public TextView tvTime;
            public TextView tvSelect;
            public LinearLayout lyItem;

            public MyViewHolder(View view) {
                super(view);
                imgFolder = (ImageView) view.findViewById(R.id.imgFolder);
                imgStar = (ImageView) view.findViewById(R.id.imgStar);
                tvSelect=(TextView)view.findViewById(R.id.tvSelect);
                tvTitle = (TextView) view.findViewById(R.id.txtTitle);
                tvTime = (TextView) view.findViewById(R.id.txtTime);
                lyItem = (LinearLayout) view.findViewById(R.id.lyItem);
            }
        }
    }

    /**
     * Finds the note for the current folder id (root "0" if no parameter is set) and moves to its
     * parent; if the lookup returns null, it falls back to the root folder.
     */
    private void onParentClick() {
        Note current = NoteSys.getNote(mCurrListParam==null?"0": mCurrListParam.getFactor());
        mCurrListParam = new NoteListParam(NoteListParam.NoteListType.Folder, current != null ? current.getParentId() : "0");
        bindData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null parameter is saved as an empty string.
        outState.putString(KEY_CURRLISTPARAM, mCurrListParam == null ? "" : mCurrListParam.toString());
    }

	/**
	 * Needs a non-null mCurrListParam and an attached activity. Each call starts a new task
	 * without cancelling earlier ones.
	 */
	private void bindData(){
        getActivity().setTitle(mCurrListParam.getName(getContext()));
        GetDataTask task = new GetDataTask();
        task.execute("");
    }

    public NoteListParam getCurrListParam() {
        return mCurrListParam;
    }

    public void setListener(NoteFolderChildsSelectOneListener listener) {
        this.mListener = listener;
    }

    /**
     * The result string is "ok" on success or the exception's message on failure; onPostExecute
     * branches on exactly that value.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        /**
         * Field initialisers run when bindData creates the task on the main thread, capturing the
         * parameter reference in effect at that moment.
         */
        private final NoteListParam param = mCurrListParam;
        private final MyDataProvider loaded = new MyDataProvider();

        @Override
        public String doInBackground(String... params) {
            try {
                // Runs off the main thread into the task's own provider; onPostExecute swaps it
                // in on the main thread, where the adapter reads it.
                loaded.bindData(param);
                return "ok";
            } catch (Exception e) {
                // The message can be null, which then shows in the toast text as "null".
                return e.getMessage();
            }
        }

        @Override
        public void onProgressUpdate(Integer... progresses) {
        }

        @Override
        public void onPreExecute() {
            // The loading text stays visible until onPostExecute or onCancelled hides it.
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            if ("ok".equals(result)) {
                // No adapter means onCreateView has not run, so there are no views to update.
                if (myAdapter == null) return;
                // Whatever the provider last loaded is what the title, parent button and saved
                // state describe.
                mProvider = loaded;
                mCurrListParam = param;
                myAdapter.notifyDataSetChanged();
                // An empty or unloaded provider hides the list and shows the empty layout instead;
                // these two visibilities are always opposite.
                mRecyclerView.setVisibility(mProvider.hasData() ? View.VISIBLE : View.GONE);
                mRecyclerView.scrollToPosition(0);
                mLyNull.setVisibility(mProvider.hasData() ? View.GONE : View.VISIBLE);
                if (mCurrListParam.getType() == NoteListParam.NoteListType.Folder) {
                    // The parent button is shown only inside a folder other than the root "0";
                    // other list types have no parent to go to.
                    mImgBtnToParent.setVisibility(!mCurrListParam.getFactor().equals("0") ? View.VISIBLE : View.GONE);
                } else {
                    mImgBtnToParent.setVisibility(View.GONE);
                }
            } else if (isAdded()) {
                Toast.makeText(getContext(), getString(R.string.error) + ":" + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * onNoteSelectedOne receives the chosen note; onToNoteTreeList receives a non-folder note that
     * was tapped as a row.
     */
    public interface NoteFolderChildsSelectOneListener {
        void onNoteSelectedOne(Note note);
        void onToNoteTreeList(Note note);
    }

    public class MyDataProvider {
        private List<Note> mData;

        private MyDataProvider() {
        }

        /**
         * Loads mData from NoteSys according to the list type, fills in child counts, and then
         * sorts. Folder listings use their sort number, and the other types use the configured
         * order field.
         */
        public void bindData(NoteListParam param) {
            switch (param.getType()) {
                case Folder:
                    mData = NoteSys.getChildren(param.getFactor());
                    break;
                case Search:
                    NoteSys ns=new NoteSys();
                    mData = ns.searchNotes(param.getFactor());
                    break;
                case Often:
                    // The Often type reads NoteSys.listTopLevel.
                    mData = NoteSys.listTopLevel();
                    break;
                case Lately:
                    mData = NoteSys.listByCategory(50);
                    break;
                // Any other list type loads nothing, so the list shows empty.
                default:
                    return;
            }
            NoteSys.fillChildCounts(mData,false);
            NoteHelper.sortNoteList(mData,param.getType() == NoteListParam.NoteListType.Folder ? NoteHelper.OrderField.SortNumber : ConfigCenter.getOrderField());

            // The root row is inserted after sorting so it always stays first in the root folder
            // listing, giving the user a way to select the root itself.
            if (param.getType() == NoteListParam.NoteListType.Folder && param.getFactor().equals("0")) {
                Note rootNote = new Note();
                rootNote.setNoteId("0");
                // getString needs the fragment to be attached while the background load runs.
                rootNote.setTitle(NoteFolderChildsSelectFragment.this.getString(R.string.root));
                rootNote.setNoteType(Note.NoteType.Folder);
                mData.add(0, rootNote);
            }
        }

        /**
         * Returns null for a list that has not been loaded or for any position outside 0 to
         * size-1, instead of throwing.
         */
        public Note get(int pos) {
            if (mData == null || pos < 0 || pos >= mData.size()) {
                return null;
            }
            return mData.get(pos);
        }

        public int getCount() {
            if (mData == null) {
                return 0;
            }
            return mData.size();
        }

        /**
         * False both when nothing was loaded and when the load returned an empty list.
         */
        public boolean hasData() {
            return mData != null && mData.size() > 0;
        }
    }
}
