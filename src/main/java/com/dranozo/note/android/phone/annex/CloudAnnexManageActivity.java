/*
 * Screen for managing stored annexes. A FileManageSelectFragment shows the list, and this activity
 * drives it from a type spinner, a year-directory spinner, a search bar and a sort popup. Both
 * spinners write mSelectType or mYearDir and then call bindData, which hands the pair to the
 * fragment; the pair is saved and restored when the activity is recreated. Selection changes come
 * back through onAnnexSelectChange, which refreshes the size and count line. Confirming clears the
 * selected annexes on a worker thread through AnnexSys.clearAnnexesForManage, and if the result
 * lists any note ids a sync is started when the activity stops.
 */
package com.dranozo.note.android.phone.annex;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.fragment.app.FragmentTransaction;

import backpress.BackPressedCallback;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.sync.SyncManager;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.UITool;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.entity.RivNodeType;
import com.dranozo.note.sys.AnnexSys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import utils.Logger;
import utils.FileUtils;

public class CloudAnnexManageActivity extends SwipeBackActivity implements View.OnClickListener, FileManageSelectFragment.AnnexSelectInterface {
    /**
     * Bundle key for mYearDir; written in onSaveInstanceState and read back in onCreate.
     */
    public final static String KEY_YEAR_DIR = "yearDir";
    //保存状态中RivNodeType
    public final static String KEY_SELECT_TYPE = "selectType";
    /**
     * Tag under which the fragment is added on first creation and looked up again after
     * recreation.
     */
    public final static String KEY_CURR_FRAGMENT = "currFragment";

    private TextView mCancelBtn;
    private EditText mEdtSearch;
    private View mLySearch;
    private ImageView mImgSearchClear;
    private PopupWindow mToolMenuWindow;
    private TextView mTvCount;
    private View mLyTitle;
    private ImageView mImgBack;
    private Spinner mSpType;
    private Spinner mSpYear;
    /**
     * The list fragment, created fresh or recovered by tag in onCreate; every load, search, sort,
     * selection and clear action goes through it.
     */
    private FileManageSelectFragment mFragment;
    /**
     * Becomes true on the UI thread once a clear reports note ids, and onStop then starts a sync.
     * Nothing sets it back to false after onCreate, so every later stop of this instance syncs
     * again.
     */
    private boolean mNeedSync;

