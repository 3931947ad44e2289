/*
 * Collects a phone number, an SMS verification code and an invite code, then sends them to the
 * server with the signed-in user's email. Getting a code takes two requests: a check of the
 * number's status, then a request that sends the SMS and returns the code. That code is kept in
 * authCode and compared locally when the form is submitted. A Timer drives a 60-second countdown
 * on the get-code button, each tick moving to the UI thread; resetAuthButton stops it and restores
 * the button. Back and cancel both go through a confirm dialog before the screen closes.
 */
package com.dranozo.note.android.phone.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.BaseActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.Sync;

import app.net.HttpHelper;
import app.net.ResultHandler;
import app.ui.AccountHelper;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class InviteInputActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Timer and task are null whenever no countdown runs; the submit callbacks test countdownTimer
     * for null to decide whether the get-code button may be enabled.
     */
    public TimerTask countdownTask;
    public Timer countdownTimer;
    /**
     * Code returned by the send request; empty until a send succeeds and emptied again on a "-3"
     * reply, so submit then rejects any typed code.
     */
    public String authCode = "";

    public Button okButton, getAuthButton;
    public EditText phoneInput, authInput, inviteInput;

    /**
     * Seconds left on the button; startCountdown sets it back to 60 each time.
     */
    public int countdown = 60;

    /**
     * Back does not finish at once; it asks first, as the cancel button does.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_input_activity);
        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        getAuthButton = (Button) findViewById(R.id.btn_getAuth);
        getAuthButton.setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.edit_phone);
        authInput = (EditText) findViewById(R.id.edit_auth);
        inviteInput = (EditText) findViewById(R.id.edit_invite);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * 验证码获取按钮点击事件
     */
    public final void requestAuthCode() {
        final String phone = phoneInput.getText().toString().trim();
        // An invalid number stops here with its text selected and focused for retyping.
        if (!new AccountHelper().isPhoneNumber(phone)) {
            showMessage(getString(R.string.phoneNumber));
            phoneInput.selectAll();
            phoneInput.requestFocus();
            return;
        }
        // Disabling the button stops a second tap from starting another request while the check
        // runs.
        getAuthButton.setEnabled(false);
        HttpHelper.httpGetAsync(new ConfigCenter().getEmailPhoneVerifyUrl() + "?t=phone&pn=" + phone, null, new ResultHandler() {
            @Override
            public void onSuccess(String ret) {
                // A reply of "2" shows the phone-already-registered message and gives the button
                // back; any other reply goes on to send the code.
                if (ret.equals("2")) {
                    showMessage(getString(R.string.phoneHasRegion));
                    phoneInput.selectAll();
                    phoneInput.requestFocus();
                    getAuthButton.setEnabled(true);
                } else {
                    sendAuthCode(phone);
                }
            }

            @Override
            public void onError(String error) {
                onAuthCodeError();
            }
        });
    }

    /**
     * 启动获取验证码按钮倒计时
     */
    public final void startCountdown() {
        // Timer and task are built only when null; resetAuthButton nulls both after cancelling,
        // and a cancelled Timer or TimerTask cannot be scheduled again.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        if (countdownTask == null) {
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, while the button may only be
                    // changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onCountdownTick();
                        }
                    });
                }
            };
        }
        if (countdownTimer != null && countdownTask != null) {
            countdown = 60;
            getAuthButton.setEnabled(false);
            // Delay 0 and period 1000 ms: the first tick comes at once, then one each second.
            countdownTimer.schedule(countdownTask, 0, 1000);
        }
    }

    /**
     * 倒计时每秒更新按钮文字，结束时恢复按钮
     */
    public final void onCountdownTick() {
        // Trace: ticks show 60, 59, ... 1 over the first 60 seconds; at the 61st tick countdown is
        // 0 and the button is restored.
        if (countdown > 0) {
            getAuthButton.setText("" + countdown);
            countdown--;
        } else {
            resetAuthButton();
        }
    }

    /**
     * 恢复获取验证码按钮
     */
    public final void resetAuthButton() {
        // Both are cancelled and dropped so the next startCountdown builds new ones.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        getAuthButton.setText(getString(R.string.getPhoneAuth));
        getAuthButton.setEnabled(true);
    }

    /**
     * 获取验证码错误
     */
    public final void onAuthCodeError() {
        // Shared by the status check and the send request for every failure path.
        showMessage(getString(R.string.getAuthCodeErr));
        resetAuthButton();
    }

    /**
     * 发送短信验证码
     */
    public final void sendAuthCode(final String phone) {
        // The countdown starts before the send request, so the button stays disabled while it
        // runs; a failure resets it through onAuthCodeError.
        startCountdown();
        HttpHelper.httpGetAsync(new ConfigCenter().getPhoneAuthCodeUrl() + "?pn=" + phone, null, new ResultHandler() {
            @Override
            public void onSuccess(String ret) {
                // A reply of at least 4 characters is taken as the code itself; anything shorter
                // counts as a failure.
                if (ret.length() >= 4) {
                    showMessage(getString(R.string.authSended));
                    authCode = ret;
                    authInput.selectAll();
                    authInput.requestFocus();
                    // The phone field is locked so the stored code stays tied to the number it was
                    // sent to.
                    phoneInput.setEnabled(false);
                } else {
                    onAuthCodeError();
                }
            }

            @Override
            public void onError(String error) {
                onAuthCodeError();
            }
        });
    }

    /**
     * 绑定手机
     */
    public final void submitInvite() {
        final String phone = phoneInput.getText().toString().trim();
        if (!new AccountHelper().isPhoneNumber(phone)) {
            showMessage(getString(R.string.phoneNumber));
            phoneInput.selectAll();
            phoneInput.requestFocus();
            return;
        }

        // An empty authCode means no code has been sent, or it was cleared, so any input fails
        // here.
        if (authCode.isEmpty() || !authCode.equals(authInput.getText().toString().trim())) {
            showMessage(getString(R.string.phoneAuthErr));
            authInput.selectAll();
            authInput.requestFocus();
            return;
        }

        final String invite = inviteInput.getText().toString().trim();
        // Both buttons are disabled while the request runs; each reply below decides which come
        // back.
        okButton.setEnabled(false);
        getAuthButton.setEnabled(false);

        String url;
        try {
            // Email and invite code are URL-encoded; the phone number, already checked by
            // isPhoneNumber, is appended as typed.
            url = new ConfigCenter().getInviteVerifyUrl() + "?em=" + URLEncoder.encode(ConfigCenter.getUserEmail(), "utf-8") + "&pn=" + phone + "&iv=" + URLEncoder.encode(invite, "utf-8");
        } catch (Exception e) {
            //正常情况下不会出现
            return;
        }

        HttpHelper.httpGetAsync(url, null, new ResultHandler() {
            @Override
            public void onSuccess(String ret) {
                // The OK button returns for every reply; the get-code button returns only in the
                // "-3" case.
                okButton.setEnabled(true);
                // "1" means the invite was accepted: a sync of the notes starts and the screen
                // closes.
                switch (ret) {
                    case "1":
                        //绑定成功
                        showMessage(getString(R.string.inviteOk));
                        //立即同步数据
                        Sync.getInstance().sync(NoteApp.instance, true, true, false);
                        finish();
                        break;
                    // "0", "-1" and "-2" all show the invite-code error and put focus back on the
                    // invite field.
                    case "0":
                    case "-1":
                    case "-2":
                        //绑定失败，邀请码有错误
                        showMessage(getString(R.string.inviteCodeErr));
                        inviteInput.selectAll();
                        inviteInput.requestFocus();
                        break;
                    // "2" and "-6" show the phone-bound message and close the screen.
                    case "2":
                    case "-6":
                        //保存成功
                        showMessage(getString(R.string.bindPhoneOk));
                        finish();
                        break;
                    // "-3" unlocks the phone field and clears authCode, so a new code is needed;
                    // the get-code button returns only if no countdown is running.
                    case "-3":
                        showMessage(getString(R.string.phoneHasRegion));
                        phoneInput.setEnabled(true);
                        authCode = "";
                        if (countdownTimer == null) {
                            getAuthButton.setEnabled(true);
                        }
                        break;
                    default:
                        showMessage(getString(R.string.web_server_error));
                        break;
                }

            }

            // A network failure keeps all input, gives back the OK button and, when no countdown
            // runs, the get-code button.
            @Override
            public void onError(String error) {
                okButton.setEnabled(true);
                showMessage(getString(R.string.web_server_error));
                if (countdownTimer == null) {
                    getAuthButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                submitInvite();
                break;
            case R.id.btn_getAuth:
                //获取短信验证码
                requestAuthCode();
                break;
            case R.id.btn_cancel:
                //取消
                showExitDialog();
                break;
        }
    }

    /**
     * 显示退出询问窗
     */
    public final void showExitDialog() {
        // Confirm finishes the activity; cancel only dismisses the dialog.
        new AlertDialog
                .Builder(this)
                .setMessage(getString(R.string.inviteExitMsg))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //取消
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * 显示消息
     */
    public final void showMessage(String mess) {
        // Shown as a long toast.
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
    }
}
