/*
 * Shows a note and its children as a tree by hosting a tree list fragment. From that screen the
 * user can go up to the parent, switch to another note, add children in several input modes, and
 * open a tool menu with sharing, shortcut and tag display options. The current note id and note
 * are shared state: onCreate loads them, toNote and toParent replace them and rebind the fragment,
 * and onSaveInstanceState stores the id so a recreated activity reopens at the same level. Every
 * button and menu item is routed through the single onClick switch.
 */
package com.dranozo.note.android.phone.note;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.share.ShareHelper;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.utils.DisplayUtil;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

public class NoteTreeListActivity extends SwipeBackActivity implements View.OnClickListener, NoteTreeListFragment.NoteTreeListFragmentListener
{
	/**
	 * Used both as the intent extra that picks the starting note and as the saved state key for
	 * the current note id.
	 */
	public final static String KEY_noteId = "noteId";
	/**
	 * Tag under which the fragment is added, so it can be found again after recreation instead of
	 * creating a second one.
	 */
	private final static String KEY_treeFragment = "treeFragment";
	
	private String mNoteId;
	private Note mNote;
	private NoteTreeListFragment mTreeListFragment;
	private TextView mTextTitle;
	
	/**
	 * Built lazily on the first menu open and then reused.
	 */
	private PopupWindow mToolMenuWindow = null;
	