    /**
     * Type filter passed to the fragment; body is what the first spinner entry, all, maps to.
     */
    private RivNodeType mSelectType = RivNodeType.body;
    //年份目录，lately为最近
    private String mYearDir = "lately";
    /**
     * Single worker thread, so clears submitted by repeated confirms run one after another in
     * submit order; it is shut down in onDestroy.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用边到边
        EdgeToEdge.b(this);
        this.mNeedSync = false;
        this.setContentView(R.layout.activity_cloud_annex_manage);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));

        // The sort popup is built lazily on the first openToolMenu call.
        this.mToolMenuWindow = null;

        this.mImgBack = findViewById(R.id.imgBack);
        this.mImgBack.setOnClickListener(this);
        //检索键
        View imgSearch = findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(this);
        //操作菜单
        View imgMoreMenu = findViewById(R.id.imgMore);
        imgMoreMenu.setOnClickListener(this);
        //类型
        setSpType();
        //年份
        setSpYear();

        this.mEdtSearch = this.findViewById(R.id.editSearch);
        // Only the keyboard's search action is handled. A non-blank trimmed query is searched and
        // the keyboard hidden, while a blank one is consumed with no effect; other actions return
        // false so default handling continues.
        this.mEdtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String str = v.getText().toString().trim();
                if (!str.isEmpty()) {
                    search(str);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });
        // The watcher only toggles the clear icon; searching itself happens on the search action.
        this.mEdtSearch.addTextChangedListener(this.searchWatch);

        this.mLyTitle = this.findViewById(R.id.lyTitle);
        this.mTvCount = this.findViewById(R.id.tvCount);
        this.mCancelBtn = this.findViewById(R.id.btn_cancel);
        this.mLySearch = this.findViewById(R.id.lySearch);
        this.mImgSearchClear = this.findViewById(R.id.imgSearchClear);
        this.mImgSearchClear.setOnClickListener(this);
        this.mCancelBtn.setOnClickListener(this);
        this.findViewById(R.id.btn_ok).setOnClickListener(this);
        // On first creation a new fragment is made with this activity as listener. After
        // recreation the existing one is found by tag, its listener is pointed at this new
        // instance, and both filter fields are restored from the bundle.
        if (savedInstanceState == null) {
            FragmentTransaction trans = this.getSupportFragmentManager().p();
            this.mFragment = FileManageSelectFragment.newInstance(this);
            trans.o(R.id.main_content, this.mFragment, KEY_CURR_FRAGMENT);
            trans.g();
        } else {
            this.mFragment = (FileManageSelectFragment) this.getSupportFragmentManager().k0(KEY_CURR_FRAGMENT);
            if (null != this.mFragment) {
                this.mFragment.setListener(this);
            }
            // valueOf parses the string that onSaveInstanceState stored from getValue, so the two
            // must agree on the constant name; an unknown name throws IllegalArgumentException.
            this.mSelectType = RivNodeType.valueOf(savedInstanceState.getString(KEY_SELECT_TYPE));
            this.mYearDir = savedInstanceState.getString(KEY_YEAR_DIR);
        }

        // While the search bar is shown, back leaves search mode instead of the screen. Otherwise
        // the callback disables itself so this press is no longer intercepted here.
        this.getOnBackPressedDispatcher().f(this, new BackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getLySearch(CloudAnnexManageActivity.this).getVisibility() == View.VISIBLE) {
                    //搜索模式
                    applySearchVis(CloudAnnexManageActivity.this, false);
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().k();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_SELECT_TYPE, this.mSelectType.getValue());
        outState.putString(KEY_YEAR_DIR, this.mYearDir);
    }

    /**
     * Recomputes the status line from the fragment's current list, counting annexes flagged
     * isDeleted as selected. For sizes 100, 200 and 300 with only the second flagged, the line
     * reads formatSize(200)/1, four spaces, formatSize(600)/3. A null list shows zero totals.
     */
    @Override
    public void onAnnexSelectChange() {
        //当前列表的容量，实时跟新
        List<Annex> annexList = this.mFragment.getAnnexs();
        long sizeDeletedSum = 0;
        long sizeSum = 0;
        int selectCount = 0;
        if (null != annexList) {
            for (Annex annex : annexList) {
                sizeSum += annex.getFileSize();
                if (annex.isDeleted()) {
                    sizeDeletedSum += annex.getFileSize();
                    selectCount++;
                }
            }
        }
        // With nothing selected the left button reads close, matching cancel(), where a false
        // result from cancelSelect finishes the screen.
        if (selectCount > 0) {
            this.mCancelBtn.setText(R.string.cancel);
        } else {
            this.mCancelBtn.setText(R.string.close);
        }
        this.mTvCount.setText(FileUtils.formatSize(sizeDeletedSum) + "/" + selectCount + "    " + FileUtils.formatSize(sizeSum) + "/" + (annexList == null ? 0 : annexList.size()));
    }

    @Override
    public void onStop() {
        // The sync runs here rather than right after each clear, so several clears in one visit
        // lead to a single sync per stop.
        if (this.mNeedSync) {
            SyncManager.startSync(true, false, false);
        }
        super.onStop();
    }

    /**
     * Closes the sort popup first, then reloads the fragment with the current type and year
     * directory.
     */
    private void bindData() {
        this.closeToolMenu();
        this.mFragment.bindData(this.mSelectType, this.mYearDir);
    }

