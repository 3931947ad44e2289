/*
 * Lets the user pick one note or folder and returns its id as an Activity result under
 * KEY_RESULT_NOTE_ID, with "0" meaning the root. Two fragments share one container and are swapped
 * with show and hide: a folder list driven by NoteListParam values, and a tree list rooted at one
 * note. Intent extras choose which fragment starts visible and from which note. A search bar takes
 * the place of the title bar and feeds Search params into the folder list as the text changes,
 * while the up button walks the tree toward its parent folders.
 */
package com.dranozo.note.android.phone.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import ui.folder.FolderAddFragment;

/**
 * 选择一个笔记的Activity
 */
public class NoteSelectOneActivity extends SwipeBackActivity implements View.OnClickListener, NoteFolderChildsSelectFragment.NoteFolderChildsSelectOneListener, NoteTreeListFragment.NoteTreeListFragmentListener {

    /**
     * Fragment tags used to find both fragments again when the activity is recreated.
     */
    private static final String KEY_FOLDER_FRAGMENT = "folderFragment";
    private static final String KEY_NOTE_FRAGMENT = "noteFragment";
    /**
     * Intent extra keys: whether to start in the folder list, which note to start from, and the
     * result key holding the chosen id.
     */
    public static final String KEY_IS_START_FOLDER = "isStartFolder";//是否起始于文件夹
    public static final String KEY_START_NOTE_ID="startNoteId";//起始节点
    public static final String KEY_RESULT_NOTE_ID ="noteId";//结果：选中的id
    private NoteTreeListFragment mNoteTreeFragment;//文件夹下的树形Id列表
    private NoteFolderChildsSelectFragment mFolderFragment;//文件夹清单

    /**
     * "0" is the root folder; a null or empty start id from the intent is also turned into "0".
     */
    private String mStartNoteId="0";//起始节点
    private boolean mIsStartFolder=true;//是否起始于文件夹

