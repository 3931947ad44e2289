/*
 * Binds rows of a MainListDataProvider into RecyclerView item views, drawing a note row or a tag
 * row depending on each item's view type. The constructor reads skin colors once and prepares
 * three shared ImageSpans (remark, lock, down arrow) plus a five-entry level color table that
 * every bind reuses. onBindViewHolder sets the selection background, delegates to bindNote or
 * bindTag, then attaches listeners that report positions through MainListAdapterListener. Rows are
 * read from the provider at bind time, so the provider must hold the new data before the adapter
 * is notified.
 */
package com.dranozo.note.android.phone.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

import app.net.DateUtils;

import java.io.File;

import compat.ColorUtil;

/**
 * 主界面，列表适配器
 */
public class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.MyViewHolder> {

    /**
     * Row source for counts, rows and ids; a null provider makes getItemCount return 0.
     */
    private MainListDataProvider mDate;
    private MainListAdapterListener mAdapterListener;
    private ImageSpan mRemarkSpan;
    private ImageSpan mLockSpan;
    private ImageSpan mArrowDown;
    private Context mContext;
    /**
     * Indexed by level minus one: entry 0 is the skin's tool color and entries 1 to 4 the level2
     * to level5 resources, so levels 1 to 5 map to indices 0 to 4.
     */
    private int[] mLevelColorArray;
    private int mTimeColor;
    private int mBgItemSelectColor;
    private String noteImgDir;

    public MainListAdapter(final Context context, final MainListDataProvider date, final MainListAdapterListener listener) {
        mDate = date;
        mAdapterListener = listener;

        // One sp in pixels; the remark and lock icons are bounded at 11 sp square and the arrow at
        // 12 sp, drawn on the text baseline.
        final int sp1 = DisplayUtil.sp2px(context, 1);

        int iconColor = SkinUtil.getColor("textColorGray");

        // Each span is built once here and set on the text of every bound row; the tint is applied
        // to the drawable before wrapping it.
        Drawable drawable = context.getDrawable(R.drawable.ic_description);  //获取对应的drawable对象
        drawable.setTint(iconColor);
        drawable.setBounds(0, 0, sp1 * 11, sp1 * 11);
        mRemarkSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        drawable = context.getDrawable(R.drawable.ic_lock);
        drawable.setTint(iconColor);
        drawable.setBounds(0, 0, sp1 * 11, sp1 * 11);
        mLockSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        drawable = context.getDrawable(R.drawable.ic_arrow_s_down);
        drawable.setTint(SkinUtil.getColor("textColor"));
        drawable.setBounds(0, 0, sp1 * 12, sp1 * 12);
        mArrowDown = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        mContext = context;
        mLevelColorArray = new int[5];
        mLevelColorArray[0] = SkinUtil.getColor("toolImgColor");
        mLevelColorArray[1] = ColorUtil.getColor(context, R.color.level2);
        mLevelColorArray[2] = ColorUtil.getColor(context, R.color.level3);
        mLevelColorArray[3] = ColorUtil.getColor(context, R.color.level4);
        mLevelColorArray[4] = ColorUtil.getColor(context, R.color.level5);
        mTimeColor = iconColor;
        mBgItemSelectColor = SkinUtil.getColor("bgItemSelected");
        // Thumbnails are found as this directory plus the note id plus .png, so the separator is
        // appended once here.
        noteImgDir = NoteHelper.getNoteThumbnailDir(mContext) + File.separator;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item, parent, false);