    @Override
    public void onClick(View v) {
        // The six sort ids come from the popup views that openToolMenu wires to this listener.
        // Each one passes the order key that ConfigCenter stores.
        switch (v.getId()) {
            case R.id.btn_ok:
                this.confirm();
                break;
            case R.id.btn_cancel:
                this.cancel();
                break;
            // Clears the query but stays in search mode, keeping focus and the keyboard on the
            // field.
            case R.id.imgSearchClear:
                this.mEdtSearch.setText("");
                this.mEdtSearch.requestFocus();
                softInputOpenOrHide(true);
                break;
            case R.id.imgSearch:
                setSearchVis(true);
                break;
            case R.id.imgBack:
                // The back arrow mirrors the system back handling: it leaves search mode first and
                // otherwise finishes.
                if (this.mLySearch.getVisibility() == View.VISIBLE) {
                    setSearchVis(false);
                } else {
                    this.finish();
                }
                break;
            case R.id.imgMore:
                this.openToolMenu();
                break;
            case R.id.chkSortCreateAsc: {
                this.sort("createTimeAsc");
                break;
            }
            case R.id.chkSortCreateDesc: {
                this.sort("createTimeDesc");
                break;
            }
            case R.id.chkSortNameAsc: {
                this.sort("originNameAsc");
                break;
            }
            case R.id.chkSortNameDesc: {
                this.sort("originNameDesc");
                break;
            }
            case R.id.chkSortSizeAsc: {
                this.sort("sizeAsc");
                break;
            }
            case R.id.chkSortSizeDesc: {
                this.sort("sizeDesc");
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a portrait or landscape change, the background drawable is cleared and applied again
        // to ly_main only for the six title-image skins; other skins keep theirs.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, this.findViewById(R.id.ly_main));
                    break;
            }
        }
    }

