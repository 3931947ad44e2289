/*
 * Shows a dialog that either creates a folder or edits an existing one, depending on the edit type
 * passed to newInstance. onCreate reads the arguments, and onCreateView inflates the form, routes
 * every click to onClick and fills the form. In edit mode the form is filled from the stored note;
 * after recreation parentId and iconNumber come from the saved bundle instead. onClick sends OK to
 * saveFolder, which checks the title and then calls saveNewFolder or saveEditedFolder; both
 * dismiss the dialog and notify the listener. The parent folder picker and the lazily built icon
 * popup report back through onFolderSelected and onClick, and both update the shared parentId and
 * iconNumber.
 */
package ui.folder;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.folder.FolderSelectFragment;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.io.File;

/**
 * Implements both listener interfaces so one instance handles the dialog buttons, the icon cells
 * in the popup and folder picks from FolderSelectFragment.
 */
public class FolderAddFragment extends DialogFragment
        implements View.OnClickListener, FolderSelectFragment.OnFolderSelectedListener
{
    /**
     * Callback that receives the Note after a save; it is called only on a successful add, or
     * after every edit.
     */
    public interface OnFolderAddEditedListener
    {
        void onFolderAddEdited(Note note);
    }

    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private final static String Key_NoteId = "noteId";
    private final static String Key_EditType = "editType";

    /**
     * 0 means add; onCreate overwrites this value from the arguments.
     */
    public int editType = 0;
    public EditText titleEdit;
    /**
     * Id taken from the arguments; in add mode it is copied into parentId, and in edit mode it
     * names the folder being edited.
     */
    public String noteId;
    /**
     * Set from the arguments (add), from the stored note (edit), from saved state or from the
     * picker; "0" stands for the root in onFolderSelected and updateParentText.
     */
    public String parentId;
    public Switch oftenSwitch;
    public TextView parentText;
    /**
     * Icon index from 0 to 74, chosen in the popup, stored on the Note and kept in the
     * saved-instance bundle.
     */
    public int iconNumber = 0;
    public ImageView iconImage;
    /**
     * Created on the first showIconPopup call and reused after that.
     */
    public PopupWindow iconPopup;
    /**
     * May be null; both save paths check it before calling.
     */
    public OnFolderAddEditedListener listener;

    /**
     * Puts editType and folderId in fragment arguments so onCreate can read them again when the
     * system recreates the fragment.
     */
    public static FolderAddFragment newInstance(int editType, String folderId)
    {
        FolderAddFragment fragment = new FolderAddFragment();
        Bundle args = new Bundle();
        args.putString(Key_NoteId, folderId);
        args.putInt(Key_EditType, editType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new folder Note from the form fields. The dialog is dismissed and the listener
     * notified only when addFolder returns true; on false a failure toast is shown and the dialog
     * stays open, so the user can retry.
     */
    public final void saveNewFolder(String title)
    {
        Note folder = new Note();
        folder.setTitle(title);
        folder.setNoteType(Note.NoteType.Folder);
        folder.setParentId(parentId);
        folder.setIsOften(oftenSwitch.isChecked());
        folder.setIconNumber(iconNumber);

        NoteSys sys = new NoteSys();
        if (sys.addFolder(folder))
        {
            dismiss();
            Toast.makeText(getContext(), getString(R.string.saveSucceed),
                    Toast.LENGTH_SHORT).show();
            if (listener != null)
            {
                listener.onFolderAddEdited(folder);
            }
        }
        else
        {
            Toast.makeText(getContext(), getString(R.string.saveFail),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the path as thumbnail dir + separator + id + ".png"; for example, id "42" gives
     * <dir>/42.png. Nothing happens if that file is absent.
     */
    public final void deleteThumbnail(String folderId)
    {
        String filePath = NoteHelper.getNoteThumbnailDir(getContext())
                + File.separator + folderId + ".png";
        File file = new File(filePath);
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Loads the current note by noteId and overwrites its title, parent, often flag and icon with
     * the form values. The result of editFolder is not checked, so this path always dismisses,
     * shows the success toast and notifies the listener.
     */
    public final void saveEditedFolder(String title)
    {
        Note folder = NoteSys.getNote(noteId);
        folder.setTitle(title);
        folder.setParentId(parentId);
        folder.setIsOften(oftenSwitch.isChecked());
        folder.setIconNumber(iconNumber);

        NoteSys sys = new NoteSys();
        sys.editFolder(folder);

        // Icon 0 keeps the folder's .png thumbnail; any higher icon number removes it through
        // deleteThumbnail.
        if (iconNumber > 0)
        {
            deleteThumbnail(noteId);
        }

        dismiss();
        Toast.makeText(getContext(), getString(R.string.saveSucceed),
                Toast.LENGTH_SHORT).show();
        if (listener != null)
        {
            listener.onFolderAddEdited(folder);
        }

    }

    /**
     * The popup is built and wired only once, then reshown on later calls. Each of the 75 cells
     * imgIco0 to imgIco74 sends its click back to onClick, which turns it into selectIcon(N).
     */
    public final void showIconPopup()
    {
        if (iconPopup == null)
        {
            iconPopup = Tool.getPopupWindow(getActivity(),
                    R.layout.ico_select_layout);
            View contentView = iconPopup.getContentView();

            // Each id registered here needs a matching case in onClick; otherwise the tap falls to
            // the default branch, which dismisses the whole dialog.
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

        // Shown at the bottom of the window that iconImage belongs to, with no offset.
        iconPopup.showAtLocation(iconImage, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Trims the title, so a blank or whitespace-only title shows the folderName hint and returns
     * without saving or closing. Edit type 0 saves a new folder; any other value goes to
     * saveEditedFolder.
     */
    public final void saveFolder()
    {
        String title = titleEdit.getText().toString().trim();
        if (title.isEmpty())
        {
            Toast.makeText(getContext(), getString(R.string.folderName),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (editType == 0)
        {
            saveNewFolder(title);
        }
        else
        {
            saveEditedFolder(title);
        }
    }

    /**
     * Passes the folder's own id to the picker only when editType is 1; in add mode it passes an
     * empty string. The tag must match the lookup in onCreateView that reattaches the listener
     * after recreation.
     */
    public final void showNoteSelector()
    {
        String currentId = "";
        if (editType == 1)
        {
            currentId = noteId;
        }

        FolderSelectFragment.newInstance(this, currentId)
                .show(getFragmentManager(), "Key_NoteSelectFrag");
    }

    /**
     * Closes the popup before storing the index, then shows the matching image resource that
     * NoteHelper returns.
     */
    public final void selectIcon(int iconNumber)
    {
        dismissIconPopup();

        this.iconNumber = iconNumber;
        int resId = NoteHelper.getFolderImageResId(getContext(),
                this.iconNumber);
        iconImage.setImageResource(resId);
    }

    /**
     * One handler for the dialog buttons, the parent row, the icon button and every popup cell.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.button_ok:
        {
            saveFolder();
        }
            break;
        case R.id.button_cancel:
        {
            dismiss();
        }
            break;
        case R.id.ly_parent:
        {
            showNoteSelector();
        }
            break;
        case R.id.img_select:
        {
            showIconPopup();
        }
            break;
        // Each cell imgIcoN maps to selectIcon(N); for example, imgIco37 stores iconNumber 37.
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

        // Any view routed here without its own case closes the dialog.
        default:
            dismiss();
            break;
        }
    }

    /**
     * Runs before onCreateView. In add mode the id passed in becomes the parent of the new folder;
     * in edit mode parentId is left for onCreateView to read from the stored note. Without
     * arguments, editType stays 0 and both ids stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            editType = getArguments().getInt(Key_EditType);
            noteId = getArguments().getString(Key_NoteId);
            if (editType == 0)
            {
                parentId = noteId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.folder_add_edit_fragment, container,
                false);
        TextView tv = (TextView) v.findViewById(R.id.text_title);
        // Heading reads addFolder only for edit type 0, and editFolder for any other value.
        int resId = editType == 0 ? R.string.addFolder : R.string.editFolder;
        tv.setText(getString(resId));

        titleEdit = (EditText) v.findViewById(R.id.edit_title);
        parentText = (TextView) v.findViewById(R.id.text_Parent);
        oftenSwitch = (Switch) v.findViewById(R.id.swithOften);

        v.findViewById(R.id.button_cancel).setOnClickListener(this);
        v.findViewById(R.id.ly_parent).setOnClickListener(this);
        v.findViewById(R.id.button_ok).setOnClickListener(this);

        iconImage = v.findViewById(R.id.img_select);
        iconImage.setOnClickListener(this);

        // On first creation only edit mode (editType 1) fills the form from storage. After
        // recreation, parentId and iconNumber are taken from the bundle rather than reloaded, so a
        // parent or icon picked but not yet saved survives.
        if (savedInstanceState == null)
        {
            if (editType == 1)
            {
                Note note = NoteSys.getNote(noteId);
                // If the folder being edited no longer exists, the dialog is dismissed and the
                // inflated view is returned without filling the form.
                if (note == null)
                {
                    dismiss();
                    return v;
                }

                titleEdit.setText(note.getTitle());
                parentId = note.getParentId();
                oftenSwitch.setChecked(note.isOften());
                iconNumber = note.getIconNumber();

                int folderImgResId = NoteHelper
                        .getFolderImageResId(getContext(), iconNumber);
                iconImage.setImageResource(folderImgResId);
            }
        }
        else
        {
            parentId = savedInstanceState.getString("parentId");
            iconNumber = savedInstanceState.getInt("iconNumber");
            iconImage.setImageResource(
                    NoteHelper.getFolderImageResId(getContext(), iconNumber));

            // The picker may still be showing after recreation; this new instance registers itself
            // as its listener, so later picks reach the current dialog.
            FolderSelectFragment fragment = (FolderSelectFragment) getFragmentManager()
                    .findFragmentByTag("Key_NoteSelectFrag");
            if (fragment != null)
            {
                fragment.setListener(this);
            }
        }

        // updateParentText reads parentId, so it must run after either branch has set it.
        titleEdit.requestFocus();
        updateParentText();

        return v;
    }

    /**
     * A null pick means the root, which is stored as "0".
     */
    @Override
    public void onFolderSelected(Note folder)
    {
        this.parentId = folder == null ? "0" : folder.getNoteId();
        updateParentText();
    }

    /**
     * Waits 100 ms and then toggles the soft keyboard for the focused title field. Any exception,
     * for example from getContext returning null after the fragment is detached, is caught and
     * printed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                InputMethodManager manager;
                try
                {
                    manager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager == null)
                    {
                        return;
                    }
                    manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    /**
     * Saves the two values that onCreateView reads back under the same keys when
     * savedInstanceState is non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("parentId", parentId);
        outState.putInt("iconNumber", iconNumber);
    }

    /**
     * Gives the dialog window a transparent background, so only the inflated layout is drawn.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Defaults to the root label. A folder title is shown only when parentId resolves to a note
     * whose id is not "0"; for example, parentId "0" or an unknown id shows the root string.
     */
    public final void updateParentText()
    {
        Note folder = NoteSys.getNote(parentId);
        String parent = getString(R.string.root);
        if (folder != null && !folder.getNoteId().equals("0"))
        {
            parent = folder.getTitle();
        }
        parentText.setText(parent);
    }

    /**
     * Does nothing when the popup has never been built.
     */
    public final void dismissIconPopup()
    {
        if (iconPopup != null)
        {
            iconPopup.dismiss();
        }
    }

    public void setFolderAddEditListener(OnFolderAddEditedListener listener)
    {
        this.listener = listener;
    }
}
