/*
 * Runs the sign-up screen, where the user enters an email, repeats it and enters a password. The
 * inputs are checked locally, then posted with the password encrypted to the registration URL. A
 * "1" reply saves the credentials and hands off to LoginActivity. The email is also checked with
 * the server each time its field loses focus. Each onStart asks the server whether the invite
 * option is on, which decides whether the hidden checkbox appears. showToast always calls
 * showProgress(false), so any path that shows a toast also brings the register button back.
 */
package com.dranozo.note.android.phone.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.BaseActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.HttpHelper;
import app.net.ResultHandler;
import app.ui.AccountHelper;
import app.ui.ServerTermsFragment;

import app.sync.AppInfo;

import compat.ColorUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RegistActivity extends BaseActivity implements
        android.view.View.OnClickListener {

    // UI references.
    public EditText emailEdit;
    public EditText reEmailEdit;
    public EditText passwordEdit;
    /**
     * Stays GONE unless checkInviteEnabled gets "1"; its checked state only counts while it is
     * visible.
     */
    public CheckBox inviteCheckBox;
    /**
     * Spinner faded in and out by showProgress, in place of the register button.
     */
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regist_activity);
        findViewById(R.id.txt_sign).setOnClickListener(this);
        findViewById(R.id.btn_regist).setOnClickListener(this);
        findViewById(R.id.txt_registNote).setOnClickListener(this);
        findViewById(R.id.img_eye).setOnClickListener(this);
        findViewById(R.id.txt_try).setOnClickListener(this);
        inviteCheckBox = (CheckBox) findViewById(R.id.chk_inv);
        inviteCheckBox.setVisibility(View.GONE);

        emailEdit = (EditText) findViewById(R.id.email);
        reEmailEdit = (EditText) findViewById(R.id.reEmail);
        passwordEdit = (EditText) findViewById(R.id.password1);
        progressView = findViewById(R.id.login_progress);

        // An availability check runs each time the email field loses focus, before the user
        // submits.
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    checkEmailRegistered();
                }
            }
        });
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ConfigCenter config = new ConfigCenter();
        // setCancelable(false) stops back presses and outside touches from closing the terms
        // dialog.
        if (!config.isAgreeTerm()) {
            DialogFragment dialogFragment = new ServerTermsFragment();
            dialogFragment.setCancelable(false);
            dialogFragment.show(getSupportFragmentManager(), "serverFrag");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the invite check repeats; when
        // offline it is skipped and only the toast shows.
        if (HttpHelper.isNotConnected(this)) {
            showToast(getString(R.string.not_connect));
            return;
        }
        checkInviteEnabled();
    }

    /**
     * Runs the password, email and match checks in that order. Every check that fails shows its
     * error and overwrites focusView, so focus lands on the last failure. For example, a short
     * password plus a mismatched repeat shows both errors, but focus goes to the repeat field,
     * which is also cleared.
     */
    public final void submitRegist() {
        String email = emailEdit.getText().toString().trim();
        String reEmail = reEmailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        boolean cancel = false;
        EditText focusView = null;

        // Check for a valid password.
        if (!new AccountHelper().isLongEnough(password)) {
            passwordEdit.setError(getString(R.string.error_invalid_password));
            focusView = passwordEdit;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email) || !new AccountHelper().isValidEmail(email)) {
            emailEdit.setError(getString(R.string.error_invalid_email));
            focusView = emailEdit;
            cancel = true;
        }

        // String.equals is exact and case-sensitive on the trimmed text. Two empty fields pass
        // here but still fail the email check above.
        if (!email.equals(reEmail)) {
            reEmailEdit.setError(getString(R.string.reEmailError));
            focusView = reEmailEdit;
            focusView.setText("");
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Progress is shown before the async post; each failure path clears it again through
            // showToast.
            hideKeyboard();
            showProgress(true);
            register(email, password);
        }
    }

    @SuppressLint("HandlerLeak")
    public final void register(final String email, final String password) {

        if (HttpHelper.isNotConnected(this)) {
            showToast(getString(R.string.not_connect));
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("t", "add");
        params.put("em", email);

        try {
            // If encryption throws, nothing is sent and the toast restores the form.
            params.put("pw", new AnnexCrypto().encrypt(password, AnnexCrypto.getKey()));
        } catch (Exception ex) {
            showToast("encrypt password error!");
            return;
        }

        params.put("client", "note android:ver " + ConfigCenter.getAppIdentifier());
        HttpHelper.HttpPostAsyncByTask(new ConfigCenter().getUserRegistUrl(), params, new ResultHandler() {

            @Override
            public void onSuccess(String result) {
                // "1" means created and "-2" means the email is taken. Any other reply, including
                // unexpected text, falls to the generic failure toast.
                switch (result) {
                    case "1":
                        // Stored settings are cleared only for the first-open user type, before
                        // the new account's values are written.
                        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeFirstOpen)
                            new AppInfo().clearSettings();

                        // The end date is blanked and the sync time set to exactly one day before
                        // now. For example, registering at 10:00 stores 10:00 of the previous day,
                        // formatted by DateUtils.formatMillis.
                        ConfigCenter.setUserEndDate("");
                        Calendar calBefore = Calendar.getInstance();
                        calBefore.add(Calendar.DATE, -1);
                        ConfigCenter.setServerSyncTime(DateUtils.formatMillis(calBefore));

                        // The credentials are saved and also passed in the extras below, so
                        // LoginActivity can sign in without retyping.
                        ConfigCenter config = new ConfigCenter();
                        config.setUserEmail(email);
                        config.saveUserPassword(password);
                        // 登录本app

                        Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("mustWebVerify", false);
                        bundle.putBoolean("isRegion", true);
                        bundle.putString("email", email);
                        bundle.putString("password", password);
                        // A hidden checkbox always yields false, even if its checked state was
                        // set.
                        bundle.putBoolean("hasInvite", inviteCheckBox.getVisibility() == View.VISIBLE ? inviteCheckBox.isChecked() : false);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        // Finishing takes this screen off the back stack, so Back from the login
                        // screen does not return here.
                        finish();

                        break;
                    case "-2":
                        // 邮箱已经被注册了
                        emailEdit.setError(getString(R.string.emailRegisted));
                        showToast(getString(R.string.emailRegisted));
                        // By now showToast has already removed the spinner and restored the
                        // button.
                        emailEdit.requestFocus();
                        break;
                    default:
                        showToast(getString(R.string.registFail));
                        break;
                }
            }

            @Override
            public void onError(String result) {
                showToast(getString(R.string.web_server_error));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_sign:
                // Going to sign-in also closes this screen.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.btn_regist:
                submitRegist();
                break;
            case R.id.img_eye:
                togglePasswordVisible();
                break;
            case R.id.txt_try:
                new AccountHelper().showTryAlert(this);
                break;
            case R.id.txt_registNote:
                ConfigCenter config = new ConfigCenter();
                // The terms URL opens in whatever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(config.getServerTermsUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }

    /**
     * Tracks which transformation method passwordEdit currently uses; it starts as masked.
     */
    public boolean passwordVisible = false;

    /**
     * Flips between plain text with an accent-tinted eye and masked text with a gray-tinted eye.
     * Focus then returns to the field with the cursor at the end, so typing continues where it
     * left off.
     */
    public final void togglePasswordVisible() {
        ImageView eyeImage = (ImageView) findViewById(R.id.img_eye);
        if (passwordVisible == false) {
            passwordVisible = true;
            eyeImage.setColorFilter(ColorUtil.getColor(this,R.color.colorAccent));
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordVisible = false;
            eyeImage.setColorFilter(ColorUtil.getColor(this,R.color.toolColorGray));
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordEdit.requestFocus();
        passwordEdit.setSelection(passwordEdit.getText().length());
    }

    @SuppressLint("HandlerLeak")
    public final void checkEmailRegistered() {
        String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email)) return;
        if (!new AccountHelper().isValidEmail(email)) {
            emailEdit.setError(getString(R.string.error_invalid_email));
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("t", "email");
        params.put("em", email);
        HttpHelper.HttpPostAsyncByTask(new ConfigCenter().getUserRegistUrl(), params, new ResultHandler() {

            @Override
            public void onSuccess(String msg) {
                switch (msg) {
                    case "1":
                    case "-3":
                        // 邮箱已经被注册了
                        emailEdit.setError(getString(R.string.emailRegisted));
                        showToast(getString(R.string.emailRegisted));
                        break;
                }
            }

            @Override
            public void onError(String msg) {
                showToast(getString(R.string.web_server_error));
            }
        });
    }

    /**
     * Does nothing when no view has focus; failures are only printed, so submission still
     * continues.
     */
    public final void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /// for invite code

    @SuppressLint("HandlerLeak")
    public final void checkInviteEnabled() {
        // The flag goes in the URL query with no body params. Only "1" reveals the checkbox;
        // errors leave it hidden.
        HttpHelper.HttpPostAsyncByTask(new ConfigCenter().getInviteInfoUrl() + "?t=enable", null, new ResultHandler() {
            @Override
            public void onSuccess(String msg) {
                if (msg.equals("1"))
                    inviteCheckBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * Every toast also hides the spinner, so error paths need no separate reset.
     */
    public final void showToast(String msg) {
        showProgress(false);
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public final void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // The spinner is made visible before the fade so the fade-in can be seen. The end listener
        // then reapplies the final visibility.
        progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE
                                : View.INVISIBLE);
                    }
                });

        // The register button is hidden while the spinner shows, so it cannot be pressed twice
        // mid-request.
        View signPage = findViewById(R.id.btn_regist);
        signPage.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
