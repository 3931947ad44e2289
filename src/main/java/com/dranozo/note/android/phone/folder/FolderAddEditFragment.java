/*
 * A dialog that either creates a new folder note or edits an existing one, covering its title,
 * parent folder, "often" flag and icon number. newInstance stores an edit type and an id in the
 * arguments. onCreate reads them back, and in add mode the id becomes the parent. In edit mode
 * onCreateView loads the note and fills the form. The parent comes from a FolderSelectFragment
 * that calls back onFolderSelected, and the icon comes from a popup whose 75 image views all route
 * through onClick to selectIcon. The OK button runs save, which checks the title and then persists
 * through NoteSys; on success it dismisses and notifies the listener.
 */
package com.dranozo.note.android.phone.folder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.UITool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.io.File;

/**
 * Acts as click listener for every clickable view in its own layout and in the icon popup, and as
 * the folder picker's callback target, so all user input funnels into onClick and
 * onFolderSelected.
 */
public class FolderAddEditFragment extends DialogFragment implements View.OnClickListener, FolderSelectFragment.OnFolderSelectedListener {

    /**
     * Called once after a successful save in either mode, with the same Note instance that was
     * passed to NoteSys.
     */
    public interface OnFolderAddEditListener {
        void onFolderAddEdited(Note folder);
    }

    public int editType = 0;//编辑类型 0：添加，1：修改
    /**
     * In edit mode, the id of the folder being edited and reloaded in updateFolder. In add mode,
     * the id handed to newInstance, which onCreate copies into parentId.
     */
    public String noteId;
    /**
     * Index of the chosen icon, set to 0 through 74 by selectIcon and resolved to a drawable by
     * NoteHelper.getFolderImageResId. It is written to the note only when save succeeds.
     */
    public int iconNumber = 0;

    public EditText titleEdit;
    public TextView parentText;
    public Switch oftenSwitch;
    public ImageView iconImage;

    /**
     * May stay null, in which case saves still happen but nobody is notified.
     */
    public OnFolderAddEditListener listener;
    /**
     * Built lazily on the first showIconPopup call and reused afterwards.
     */
    public PopupWindow iconPopup;
    /**
     * Parent folder id for the note being saved. onFolderSelected sets it to "0" when the picker
     * returns null, and refreshParentText shows "0" as the root label.
     */
    public String parentId;