    private ImageView mImgBack,mImgToFolder;
    private EditText mEdtSearch;
    private View mLySearch,mLyTitle,mBtnThis;
    private TextView mTvTitle;
    private ImageView mImgSearchClear;

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.imgAdd:
                openAdd();
                break;
            case R.id.imgSearch:
                setSearchVis(true,false);
                break;
            case R.id.imgBack:
                // While searching, back closes the search bar and returns to the root folder list
                // instead of leaving.
                if (mLySearch.getVisibility() == View.VISIBLE) {
                    setSearchVis(false, true);
                } else
                    finish();
                break;
            case R.id.imgOften:
                setSearchVis(false, false);
                // Often and Lately ignore their factor, so an empty string is passed.
                showFolderFragment(new NoteListParam(NoteListParam.NoteListType.Often, ""));
                break;
            case R.id.imgLately:
                setSearchVis(false, false);
                showFolderFragment(new NoteListParam(NoteListParam.NoteListType.Lately, ""));
                break;
            case R.id.imgHome:
                setSearchVis(false, false);
                showFolderFragment(new NoteListParam(NoteListParam.NoteListType.Folder, "0"));
                break;
            case R.id.btn_ok:
                selectThis();
                break;
            case R.id.imgSearchClear:
                mEdtSearch.setText("");
                mEdtSearch.requestFocus();
                softInputOpenOrHide(true);
                break;
            case R.id.imgToFolder:
                // Up from the tree: if its current note is gone, fall back to the root list; if
                // the parent is missing or is a folder, show that folder's children in the folder
                // list (root when missing); otherwise stay in the tree and rebind it one level up.
                if(mNoteTreeFragment.isVisible()){
                    Note note=NoteSys.getNote(mNoteTreeFragment.getNoteId());
                    if(note==null){//树已经没有东西
                        showFolderFragment(null);
                        break;
                    }
                    Note parent=NoteSys.getNote(note.getParentId());
                    if(parent==null|| parent.getNoteType() == Note.NoteType.Folder){//上级是文件夹或不存在时回到文件夹清单
                        showFolderFragment(parent==null?null:new NoteListParam(NoteListParam.NoteListType.Folder,parent.getNoteId()));
                        break;
                    }
                    // Reached only when the parent is itself a plain note, so the tree moves up
                    // one level and the up button stays visible.
                    mNoteTreeFragment.bindData(note.getParentId());
                }else {
                    showFolderFragment(null);
                }
                break;
        }
    }


    /**
     * 增加
     */
    private void openAdd() {
        // In the folder list, a new folder is created with the current list's factor as its
        // parent, after the user count limit check, which may stop the action early.
        if(mFolderFragment!=null&& mFolderFragment.isVisible()){

            String  folderParam= mFolderFragment.getCurrListParam().getFactor();//文件夹
            if (UserLimitDialogs.isCountLimitReached(this, getSupportFragmentManager())) {
                return;
            }

            FolderAddFragment fragment= FolderAddFragment.newInstance(0, folderParam);
            fragment.setFolderAddEditListener(new FolderAddFragment.OnFolderAddEditedListener() {
                @Override
                public void onFolderAddEdited(Note newNote) {
                    // A null result from the add dialog is ignored; otherwise the new folder
                    // becomes the picked result and the activity closes at once.
                    if(newNote==null){
                        return;
                    }
                    Intent intent=new Intent();
                    intent.putExtra(KEY_RESULT_NOTE_ID,newNote.getNoteId());
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
            });
            fragment.show(getSupportFragmentManager(),"FolderAddFragment");
            return;
        }
        // In the tree, a child note is added under the tree's current note by text input.
        if(mNoteTreeFragment!=null&& mNoteTreeFragment.isVisible()){
            String noteId= mNoteTreeFragment.getNoteId();
            NoteHelper.openAdd(this,getSupportFragmentManager(),noteId,"", NoteHelper.DoType.AddChild, NoteHelper.AddMode.Input);

        }

    }
    /**
     * Returns the current folder or tree note. From the folder list only a Folder-type list can be
     * picked; Tag, Often, Lately, Search and Tree lists show a toast and keep the activity open.
     * If neither fragment is visible the result is "0".
     */
    private void selectThis(){
        String resultId="0";
        if(mFolderFragment!=null&& mFolderFragment.isVisible()){
            NoteListParam param= mFolderFragment.getCurrListParam();
            switch (param.getType()){
                case Folder:
                    resultId=param.getFactor();
                    break;
                default:
                    Toast.makeText(this,getString(R.string.notFolder),Toast.LENGTH_SHORT).show();
                    return ;
            }
        }else if(mNoteTreeFragment!=null&& mNoteTreeFragment.isVisible()){
            resultId= mNoteTreeFragment.getNoteId();
        }
        Intent intent=new Intent();
        intent.putExtra(KEY_RESULT_NOTE_ID,resultId);
        setResult(Activity.RESULT_OK,intent);
        finish();

    }

    /**
     * 显示文件夹下全部目录
     */
    private void showFolderFragment(NoteListParam param){
        FragmentTransaction trans= getSupportFragmentManager().beginTransaction();
        // A null param means the root folder list.
        if(param==null) param=new NoteListParam(NoteListParam.NoteListType.Folder,"0");
        mFolderFragment.bindData(param);
        trans.show(mFolderFragment);//显示文件夹清单
        trans.hide(mNoteTreeFragment);//隐藏树形
        // commitAllowingStateLoss lets this run from callbacks that may come after the activity
        // has saved its state, where commit would throw.
        trans.commitAllowingStateLoss();

        // The up button applies only to the tree, so it is hidden whenever the folder list is
        // shown.
        mImgToFolder.setVisibility(View.GONE);//列表不显示向上按钮
    }
    /**
     * 显示树形id列表
     */
    private void showTreeFragment(String selectId){
        FragmentTransaction trans= getSupportFragmentManager().beginTransaction();
        mNoteTreeFragment.bindData(selectId);
        trans.show(mNoteTreeFragment);//显示树形
        trans.hide(mFolderFragment);//隐藏列表
        trans.commitAllowingStateLoss();

        mImgToFolder.setVisibility(View.VISIBLE);//树形才显示向上按钮
    }
    /**
     * isVisSearch swaps the search bar for the title bar and moves focus and keyboard; when
     * closing, isVisAdd also resets the folder list to the root.
     */
    private void setSearchVis(boolean isVisSearch, boolean isVisAdd) {
        mLySearch.setVisibility(isVisSearch ? View.VISIBLE : View.GONE);
        mLyTitle.setVisibility(isVisSearch ? View.GONE : View.VISIBLE);
        mImgBack.setImageResource(isVisSearch ? R.drawable.ic_arrow_back : R.drawable.ic_arrow_left);
        if (isVisSearch) {
            mEdtSearch.requestFocus();
            softInputOpenOrHide(true);
        } else {
            // Clearing the text fires the watcher with an empty string, which hides the clear icon
            // without rebinding the list.
            mEdtSearch.setText("");
            softInputOpenOrHide(false);
            if (isVisAdd) {
                showFolderFragment(new NoteListParam(NoteListParam.NoteListType.Folder,"0"));
            }
        }
    }

    /**
     * 打开/关闭 软键盘
     *
     * @param isOpen 打开/关闭
     */
    private void softInputOpenOrHide(final boolean isOpen) {
        // If the input service is unavailable the keyboard is left as it is.
        Object service = this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null)
            return;
        InputMethodManager imm = (InputMethodManager) service;
        if (isOpen)
            imm.showSoftInput(mEdtSearch, 0);
        else
            imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
    }
    public TextWatcher searchWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each non-empty change rebinds the folder list with a new Search param, so results
            // follow every keystroke; an empty field keeps the last list shown.
            if (s.length() > 0) {
                showFolderFragment(new NoteListParam(NoteListParam.NoteListType.Search,s.toString()));
            }
            mImgSearchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onBackPressed() {
        // The system back key follows the same rule as the back icon: close the search first,
        // leave only when it is hidden.
        if (mLySearch.getVisibility() == View.VISIBLE) {
            setSearchVis(false, true);
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For portrait or landscape changes, the title-image skins drop the cached background
        // drawable and apply it again to the main layout; other skins are left unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == this.getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_select_one_activity);
        SkinUtil.setBackground(this,findViewById(R.id.ly_main));
        try{
            // Missing extras fall back to the root id "0" and to starting in the folder list.
            mStartNoteId=getIntent().getStringExtra(KEY_START_NOTE_ID);
            if(mStartNoteId==null||mStartNoteId.isEmpty()) mStartNoteId="0";
            mIsStartFolder=getIntent().getBooleanExtra(KEY_IS_START_FOLDER,true);
        }catch (Exception e){
            e.printStackTrace();
        }

        //菜单按钮事件
        mImgBack=(ImageView)findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(this);
        findViewById(R.id.imgSearch).setOnClickListener(this);
        findViewById(R.id.imgHome).setOnClickListener(this);
        findViewById(R.id.imgOften).setOnClickListener(this);
        findViewById(R.id.imgLately).setOnClickListener(this);
        findViewById(R.id.imgAdd).setOnClickListener(this);
        mBtnThis=findViewById(R.id.btn_ok);
        mBtnThis.setOnClickListener(this);
        mTvTitle=(TextView) findViewById(R.id.tvTitle);
        mEdtSearch=(EditText)findViewById(R.id.editSearch);
        mEdtSearch.addTextChangedListener(searchWatch);
        mLyTitle=findViewById(R.id.lyTitle);
        mLySearch=findViewById(R.id.lySearch);
        mImgSearchClear=(ImageView) findViewById(R.id.imgSearchClear);
        mImgSearchClear.setOnClickListener(this);
        mImgToFolder=(ImageView)findViewById(R.id.imgToFolder);
        mImgToFolder.setOnClickListener(this);

        // On first creation both fragments are added to the same container and only the starting
        // one is shown. After recreation the framework restores them, so they are found by tag and
        // only their listeners are set again, because listeners are not restored.
        if (savedInstanceState == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // Only the fragment that starts visible gets the start id; the other gets null.
            mFolderFragment = NoteFolderChildsSelectFragment.newInstance(mIsStartFolder?mStartNoteId:null,this);
            trans.add(R.id.main_content, mFolderFragment, KEY_FOLDER_FRAGMENT);
            mNoteTreeFragment = NoteTreeListFragment.newInstance(this,mIsStartFolder?null:mStartNoteId, 1);
            trans.add(R.id.main_content, mNoteTreeFragment, KEY_NOTE_FRAGMENT);
            if(mIsStartFolder)
                trans.show(mFolderFragment);
            else
                trans.show(mNoteTreeFragment);
            // Whichever fragment was not shown is hidden, so only one is visible at a time.
            trans.hide(mIsStartFolder?mNoteTreeFragment:mFolderFragment);
            trans.commit();
        }else {
            Fragment noteFragment = getSupportFragmentManager().findFragmentByTag(KEY_NOTE_FRAGMENT);
            if (noteFragment != null) {
                mNoteTreeFragment = (NoteTreeListFragment) noteFragment;
                mNoteTreeFragment.setListener(this);
            }
            Fragment folderFragment= getSupportFragmentManager().findFragmentByTag(KEY_FOLDER_FRAGMENT);
            if(folderFragment!=null){
                mFolderFragment=(NoteFolderChildsSelectFragment)folderFragment;
                mFolderFragment.setListener(this);
            }
        }
        // The up button is shown only when starting in the tree from a real note id; it is hidden
        // for the folder start, for the root "0", and for an id equal to the Often type name.
        if(mIsStartFolder||mStartNoteId==null||mStartNoteId.equals("0")||mStartNoteId.equals(NoteListParam.NoteListType.Often.name()))
            mImgToFolder.setVisibility(View.GONE);

    }

    @Override
    public void onToNoteTreeList(Note noteFolder) {
        // A folder chosen in the folder list opens it as a tree, which also shows the up button.
        showTreeFragment(noteFolder.getNoteId());
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles set by the fragments are also mirrored into the custom title bar.
        super.setTitle(title);
        mTvTitle.setText(title);
    }

    @Override
    public void onMoreSelectChanged(boolean isInSelect) {
    }

    @Override
    public void onNoteSelectedOne(Note note) {
        Intent intent=new Intent();
        // A null note is returned as the root id "0".
        intent.putExtra(KEY_RESULT_NOTE_ID,note==null?"0":note.getNoteId());
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
}