        return new MyViewHolder(root);
    }

    private void bindNote(MyViewHolder holder, Note note) {
        holder.tvTitle.setText(note.getTitle());

        // Builds the second line as time, a two-space gap whose second space is covered by the
        // arrow, the child count, an optional icon, then the tag text. For a 10-character time,
        // ctIdx is 10, the spaces sit at 10 and 11, the arrow covers 11 to 12, and the count
        // starts at 12.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        final String timeStr = DateUtils.formatDotDateAlt(note.getLastEditTime());

        sb.append(timeStr);
        int ctIdx = sb.length();

        sb.append("  ");
        sb.setSpan(mArrowDown, ctIdx + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(String.valueOf(note.getChildSum()));

        int level = note.getLevel();
        // For level 2 and up the color is mLevelColorArray[level - 1], so level 3 takes index 2;
        // the color span runs from the gap before the arrow to the end of the count, tinting both.
        int textColor = mTimeColor;  //级别低于2时使用默认颜色
        if (level >= 2) {
            textColor = mLevelColorArray[level - 1];
        }
        sb.setSpan(new ForegroundColorSpan(textColor), ctIdx, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only one icon is added; the same ctIdx + 1 placement leaves one visible space before it.
        if (note.isEncrypt()) {  //加密图标优先于内容图标显示
            ctIdx = sb.length();
            sb.append("  ");
            sb.setSpan(mLockSpan, ctIdx + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            if (note.hasBody()) {
                ctIdx = sb.length();
                sb.append("  ");
                sb.setSpan(mRemarkSpan, ctIdx + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        sb.append("  " + NoteHelper.getTagStr(note));
        holder.tvTime.setText(sb);

        if (note.getNoteType() == Note.NoteType.Folder) {
            holder.imgMore.setVisibility(View.VISIBLE);
            // The more button is tinted from the level table by level - 1, so level 1 takes the
            // skin's tool color.
            holder.imgMore.setColorFilter(mLevelColorArray[level - 1]);
        } else {
            holder.imgMore.setVisibility(View.VISIBLE);
            holder.imgMore.setColorFilter(mLevelColorArray[level - 1]);
        }

        // A thumbnail file wins over default images and is checked with exists() on every bind.
        // Without one, folders get an icon picked by their icon number and notes a shared note
        // bitmap.
        File imgFile = new File(noteImgDir + note.getNoteId() + ".png");
        if (imgFile.exists()) {
            holder.imgFolder.setImageURI(Uri.fromFile(imgFile));
        } else {
            if (note.getNoteType() == Note.NoteType.Folder) {
                holder.imgFolder.setImageResource(NoteHelper.getFolderImageResId(mContext, note.getIconNumber()));
            } else {
                holder.imgFolder.setImageBitmap(NoteHelper.getNoteBitmap(mContext));
            }
        }

        holder.imgStar.setVisibility(note.isOften() ? View.VISIBLE : View.GONE);
    }

    private void bindTag(MyViewHolder holder, Tag tag) {
        holder.tvTitle.setText(tag.getName());

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // Same arrow layout as a note row but with no time prefix, so ctIdx is 0 and the arrow
        // covers index 1.
        int ctIdx = sb.length();
        sb.append("  ");
        sb.setSpan(mArrowDown, ctIdx + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The count shown for a tag comes from TagSys.countNotes of the tag id.
        sb.append(String.valueOf(TagSys.countNotes(tag.getTagId())));
        holder.tvTime.setText(sb);

        // Tag rows hide the more button and always show the star.
        holder.imgMore.setVisibility(View.GONE);
        holder.imgFolder.setImageBitmap(NoteHelper.getTagBitmap(mContext));

        holder.imgStar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MainListItemData listItemData = mDate.get(position);
        // A position the provider cannot resolve leaves the recycled view showing whatever it last
        // bound.
        if (listItemData == null) {
            return;
        }

        // Both branches set the background because a recycled holder may still carry the selected
        // color from another row.
        if (listItemData.isSelected()) {
            holder.lyItem.setBackgroundColor(mBgItemSelectColor);
        } else {
            holder.lyItem.setBackgroundResource(R.drawable.list_item_background);
        }

        if (listItemData.getViewType() == MainListItemData.VIEW_NOTE) {
            final Note note = listItemData.getNote();
            bindNote(holder, note);
        } else {
            final Tag tag = listItemData.getTag();
            bindTag(holder, tag);
        }

        // Listeners are re-created on every bind and read holder.getLayoutPosition() at tap time
        // instead of capturing position, so a row moved by dragging reports where it is now.
        holder.imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterListener.onToolMoreBtnClick(holder.getLayoutPosition());
            }
        });

        // Long-pressing the icon starts a drag, while long-pressing the rest of the row raises the
        // item long-click; a plain tap on either gives the same item click.
        holder.imgFolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAdapterListener.startDrag(holder);
                return true;
            }
        });

        holder.imgFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterListener.onNoteItemClick(holder.getLayoutPosition());
            }
        });

        holder.lyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterListener.onNoteItemClick(holder.getLayoutPosition());
            }
        });

        holder.lyItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAdapterListener.onNoteItemLongClick(holder.getLayoutPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDate == null ? 0 : mDate.getCount();
    }

    @Override
    public long getItemId(final int position) {
        // Returns the provider's sequential row id, which restarts at 0 on each rebind.
        return mDate.get(position).getId();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgFolder;
        public ImageView imgMore;
        public ImageView imgStar;
        public TextView tvTitle;
        public TextView tvTime;
        public LinearLayout lyItem;

        public MyViewHolder(View view) {
            super(view);

            imgFolder = view.findViewById(R.id.imgFolder);
            imgMore = view.findViewById(R.id.imgMore);
            imgStar = view.findViewById(R.id.imgStar);
            tvTitle = view.findViewById(R.id.txtTitle);
            tvTime = view.findViewById(R.id.txtTime);
            lyItem = view.findViewById(R.id.lyItem);
        }
    }

    public interface MainListAdapterListener {
        void onNoteItemClick(final int position);  //点击条目
        void onNoteItemLongClick(final int position);  //长按条目
        void onToolMoreBtnClick(final int position);
        void startDrag(RecyclerView.ViewHolder viewHolder);  //开始拖动
    }
}
