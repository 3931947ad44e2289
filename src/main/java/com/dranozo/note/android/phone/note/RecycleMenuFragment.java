/*
 * Bottom dialog that offers restore, delete or cancel for one note, looked up by the id passed as
 * an argument. A choice is reported to the listener as a boolean (true for delete) and the dialog
 * closes. The listener lives only in a field, not in the arguments, so after recreation the host
 * must set it again through setListener.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

public class RecycleMenuFragment extends DialogFragment implements View.OnClickListener {

    private static final String ARG_NOTE_ID = "noteId";

    private String mNoteId;
    private RecycleMenuListener mListener;
    private Note mNote;

    /**
     * Receives the chosen note and whether delete (true) or restore (false) was picked.
     */
    public interface RecycleMenuListener {
        void onRecycleMenuSelected(Note note, boolean del);
    }

    public RecycleMenuFragment() {
    }

    /**
     * mNote can be null if the lookup failed; the listener is still called.
     */
    private void clicked(boolean del) {
        if (mListener != null) {
            mListener.onRecycleMenuSelected(mNote, del);
        }
        dismiss();
    }

    /**
     * The id goes into the arguments so it survives recreation; the listener is set directly and
     * does not.
     */
    public static RecycleMenuFragment newInstance(String noteId, RecycleMenuListener listener) {
        RecycleMenuFragment fragment = new RecycleMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NOTE_ID, noteId);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyRestore:
                clicked(false);
                break;
            case R.id.lyDel:
                clicked(true);
                break;
            case R.id.lyCancel:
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
        View v = inflater.inflate(R.layout.recycle_menu_fragment, container, false);
        // If the note no longer exists the dialog dismisses itself, but the buttons are still
        // wired on the returned view.
        mNote = NoteSys.getNote(mNoteId);
        if (mNote == null) {
            dismiss();
        } else {
            ((TextView) v.findViewById(R.id.txtTitle)).setText(mNote.getTitle());
            boolean isNote = mNote.getNoteType() == Note.NoteType.Note;
            ((ImageView) v.findViewById(R.id.imgType)).setImageResource(isNote ? R.drawable.file : R.drawable.folder);
        }
        v.findViewById(R.id.lyRestore).setOnClickListener(this);
        v.findViewById(R.id.lyDel).setOnClickListener(this);
        v.findViewById(R.id.lyCancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog sheetDialog = getDialog();
        if (sheetDialog != null) {
            sheetDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            sheetDialog.getWindow().setGravity(Gravity.BOTTOM);
            sheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //设置遮罩参数
            WindowManager.LayoutParams params = sheetDialog.getWindow().getAttributes();
            params.dimAmount = 0.02f;
            sheetDialog.getWindow().setAttributes(params);
        }
    }

    public void setListener(RecycleMenuListener listener) {
        mListener = listener;
    }
}
