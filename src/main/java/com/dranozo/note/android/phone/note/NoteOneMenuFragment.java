/*
 * Shows a bottom-anchored menu of actions for a single note, whose id arrives in the fragment
 * arguments and is loaded through NoteSys when the view is built. Most rows report a DoType
 * together with the loaded note to the listener and then close the menu. The often switch is the
 * exception: it writes the flag straight through NoteSys.markOften and keeps the menu open. The
 * listener lives only in a field, so it must be set again through setListener whenever the
 * fragment is recreated from saved state.
 */
package com.dranozo.note.android.phone.note;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.util.ArrayList;
import java.util.List;

import compat.ColorUtil;

public class NoteOneMenuFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Actions reported to the listener; every value except setOften is sent from a row click, and
     * setOften is also sent when its row is clicked.
     */
    public enum DoType{
        edit,
        toRecycle,
        setParent,
        setOften,
        setLock,
        addChild
    }
    private static final String ARG_NOTE_ID = "noteId";

    private String mNoteId;

    private NoteOneMenuFragmentListener mListener;
    private Note mNote;
    private ImageView mImgOften,mImgLock;
    private Switch mSwitchOften,mSwitchLock;

    public NoteOneMenuFragment() {
        // Required empty public constructor
    }

    public static NoteOneMenuFragment newInstance(String noteId,NoteOneMenuFragmentListener _listener) {
        NoteOneMenuFragment fragment = new NoteOneMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NOTE_ID, noteId);
        fragment.setArguments(args);
        // The listener is kept in a field rather than in the Bundle, so after the system recreates
        // this fragment it stays null until setListener is called.
        fragment.mListener=_listener;
        return fragment;
    }

    /**
     * Sends the note loaded in onCreateView, then always dismisses, even when no listener is set.
     */
    private void onButtonPressed(DoType type) {
        if (mListener != null) {
            mListener.onNoteOneMenuSelected(type,mNote);
        }
        dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.lyEdit:
                onButtonPressed(DoType.edit);
                break;
            case R.id.lyMove:
                onButtonPressed(DoType.setParent);
                break;
            case R.id.lyCancel:
                dismiss();
                break;
            case R.id.lyOften:
                onButtonPressed(DoType.setOften);
                break;
            case R.id.lyLock:
            // Tapping the lock switch is treated the same as tapping its row, so the listener
            // decides whether to encrypt or decrypt.
            case R.id.swithLock:
                onButtonPressed(DoType.setLock);
                break;
            case R.id.lyToRecycle:
                onButtonPressed(DoType.toRecycle);
                break;
            case R.id.lyAddChild:
                onButtonPressed(DoType.addChild);
                break;
            // The switch has already toggled when the click arrives, so its checked state is the
            // new value; the note is updated locally, the icon is recoloured, and the flag is
            // saved through markOften, which takes a list, hence the one-item list.
            case R.id.swithOften:
                List<Note> notes=new ArrayList<>();
                notes.add(mNote);
                mNote.setIsOften(mSwitchOften.isChecked());
                mImgOften.setColorFilter(mNote.isOften()? ColorUtil.getColor(getContext(),R.color.colorAccent):SkinUtil.getColor("toolImgColor"));
                new NoteSys().markOften(notes,mNote.isOften());
                break;
            default:
                dismiss();
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNoteId = getArguments().getString(ARG_NOTE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.note_one_menu_fragment, container, false);
        view.findViewById(R.id.lyEdit).setOnClickListener(this);
        view.findViewById(R.id.lyMove).setOnClickListener(this);
        view.findViewById(R.id.lyCancel).setOnClickListener(this);
        view.findViewById(R.id.lyOften).setOnClickListener(this);
        view.findViewById(R.id.lyToRecycle).setOnClickListener(this);
        view.findViewById(R.id.lyAddChild).setOnClickListener(this);
        view.findViewById(R.id.lyLock).setOnClickListener(this);
        mSwitchOften =(Switch)view.findViewById(R.id.swithOften);
        mSwitchOften.setOnClickListener(this);
        mImgOften=(ImageView)view.findViewById(R.id.imgOften);
        mSwitchLock=(Switch)view.findViewById(R.id.swithLock);
        mSwitchLock.setOnClickListener(this);
        mImgLock=(ImageView)view.findViewById(R.id.imgLock);

        // The note is looked up again by id; if it no longer exists the menu dismisses itself and
        // returns the view without binding any of the fields below.
        mNote= NoteSys.getNote(mNoteId);
        if(mNote==null){
            dismiss();
            return view;
        }
        ((TextView)view.findViewById(R.id.txtTitle)).setText(mNote.getTitle());
        mSwitchOften.setChecked(mNote.isOften());
        mSwitchLock.setChecked(mNote.isEncrypt());

        // Only plain notes are treated as files; anything else gets the folder icon.
        boolean isFile= mNote.getNoteType() == Note.NoteType.Note;
        ((TextView)view.findViewById(R.id.txtEdit)).setText(getString(R.string.edit));
        ((TextView)view.findViewById(R.id.tvLock)).setText(getString(mNote.isEncrypt()? R.string.decrypt: R.string.encrypt));
        ((ImageView)view.findViewById(R.id.imgType)).setImageResource(isFile?R.drawable.file:R.drawable.folder);
        if(mNote.isOften()) mImgOften.setColorFilter(ColorUtil.getColor(getContext(),R.color.colorAccent));
        if(mNote.isEncrypt()) mImgLock.setColorFilter(ColorUtil.getColor(getContext(),R.color.colorLock));
        // Adding a child is offered only for plain notes, so the row is hidden for folders.
        if(!isFile){//如果是文件夹
            view.findViewById(R.id.lyAddChild).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();// 自定义尺寸
        if (dialog != null) {
            // The dialog window exists by onStart, so sizing is applied here: full width, content
            // height, pinned to the bottom over a transparent background.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);//设置布局和设置大小
            dialog.getWindow().setGravity(Gravity.BOTTOM);// 设置显示在屏幕底端
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams windowManager = dialog.getWindow().getAttributes();
            // A very low dim keeps the screen behind the menu almost undimmed.
            windowManager.dimAmount = 0.02f;// 设置背景透明度等级
            dialog.getWindow().setAttributes(windowManager);
        }
    }

    public interface NoteOneMenuFragmentListener {
        void onNoteOneMenuSelected(DoType type,Note note);
    }

    /**
     * Used to reattach a listener after recreation, since newInstance is not called in that case.
     */
    public void setListener(NoteOneMenuFragmentListener listener){
        mListener=listener;

    }
}
