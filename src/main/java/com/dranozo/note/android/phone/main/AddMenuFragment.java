/*
 * Shows the add menu as a full-width dialog pinned to the bottom of the screen, and turns each
 * button tap into a (DoType, AddMode) pair for the host. onCreateView points every button at
 * onClick, which maps the view id to a pair, reports it through notifyAddMenuSelected and
 * dismisses. The recycle button instead opens RecycleActivity itself. onStart restyles the dialog
 * window.
 */
package com.dranozo.note.android.phone.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.RecycleActivity;

/**
 * 添加，菜单 对话框
 */
public class AddMenuFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Held only in this field, not in the arguments bundle, so a fragment the framework recreates
     * through the empty constructor has no listener until setListener is called; taps then only
     * dismiss.
     */
    private AddMenuFragmentListener mListener;

    public AddMenuFragment() {

    }

    public static AddMenuFragment newInstance(final AddMenuFragmentListener listener) {
        AddMenuFragment fragment = new AddMenuFragment();
        fragment.mListener = listener;
        return fragment;
    }

    /**
     * Reports the choice before dismissing, and dismisses even with no listener, so every tap that
     * reaches here closes the menu.
     */
    private void notifyAddMenuSelected(final NoteHelper.DoType doType, final NoteHelper.AddMode addMode) {
        if (mListener != null) {
            mListener.onAddMenuClick(doType, addMode);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Note, photo, scan and speech all use DoType.AddChild and differ only by AddMode; folder
        // uses AddFolder and top uses Merge, both with Input. Any unmatched id, such as the close
        // button, falls to default and just dismisses.
        switch (v.getId()) {
            case R.id.addMenuFolder:
                notifyAddMenuSelected(NoteHelper.DoType.AddFolder, NoteHelper.AddMode.Input);
                break;
            case R.id.addMenuNote:
                notifyAddMenuSelected(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Input);
                break;
            case R.id.addMenuPhoto:
                notifyAddMenuSelected(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Photo);
                break;
            case R.id.addMenuRecycle:
                // Handled without the listener: the recycle screen is started straight from the
                // fragment's activity, then the menu closes.
                startActivity(new Intent(getActivity(), RecycleActivity.class));
                dismiss();
                break;
            case R.id.addMenuScan:
                notifyAddMenuSelected(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Scan);
                break;
            case R.id.addMenuSpeech:
                notifyAddMenuSelected(NoteHelper.DoType.AddChild, NoteHelper.AddMode.Speech);
                break;
            case R.id.addMenuTop:
                notifyAddMenuSelected(NoteHelper.DoType.Merge, NoteHelper.AddMode.Input);
                break;
            default:
                dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_menu_fragment, container, false);

        rootView.findViewById(R.id.addMenuClose).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuFolder).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuNote).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuPhoto).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuRecycle).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuScan).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuSpeech).setOnClickListener(this);
        rootView.findViewById(R.id.addMenuTop).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can be null when the fragment is not shown as a dialog, hence the check.
        // MATCH_PARENT width, WRAP_CONTENT height and bottom gravity make a full-width bottom
        // sheet; the transparent background lets the layout's own background show, and dimAmount
        // 0.02 leaves the screen behind almost undimmed.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width , height);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.02f;
            dialog.getWindow().setAttributes(lp);
        }
    }

    public void setListener(final AddMenuFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Swallows IllegalStateException from the transaction, such as when the host's state is
     * already saved; the menu is then not shown and the caller gets no signal.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch(IllegalStateException ignored) {

        }
    }

    public interface AddMenuFragmentListener {
        void onAddMenuClick(final NoteHelper.DoType doType, final NoteHelper.AddMode addMode);
    }
}
