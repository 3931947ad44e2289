/*
 * Shows a page of recent search keywords until a query is submitted, then runs a full-text search
 * off the main thread and lists the hits in a RecyclerView. SearchTask fills a fresh
 * SearchResultList in the background. When it finishes, it swaps that list into resultList and
 * refreshes SearchResultAdapter, which reads rows from resultList by position each time. Each
 * matching note is one row, followed by rows for the body snippets that matched. The tool menu
 * switches the whole list between that form and one row per note, and tapping a row's icon toggles
 * only that note's snippets. Encrypted notes wait in pendingItem until the password dialog reports
 * success, and the search key is saved across recreation so the search runs again.
 */
package com.dranozo.note.android.phone.search;

import app.search.SnippetHighlighter;
import app.search.NoteViewState;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.NotePasswordDialog;
import app.net.DateUtils;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.FlowLayout;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import androidx.core.text.HtmlCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Android 端搜索页，负责关键字输入、结果展示和展开/收起切换。
public class SearchActivity extends SwipeBackActivity implements View.OnClickListener, NotePasswordDialog.NotePasswordListener {

    // 当前搜索关键字。
    private String searchKey = "";
    // 搜索任务执行期间显示的加载文本。
    private View loadingView;
    // 搜索无结果时显示的空页面。
    private View nullView;
    /**
     * Scrolling page of recent keyword buttons, shown while no query is active and hidden once a
     * search starts; its visibility also decides whether the tool menu offers expand/collapse.
     */
    private View keysScrollView;
    /**
     * Holds one clickable TextView per recent keyword, rebuilt from scratch by showSearchKeys.
     */
    private FlowLayout flowLayout;
    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * Turns the typed key into a full-text query and a regex alternation, marks matches in titles,
     * strips that marking again and cuts body snippets.
     */
    private SnippetHighlighter searchHelper;
    private SearchResultAdapter adapter;
    /**
     * Rows the adapter reads by position; replaced as a whole after each successful search and set
     * to null in onDestroy.
     */
    private SearchResultList resultList;
    /**
     * Container for the result list and the empty page; search shows it and showSearchKeys hides
     * it.
     */
    private FrameLayout listLayout;
    // 结果列表当前是否处于“展开子项”状态。
    private boolean expanded = true;
    // 右上角工具菜单窗口，延迟初始化。
    private PopupWindow toolMenu = null;
    // 被选中但需等待密码校验后才能打开的加密笔记项。
    private NoteViewState pendingItem;

