/*
 * Password dialog that must be passed before leaving the account. A match with the stored account
 * password dismisses it and calls the listener's onConfirm; a mismatch shows an alert and clears
 * the field. The listener is held only in a field set by newInstance and cleared in onDetach, so
 * it is null-checked before use.
 */
package com.dranozo.note.android.phone.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;

/**
 * 退出账号对话框
 */
public class ExitAccountFragment extends DialogFragment implements View.OnClickListener {
    public EditText passwordInput;
    public int failedAttempts = 0;
    /**
     * Not stored in the fragment arguments, so a fragment the framework recreates has no listener.
     */
    public ExitConfirmListener listener;

    public static ExitAccountFragment newInstance(ExitConfirmListener listener) {
        ExitAccountFragment fragment = new ExitAccountFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the dialog title bar. It is requested here, before the content is inflated and
        // shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.exit_account_fragment, container, false);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        passwordInput = view.findViewById(R.id.password);
        return view;
    }

    public final void verifyPassword() {
        // The post-increment compares the old count: presses one to four are checked, and the
        // fifth press closes the dialog without checking.
        if (this.failedAttempts++ > 3) { // 错4次自动关闭
            this.dismiss();
            return;
        }

        // Exact comparison with no trimming, so stray spaces make it fail.
        if (passwordInput.getText().toString().equals(ConfigCenter.getPassword())) {
            this.dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        } else {
            Context context = this.getContext();

            new AlertDialog.Builder(context)
                    .setMessage(this.getString(R.string.invalidPassword))
                    .show();

            passwordInput.setText("");
            passwordInput.requestFocus();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                verifyPassword();
                break;
            case R.id.btn_cancel:
                this.dismiss();
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ExitConfirmListener {
        void onConfirm();
    }
}
