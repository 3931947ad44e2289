/*
 * Shows a titleless dialog with a password field and OK and Cancel buttons. Pressing OK compares
 * the typed text with ConfigCenter.getUserPassword(); on a match it calls the listener given to
 * newInstance and closes. A mismatch shows an error alert and clears the field. After four checks,
 * the next OK press just closes the dialog.
 */
package com.dranozo.note.android.phone.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;

public class PasswordDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Assigned in onCreateView, so checkPassword only works after the view has been created.
     */
    public EditText passwordInput;

    public OnPasswordCorrectListener listener;
    /**
     * Counts OK presses for the life of this instance and is never reset.
     */
    public int attemptCount=0;

    /**
     * The listener is kept only in this field and may be null; checkPassword checks for that
     * before calling it.
     */
    public static PasswordDialog newInstance(OnPasswordCorrectListener listener) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.listener = listener;
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        View view =
                inflater.inflate( R.layout.exit_account_fragment, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        passwordInput = view.findViewById(R.id.password);
        return view;
    }

    public final void checkPassword() {
        // Post-increment compares the old value: presses 1 to 4 see 0 to 3 and go on to the check,
        // and press 5 sees 4 and dismisses without comparing.
        if(attemptCount++>3){
            dismiss();
            return;
        }
        String input = passwordInput.getText().toString();
        // getText().toString() never yields null, and if the stored password is null, equals
        // returns false, so the input counts as wrong.
        if (input.equals(ConfigCenter.getUserPassword())) {
            if (listener != null) {
                listener.onCorrect();
            }
            dismiss();
        } else {
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.error_invalid_password)).show();
            // Clearing the field and refocusing it lets the user type the next attempt straight
            // away.
            passwordInput.setText("");
            passwordInput.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                checkPassword();
                break;
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null; // 清除监听器引用
    }
    public interface OnPasswordCorrectListener {
        void onCorrect();
    }
}
