/*
 * Dialog for changing the note password. The user must enter the account password, then a new note
 * password of at least four characters twice. Checks run in order and stop at the first failure
 * with a toast and focus on the failing field. On success the value is saved through ConfigCenter
 * and the dialog closes. onStart closes it at once for an invalid account.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;

/**
 * 修改笔记密码对话框
 */
public class NotePwSetFragment extends DialogFragment implements View.OnClickListener {
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText repeatPasswordInput;
    /**
     * Counts every OK press, including ones that fail the length or repeat check, not only wrong
     * account passwords.
     */
    public int failedAttempts = 0;

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, not only the first, so an account that became invalid closes the
        // dialog.
        if (ConfigCenter.isAccountInvalid(this.getActivity())) {
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.note_pw_set_fragment, container, false);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        oldPasswordInput = view.findViewById(R.id.password);
        newPasswordInput = view.findViewById(R.id.et_notePw);
        repeatPasswordInput = view.findViewById(R.id.et_notePwRe);

        // 赋值先原有密码
        String oldPw = ConfigCenter.getNotePassword();
        // Both new-password fields start with the current note password. Pressing OK after
        // entering only the account password therefore saves the same value again.
        newPasswordInput.setText(oldPw);
        repeatPasswordInput.setText(oldPw);

        return view;
    }

    private void savePassword() {
        // Because of the post-increment, the fifth press closes the dialog before any check runs.
        if (this.failedAttempts++ > 3) { // 错4次自动关闭
            this.dismiss();
            return;
        }

        // The first field is checked against the account password from getPassword, not against
        // the note password.
        if (!oldPasswordInput.getText().toString().equals(ConfigCenter.getPassword())) {
            Context context = this.getContext();
            Toast.makeText(context, this.getString(R.string.invalidPassword), Toast.LENGTH_SHORT).show();
            oldPasswordInput.setText("");
            oldPasswordInput.requestFocus();
            return;
        }
        // 新密码判断
        String newPw = newPasswordInput.getText().toString().trim();
        // Length is measured after trimming, so "  12  " counts as 2 and is refused, with the
        // invalid-password message reused.
        if (newPw.length() < 4) {
            Context context = this.getContext();
            Toast.makeText(context, this.getString(R.string.invalidPassword), Toast.LENGTH_SHORT).show();
            newPasswordInput.requestFocus();
            return;
        }
        // Both sides are trimmed, so differences in padding do not fail the match.
        if (!newPw.equals(repeatPasswordInput.getText().toString().trim())) {
            Context context = this.getContext();
            Toast.makeText(context, this.getString(R.string.repeatPasswordError), Toast.LENGTH_SHORT).show();
            repeatPasswordInput.requestFocus();
            return;
        }

        ConfigCenter appConf = new ConfigCenter();
        appConf.setNotePassword(newPw);
        Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                savePassword();
                break;
            case R.id.btn_cancel:
                this.dismiss();
                break;
        }
    }
}
