/*
 * Dialog that sets the note password after the user re-enters the account password. ok runs three
 * checks in order: the account password matches, the new password has at least 4 trimmed
 * characters, and the confirmation equals it. Only then is the value saved through
 * setEncodedLocalKey. Both new-password fields are prefilled with the stored secret, and the
 * dialog closes itself on start when ensureRegistered returns true.
 */
package app.ui;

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

public class NotePasswordFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Counts OK presses for this dialog instance, whether they fail or succeed.
     */
    public int failCount=0;
    public EditText password;
    public EditText newPassword;
    public EditText confirmPassword;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.btn_ok:
                ok();
                break;
            case R.id.btn_cancel:
                this.dismiss();
                break;
        }
    }

    public final void ok(){
        // The post-increment compares before counting: presses with counts 0 to 3 are checked, and
        // the fifth press, at count 4, closes the dialog without checking.
        if(failCount++ > 3){
            this.dismiss();
            return;
        }
        String ps = password.getText().toString();
        // The entered text is compared with the account password (getUserPassword), while the new
        // value is saved as the note password (setEncodedLocalKey).
        String s = ConfigCenter.getUserPassword();
        if(!ps.equals(s)){
            Toast.makeText(this.getContext(),getString(R.string.error_invalid_password),Toast.LENGTH_SHORT).show();
            // A mismatch clears only the account-password field; the new-password fields keep
            // their text.
            password.setText("");
            password.requestFocus();
            return;
        }
        String np = newPassword.getText().toString().trim();
        // Trimmed length must be 4 or more, so "abc" or "  ab " is rejected.
        if(np.length()<4){
            Toast.makeText(this.getContext(),getString(R.string.error_invalid_password),Toast.LENGTH_SHORT).show();
            this.newPassword.requestFocus();
            return;
        }
        String cp = confirmPassword.getText().toString().trim();
        // Both values are trimmed before comparing, so "1234 " and "1234" count as equal.
        if(!np.equals(cp)){
            Toast.makeText(this.getContext(),getString(R.string.repeatPasswordError),Toast.LENGTH_SHORT).show();
            confirmPassword.requestFocus();
            return;
        }
        ConfigCenter cc = new ConfigCenter();
        cc.setEncodedLocalKey(np);
        Toast.makeText(this.getContext(),getString(R.string.saveSucceed),Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view=inflater.inflate(R.layout.note_pw_set_fragment, container,false);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        this.password = view.findViewById(R.id.password);
        this.newPassword = view.findViewById(R.id.et_notePw);
        this.confirmPassword = view.findViewById(R.id.et_notePwRe);

        String pw = ConfigCenter.getStoredSecret();
        // Both fields start equal, so pressing OK with only the account password entered saves the
        // stored value again, provided it has at least 4 characters.
        this.newPassword.setText(pw);
        this.confirmPassword.setText(pw);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(ConfigCenter.ensureRegistered(getActivity())){
            this.dismiss();
        }
    }
}
