/*
 * Shows a password form without a title bar; its cancel and OK buttons share the fragment's
 * onClick, which either dismisses or calls ok(). ok() reads the field and compares it with the
 * stored note password. On a match it reports success through the listener and dismisses;
 * otherwise it shows an error toast and clears the field for another try.
 */
package ui;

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
 * 打开加密笔记前询问笔记密码（ConfigCenter 中保存的笔记密码，不是账号密码），
 * 密码正确时调用监听器的 onNotePwOk()。
 * 监听器只保存在字段中：系统重建的对话框由宿主在 onCreate 中重新 setListener。
 */
public class NotePasswordDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView, so it is null until the view exists and ok() must not be called
     * before then.
     */
    public EditText password;
    public NotePasswordListener listener;

    public void setListener(NotePasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is shown embedded rather than as a dialog; the
        // no-title feature is requested before the content is inflated.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.note_pw_dialog_fragment, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        password = view.findViewById(R.id.password);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            ok();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    /** 与保存的笔记密码比较；正确则通知监听器并关闭，错误则清空重输 */
    public final void ok() {
        String input = password.getText().toString();
        String notePw = ConfigCenter.getStoredSecret();
        // An empty stored password never matches, so while none is stored every input is refused.
        if (!notePw.isEmpty() && input.equals(notePw)) {
            if (listener != null) {
                // The listener is called before dismiss; with no listener set, a correct password
                // still closes the dialog.
                listener.onNotePwOk();
            }
            dismiss();
        } else {
            Toast.makeText(getContext(), getString(R.string.notePwError), Toast.LENGTH_SHORT).show();
            password.setText("");
            password.requestFocus();
        }
    }

    public interface NotePasswordListener {
        void onNotePwOk();
    }
}
