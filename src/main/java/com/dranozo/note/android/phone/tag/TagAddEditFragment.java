/*
 * A dialog that either creates a tag or edits an existing one, chosen by editType, which onCreate
 * reads from the arguments. onCreateView builds the form, fills it from TagSys when editing, and
 * wires the buttons. The parent row opens TagClassSelectFragment, whose onTagSelected callback
 * sets parentId and refreshes the parent label. save checks the name, builds a Tag and passes it
 * to TagSys addTag or updateTag, then acts on the integer result. parentId is the only field that
 * onSaveInstanceState writes to the bundle, and it is read back when the view is recreated.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.TagSys;

public class TagAddEditFragment extends DialogFragment implements
        View.OnClickListener, TagClassSelectFragment.OnTagSelectedListener {
    /**
     * 0 means add. save treats any other value as edit, while onCreateView and showParentPicker
     * test for exactly 1.
     */
    public int editType = 0;
    public EditText titleEdit;
    public Switch typeSwitch;
    public Switch oftenSwitch;
    public TextView parentText;
    /**
     * Id of the chosen parent. "0", and any id with no stored tag, is shown as the root.
     */
    public String parentId;
    /**
     * In edit mode this is the id of the tag being edited. In add mode it carries the parent the
     * new tag starts under.
     */
    public String tagId;
    public OnTagSavedListener savedListener;

    /**
     * type becomes editType and id becomes tagId. When adding, id is the preselected parent rather
     * than a tag to load.
     */
    public static TagAddEditFragment newInstance(int type, String id) {
        TagAddEditFragment fragment = new TagAddEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tagId", id);
        bundle.putInt("editType", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void save() {
        // A blank or whitespace-only name shows a toast and saves nothing.
        if (titleEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.name), Toast.LENGTH_SHORT).show();
            return;
        }
        Tag tag;
        Tag tagOrig = null;
        if (editType == 0) {
            tag = new Tag();
        } else {
            // Editing works on a clone of the stored tag rather than the object TagSys returns.
            // tagOrig keeps a second clone taken before the form values are applied, which
            // updateTag receives alongside the changed tag.
            tag = (Tag) TagSys.getTagById(tagId).clone();
            tagOrig = (Tag) tag.clone();
        }
        tag.setName(titleEdit.getText().toString().trim(), true);
        tag.setTagType(typeSwitch.isChecked() ? Tag.TagType.Class : Tag.TagType.Tag);
        tag.setParentId(parentId);
        tag.setIsOften(oftenSwitch.isChecked());

        int result;
        if (editType == 0) {
            result = new TagSys().addTag(tag);
        } else {
            result = new TagSys().updateTag(tag, tagOrig);
        }
        // Result codes: 1 means saved, -2 means a tag with the same name exists and focus goes
        // back to the name field, and any other value is reported as a failure.
        switch (result) {
            case 1: //保存成功
                dismiss();
                if (savedListener != null) {
                    savedListener.onTagSaved(tag);
                } else {
                    Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
                }
                break;
            case -2: //已经存在相同名称
                Toast.makeText(getContext(), getString(R.string.hasThisNameTag), Toast.LENGTH_SHORT).show();
                titleEdit.requestFocus();
                break;
            default:
                Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public final void showParentPicker() {
        // In edit mode the tag's own id is excluded. Because the picker only reaches children
        // through rows it has listed, this also hides the tag's whole subtree. Add mode passes ""
        // and excludes nothing.
        TagClassSelectFragment fragment = TagClassSelectFragment.newInstance(this, editType == 1 ? tagId : "");
        // onCreateView finds the picker again by this tag after recreation.
        fragment.show(getFragmentManager(), "TagSelectFrag");
    }

    public void setOnTagSavedListener(OnTagSavedListener listener) {
        this.savedListener = listener;
    }

    public final void updateParentText() {
        Tag parentTag = TagSys.getTagById(parentId);
        // The label reads the root text when parentId is "0" or matches no tag.
        parentText.setText(getString(R.string.parent) + ":" + ((parentTag == null || parentTag.getTagId().equals("0")) ? getString(R.string.root) : parentTag.getName()));
    }

    @Override
    public void onTagSelected(Tag tag) {
        // A null selection maps to "0", the root.
        parentId = tag == null ? "0" : tag.getTagId();
        updateParentText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                save();
                break;
            case R.id.ly_parent:
                showParentPicker();
                break;
            // Any other view with this listener, which here is only the cancel button, closes the
            // dialog.
            default:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            editType = getArguments().getInt("editType");
            tagId = getArguments().getString("tagId");
            // For a new tag, the id argument is the preselected parent.
            if (editType == 0) {
                parentId = tagId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tag_add_edit_fragment, container, false);
        ((TextView) v.findViewById(R.id.text_title)).setText(getString(editType == 0 ? R.string.addTag : R.string.editTag));
        titleEdit = v.findViewById(R.id.edit_title);
        parentText = v.findViewById(R.id.text_Parent);
        typeSwitch = v.findViewById(R.id.swithType);
        oftenSwitch = v.findViewById(R.id.swithOften);
        v.findViewById(R.id.button_cancel).setOnClickListener(this);
        v.findViewById(R.id.ly_parent).setOnClickListener(this);
        v.findViewById(R.id.button_ok).setOnClickListener(this);

        if (savedInstanceState == null) {
            if (editType == 1) {
                Tag tag = TagSys.getTagById(tagId);
                if (tag == null) {
                    // The tag was not found, so the dialog is dismissed and the view is returned
                    // before the type-switch rules and the parent label are set up.
                    dismiss();
                    return v;
                }
                titleEdit.setText(tag.getName());
                // The stored parent replaces whatever onCreate set.
                parentId = tag.getParentId();
                typeSwitch.setChecked(tag.getTagType() == Tag.TagType.Class);
                oftenSwitch.setChecked(tag.isOften());
                //如果是标签分类则不能设置高频
                if (tag.getTagType() == Tag.TagType.Class) {
                    oftenSwitch.setChecked(false);
                    oftenSwitch.setEnabled(false);
                }
            }
        } else { //重新创建引用
            // Views with ids keep their own text and checked state, but parentId lives only in
            // this field, so it is read back from the bundle.
            parentId = savedInstanceState.getString("parentId");
            // The enabled state of the often switch is not kept by the view, so a class tag
            // being edited disables it again here.
            if (editType == 1) {
                Tag tag = TagSys.getTagById(tagId);
                if (tag != null && tag.getTagType() == Tag.TagType.Class) {
                    oftenSwitch.setEnabled(false);
                }
            }
            // The picker's listener is a plain field and not an argument, so a recreated picker
            // has none until it is reattached here.
            Fragment fragment = getFragmentManager().findFragmentByTag("TagSelectFrag");
            if (fragment != null) {
                ((TagClassSelectFragment) fragment).setOnTagSelectedListener(this);
            }
        }
        //如果是编辑标签，那么分类不能修改
        if (editType == 1) {
            // In edit mode the type switch shows the stored type but cannot be toggled.
            typeSwitch.setClickable(false);
            typeSwitch.setFocusable(false);
        } else { //如果是分类，不能设置高频
            // In add mode, choosing Class clears and disables the often switch, and switching back
            // re-enables it.
            typeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        oftenSwitch.setChecked(false);
                    }
                    oftenSwitch.setEnabled(!b);
                }
            });
        }
        titleEdit.requestFocus();
        updateParentText();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After 100 ms the soft keyboard is toggled. Any exception, such as getContext() returning
        // null after a detach, is printed and ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMgr = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null == inputMgr) {
                        return;
                    }
                    inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }, 100L);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Saved because no view holds it; it is read back in onCreateView.
        outstate.putString("parentId", this.parentId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Only the inflated layout's own drawing stays visible around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Called once a save succeeds, after the dialog is dismissed, with the saved tag. Without a
     * listener, a toast is shown instead.
     */
    public interface OnTagSavedListener {
        void onTagSaved(Tag tag);
    }
}
