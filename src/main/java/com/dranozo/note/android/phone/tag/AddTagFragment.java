/*
 * Runs a dialog that creates a tag or edits an existing one, covering its name, whether it is a
 * folder, its parent folder and its "often" flag. The arguments choose the mode and a tag id,
 * which onCreate turns into either the tag being edited or the initial parent. The parent is
 * chosen in a TagClassFragment picker, which calls back onTagSelected to update parentId and the
 * label. parentId is kept across recreation through the saved state. saveTag builds a Tag from the
 * widgets, hands it to TagSys, and on success dismisses and reports to saveListener.
 */
package com.dranozo.note.android.phone.tag;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

/**
 * Acts as its own click listener and as the picker's selection listener, so both the buttons and
 * the parent picker report back to this instance.
 */
public class AddTagFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener, TagClassFragment.OnTagSelectedListener {

    /**
     * When no listener is set, a successful save is reported with a toast instead.
     */
    public AddTagListener saveListener;

    public int editType = 0;//0-添加，1-修改
    public EditText titleEdit;
    public TextView parentLabel;
    public Switch typeSwitch;
    public Switch oftenSwitch;
    /**
     * In edit mode this is the tag being edited and is passed to the picker for exclusion; in add
     * mode the same argument is copied into parentId instead.
     */
    public String editTagId;
    /**
     * Holds the chosen parent's id, where "0" stands for the root. No widget holds it, so it is
     * written to the saved state by hand.
     */
    public String parentId;

