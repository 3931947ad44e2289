/*
 * Lists the children of one folder, whose id arrives in the intent, by hosting a MainListFragment
 * of folder type. A tap on the floating add button opens an add menu. A long press goes straight
 * to adding a child by speech. Menu choices come back through onAddMenuClick, which opens either
 * the folder add dialog under the current folder or the note add screen for the current list. The
 * list fragment reports multi-select changes back, and these hide the add button.
 */
package com.dranozo.note.android.phone.note;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.main.AddMenuFragment;
import com.dranozo.note.android.phone.main.MainListFragment;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;

import ui.folder.FolderAddFragment;

/**
 * 文件夹子项列表 Activity
 */
public class FolderChildsListActivity
        extends SwipeBackActivity
        implements View.OnClickListener, AddMenuFragment.AddMenuFragmentListener, MainListFragment.MainListFragmentListener {
    /**
     * Intent extra key holding the id of the folder whose children are listed.
     */
    public final static String KEY_folderId = "folderId";
    private View mAddBtn, mlyBottomMenu;
    private TextView mTvTitle;
    private MainListFragment mMainListFragment;
    /**
     * Fragment tags used to find the list and the add menu again after the activity is recreated.
     */
    private static final String KEY_LIST_FRAGMENT = "FolderkeyListFragment";
    private static final String KeyAddMenuFragment = "fcAddMenuFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_childs_list_activity);
        SkinUtil.setBackground(this, findViewById(R.id.ly_main));
        mTvTitle = findViewById(R.id.txtTitle);
        mlyBottomMenu = findViewById(R.id.lyBottomMenu);
        mAddBtn = findViewById(R.id.fab_add);
        findViewById(R.id.imgBack).setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mAddBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onAddMenuClick(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Speech);
                return true;
            }
        });
        // Only a first start creates the list fragment; after recreation the fragment manager
        // restores it, and its listener, which was handed to it in code, is attached again through
        // setListener.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mMainListFragment = MainListFragment.newInstance(this, NoteListParam.NoteListType.Folder, getIntent().getStringExtra(KEY_folderId));
            transaction.replace(R.id.main_content, mMainListFragment, KEY_LIST_FRAGMENT);
            transaction.commit();

        } else {
            mMainListFragment = (MainListFragment) getSupportFragmentManager().findFragmentByTag(KEY_LIST_FRAGMENT);
            mMainListFragment.setListener(this);
            // A menu that was open before recreation comes back as well and gets its listener
            // again; if none was open, the lookup gives null.
            AddMenuFragment addMenuFragment = (AddMenuFragment) getSupportFragmentManager().findFragmentByTag(KeyAddMenuFragment);
            if (addMenuFragment != null) {
                addMenuFragment.setListener(this);
            }
        }


    }


    @Override
    public void onListBindData(NoteListParam param) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_add: {
                openAddMenu();
                break;
            }
            case R.id.imgBack: {
                finish();
                break;
            }

        }
    }

    private void openAddMenu() {
        AddMenuFragment.newInstance(this).show(getSupportFragmentManager(), KeyAddMenuFragment);
    }

    @Override
    public void onAddMenuClick(NoteHelper.DoType clickEvent, NoteHelper.AddMode addMode) {
        if (clickEvent == NoteHelper.DoType.AddFolder) {
            // The new folder goes under the folder id taken from the list's current parameters.
            String folderId = NoteHelper.getListParamNoteId(mMainListFragment.getListParam());
            // Returns without opening the dialog when the item count limit is reached.
            if (UserLimitDialogs.isCountLimitReached(this, getSupportFragmentManager())) //检测条目限制
                return;
            FolderAddFragment.newInstance(0, folderId)
                    .show(getSupportFragmentManager(), "FolderAddFragment");
        } else {
            openAddNote(addMode);
        }
    }

    /**
     * 打开添加事情界面
     * @param addMode 添加模式
     */
    private void openAddNote(NoteHelper.AddMode addMode) {
        // The note is added as a child, using the note and tag ids of the list currently shown.
        NoteListParam noteListParam = mMainListFragment.getListParam();
        NoteHelper.openAdd(this
                , getSupportFragmentManager()
                , NoteHelper.getListParamNoteId(noteListParam)
                , NoteHelper.getListParamTagId(noteListParam)
                , NoteHelper.DoType.AddChild, addMode);
    }

    @Override
    public void onMoreSelectChanged(boolean isMoreSelect) {
        // During multi-select the add button is removed and the bottom menu is made invisible,
        // keeping its space; otherwise the menu is gone.
        mAddBtn.setVisibility(isMoreSelect ? View.GONE : View.VISIBLE);
        mlyBottomMenu.setVisibility(isMoreSelect ? View.INVISIBLE : View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also copies the title into the layout's own title view.
        super.setTitle(title);
        mTvTitle.setText(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For the title image skins, the stored background drawable is cleared and set on the root
        // view again after a change to portrait or landscape; other skins keep their background.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkin()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6: {
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
                    break;
                }
            }
        }
    }


}