	/**
	 * Hidden while the fragment is in multi-select mode and shown again when a note is opened.
	 */
	private View mBootMenuView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_tree_list_activity);
		SkinUtil.setBackground(this, findViewById(R.id.ly_main));
		
		// After recreation the saved id wins over the intent, because toNote or toParent may have
		// moved away from the starting note.
		if (savedInstanceState == null)
			mNoteId = getIntent().getStringExtra(KEY_noteId);
		else
			mNoteId = savedInstanceState.getString(KEY_noteId);
		mNote = NoteSys.getNote(mNoteId);
		mBootMenuView = findViewById(R.id.lyBottomMenu);
		
		// When the note cannot be loaded the activity finishes before any views or fragment are
		// set up, and the return skips the rest.
		if (mNote == null)
		{
			Toast.makeText(this, getString(R.string.noHasData), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setParentVis();
		
		findViewById(R.id.imgSpeech).setOnClickListener(this);
		findViewById(R.id.imgAdd).setOnClickListener(this);
		findViewById(R.id.imgPhoto).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgTool).setOnClickListener(this);
		findViewById(R.id.imgScan).setOnClickListener(this);
		
		mTextTitle = (TextView)findViewById(R.id.txtTitle);

        // On first creation the fragment is added fresh; after recreation the fragment manager has
        // already restored it under the tag.
        if (savedInstanceState == null)
        {
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
            mTreeListFragment = NoteTreeListFragment.newInstance(this, mNoteId, 0);
            ts.replace(R.id.main_content, mTreeListFragment, KEY_treeFragment);
            ts.commit();
        }
        else
        {
            // The restored fragment is attached to a new activity instance, so this activity is
            // set as its listener again.
            mTreeListFragment = (NoteTreeListFragment)getSupportFragmentManager().findFragmentByTag(KEY_treeFragment);
            mTreeListFragment.setListener(this);
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_noteId, mNoteId);
	}
	
	// Shows the parent button only when the parent exists and is a regular note
	private void setParentVis()
	{
		boolean isShow = false;
		// A parent id of "0" marks a top-level note, so the button stays hidden without a lookup.
		if (!mNote.getParentId().equals("0"))
		{
			Note mParent = NoteSys.getNote(mNote.getParentId());
			if (mParent != null)
			{
				if (mParent.getNoteType() == Note.NoteType.Note)
					isShow = true;
			}
		}
		View imgParent = findViewById(R.id.imgParent);
		imgParent.setOnClickListener(this);
		imgParent.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns true when the fragment had something open to close, and onBackPressed then consumes
	 * the back press.
	 */
	private boolean close()	{ return mTreeListFragment.closeAllWin(); }
	
	@Override
	public void onBackPressed() { if (close()) return; super.onBackPressed(); }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only title-image skins are redrawn: the stored drawable is cleared and the background
        // applied again for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            switch (SkinUtil.getSkin())
            {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                {
                    SkinUtil.setBackgroundDrawableNull();
                    SkinUtil.setBackground(this, findViewById(R.id.ly_main));
                    break;
                }
            }
        }
    }

    private void closeToolMenu()
    {
        if (mToolMenuWindow != null)
            mToolMenuWindow.dismiss();
    }

    private void addShortcut()
    {
        closeToolMenu();

        Tool mTool = new Tool();
        mTool.addTreeShortcut(this, mNoteId, mNote.getTitle());
    }

    private void share()
    {
        closeToolMenu();
        ShareHelper mShareHelper = new ShareHelper();
        mShareHelper.shareNoteTree(this, mNoteId);
    }

    private void shareAll()
    {
        closeToolMenu();
        ShareHelper mShareHelper = new ShareHelper();
        mShareHelper.shareManyNotes(this, mNoteId, mNote.getTitle());
    }
	
	private void toParent()
	{
		// mNote is replaced even when the lookup fails, and the activity then finishes.
		mNoteId = mNote.getParentId();
		Note note = NoteSys.getNote(mNoteId);
		mNote = note;

		if (note == null)
		{
			Toast.makeText(this, getString(R.string.noHasData), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		mTreeListFragment.bindData(mNoteId);

		setParentVis();
	}
	
	/**
	 * Called with a note chosen elsewhere; a null note is ignored, and the bottom menu is shown
	 * again in case multi-select had hidden it.
	 */
	public void toNote(Note note)
	{
		if (note == null) 
			return;
		
		String noteId = note.getNoteId();

        mNoteId = noteId;
        mNote = note;
        mTreeListFragment.bindData(noteId);
		mBootMenuView.setVisibility(View.VISIBLE);
		setParentVis();
	}
	
	/**
	 * Always adds a child of the current note, with the chosen input mode.
	 */
	private void openAdd(NoteHelper.AddMode addMode) { NoteHelper.openAdd(this, getSupportFragmentManager(), mNoteId, "", NoteHelper.DoType.AddChild, addMode); }
	
	private void openToolMenu()
	{
		// Listeners are attached only when the window is first built.
		if (mToolMenuWindow == null)
		{
            mToolMenuWindow = Tool.getPopupWindow(this, R.layout.note_tree_activity_menu_layout);
			View contenView = mToolMenuWindow.getContentView();
			contenView.findViewById(R.id.txtMenuShare).setOnClickListener(this);
			contenView.findViewById(R.id.txtMenuShortcut).setOnClickListener(this);
			contenView.findViewById(R.id.lyMenuTag).setOnClickListener(this);
			contenView.findViewById(R.id.txtMenuShareAll).setOnClickListener(this);
		}
		
		// The check mark is reread from the config on every open, since the tag item can change it
		// between opens.
		CheckedTextView chkTag = (CheckedTextView)mToolMenuWindow.getContentView().findViewById(R.id.chkMenuTag);
		chkTag.setCheckMarkDrawable(R.drawable.check_statu);
		chkTag.setChecked(ConfigCenter.isDisTagOfTree());

		// Drops below the tool button, shifted up by 6 dp converted to pixels.
		mToolMenuWindow.showAsDropDown(findViewById(R.id.imgTool), 0, -DisplayUtil.dip2px(this, 6.0f));
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.imgAdd:
			openAdd(NoteHelper.AddMode.Input);
			break;
		case R.id.imgSpeech:
			openAdd(NoteHelper.AddMode.Speech);
			break;
		case R.id.imgPhoto:
			openAdd(NoteHelper.AddMode.Photo);
			break;
		case R.id.imgScan:
			openAdd(NoteHelper.AddMode.Scan);
			break;
		case R.id.imgBack:
			onBackPressed();
			break;
		case R.id.imgParent:
			toParent();
			break;
		case R.id.imgTool:
			openToolMenu();
			break;
		case R.id.txtMenuShare:
			share();
			break;
            case R.id.txtMenuShortcut:
                addShortcut();
                break;
            case R.id.txtMenuShareAll:
                shareAll();
                break;
		// Flips the stored tag display flag, then rebinds the current note so the tree reflects
		// the new setting.
		case R.id.lyMenuTag:
			closeToolMenu();
			ConfigCenter cc = new ConfigCenter();
			cc.setDisTagOfTree(!ConfigCenter.isDisTagOfTree());
			mTreeListFragment.bindData(mNoteId);
			break;
		}
	}

    /**
     * Routes titles set by the fragment to the custom title view in the layout.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        mTextTitle.setText(title);
    }

    /**
     * Single selection needs no action in this screen.
     */
    @Override
    public void onNoteSelectedOne(Note selNote)
    {

    }

    @Override
    public void onMoreSelectChanged(boolean isShowMode)
    {
        // INVISIBLE rather than GONE keeps the menu's space in the layout while hidden.
        mBootMenuView.setVisibility(isShowMode ? View.INVISIBLE : View.VISIBLE);
    }
}