    /**
     * Runs one search in three steps: onPreExecute shows the loading text, doInBackground fills
     * its own SearchResultList, and onPostExecute installs it. The string result is either the
     * marker "ok" or the exception message.
     */
    private class SearchTask extends AsyncTask<String, Integer, String> {
        private final SearchResultList loaded = new SearchResultList();

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Fills a list of its own; onPostExecute puts it in place of resultList and tells
                // the adapter, so no layout sees rows change under it.
                loaded.loadResults(params[0]);
                return "ok";
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String s) {
            // The loading text is hidden whether the search succeeded or failed.
            loadingView.setVisibility(View.GONE);

            if ("ok".equals(s)) {
                // onDestroy sets adapter to null, so a search that finishes after the page is gone
                // stops here without touching its views.
                if (adapter == null) {
                    return;
                }

                resultList = loaded;
                // A fresh list holds each note followed by its snippets, which is the expanded
                // form, so the flag is reset to match.
                expanded = true;
                adapter.notifyDataSetChanged();
                // Exactly one of the list and the empty page is visible; with zero rows the empty
                // page shows.
                recyclerView.setVisibility(resultList.hasItems() ? View.VISIBLE : View.GONE);
                nullView.setVisibility(resultList.hasItems() ? View.GONE : View.VISIBLE);
            } else {
                // On failure the previous resultList stays in place, and the message is shown
                // after the error label.
                Toast.makeText(SearchActivity.this, getString(R.string.error) + ":" + s, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A cancelled search never reaches onPostExecute, so the loading text is hidden here
            // instead.
            loadingView.setVisibility(View.GONE);
        }
    }

    // 搜索结果列表适配器，显示命中笔记、正文命中提示和展开子项按钮。
    private class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {
        /**
         * Both fields point to the enclosing activity. Rows are read from activity.resultList on
         * every bind, so the adapter keeps no copy of the data.
         */
        private Context context = SearchActivity.this;
        private SearchActivity activity = SearchActivity.this;
        /**
         * Small inline icons appended after the time text: the lock marks encrypted notes and the
         * description icon marks notes with a body. Both are built once and shared by all rows.
         */
        private ImageSpan descriptionSpan;
        private ImageSpan lockSpan;
        /**
         * Ends with the path separator, so a note id plus ".png" can be appended to form a
         * thumbnail path.
         */
        private String thumbnailDir;

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public LinearLayout itemLayout;
            public FrameLayout imageLayout;
            public TextView timeView;
            public TextView titleView;
            public ImageView expandIcon;

            public ResultViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.imgFolder);
                expandIcon = (ImageView) itemView.findViewById(R.id.imgExplend);
                titleView = (TextView) itemView.findViewById(R.id.txtTitle);
                timeView = (TextView) itemView.findViewById(R.id.txtTime);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.lyItem);
                imageLayout = (FrameLayout) itemView.findViewById(R.id.layoutImg);
            }
        }

        public SearchResultAdapter() {
            // Rounds one sp to pixels and multiplies by 11; for example, 1 sp = 3 px gives 33 x 33
            // px icons. Both drawables are tinted with the gray text color.
            int iconSize = DisplayUtil.sp2px(activity, 1.0F) * 11;
            int color = SkinUtil.getColor("textColorGray");

            Drawable descriptionDrawable = context.getDrawable(R.drawable.ic_description);
            descriptionDrawable.setTint(color);
            descriptionDrawable.setBounds(0, 0, iconSize, iconSize);
            descriptionSpan = new ImageSpan(descriptionDrawable, ImageSpan.ALIGN_BASELINE);

            Drawable lockDrawable = context.getDrawable(R.drawable.ic_lock);
            lockDrawable.setTint(color);
            lockDrawable.setBounds(0, 0, iconSize, iconSize);
            lockSpan = new ImageSpan(lockDrawable, ImageSpan.ALIGN_BASELINE);

            thumbnailDir = NoteHelper.getNoteThumbnailDir(context) + File.separator;
        }

        @Override
        public SearchResultAdapter.ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false);

            return new ResultViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ResultViewHolder holder, final int position) {
            // The item is looked up by position in whatever resultList currently holds.
            NoteViewState item = activity.resultList.getItem(position);
            Note note = item.getNote();

            // Titles carry highlight markup from SnippetHighlighter, so they are parsed as HTML.
            // API 24 and up uses the platform call with compact mode; older versions use
            // HtmlCompat in legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.titleView.setText(Html.fromHtml(note.getTitle(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.titleView.setText(HtmlCompat.fromHtml(note.getTitle(), Html.FROM_HTML_MODE_LEGACY));
            }

            // 顶层命中展示文件夹或笔记图标，以及是否可展开的箭头。
            if (item.isEditable()) {
                // Icons are chosen in this order: a saved PNG thumbnail named after the note id,
                // else the folder image for its icon number, else the generic note bitmap.
                File imgFile = new File(thumbnailDir + note.getNoteId() + ".png");

                if (imgFile.exists()) {
                    holder.iconView.setImageURI(Uri.fromFile(imgFile));
                } else if (note.getNoteType() == Note.NoteType.Folder) {
                    holder.iconView.setImageResource(NoteHelper.getFolderImageResId(context, note.getIconNumber()));
                } else {
                    holder.iconView.setImageBitmap(NoteHelper.getNoteBitmap(context));
                }

                holder.imageLayout.setVisibility(View.VISIBLE);

                // The arrow shows only for notes with at least one snippet. It points down while
                // the note is marked visible and up otherwise.
                holder.expandIcon.setVisibility(note.getChildSum() > 0 ? View.VISIBLE : View.GONE);
                holder.expandIcon.setImageResource(item.isVisible() ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);

                // 时间文本后追加图标，加密优先于普通正文标记。
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(DateUtils.formatDotDateAlt(note.getLastEditTime()));

                // Two spaces are appended and the span covers only the second one, so the first is
                // a gap. For example, a 10-character time puts spaces at 10 and 11 and the icon
                // span over 11 to 12.
                int start = stringBuilder.length();
                if (item.getNote().isEncrypt()) {
                    stringBuilder.append("  ");
                    start += 1;
                    stringBuilder.setSpan(lockSpan, start, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (note.hasBody()) {
                    stringBuilder.append("  ");
                    start += 1;
                    stringBuilder.setSpan(descriptionSpan, start, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(stringBuilder);
            } else {
                // Snippet rows have no time text, and their image area is INVISIBLE rather than
                // GONE, so it still takes its space in the layout.
                holder.timeView.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.INVISIBLE);
            }

            // Row taps open the note or folder; taps on the icon toggle that note's snippets. The
            // position is captured at bind time, and every change to the list rebinds all rows
            // through notifyDataSetChanged.
            holder.itemLayout.setOnClickListener(v -> {
                onItemClick(position, v);
            });

            holder.iconView.setOnClickListener(v -> {
                onExpandClick(position, v);
            });
        }

        private void onItemClick(int position, View v) {
            activity.openItem(position);
        }

        private void onExpandClick(int position, View v) {
            activity.toggleItemChildren(position);
        }

        @Override
        public int getItemCount() {
            return activity.resultList.getCount();
        }

        @Override
        public long getItemId(int position) {
            NoteViewState item = activity.resultList.getItem(position);
            // The row id is taken from the note's hashCode.
            return item.getNote().hashCode();
        }
    }

    // 搜索结果扁平列表维护类，负责把数据库返回的主笔记和命中片段拼成可展开列表。
    private class SearchResultList {
        // NoteSys 返回的原始命中结果。
        private List<Note> notes = new ArrayList<>();
        // 当前真正展示给适配器使用的扁平列表。
        private List<NoteViewState> items = new ArrayList<>();

        public void loadResults(String key) {
            // 搜索结果的层级结构是: 命中笔记 -> 命中片段。
            items.clear();

            // The database receives the key as a full-text query, and the hits are then ordered by
            // sortNotes.
            notes = new NoteSys().searchFullText(searchHelper.toFtsQuery(key));
            sortNotes(notes);

            // From here on, key is the regex alternation, used both to mark the title and to find
            // snippets in the body.
            key = searchHelper.toRegexAlternation(key);
            for (Note note : notes) {
                // The body is kept in a local before the note's own body is cleared, so snippets
                // come from the full text while the stored Note carries none.
                String body = note.getBody();

                note.setTitle(searchHelper.highlight(note.getTitle(), key));
                NoteViewState item = new NoteViewState(note);
                items.add(item);

                note.setBody("");

                List<String> childTitles = searchHelper.extractSnippets(body, key);
                for (String title : childTitles) {
                    // Each snippet row is a clone of the note with the snippet as its title, so it
                    // keeps the parent's note id; toggleChildren relies on that shared id to find
                    // a note's snippet rows. The clone is also recorded in childs and childSum, so
                    // it can be added back later without searching again.
                    Note childNote = (Note) note.clone();
                    childNote.setTitle(title);
                    childNote.setBody("");
                    note.setChildSum(note.getChildSum() + 1);
                    note.getChilds().add(childNote);

                    NoteViewState childItem = new NoteViewState(childNote);
                    childItem.setEditable(false);
                    items.add(childItem);
                }
            }
        }

        // 紧凑列表模式：每篇笔记只显示一行主命中。
        public void showFlatList() {
            items.clear();

            String key = searchHelper.toRegexAlternation(searchKey);
            for (Note note : notes) {
                // Existing highlight markup is stripped before marking again, so tags don't nest
                // across repeated toggles. searchKey is the last submitted key.
                note.setTitle(searchHelper.highlight(searchHelper.stripHighlight(note.getTitle()), key));
                NoteViewState item = new NoteViewState(note);
                // Marked as not visible so the arrow points up and a later toggleChildren inserts
                // the snippets.
                item.setVisible(false);
                items.add(item);
            }
        }

        // 展开列表模式：主笔记和正文命中片段都会铺平展示。
        public void showExpandedList() {
            items.clear();

            String key = searchHelper.toRegexAlternation(searchKey);
            for (Note note : notes) {
                note.setTitle(searchHelper.highlight(searchHelper.stripHighlight(note.getTitle()), key));
                NoteViewState item = new NoteViewState(note);
                items.add(item);

                // Snippet rows come from the childs list built by loadResults, not from a new
                // search.
                for (Note childNote : note.getChilds()) {
                    NoteViewState childItem = new NoteViewState(childNote);
                    childItem.setEditable(false);
                    items.add(childItem);
                }
            }
        }

        public NoteViewState getItem(int position) {
            // Out-of-range positions and a missing list give null instead of throwing.
            if (items == null || position < 0 || position >= items.size()) {
                return null;
            }

            return items.get(position);
        }

        // 点击展开按钮时，在子项存在与否之间切换。
        public void toggleChildren(int position) {
            NoteViewState item = getItem(position);
            if (item == null) {
                return;
            }

            Note note = item.getNote();

            // Collapsing walks forward from the row after position, collecting rows until the note
            // id changes. Snippet clones share their parent's id, so the walk stops at the next
            // note. For example, with rows [A, A1, A2, B] and position 0, it collects A1 and A2.
            if (item.isVisible()) {
                List<NoteViewState> childs = new ArrayList<>();
                for (int i = position + 1; i < items.size(); i++) {
                    NoteViewState searchItem = items.get(i);
                    if (searchItem.getNote().getNoteId() != note.getNoteId()) {
                        break;
                    }

                    childs.add(searchItem);
                }

                // Rows are removed by object after the scan, so the index walk above is not
                // disturbed by shifting positions.
                for (NoteViewState childItem : childs) {
                    items.remove(childItem);
                }

                item.setVisible(false);
            } else {
                // Expanding inserts a new row for each recorded snippet directly after the note,
                // in the order the snippets were found.
                int index = position + 1;
                for (Note childNote : note.getChilds()) {
                    NoteViewState childItem = new NoteViewState(childNote);
                    childItem.setEditable(false);
                    items.add(index, childItem);
                    index += 1;
                }

                item.setVisible(true);
            }
        }

        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public boolean hasItems() {
            return items != null && items.size() > 0;
        }

        private void sortNotes(List<Note> notes) {
            // Notes with a smaller type value come first. Within the same type the larger level
            // comes first: levels 3 and 1 give 1 - 3 = -2, so the level-3 note sorts ahead.
            Collections.sort(notes, new Comparator<Note>() {
                @Override
                public int compare(Note left, Note right) {
                    int typeCompare = left.getNoteType().value() - right.getNoteType().value();
                    if (typeCompare == 0) {
                        return right.getLevel() - left.getLevel();
                    }

                    return typeCompare;
                }
            });
        }
    }

    /**
     * The tag holds the keyword text. setQuery with submit set to true fires onQueryTextSubmit,
     * which runs the search.
     */
    private void setQueryFromTag(View v) {
        String text = v.getTag().toString();
        searchView.setQuery(text, true);
    }

    private void onRebuildConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();

        // 单独起线程重建索引，确认后立即关闭当前搜索页。
        new Thread(() -> rebuildIndex()).start();

        // finish does not wait for the rebuild thread, and rebuildIndex touches no activity state.
        finish();

        Toast.makeText(this, getString(R.string.ftsReBuild), Toast.LENGTH_LONG).show();
    }

    private void search(String keyword) {
        // Blank keys are ignored, so clearing the input never starts a search.
        if (keyword.isEmpty()) {
            return;
        }

        // searchKey is reused by the flat/expanded toggles, openNote and onSaveInstanceState. The
        // history page gives way to the list, and the key is recorded as a recent item before the
        // task starts.
        searchKey = keyword;
        listLayout.setVisibility(View.VISIBLE);
        keysScrollView.setVisibility(View.GONE);

        ConfigCenter config = new ConfigCenter();
        config.addRecentItem(keyword);

        new SearchTask().execute(searchKey);
    }

    /**
     * Switches the whole list between one row per note and notes with all their snippets, then
     * flips expanded and rebinds every row. The menu is closed first because this runs from a menu
     * entry.
     */
    private void toggleExpand() {
        closeToolMenu();

        if (expanded) {
            resultList.showFlatList();
        } else {
            resultList.showExpandedList();
        }

        expanded = !expanded;

        adapter.notifyDataSetChanged();
    }

    private void toggleItemChildren(int position) {
        // 点击缩略图时只展开/收起当前触发项。
        resultList.toggleChildren(position);

        // The whole list is refreshed because rows were inserted or removed after position.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Handles the header's back and tool icons and the two tool-menu entries; openToolMenu
        // registers this activity as the listener for the menu rows.
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgTool:
                openToolMenu();
                break;
            case R.id.lyMenuExpand:
                toggleExpand();
                break;
            case R.id.lyMenuReBuild:
                showRebuildDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeModel(SwipeModel.OnlyLeftSwipe);
        setContentView(R.layout.search_activity);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));

        nullView = findViewById(R.id.lyNull);
        loadingView = findViewById(R.id.tv_loading);
        listLayout = findViewById(R.id.layoutList);
        flowLayout = findViewById(R.id.flowLayout);
        keysScrollView = findViewById(R.id.scrollViewKeys);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgTool).setOnClickListener(this);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(this.getString(R.string.searchTitleBody));
        // The query listener's onQueryTextSubmit handles submit and onQueryTextChange handles text
        // changes. Returning false leaves the default SearchView handling in place.
        searchView.onActionViewExpanded();

        // The input text and the clear button are recolored to the skin's text color; each is
        // looked up by its androidx id and skipped if it is missing.
        AutoCompleteTextView searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(SkinUtil.getColor("textColor"));
        }

        ImageView searchCloseButton = searchView.findViewById(R.id.search_close_btn);
        if (searchCloseButton != null) {
            searchCloseButton.setColorFilter(SkinUtil.getColor("textColor"));
        }

        // 输入框内容被清空时，回到搜索历史页而不是继续停留在旧结果。
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Trimming makes whitespace-only input count as empty, so search ignores it.
                query = query.trim();
                search(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any text that trims to empty brings back the history page and rebuilds its
                // keyword buttons.
                if (newText.trim().length() == 0) {
                    showSearchKeys();
                }

                return false;
            }
        });

        // The page starts on the history view.
        showSearchKeys();

        searchHelper = new SnippetHighlighter();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // resultList is created before the adapter, which reads its count as soon as it is
        // attached.
        resultList = new SearchResultList();
        adapter = new SearchResultAdapter();
        recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            // 页面重建后重新绑定密码输入框回调，并恢复搜索结果。
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("notePwFrag");
            if (fragment != null) {
                ((NotePasswordDialog) fragment).setListener(this);
            }

            // searchKey was saved by onSaveInstanceState. search runs the query again and returns
            // at once if the key was empty.
            searchKey = savedInstanceState.getString("SearchKey");

            search(searchKey);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching the adapter and clearing these fields lets a late SearchTask see adapter ==
        // null and stop.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        adapter = null;
        resultList = null;
        recyclerView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus is cleared only after a search has run; on the history page the input keeps it.
        if (searchKey.length() > 0) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the key is saved; onCreate rebuilds the results by searching again.
        outState.putString("SearchKey", searchKey);
    }

    // 展示右上角工具菜单，用于展开/收起和重建索引这两个页面级操作。
    private void openToolMenu() {
        // The menu window is built once and its rows are wired to onClick; later calls only
        // refresh its contents.
        if (toolMenu == null) {
            toolMenu = Tool.getPopupWindow(this, R.layout.search_activity_menu_layout);

            View contentView = toolMenu.getContentView();

            contentView.findViewById(R.id.lyMenuExpand).setOnClickListener(this);
            contentView.findViewById(R.id.lyMenuReBuild).setOnClickListener(this);
        }

        View contentView = toolMenu.getContentView();

        // Expand/collapse is offered only while results are shown, not on the history page.
        contentView.findViewById(R.id.lyMenuExpand).setVisibility(keysScrollView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        TextView expandTitleView = (TextView) contentView.findViewById(R.id.txtEmpand);
        // The label and arrow describe the action to take: collapse while expanded, expand
        // otherwise.
        expandTitleView.setText(expanded ? R.string.collapse : R.string.expand);

        ImageView expandImageView = (ImageView) contentView.findViewById(R.id.imgExpand);
        expandImageView.setImageResource(expanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        searchView.clearFocus();

        // 菜单锚定在标题栏工具图标下方。
        View imgTool = findViewById(R.id.imgTool);
        // The negative y offset of 6 dp moves the menu up so it sits closer to the tool icon.
        toolMenu.showAsDropDown(imgTool, 0, -DisplayUtil.dip2px(this, 6));
    }

    private void showSearchKeys() {
        // 显示搜索记录页，列出最近使用的关键字快捷入口。
        listLayout.setVisibility(View.GONE);
        keysScrollView.setVisibility(View.VISIBLE);

        // Old buttons are removed so keywords are not duplicated on each call.
        flowLayout.removeAllViews();

        int margins = DisplayUtil.dip2px(this, 2);

        // The theme's selectable background gives each keyword press feedback. getDrawable is
        // called for each view, and the array is recycled after the loop.
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray typedArray = obtainStyledAttributes(attrs);

        ConfigCenter config = new ConfigCenter();

        List<String> items = config.getRecentItems();

        int fontColor = SkinUtil.getColor("textColor");
        for (String key : items) {
            TextView keyView = new TextView(this);
            keyView.setText(key);
            keyView.setTag(key);
            keyView.setClickable(true);
            keyView.setTextSize(16);
            keyView.setTextColor(fontColor);
            // With margins at 2 dp, this gives 12 dp of padding left and right and 8 dp top and
            // bottom.
            keyView.setPadding(margins * 6, margins * 4, margins * 6, margins * 4);
            keyView.setBackground(typedArray.getDrawable(0));
            keyView.setOnClickListener(v -> {
                setQueryFromTag(v);
            });

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            keyView.setLayoutParams(layoutParams);

            flowLayout.addView(keyView);
        }

        typedArray.recycle();
    }

    private void openItem(int position) {
        NoteViewState item = resultList.getItem(position);
        if (item == null) {
            return;
        }

        Note note = item.getNote();

        // Folders open their child list; encrypted notes wait for the password, and other notes
        // open at once.
        if (note.getNoteType() == Note.NoteType.Folder) {
            NoteHelper.openFolderChildsActivity(this, note.getNoteId());
        } else {
            if (note.isEncrypt()) {
                // Kept for onNotePwOk, which opens it when the dialog confirms the password.
                pendingItem = item;
                showPasswordDialog();
            } else {
                openNote(item);
            }
        }

        searchView.clearFocus();
    }

    private void showPasswordDialog() {
        NotePasswordDialog fragment = new NotePasswordDialog();
        fragment.setListener(this);

        // The tag lets onCreate find this dialog after recreation and reattach the listener.
        fragment.show(getSupportFragmentManager(), "notePwFrag");
    }

    private void openNote(NoteViewState item) {
        // Top-level rows open the normal editor. Snippet rows open the search editor with a clone
        // whose title has the highlight markup stripped, together with the regex alternation for
        // the current key. Cloning leaves the row's own title marked.
        if (item.isEditable()) {
            NoteHelper.openEdit(this, item.getNote());
        } else {
            Note note = (Note) item.getNote().clone();
            note.setTitle(searchHelper.stripHighlight(note.getTitle()));
            NoteHelper.openSearchEdit(this, note, searchHelper.toRegexAlternation(searchKey));
        }
    }

    private void showRebuildDialog() {
        closeToolMenu();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getString(R.string.ftsReBuild))
                .setMessage(getString(R.string.ftsReBuildMsg))
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> onRebuildConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    /**
     * Runs on the worker thread started by onRebuildConfirmed.
     */
    private static void rebuildIndex() {
        new NoteSys().rebuildSearchIndex();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Does nothing if the menu was never created.
     */
    private void closeToolMenu() {
        if (toolMenu != null) {
            toolMenu.dismiss();
        }
    }

    @Override
    public void onNotePwOk() {
        // pendingItem is set only when an encrypted note was tapped, and it is not cleared after
        // opening.
        if (pendingItem != null) {
            openNote(pendingItem);
        }
    }

}
