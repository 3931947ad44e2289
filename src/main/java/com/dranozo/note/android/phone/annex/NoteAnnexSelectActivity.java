/*
 * Lets the user pick attachments of one RivNodeType and returns them to the caller. The type comes
 * from the KEY_SELECT_TYPE extra and decides both the title and whether a FileSelectFragment or an
 * ImageVideoSelectFragment fills main_content. Every later action goes through that fragment, cast
 * to AnnexSelectmentInterface. The spinner sends directory names to bindData, the keyboard's
 * search action sends the query to bindSearch, and OK packs the fragment's selection into an
 * "annexList" result. The title bar and the search bar swap visibility, and both the back icon and
 * the system back button close the search bar before leaving the screen.
 */
package com.dranozo.note.android.phone.annex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import backpress.BackPressedCallback;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.entity.Annex;
import com.dranozo.note.entity.RivNodeType;
import com.dranozo.note.sys.AnnexSys;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

/**
 * 笔记附件选择Activity
 *
 */
public class NoteAnnexSelectActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Tag used to find the same fragment again after the activity is recreated.
     */
    public static final String KEY_CURR_FRAGMENT = "currFragment";
    /**
     * Intent extra holding the name of a RivNodeType constant, which onCreate reads with valueOf.
     */
    public static final String KEY_SELECT_TYPE = "selectType";
    /**
     * Set in onCreate either to a new fragment or to the restored one; every selection call casts
     * it to AnnexSelectmentInterface.
     */
    private Fragment mFragment;
    private ImageView mImgBack;
    private View mLySearch;//搜索栏容器
    private View mLyTitle;//title容器
    private TextView mTvTitle;//标题文字
    private EditText mEdtSearch;//搜索输入框
    private ImageView mImgSearchClear;//搜索清除按钮
    /**
     * Default that stays in place when the extra is missing or is not a constant name.
     */
    private RivNodeType mSelectType = RivNodeType.imageGrid;
    private Spinner mSpYearType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_note_annex_select);

        SkinUtil.setBackground(this, findViewById(R.id.ly_main));

        //选择类型，用于判断是显示图片还是文件
        try {
            // A null extra or an unknown name throws here, and the catch leaves mSelectType at
            // imageGrid so the screen still opens.
            mSelectType = RivNodeType.valueOf(getIntent().getStringExtra(KEY_SELECT_TYPE));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mImgBack = (ImageView) findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(this);
        findViewById(R.id.imgSearch).setOnClickListener(this);

        setSpYearType();

        //软件盘搜索按钮事件
        mEdtSearch = (EditText) findViewById(R.id.editSearch);
        // Only the keyboard's search action is handled. A non-blank trimmed query runs the search
        // and hides the keyboard, and a blank one is still consumed by returning true. Any other
        // action returns false and keeps its default handling.
        mEdtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String key = v.getText().toString().trim();
                if (!key.isEmpty()) {
                    search(key);
                    //隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }

            return false;
        });
        //搜索随手清空按钮事件绑定
        mEdtSearch.addTextChangedListener(searchWatch);

        mLyTitle = findViewById(R.id.lyTitle);
        mTvTitle = (TextView) findViewById(R.id.tvTitle);

        // Types with no case below, such as the imageGrid default, keep the combined image/video
        // title.
        int titleResId = R.string.imageVideo;
        boolean afterFixTitle = false;
        switch (mSelectType) {
            case image:
                titleResId = R.string.image;
                break;
            case video:
                titleResId = R.string.video;
                break;
            case audio:
                // Audio, file and PDF are the only types that keep the tvClickLeftIconOpen hint
                // visible; every other type hides it below.
                afterFixTitle = true;
                titleResId = R.string.audio;
                break;
            case file:
                afterFixTitle = true;
                titleResId = R.string.file;
                break;
            case embedPdf:
                afterFixTitle = true;
                titleResId = R.string.pdf;
                break;
        }
        if (!afterFixTitle) {
            View tvClickOpen = findViewById(R.id.tvClickLeftIconOpen);
            tvClickOpen.setVisibility(View.GONE);
        }

        mTvTitle.setText(titleResId);
        mLySearch = findViewById(R.id.lySearch);
        mImgSearchClear = (ImageView) findViewById(R.id.imgSearchClear);
        mImgSearchClear.setOnClickListener(this);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        // On first creation the fragment is chosen by type and starts on "lately". After
        // recreation the fragment manager already holds one, so it is looked up by tag instead of
        // a duplicate being built.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
             // Audio, file and PDF go to the file list; every other type, including image, video
             // and imageGrid, goes to the image/video grid.
             switch (mSelectType) {
                case audio:
                case file:
                case embedPdf:
                    mFragment = FileSelectFragment.newInstance(mSelectType, "lately");
                    break;
                default:
                    mFragment = ImageVideoSelectFragment.newInstance(mSelectType, "lately");
                    break;
            }
            ft.o(R.id.main_content, mFragment, KEY_CURR_FRAGMENT);
            ft.g();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(KEY_CURR_FRAGMENT);
            // If nothing is found under the tag, mFragment stays null.
            if (fragment != null) {
                mFragment = fragment;
            }
        }

        //物理按钮事件
        this.getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // System back first closes an open search bar and stays on this screen. Otherwise
                // the callback disables itself before calling the dispatcher, so later back events
                // are no longer handled here.
                if (mLySearch.getVisibility() == View.VISIBLE) {
                    setSearchVis(false);
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().k();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the new orientation is portrait or landscape and the skin is one of TitleImage1 to
        // TitleImage6, SkinUtil's background drawable is reset to null and the background is set
        // again.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
            SkinUtil.SkinType skin = SkinUtil.getSkin();
            switch (skin) {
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing the text keeps the search bar open, with focus and the keyboard raised for
            // a new query.
            case R.id.imgSearchClear:
                mEdtSearch.setText("");
                mEdtSearch.requestFocus();
                //打开软件盘
                softInputOpenOrHide(true);
                break;
            case R.id.imgSearch:
                setSearchVis(true);
                break;
            case R.id.imgBack:
                // Same two-step behaviour as system back: close the search bar first, and finish
                // only when it is not showing.
                if (mLySearch.getVisibility() == View.VISIBLE) {
                    setSearchVis(false);
                } else {
                    finish();
                }
                break;
            case R.id.btn_cancel:
                cancel();
                break;
            case R.id.btn_ok:
                confirm();
                break;
        }
    }

    private void bindData(String yearDir) {
        ((AnnexSelectmentInterface) mFragment).bindData(yearDir);
    }

    private void search(String key) {
        ((AnnexSelectmentInterface) mFragment).bindSearch(key);
    }

    /**
     * The fragment decides the outcome. A true result means it handled the cancel and the screen
     * stays open; false finishes the activity without setting a result.
     */
    private void cancel() {
        boolean canCancel = ((AnnexSelectmentInterface) mFragment).cancelSelect();
        if (!canCancel) {
            finish();
        }
    }

    /**
     * Any exception from the cast or from getSelectAnnexs is logged, and the activity then stays
     * open without a result.
     */
    private void confirm() {
        try {
            ArrayList<Annex> outputSelect = ((AnnexSelectmentInterface) mFragment).getSelectAnnexs();
            //设置返回
            Intent intent = new Intent();
            // Callers read the selection under the "annexList" key together with RESULT_OK.
            intent.putParcelableArrayListExtra("annexList", outputSelect);
            setResult(Activity.RESULT_OK, intent);

            finish();
        } catch (Exception e) {
            Logger.error("NoteAnnexSelectActivity", e.getMessage(), e);
        }
    }

    /**
     * 设置搜索框显示或不显示
     *
     * @param isShow
     */
    private void setSearchVis(boolean isShow) {
        // The title bar and the search bar are always shown opposite each other, and the back icon
        // changes with them.
        mLySearch.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mLyTitle.setVisibility(!isShow ? View.VISIBLE : View.GONE);
        mImgBack.setImageResource(isShow ? R.drawable.ic_arrow_back : R.drawable.ic_arrow_left);
        if (isShow) {
            mEdtSearch.requestFocus();
            //打开软件盘
            softInputOpenOrHide(true);
        } else {
            // Clearing the text on hide makes searchWatch hide the clear icon, so the search bar
            // starts empty when reopened.
            mEdtSearch.setText("");
            softInputOpenOrHide(false);
        }
    }

    /**
     * Keeps the clear icon in step with the search text; INVISIBLE rather than GONE keeps the
     * icon's space in the layout.
     */
    TextWatcher searchWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mImgSearchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Fills the spinner with AnnexSys.listAll() after a localized "near" entry at index 0. That
     * first entry maps to "lately", and any other position passes its own text. For example, if
     * listAll returns [A, B], the items become [near, A, B], and choosing position 2 calls
     * bindData("B").
     */
    private void setSpYearType() {
        this.mSpYearType = (Spinner) findViewById(R.id.spYearDir);
        List<String> items = AnnexSys.listAll();
        items.add(0, getString(R.string.near));
        ArrayAdapter<String> spinnerArray = new ArrayAdapter(this, R.layout.item_spinner, items);

        // 设置下拉列表的风格
        spinnerArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mSpYearType.setAdapter(spinnerArray);
        this.mSpYearType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    bindData("lately");
                } else {
                    String yearDir = items.get(position);
                    bindData(yearDir);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 打开或隐藏软件盘
     *
     * @param open
     */
    private void softInputOpenOrHide(boolean open) {
        //打开或隐藏软件盘
        Object obj = getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no input method service there is nothing to open or hide.
        if (obj == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) obj;
        if (open) {
            // showSoftInput targets mEdtSearch, so callers request focus on it first.
            imm.showSoftInput(mEdtSearch, 0);
        } else {
            imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
        }
    }
}