    /**
     * Validates the name, applies the widget values to a new Tag or a clone of the stored one, and
     * interprets TagSys's result code. The dialog stays open on every failure so the user can
     * correct the input.
     */
    public final void saveTag() {
        String tagName = titleEdit.getText().toString().trim();

        if (tagName.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.name), Toast.LENGTH_SHORT).show();
            return;
        }

        int saveResult;
        Tag newTag;
        Tag oldTag = null;
        if (editType == 0) {//新建
            newTag = new Tag();
        } else {//修改
            newTag = (Tag) TagSys.findTag(editTagId).clone();
            // oldTag is cloned before the form values are applied, and updateTag receives both the
            // edited and the earlier copy.
            oldTag = (Tag) newTag.clone();
        }
        newTag.setName(tagName, true);
        // The switch on means a folder (Class), off means a plain tag.
        newTag.setTagType(typeSwitch.isChecked() ? Tag.TagType.Class : Tag.TagType.Tag);
        newTag.setParentId(parentId);
        newTag.setIsOften(oftenSwitch.isChecked());

        if (editType == 0) {//新建
            saveResult = new TagSys().addTag(newTag);
        } else {//修改
            saveResult = new TagSys().updateTag(newTag, oldTag);
        }

        // TagSys result codes as handled here: 1 is success, -2 is a duplicate name, and any other
        // value is a generic failure.
        if (saveResult == -2) {//标签名重复
            Toast.makeText(getContext(), getString(R.string.hasThisNameTag), Toast.LENGTH_SHORT).show();
            titleEdit.requestFocus();
            return;
        } else if (saveResult != 1) {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
            return;
        }

        dismiss();  //关闭对话框

        // The listener, if any, receives the saved tag after the dialog is dismissed.
        if (saveListener == null) {
            Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
        } else {
            saveListener.onTagSaved(newTag);
        }
    }

    /**
     * In edit mode the edited tag's id is excluded from the picker, so it cannot be chosen as its
     * own parent. In add mode the empty id becomes ",," in newInstance.
     */
    public final void showParentSelector() {
        String excludeId = "";
        if (editType == 1) {
            excludeId = editTagId;
        }
        TagClassFragment tagClass = TagClassFragment.newInstance(this, excludeId);
        // onCreateView looks up this same fragment tag after recreation to re-attach the listener.
        tagClass.show(getFragmentManager(), "TagSelectFrag");
    }

    /**
     * Falls back to the root's name when parentId resolves to no tag or to id "0". For example,
     * after picking the root, parentId is "0" and the label reads the parent text followed by ":"
     * and the root name.
     */
    public final void updateParentLabel() {
        Tag parent = TagSys.findTag(parentId);
        String parentName = ":" + getString(R.string.root);
        if (parent != null && !(parent.getTagId().equals("0"))) {
            parentName = ":" + parent.getName();
        }
        parentLabel.setText(getString(R.string.parent) + parentName);
    }

    /**
     * button_ok saves, ly_parent opens the picker, and any other registered view (the cancel
     * button) closes the dialog.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.button_ok) {
            saveTag();
        } else if (viewId == R.id.ly_parent) {
            showParentSelector();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            editType = getArguments().getInt("editType");
            editTagId = getArguments().getString("tagId");
            // In add mode the tag id argument becomes the initial parent of the new tag.
            if (editType == 0) {//新建
                parentId = editTagId;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_add_edit_fragment, container, false);

        ((TextView) view.findViewById(R.id.text_title)).setText(getString(editType == 0 ? R.string.addTag : R.string.editTag));

        titleEdit = view.findViewById(R.id.edit_title);
        parentLabel = view.findViewById(R.id.text_Parent);
        typeSwitch = view.findViewById(R.id.swithType);
        oftenSwitch = view.findViewById(R.id.swithOften);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.ly_parent).setOnClickListener(this);
        view.findViewById(R.id.button_ok).setOnClickListener(this);

        // The tag is loaded only on first open. After recreation the widgets restore their own
        // state, and only parentId and the folder lock on "often" are set again here.
        if (savedInstanceState == null) {//新开
            if (editType == 1) {//修改
                Tag tag = TagSys.findTag(editTagId);
                if (tag == null) {
                    dismiss();
                    return view;
                }
                titleEdit.setText(tag.getName());
                parentId = tag.getParentId();
                typeSwitch.setChecked(tag.getTagType() == Tag.TagType.Class);
                oftenSwitch.setChecked(tag.isOften());
                // A folder cannot be marked "often", so the switch is forced off and locked.
                if (tag.getTagType() == Tag.TagType.Class) {//文件夹
                    oftenSwitch.setChecked(false);
                    oftenSwitch.setEnabled(false);
                }
            }
        } else {//重启
            // Restores the parent choice, then repeats the folder lock on "often", because the
            // enabled state of a widget is not restored.
            parentId = savedInstanceState.getString("parentId");
            if (editType == 1) {//修改
                Tag tag = TagSys.findTag(editTagId);
                if (tag != null && tag.getTagType() == Tag.TagType.Class) {//文件夹
                    oftenSwitch.setChecked(false);
                    oftenSwitch.setEnabled(false);
                }
            }
            //目录选择弹窗
            Fragment fragment = getFragmentManager().findFragmentByTag("TagSelectFrag");
            // The picker's listener is a plain field and is lost when it is recreated, so it is
            // pointed back at this instance.
            if (fragment != null) {
                ((TagClassFragment) fragment).setOnSelectedListener(this);
            }
        }

        // The tag type is fixed once a tag exists. In add mode, switching to folder clears and
        // disables "often", and switching back enables it again.
        if (editType == 1) {
            typeSwitch.setClickable(false);
            typeSwitch.setFocusable(false);
        } else {
            typeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        oftenSwitch.setChecked(false);
                    }
                    oftenSwitch.setEnabled(!isChecked);
                }
            });
        }
        //获取焦点
        titleEdit.requestFocus();

        // Runs after parentId has been settled on every path above, so the label matches the
        // current choice.
        updateParentLabel();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //获取焦点并弹出输入法
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager m = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (m == null) {
                        return;
                    }
                    m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("parentId", parentId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog window's own background transparent, so only the inflated layout's
            // background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onTagSelected(Tag tag) {
        // A null tag from the picker is treated as the root and stored as "0".
        parentId = (tag == null ? "0" : tag.getTagId());
        updateParentLabel();
    }

    public interface AddTagListener {
        void onTagSaved(Tag tag);
    }

    /**
     * editType 0 adds and 1 edits. itemId is the initial parent when adding and the edited tag
     * when editing.
     */
    public static AddTagFragment newInstance(int editType, String itemId) {
        AddTagFragment fragment = new AddTagFragment();
        Bundle args = new Bundle();
        args.putString("tagId", itemId);
        args.putInt("editType", editType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnSaveListener(AddTagListener listener) {
        this.saveListener = listener;
    }

}