    /**
     * Asks for confirmation, then clears the selected annexes. A failure while reading the
     * selection is logged and aborts, and a null or empty selection only shows noSelected.
     */
    private void confirm() {
        ArrayList<Annex> ls = null;
        try {
            ls = this.mFragment.getSelectAnnexs();
        } catch (Exception e) {
            Logger.error("NoteAnnexSelectActivity", e.getMessage(), e);
            return;
        }
        if (ls == null || ls.size() < 1) {
            Toast.makeText(this, R.string.noSelected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Effectively final copy so the dialog and worker lambdas can capture the selection.
        final ArrayList<Annex> annexList = ls;

        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(this);
        dlg.h(R.string.clearAnnexMsg)
                .j(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .o(R.string.confirm, (dialog, which) -> {
                    //关闭确认窗口
                    dialog.dismiss();

                    //显示等待窗口
                    androidx.appcompat.app.AlertDialog.Builder dlgProgress = new androidx.appcompat.app.AlertDialog.Builder(this);
                    dlgProgress.d(false);
                    dlgProgress.h(R.string.doing);
                    // The wait dialog is kept in a final local so the worker's UI callback can
                    // dismiss it.
                    final androidx.appcompat.app.AlertDialog finalDlg = dlgProgress.a();
                    finalDlg.show();

                    // The clear runs on the single worker thread, and the annex root directory is
                    // resolved there as well.
                    this.pool.execute(() -> {
                        //删除附件文件
                        String strAnnexRoot = AnnexUtil.getAnnexDirPath(this);
                        final Map<String, List<String>> deleted =
                                AnnexSys.clearAnnexesForManage(annexList, strAnnexRoot);
                        //去掉等待窗口
                        runOnUiThread(() -> {
                            // Back on the UI thread, this drops the wait dialog, reports
                            // completion and reloads the list.
                            finalDlg.dismiss();

                            Toast.makeText(CloudAnnexManageActivity.this, R.string.finish, Toast.LENGTH_SHORT).show();
                            mFragment.reBindData();
                            // The note entry of the result map holds note ids; if it has any, the
                            // activity is marked for a sync in onStop.
                            List<String> lstNoteId = deleted.get("note");
                            if (lstNoteId.size() > 0) {
                                mNeedSync = true;
                            }
                        });
                    });
                }).s();
    }

    /**
     * The fragment gets the first chance to clear its selection; only a false result closes the
     * screen.
     */
    private void cancel() {
        if (!this.mFragment.cancelSelect()) {
            this.finish();
        }
    }

    /**
     * Search mode swaps the title bar for the search bar and changes the back icon. Leaving it
     * empties the query, which also hides the clear icon through searchWatch, and hides the
     * keyboard; the fragment's list is not reloaded here.
     */
    private void setSearchVis(boolean bSearch) {
        mLySearch.setVisibility(bSearch ? View.VISIBLE : View.GONE);
        mLyTitle.setVisibility(!bSearch ? View.VISIBLE : View.GONE);
        mImgBack.setImageResource(bSearch ? R.drawable.ic_arrow_back : R.drawable.ic_arrow_left);

        if (bSearch) {
            this.mEdtSearch.requestFocus();
            softInputOpenOrHide(true);
        } else {
            mEdtSearch.setText("");
            softInputOpenOrHide(false);
        }
    }

    //打开排序菜单
    private void openToolMenu() {
        // Built and wired once; later calls reuse the same popup and its listeners.
        if (this.mToolMenuWindow == null) {
            this.mToolMenuWindow = UITool.getPopupWindow(this, R.layout.file_select_tool_menu_layout);
            View contentView = this.mToolMenuWindow.getContentView();
            contentView.findViewById(R.id.chkSortCreateAsc).setOnClickListener(this);
            contentView.findViewById(R.id.chkSortCreateDesc).setOnClickListener(this);
            contentView.findViewById(R.id.chkSortSizeAsc).setOnClickListener(this);
            contentView.findViewById(R.id.chkSortSizeDesc).setOnClickListener(this);
            contentView.findViewById(R.id.chkSortNameDesc).setOnClickListener(this);
            contentView.findViewById(R.id.chkSortNameAsc).setOnClickListener(this);
        }
        View contentView = this.mToolMenuWindow.getContentView();
        // All six checks are reset on every open, so only the stored order ends up checked.
        CheckedTextView chkSortCreateAsc = contentView.findViewById(R.id.chkSortCreateAsc);
        chkSortCreateAsc.setChecked(false);
        CheckedTextView chkSortCreateDesc = contentView.findViewById(R.id.chkSortCreateDesc);
        chkSortCreateDesc.setChecked(false);
        CheckedTextView chkSortSizeAsc = contentView.findViewById(R.id.chkSortSizeAsc);
        chkSortSizeAsc.setChecked(false);
        CheckedTextView chkSortSizeDesc = contentView.findViewById(R.id.chkSortSizeDesc);
        chkSortSizeDesc.setChecked(false);
        CheckedTextView chkSortNameDesc = contentView.findViewById(R.id.chkSortNameDesc);
        chkSortNameDesc.setChecked(false);
        CheckedTextView chkSortNameAsc = contentView.findViewById(R.id.chkSortNameAsc);
        chkSortNameAsc.setChecked(false);

        // Any value other than the six keys falls to the default branch and shows created-time
        // descending as checked.
        String sort = ConfigCenter.getFileOrder();
        switch (sort) {
            case "createTimeAsc": {
                chkSortCreateAsc.setChecked(true);
                break;
            }
            case "createTimeDesc": {
                chkSortCreateDesc.setChecked(true);
                break;
            }
            case "originNameAsc": {
                chkSortNameAsc.setChecked(true);
                break;
            }
            case "originNameDesc": {
                chkSortNameDesc.setChecked(true);
                break;
            }
            case "sizeAsc": {
                chkSortSizeAsc.setChecked(true);
                break;
            }
            case "sizeDesc": {
                chkSortSizeDesc.setChecked(true);
                break;
            }
            default: {
                chkSortCreateDesc.setChecked(true);
                break;
            }
        }
        // Shown under the more button and raised by 6 dp, converted to pixels for this display.
        this.mToolMenuWindow.showAsDropDown(this.findViewById(R.id.imgMore), 0, -DisplayUtil.dip2px(this, 6));
    }

    private void softInputOpenOrHide(boolean bOpen) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service there is nothing to show or hide.
        if (null == imm) {
            return;
        }
        if (bOpen) {
            imm.showSoftInput(this.mEdtSearch, 0);
        } else {
            imm.hideSoftInputFromWindow(this.mEdtSearch.getWindowToken(), 0);
        }
    }

    //关闭菜单
    private void closeToolMenu() {
        if (this.mToolMenuWindow != null) {
            this.mToolMenuWindow.dismiss();
        }
    }

    private void search(String str) {
        this.mFragment.bindSearch(str);
    }

    /**
     * Shows the clear icon only while the field has text; INVISIBLE rather than GONE keeps its
     * space in the layout.
     */
    TextWatcher searchWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            getImgSearchClear(CloudAnnexManageActivity.this).setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Closes the popup and stops there if the chosen key equals the stored one, avoiding a
     * needless re-sort. Otherwise the key is stored before reOrder runs.
     */
    private void sort(String sort) {
        this.closeToolMenu();
        if (ConfigCenter.getFileOrder().equals(sort)) {
            //排序未变，结束
            return;
        }
        new ConfigCenter();
        ConfigCenter.setFileOrder(sort);
        //重新排序
        this.mFragment.reOrder();
    }

    /**
     * Entry order here must stay in step with the index switch below: 0 all, 1 imageVideo, 2
     * image, 3 video, 4 audio, 5 pdf, 6 file.
     */
    private void setSpType() {
        this.mSpType = this.findViewById(R.id.spType);
        List<String> ls = new ArrayList<>();
        ls.add(this.getString(R.string.all));
        ls.add(this.getString(R.string.imageVideo));
        ls.add(this.getString(R.string.image));
        ls.add(this.getString(R.string.video));
        ls.add(this.getString(R.string.audio));
        ls.add(this.getString(R.string.pdf));
        ls.add(this.getString(R.string.file));
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_spinner,
                ls);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpType.setAdapter(adapter);
        this.mSpType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long id) {
                // Maps spinner positions to node types; the all entry and any unexpected index
                // fall back to body, and the list is then reloaded.
                switch (index) {
                    case 0:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.body);
                        break;
                    case 1:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.imageGrid);
                        break;
                    case 2:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.image);
                        break;
                    case 3:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.video);
                        break;
                    case 4:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.audio);
                        break;
                    case 5:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.embedPdf);
                        break;
                    case 6:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.file);
                        break;
                    default:
                        setSelectType(CloudAnnexManageActivity.this, RivNodeType.body);
                        break;
                }
                rebindData(CloudAnnexManageActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void setSpYear() {
        this.mSpYear = this.findViewById(R.id.spYearDir);
        // The list from listAll is changed in place, so it must allow insertion; the near entry at
        // position 0 shifts every year down by one.
        List<String> ls = AnnexSys.listAll();
        ls.add(0, this.getString(R.string.near));
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_spinner,
                ls);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpYear.setAdapter(adapter);
        this.mSpYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long id) {
                // Index 0 is the near entry and maps to the lately marker. Other positions read
                // the same list the adapter shows, so index and year stay aligned.
                if (index == 0) {
                    setYearDir(CloudAnnexManageActivity.this, "lately");
                } else {
                    setYearDir(CloudAnnexManageActivity.this, ls.get(index));
                }
                rebindData(CloudAnnexManageActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Static accessors that take the activity explicitly; the anonymous back callback, watcher and
     * spinner listeners reach this instance's private state through them.
     */
    public static View getLySearch(CloudAnnexManageActivity o) {
        return o.mLySearch;
    }

    public static void applySearchVis(CloudAnnexManageActivity o, boolean b) {
        o.setSearchVis(b);
    }

    public static void setSelectType(CloudAnnexManageActivity o, RivNodeType s) {
        o.mSelectType = s;
    }

    public static void setYearDir(CloudAnnexManageActivity o, String s) {
        o.mYearDir = s;
    }

    public static void rebindData(CloudAnnexManageActivity o) {
        o.bindData();
    }

    public static ImageView getImgSearchClear(CloudAnnexManageActivity o) {
        return o.mImgSearchClear;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops new work, gives a running clear up to one second, then interrupts it. An interrupt
        // while waiting also forces shutdown and restores the thread's interrupt flag.
        this.pool.shutdown();
        try {
            if (!this.pool.awaitTermination(1, TimeUnit.SECONDS)) {
                this.pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