    /**
     * The keys "noteId" and "editType" must match those read in onCreate. For editType 0, folderId
     * is the intended parent; for 1, it is the folder itself.
     */
    public static FolderAddEditFragment newInstance(int editType, String folderId) {
        FolderAddEditFragment fragment = new FolderAddEditFragment();
        Bundle args = new Bundle();
        args.putString("noteId", folderId);
        args.putInt("editType", editType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title is trimmed first, so input made only of spaces counts as empty. In that case a
     * toast shows the folderName string and the dialog stays open with nothing saved.
     */
    private void save() {
        String title = titleEdit.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.folderName), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any editType other than 0 takes the update path, not only 1.
        if (editType == 0) {
            createFolder(title);
        } else {
            updateFolder(title);
        }
    }

    /**
     * In edit mode the picker receives the edited folder's id; in add mode it receives an empty
     * string. The tag "Key_NoteSelectFrag" is also the one onCreateView looks up to rewire the
     * picker after recreation, so the two must stay in sync.
     */
    private void showParentSelect() {
        FolderSelectFragment noteSelectFragment = FolderSelectFragment.newInstance(this, editType == 1 ? noteId : "");
        noteSelectFragment.show(getFragmentManager(), "Key_NoteSelectFrag");
    }

    /**
     * Shows the root label when parentId has no matching note or is "0", and the parent's title
     * otherwise. Example: after onFolderSelected(null), parentId is "0" and the root string is
     * displayed.
     */
    private void refreshParentText() {
        Note folder = NoteSys.getNote(parentId);
        parentText.setText((folder == null || folder.getNoteId().equals("0")) ? getString(R.string.root) : folder.getTitle());
    }

    /**
     * Builds a fresh Note of type Folder from the current form state: trimmed title, parentId,
     * switch state and iconNumber. No id is set here.
     */
    public final void createFolder(String title) {
        Note folder = new Note();
        folder.setTitle(title);
        folder.setNoteType(Note.NoteType.Folder);
        folder.setParentId(parentId);
        folder.setIsOften(oftenSwitch.isChecked());
        folder.setIconNumber(iconNumber);

        NoteSys noteSys = new NoteSys();
        // On success the order is dismiss, toast, then listener, with the listener receiving the
        // same Note that addNote got. On failure only a toast appears and the form keeps its
        // input.
        if (noteSys.addNote(folder)) {
            dismiss();
            Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onFolderAddEdited(folder);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when the popup was never built.
     */
    public final void dismissIconPopup() {
        if (iconPopup != null) {
            iconPopup.dismiss();
        }
    }

    /**
     * The path is the thumbnail directory, a separator, the id and ".webp". Example: id "abc"
     * gives "<dir>/abc.webp". A missing file is skipped without error.
     */
    public final void deleteThumbnail(String folderId) {
        String noteThumbnailDir = NoteHelper.getNoteThumbnailDir(getContext());
        String path = noteThumbnailDir + File.separator + folderId + ".webp";

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Reloads the stored note by noteId and overwrites only title, parent, often flag and icon
     * number, so every other field keeps its stored value.
     */
    public final void updateFolder(String title) {
        Note folder = NoteSys.getNote(noteId);
        folder.setTitle(title);
        folder.setParentId(parentId);
        folder.setIsOften(oftenSwitch.isChecked());
        folder.setIconNumber(iconNumber);

        NoteSys noteSys = new NoteSys();
        // On failure the dialog stays open so the user can retry, as on the add path with
        // addNote.
        if (!noteSys.updateNote(folder)) {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
            return;
        }

        // This runs only after updateNote returned true, so a failed save leaves the thumbnail
        // file in place.
        if(iconNumber>0){
            //当设置自定义图像才删除图片, 0:表示默认图片
            deleteThumbnail(noteId);
        }

        // Same finishing order as createFolder: dismiss, toast, then the listener with the updated
        // Note.
        dismiss();
        Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onFolderAddEdited(folder);
        }
    }

    /**
     * On the first call, the popup is inflated from ico_select_layout through
     * UITool.getPopupWindow. Each of the 75 views imgIco0 to imgIco74 gets this fragment as its
     * click listener, so a tap reaches onClick and then selectIcon. Later calls skip the setup and
     * just show the cached popup again.
     */
    public final void showIconPopup() {
        if (iconPopup == null) {
            iconPopup = UITool.getPopupWindow(this.getActivity(), R.layout.ico_select_layout);
            View contentView = iconPopup.getContentView();
            contentView.findViewById(R.id.imgIco1).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco2).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco3).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco4).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco5).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco6).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco7).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco8).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco9).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco0).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco10).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco11).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco12).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco13).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco14).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco15).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco16).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco17).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco18).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco19).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco20).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco21).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco22).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco23).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco24).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco25).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco26).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco27).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco28).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco29).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco30).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco31).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco32).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco33).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco34).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco35).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco36).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco37).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco38).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco39).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco40).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco41).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco42).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco43).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco44).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco45).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco46).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco47).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco48).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco49).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco50).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco51).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco52).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco53).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco54).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco55).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco56).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco57).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco58).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco59).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco60).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco61).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco62).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco63).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco64).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco65).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco66).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco67).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco68).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco69).setOnClickListener(this);

            contentView.findViewById(R.id.imgIco70).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco71).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco72).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco73).setOnClickListener(this);
            contentView.findViewById(R.id.imgIco74).setOnClickListener(this);
        }

        // showAtLocation uses iconImage only to reach its window, and places the popup at the
        // bottom of that window with no offset.
        iconPopup.showAtLocation(iconImage, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The popup is closed before the new number is stored and the preview image refreshed. The
     * choice lives only in iconNumber until save writes it.
     */
    public final void selectIcon(int number) {
        dismissIconPopup();

        iconNumber = number;
        iconImage.setImageResource(NoteHelper.getFolderImageResId(getContext(), number));
    }

    public void setListener(OnFolderAddEditListener listener) {
        this.listener = listener;
    }

    /**
     * Dispatches on view id. The four dialog controls come first, then one case per popup icon.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_ok:
                save();
                break;
            case R.id.ly_parent:
                showParentSelect();
                break;
            case R.id.img_select:
                showIconPopup();
                break;

            // region 图像选择
            case R.id.imgIco0:
                selectIcon(0);
                break;
            case R.id.imgIco1:
                selectIcon(1);
                break;
            case R.id.imgIco2:
                selectIcon(2);
                break;
            case R.id.imgIco3:
                selectIcon(3);
                break;
            case R.id.imgIco4:
                selectIcon(4);
                break;
            case R.id.imgIco5:
                selectIcon(5);
                break;
            case R.id.imgIco6:
                selectIcon(6);
                break;
            case R.id.imgIco7:
                selectIcon(7);
                break;
            case R.id.imgIco8:
                selectIcon(8);
                break;
            case R.id.imgIco9:
                selectIcon(9);
                break;
            case R.id.imgIco10:
                selectIcon(10);
                break;
            case R.id.imgIco11:
                selectIcon(11);
                break;
            case R.id.imgIco12:
                selectIcon(12);
                break;
            case R.id.imgIco13:
                selectIcon(13);
                break;
            case R.id.imgIco14:
                selectIcon(14);
                break;
            case R.id.imgIco15:
                selectIcon(15);
                break;
            case R.id.imgIco16:
                selectIcon(16);
                break;
            case R.id.imgIco17:
                selectIcon(17);
                break;
            case R.id.imgIco18:
                selectIcon(18);
                break;
            case R.id.imgIco19:
                selectIcon(19);
                break;
            case R.id.imgIco20:
                selectIcon(20);
                break;
            case R.id.imgIco21:
                selectIcon(21);
                break;
            case R.id.imgIco22:
                selectIcon(22);
                break;
            case R.id.imgIco23:
                selectIcon(23);
                break;
            case R.id.imgIco24:
                selectIcon(24);
                break;
            case R.id.imgIco25:
                selectIcon(25);
                break;
            case R.id.imgIco26:
                selectIcon(26);
                break;
            case R.id.imgIco27:
                selectIcon(27);
                break;
            case R.id.imgIco28:
                selectIcon(28);
                break;
            case R.id.imgIco29:
                selectIcon(29);
                break;
            case R.id.imgIco30:
                selectIcon(30);
                break;
            case R.id.imgIco31:
                selectIcon(31);
                break;
            case R.id.imgIco32:
                selectIcon(32);
                break;
            case R.id.imgIco33:
                selectIcon(33);
                break;
            case R.id.imgIco34:
                selectIcon(34);
                break;
            case R.id.imgIco35:
                selectIcon(35);
                break;
            case R.id.imgIco36:
                selectIcon(36);
                break;
            case R.id.imgIco37:
                selectIcon(37);
                break;
            case R.id.imgIco38:
                selectIcon(38);
                break;
            case R.id.imgIco39:
                selectIcon(39);
                break;
            case R.id.imgIco40:
                selectIcon(40);
                break;
            case R.id.imgIco41:
                selectIcon(41);
                break;
            case R.id.imgIco42:
                selectIcon(42);
                break;
            case R.id.imgIco43:
                selectIcon(43);
                break;
            case R.id.imgIco44:
                selectIcon(44);
                break;
            case R.id.imgIco45:
                selectIcon(45);
                break;
            case R.id.imgIco46:
                selectIcon(46);
                break;
            case R.id.imgIco47:
                selectIcon(47);
                break;
            case R.id.imgIco48:
                selectIcon(48);
                break;
            case R.id.imgIco49:
                selectIcon(49);
                break;
            case R.id.imgIco50:
                selectIcon(50);
                break;
            case R.id.imgIco51:
                selectIcon(51);
                break;
            case R.id.imgIco52:
                selectIcon(52);
                break;
            case R.id.imgIco53:
                selectIcon(53);
                break;
            case R.id.imgIco54:
                selectIcon(54);
                break;
            case R.id.imgIco55:
                selectIcon(55);
                break;
            case R.id.imgIco56:
                selectIcon(56);
                break;
            case R.id.imgIco57:
                selectIcon(57);
                break;
            case R.id.imgIco58:
                selectIcon(58);
                break;
            case R.id.imgIco59:
                selectIcon(59);
                break;
            case R.id.imgIco60:
                selectIcon(60);
                break;
            case R.id.imgIco61:
                selectIcon(61);
                break;
            case R.id.imgIco62:
                selectIcon(62);
                break;
            case R.id.imgIco63:
                selectIcon(63);
                break;
            case R.id.imgIco64:
                selectIcon(64);
                break;
            case R.id.imgIco65:
                selectIcon(65);
                break;
            case R.id.imgIco66:
                selectIcon(66);
                break;
            case R.id.imgIco67:
                selectIcon(67);
                break;
            case R.id.imgIco68:
                selectIcon(68);
                break;
            case R.id.imgIco69:
                selectIcon(69);
                break;
            case R.id.imgIco70:
                selectIcon(70);
                break;
            case R.id.imgIco71:
                selectIcon(71);
                break;
            case R.id.imgIco72:
                selectIcon(72);
                break;
            case R.id.imgIco73:
                selectIcon(73);
                break;
            case R.id.imgIco74:
                selectIcon(74);
                break;
            // endregion
            default:
                // Any id not listed above closes the dialog without saving.
                dismiss();
        }
    }

    /**
     * Runs before onCreateView, so editType and, in add mode, parentId are already set when the
     * layout is built.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            editType = getArguments().getInt("editType");
            noteId = getArguments().getString("noteId");
            if (editType == 0) {
                // In edit mode parentId stays null here and is filled later in onCreateView,
                // either from the loaded note or from the saved state.
                parentId = noteId;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the DialogFragment places the view
        // in its dialog itself.
        View view = inflater.inflate(R.layout.folder_add_edit_fragment, container, false);

        TextView titleText = view.findViewById(R.id.text_title);
        titleText.setText(getString(editType == 0 ? R.string.addFolder : R.string.editFolder));

        titleEdit = view.findViewById(R.id.edit_title);
        parentText = view.findViewById(R.id.text_Parent);
        oftenSwitch = view.findViewById(R.id.swithOften);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        view.findViewById(R.id.ly_parent).setOnClickListener(this);

        view.findViewById(R.id.button_ok).setOnClickListener(this);

        iconImage = view.findViewById(R.id.img_select);
        iconImage.setOnClickListener(this);

        // Stored data is read only on first creation. On recreation the restore branch uses the
        // bundle instead, so a parent or icon picked but not yet saved is kept.
        if (savedInstanceState == null) {
            if (editType == 1) {
                Note note = NoteSys.getNote(noteId);
                // If the note can no longer be found, the dialog closes at once and the focus and
                // parent-text steps below are skipped.
                if (note == null) {
                    dismiss();
                    return view;
                }

                titleEdit.setText(note.getTitle());
                // Setting parentId here precedes refreshParentText below, so the label shows the
                // stored parent.
                parentId = note.getParentId();
                oftenSwitch.setChecked(note.isOften());
                iconNumber = note.getIconNumber();
                iconImage.setImageResource(NoteHelper.getFolderImageResId(getContext(), iconNumber));
            }
        } else {//恢复状态
            parentId = savedInstanceState.getString("parentId");
            iconNumber = savedInstanceState.getInt("iconNumber");
            iconImage.setImageResource(NoteHelper.getFolderImageResId(getContext(), iconNumber));
            // The FragmentManager can restore the picker under its tag after recreation. It gets
            // this new instance as listener so its selection still updates parentId here.
            Fragment fragment = getFragmentManager().findFragmentByTag("Key_NoteSelectFrag");
            if (fragment != null) {
                FolderSelectFragment noteSelectFragment = ((FolderSelectFragment) fragment);
                noteSelectFragment.setListener(this);
            }
        }

        // Focus goes to the title so the keyboard posted from onResume types into it.
        titleEdit.requestFocus();
        refreshParentText();

        return view;
    }

    @Override
    public void onFolderSelected(Note folder) {
        // A null folder maps to "0", which refreshParentText renders with the root label.
        parentId = (folder == null) ? "0" : folder.getNoteId();
        refreshParentText();
    }

    @Override
    public void onResume() {
        // The runnable goes on a Handler bound to the calling thread's looper and runs 100 ms
        // later. The catch logs any exception from the lookup or toggle, for example when
        // getContext returns null because the fragment has since detached.
        super.onResume();
        //延迟弹出软键盘
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) {
                        return;
                    }
                    // toggleSoftInput flips the keyboard's visibility, showing it when hidden and
                    // hiding it when shown.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only parentId and iconNumber are stored, and they are read back in onCreateView's
        // restore branch. editType and noteId come back from the arguments in onCreate.
        super.onSaveInstanceState(outState);

        outState.putString("parentId", parentId);
        outState.putInt("iconNumber", iconNumber);
    }

    @Override
    public void onStart() {
        // Runs each time the dialog starts. The transparent window background leaves only the
        // inflated layout's own background visible, and the null check covers the case where no
        // dialog exists.
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
