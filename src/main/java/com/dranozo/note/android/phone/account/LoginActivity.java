/*
 * Sign-in screen that checks the typed email or phone number and password, verifies them against
 * the server or against the account saved in ConfigCenter, and on success opens MainActivity.
 * attemptLogin validates the input, hides the keyboard and shows the spinner, then login picks the
 * online or offline path from mustWebVerify. Every path ends in goMain or in showLoginError, and
 * showLoginError hides the spinner again. loginOffline can hand off to loginOnline, and
 * loginOnline switches to a local password check once attemptCount passes 2. Intent extras read in
 * onCreate can preset the flags and start a sign-in at once.
 */
package com.dranozo.note.android.phone.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.BaseActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.main.MainActivity;

import app.net.AnnexCrypto;
import app.net.HttpHelper;
import app.net.ResultHandler;

import app.ui.AccountHelper;
import app.ui.ServerTermsFragment;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
    private EditText emailField;
    private EditText passwordField;
    private View progressView;
    private Button signInButton;
    /**
     * When true (the default), login goes straight to the server; the mustWebVerify extra can turn
     * this off so that the saved account is tried first.
     */
    private boolean mustWebVerify = true;
    /**
     * Set only from the isRegion extra; goMain uses it, together with the hasInvite extra, to
     * decide whether to ask the server about the invite screen.
     */
    private boolean isRegion = false;
    /**
     * Offline tries for lastEmail; it restarts when a different email is tried, and above 2 the
     * offline path hands off to loginOnline.
     */
    private int failCount = 0;
    private String lastEmail = "";
    /**
     * Raised only by a network error or a "-3" reply in loginOnline and never reset in this
     * activity; once it is above 2, loginOnline stops calling the server.
     */
    private int attemptCount = 0;

    /**
     * Both checks always run, so both fields can show an error; when both fail, focus goes to the
     * email field because its check runs last.
     */
    private void attemptLogin() {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        View focusView = null;
        AccountHelper accountHelper = new AccountHelper();
        boolean cancel = false;
        // Check for a valid password.
        if (!accountHelper.isLongEnough(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email
        if (!TextUtils.isEmpty(email) && accountHelper.isValidEmail(email)) {

        } else if (accountHelper.isPhoneNumber(email)) { //是否手机号码

        } else {
            emailField.setError(getString(R.string.error_invalid_emailPhone));
            focusView = emailField;
            cancel = true;
        }
        // On failure only the focus moves. Otherwise the spinner is shown before the request, and
        // showLoginError hides it again if the login fails.
        if (cancel) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            showProgress(true);
            login(email, password);

        }
    }

    /**
     * 离线登录
     * @param email
     * @param password
     */
    private void loginOffline(String email,String password){
        // Only the email saved in ConfigCenter can be checked offline; any other email is sent to
        // the server.
        boolean isLocal=isLocalAccount(email);
        if(!isLocal){
            loginOnline(email,password);
            return;
        }
        //是否多次尝试
        if(!lastEmail.equalsIgnoreCase(email)){
            lastEmail=email;
            failCount=0;
        }
        failCount++;
        // Example: the third try with one email makes failCount 3, so it skips the local check and
        // asks the server.
        if(failCount>2){
            loginOnline(email,password);
            return;
        }
        if(!email.equalsIgnoreCase(ConfigCenter.getUserEmail())){
            showLoginError(0);
            return;
        }
        ConfigCenter config=new ConfigCenter();
        // Compares with the password that loginOnline saved through saveUserPassword after an
        // earlier successful login.
        if(!password.equals(config.getUserPassword())){
            showLoginError(0);
            return;
        }
        goMain();
    }

    /**
     * 验证是否是本地账号
     * @param email
     * @return
     */
    private boolean isLocalAccount(String email){
        // An empty email is never local; otherwise the match with the stored email is exact and
        // case-sensitive.
        if(TextUtils.isEmpty(email)){
            return false;
        }
        String accountEmail=ConfigCenter.getUserEmail();
        return accountEmail.equals(email);
    }

    private void hideKeyboard(){
        // Check if a view has focus:
        View view = this.getCurrentFocus();
        // Hiding the soft keyboard needs the window token of a focused view, so nothing happens
        // when no view has focus; exceptions are printed so the login goes on.
        if (view != null) {
            try {
                InputMethodManager im = (InputMethodManager) (this.getSystemService(Context.INPUT_METHOD_SERVICE));
                im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Turns the codes used by the login paths into a toast, always hiding the spinner first; code
     * 0 also clears the password field and focuses it. An unlisted code hides the spinner and
     * shows nothing.
     */
    private void showLoginError(int errorCode) {
        showProgress(false);
        String s;
        switch (errorCode) {
            case 0: // wrong email or password
                passwordField.setText("");
                passwordField.requestFocus();
                s = getString(R.string.error_Email_password);
                break;
            case -1:
            case -2: // server error
                s = getString(R.string.web_server_error);
                break;
            case -11: // no network
                s = getString(R.string.not_connect);
                break;
            case -21: // password could not be encrypted
                s = "password encrypt error.";
                break;
            default:
                return;
        }
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Fade the progress spinner in or out.
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Visibility is set now and again when the fade ends, so the spinner can be seen while it
        // fades in; the sign-in button is hidden for as long as the spinner shows.
        progressView.setVisibility(show ? View.VISIBLE
                : View.INVISIBLE);
        progressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE
                                : View.INVISIBLE);
                    }
                });
        signInButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void goMain() {
        //同步数据
        new ConfigCenter().startServerSync(this);
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        //判断是否显示邀请码
        if(isRegion&&this.getIntent().getExtras().getBoolean("hasInvite")){
            HttpHelper.httpGetAsync(new ConfigCenter().getInviteInfoUrl() + "?t=enable", null, new ResultHandler() {
                @Override
                public void onSuccess(String s) {
                    if(s.equals("1")){
                        startActivity(new Intent(LoginActivity.this, InviteInputActivity.class));
                    }
                    finish();
                }
                @Override
                public void onError(String msg) {
                    finish();
                }
            });
        }else{
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        findViewById(R.id.txt_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper accountHelper=new AccountHelper();
                accountHelper.showTryAlert(LoginActivity.this);
            }
        });
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        // Account types above trial already have an email bound, so it is filled in and locked (a
        // tap only shows a toast), the register and trial links are hidden, and focus goes to the
        // password.
        if(ConfigCenter.getUserType().value()>ConfigCenter.UserType.UserTypeTry.value()){
            emailField.setText(ConfigCenter.getUserEmail());
            emailField.setFocusable(false);
            emailField.setFocusableInTouchMode(false);
            emailField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(LoginActivity.this,LoginActivity.this.getString(R.string.bindUserNote),Toast.LENGTH_SHORT).show();
                }
            });
            passwordField.requestFocus();
            findViewById(R.id.reg).setVisibility(View.GONE); //隐藏注册
            findViewById(R.id.txt_try).setVisibility(View.GONE);//隐藏体验
        }else{
            emailField.requestFocus();//设置焦点
            emailField.setSelection(emailField.getText().length());
        }

        signInButton = (Button) findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        progressView = findViewById(R.id.login_progress);
        findViewById(R.id.forgetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigCenter config = new ConfigCenter();
                openUrl(config.getLostPasswordUrl());
            }
        });
        findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //查看是否有参数修改
        Bundle bundle = this.getIntent().getExtras();
        // This block must stay below the lookups of signInButton and progressView, because
        // attemptLogin uses both through showProgress.
        if (bundle != null) {
            if (bundle.get("mustWebVerify") != null) {
                mustWebVerify = bundle.getBoolean("mustWebVerify");
            }
            if (bundle.get("isRegion") != null) {
                isRegion = bundle.getBoolean("isRegion");
            }
            // An email extra fills both fields and signs in at once, with the button hidden.
            if (bundle.get("email") != null) {
                emailField.setText(bundle.getString("email"));
                passwordField.setText(bundle.getString("password"));
                signInButton.requestFocus();
                signInButton.setVisibility(View.INVISIBLE);
                attemptLogin();
            }

        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //是否同意条约
        boolean isAgreeTerm=new ConfigCenter().isAgreeTerm();
        // Until the terms are agreed, a terms dialog that cannot be cancelled covers the screen.
        if(!isAgreeTerm){
            ServerTermsFragment serverTermsFragment=new ServerTermsFragment();
            serverTermsFragment.setCancelable(false);
            serverTermsFragment.show(getSupportFragmentManager(), "serverFrag");
        }
    }


    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void login(String name, String pw) {
        // The offline path can still fall through to loginOnline.
        if (mustWebVerify) {
            loginOnline(name, pw);
        } else {
            loginOffline(name, pw);
        }

    }

    /**
     * 在线登录
     * @param name
     * @param pw
     */
    private void loginOnline(final String name,final String pw){
        // With no network the login fails with -11 before anything is encrypted.
        if (HttpHelper.isNotConnected(this)) {
            showLoginError(-11);
            return;
        }
        Map<String, String> paras = new HashMap<>();
        paras.put("em", name);
        String encryptPw;
        // Only the encrypted password goes into the request; any exception from AnnexCrypto aborts
        // with -21, and this also blocks the local check below.
        try {
            AnnexCrypto crypto = new AnnexCrypto();
            encryptPw = crypto.encrypt(pw, AnnexCrypto.getKey());
            paras.put("pw", encryptPw);
        } catch (Exception ex) {
            showLoginError(-21);
            return;
        }
        // The local check compares the email ignoring case; on success the email and password are
        // saved again, exactly as after a server login.
        if (attemptCount > 2) {//登录超过多次
            //超过多次，就不再跟服务器通讯。
            //首先验证邮箱
            if (ConfigCenter.getUserEmail().equalsIgnoreCase(name)) {
                ConfigCenter config = new ConfigCenter();
                if (!pw.equals(config.getUserPassword())) {
                    showLoginError(0);
                    return;
                }
                config.setUserEmail(name);
                config.saveUserPassword(pw);
                goMain();
            } else {
                showLoginError(0);
            }
            return;
        }

        paras.put("client", "note android:ver " + ConfigCenter.getAppIdentifier());
        HttpHelper http = new HttpHelper();
        ConfigCenter config = new ConfigCenter();
        String url = config.getUserVerifyUrl();
        // Transport errors count toward attemptCount and show the server error.
        http.HttpPostAsyncByTask(url, paras, new ResultHandler() {
            @Override
            public void onError(final String msg) {
                attemptCount++;
                showLoginError(-2);
            }

            @Override
            public void onSuccess(final String s) {
                // "-1" and "-5" show the wrong-credentials error without counting; "-3" counts
                // toward attemptCount and shows the server error.
                switch (s) {
                    case "-1":
                        showLoginError(0);
                        break;
                    case "-3":
                        attemptCount++;
                        showLoginError(-1);
                        break;
                    case "-5":
                        showLoginError(0);
                        break;
                    default:
                        // Example: "1&E&D&2" saves email E from the server, the typed password,
                        // end date D and buy type 2; a reply such as "0&x" fails the first check
                        // and shows -2.
                        String[] results = s.split("&");
                        if (!results[0].equals("1") || results.length < 4) {
                            showLoginError(-2);
                        } else {
                            ConfigCenter config = new ConfigCenter();
                            config.setUserEmail(results[1]);
                            config.saveUserPassword(pw);
                            ConfigCenter.setUserEndDate(results[2]);
                            ConfigCenter.setUserBuyType(ConfigCenter.UserBuyType.valueOf(Integer.valueOf(results[3])));
                            goMain();
                        }
                        break;
                }
            }
        });
    }
}
