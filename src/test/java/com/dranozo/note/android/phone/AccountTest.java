/*
 * Drives the account, membership, theme and sharing screens through the app's activities under
 * Robolectric, against a NoteServer returned by AppStart.server(). Helpers fill in fields, click
 * views and dialog buttons, and find fragments. They call AppStart.idle() or AppStart.await() so
 * posted work and network replies are handled before the assertions. Each test follows one job
 * from launch or from a signed-in state, then checks ConfigCenter values, toasts, started intents
 * or the server's answers to plain HTTP GETs. setUp clears static state left by earlier tests, and
 * tearDown stops the server and turns night mode back off.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dranozo.note.android.phone.account.AboutActivity;
import com.dranozo.note.android.phone.account.InviteInputActivity;
import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.account.MyActivity;
import com.dranozo.note.android.phone.account.RegistActivity;
import com.dranozo.note.android.phone.account.ShareMeActivity;
import com.dranozo.note.android.phone.account.ThemeActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.wxapi.WXPayEntryActivity;
import com.dranozo.note.android.phone.wxapi.WxPayHelper;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.ui.BuyFragment;
import app.ui.NotePasswordFragment;
import noteserver.Billing;
import noteserver.NoteServer;

/** Account and membership jobs, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private NoteServer server;

    @Before
    public void setUp() throws IOException {
        // These statics outlive a test; a stored end date, the main activity or a pending pay
        // callback would otherwise carry into the next test.
        ConfigCenter.userEndDate = null;
        NoteApp.mainActivity = null;
        WxPayHelper.setCallback(null);
        server = AppStart.server();
    }

    @After
    public void tearDown() {
        server.stop();
        // The default night mode is process-wide, so a test that turns it on must not leave it on
        // for the next one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    // ---- helpers ----

    private static String text(int id) {
        return AppStart.app().getString(id);
    }

    /**
     * Sets the text directly, with no key events and no focus change; tests that depend on focus
     * leaving a field move the focus themselves.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void click(Activity a, int id) {
        // Idles after the click so the work the click posted has run before the caller asserts.
        a.findViewById(id).performClick();
        AppStart.idle();
    }

    /**
     * Returns the first fragment of the given class attached to the activity's support fragment
     * manager, or null when there is none.
     */
    private static <T extends Fragment> T fragment(Activity a, Class<T> type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static void agreeTerms(Activity a) {
        // The terms dialog is taken to be the intro screen's first fragment; its OK button accepts
        // the terms.
        DialogFragment terms = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .getFragments().get(0);
        terms.requireView().findViewById(R.id.btnOk).performClick();
        AppStart.idle();
    }

    private static void pressDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AppCompat or a platform AlertDialog; the two classes share
        // no getButton, so each is cast on its own.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppStart.idle();
    }

    private static String get(String url) throws IOException {
        // Reads the whole response of a GET as UTF-8; tests use it to query or set server state
        // without going through the app.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static String date(int daysFromToday) {
        // For example, daysFromToday 365 gives the date 365 days ahead as yyyy-MM-dd; Locale.ROOT
        // keeps the digits ASCII.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    /** Intro, terms, register: fills the form and sends it; the screen after registration. */
    private static RegistActivity openRegister() {
        Activity intro = AppStart.launch();
        agreeTerms(intro);
        click(intro, R.id.btn_regist);
        RegistActivity reg = (RegistActivity) AppStart.next();
        AppStart.await(() -> reg.inviteCheckBox.getVisibility() == View.VISIBLE);
        return reg;
    }

    private static void submitRegister(RegistActivity reg, String email, String password) {
        type(reg, R.id.email, email);
        type(reg, R.id.reEmail, email);
        type(reg, R.id.password1, password);
        click(reg, R.id.btn_regist);
        // Registration answers asynchronously; waiting until the screen finishes makes the next
        // started activity the one that registration opened.
        AppStart.await(reg::isFinishing);
    }

    /** Intro, terms, sign in online: the login screen. */
    private static LoginActivity openLoginFromIntro() {
        Activity intro = AppStart.launch();
        agreeTerms(intro);
        click(intro, R.id.btn_sign);
        return (LoginActivity) AppStart.next();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        // signIn does not wait; tests then await a toast or the screen finishing.
        click(login, R.id.email_sign_in_button);
    }

    /** Signed in: the main screen, then the "me" page. */
    private static MyActivity openMe() {
        Activity main = AppStart.launch();
        // Fails unless the launch goes straight to the main screen, so callers sign in first.
        assertTrue(main instanceof MainActivity);
        click(main, R.id.bottom_menu_my);
        return (MyActivity) AppStart.next();
    }

    // ---- jobs ----

    @Test
    public void registerChecksTheEmailThenKeepsTheAccountAndSignsIn() throws IOException {
        RegistActivity reg = openRegister();

        // Focus is put on the email field and then moved to the re-entry field, which is what
        // brings up the emailRegisted error for the address AppStart has already registered.
        reg.emailEdit.requestFocus();
        type(reg, R.id.email, AppStart.EMAIL);
        reg.reEmailEdit.requestFocus();
        AppStart.await(() -> reg.emailEdit.getError() != null);
        assertEquals(text(R.string.emailRegisted), reg.emailEdit.getError().toString());

        submitRegister(reg, "new@test.example", "newpass1");
        assertEquals("1", get(server.getRoot() + "Note/Account/UserRegist.ashx?t=email&em=new@test.example"));
        // After registration the login screen opens and then the main screen, with no manual
        // sign-in; the new credentials are stored and the account starts as free.
        Activity login = AppStart.next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppStart.next() instanceof MainActivity);
        assertEquals("new@test.example", ConfigCenter.getUserEmail());
        assertEquals("newpass1", ConfigCenter.getUserPassword());
        assertEquals(ConfigCenter.UserType.UserTypeFree, ConfigCenter.getUserType());
    }

    @Test
    public void logInOnlineRefusesAWrongPasswordThenOpensMain() {
        LoginActivity login = openLoginFromIntro();

        signIn(login, AppStart.EMAIL, "wrongpass");
        // A wrong password shows the toast and stores no email.
        AppStart.await(() -> text(R.string.error_Email_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ConfigCenter.getUserEmail());

        signIn(login, AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.await(login::isFinishing);
        assertTrue(AppStart.next() instanceof MainActivity);
        assertEquals(AppStart.EMAIL, ConfigCenter.getUserEmail());
        assertEquals(AppStart.PASSWORD, ConfigCenter.getUserPassword());
    }

    @Test
    public void logInOfflineWithTheStoredPassword() {
        AppStart.signedIn();
        // With auto login off and the server stopped, the launch shows the login screen prefilled
        // with the stored email, and the password is checked against the stored one.
        new ConfigCenter().setAutoLogin(false);
        server.stop();

        LoginActivity login = (LoginActivity) AppStart.launch();
        assertEquals(AppStart.EMAIL, ((TextView) login.findViewById(R.id.email)).getText().toString());
        signIn(login, AppStart.EMAIL, "wrongpass");
        // No await is needed here: the offline check answers at once, unlike online sign-in.
        assertEquals(text(R.string.error_Email_password), ShadowToast.getTextOfLatestToast());

        signIn(login, AppStart.EMAIL, AppStart.PASSWORD);
        assertTrue(login.isFinishing());
        assertTrue(AppStart.next() instanceof MainActivity);
    }

    @Test
    public void tryWithoutAnAccountOpensMainAndAsksToRegisterForSync() {
        LoginActivity login = openLoginFromIntro();
        click(login, R.id.txt_try);
        // The positive button confirms trying without an account, which sets the user type to
        // UserTypeTry.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConfigCenter.UserType.UserTypeTry, ConfigCenter.getUserType());
        MainActivity main = (MainActivity) AppStart.next();

        click(main, R.id.bottom_menu_my);
        MyActivity me = (MyActivity) AppStart.next();
        assertEquals(text(R.string.tryUser), ((TextView) me.findViewById(R.id.txtEndTime)).getText().toString());
        // For a trial user the sync entry opens no "syncWin" fragment but a dialog whose positive
        // button starts registration.
        click(me, R.id.ly_sync);
        assertNull(me.getSupportFragmentManager().findFragmentByTag("syncWin"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RegistActivity.class.getName(),
                shadowOf(AppStart.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inviteCodeAndPhoneBindingAfterRegistration() throws IOException {
        // The friend's invite code is fetched from the server before registration so it can be
        // typed in later.
        server.addAccount("friend@test.example", "friend1");
        String code = get(server.getRoot() + "NoteServer/GetInviteInfo.ashx?t=code&em=friend@test.example");
        RegistActivity reg = openRegister();
        reg.inviteCheckBox.setChecked(true);
        submitRegister(reg, "new@test.example", "newpass1");
        LoginActivity login = (LoginActivity) AppStart.next();
        AppStart.await(login::isFinishing);
        // After sign-in the invite screen is started and then the main screen, both queued in that
        // order.
        InviteInputActivity invite = (InviteInputActivity) AppStart.next();
        assertTrue(AppStart.next() instanceof MainActivity);

        type(invite, R.id.edit_phone, "13800000000");
        click(invite, R.id.btn_getAuth);
        // authCode is filled in by the invite screen once the server answers the code request, and
        // the test types that same code back in.
        AppStart.await(() -> invite.authCode.length() >= 4);
        invite.resetAuthButton();
        type(invite, R.id.edit_auth, invite.authCode);
        type(invite, R.id.edit_invite, code);
        click(invite, R.id.btn_ok);
        AppStart.await(invite::isFinishing);
        assertEquals(text(R.string.inviteOk), ShadowToast.getTextOfLatestToast());
        assertEquals("2", get(server.getRoot() + "Note/Account/EmailPhoneVerify.ashx?t=phone&pn=13800000000"));
    }

    @Test
    public void mePageShowsTheAccountAndSetsAutoLoginNightModeAndWebPage() {
        AppStart.signedIn();
        MyActivity me = openMe();
        assertEquals(AppStart.EMAIL, ((TextView) me.findViewById(R.id.txtMy)).getText().toString());
        assertEquals(text(R.string.freeAccount), ((TextView) me.findViewById(R.id.txtEndTime)).getText().toString());
        assertEquals(text(R.string.upAccount), ((TextView) me.findViewById(R.id.txtBuy)).getText().toString());

        // The auto-login switch saves its new state at once.
        click(me, R.id.switch_autoLogin);
        assertFalse(ConfigCenter.isAutoLogin());

        click(me, R.id.ly_toAccount);
        Intent web = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The account page opens as an ACTION_VIEW intent whose URL is the account URL followed by
        // a "?v=" query.
        assertTrue(web.getDataString().startsWith(new ConfigCenter().getAccountUrl() + "?v="));

        // Not idled: Robolectric fails on the two recreations of the main screen it queues.
        me.findViewById(R.id.switch_night).performClick();
        // The night switch stores the setting, changes the process-wide mode and finishes the me
        // screen.
        assertFalse(ConfigCenter.isLightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(me.isFinishing());
    }

    @Test
    public void changeAccountPasswordOpensTheAccountPageThenLoginOnline() {
        AppStart.signedIn();
        MyActivity me = openMe();
        click(me, R.id.ly_editPw);
        // Confirming starts the account web page first, then the login screen with mustWebVerify
        // set, and finishes the me screen.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith(new ConfigCenter().getAccountUrl() + "?v="));
        Intent login = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("mustWebVerify", false));
        assertTrue(me.isFinishing());
    }

    @Test
    public void signOutAndWipeBehindTheAccountPassword() {
        AppStart.signedIn();
        // A folder is added so the wipe has local data to remove.
        Note folder = new Note();
        folder.setTitle("工作");
        folder.setParentId("0");
        new NoteSys().addFolder(folder);
        MyActivity me = openMe();
        click(me, R.id.ly_exit);
        DialogFragment dialog = (DialogFragment) me.getSupportFragmentManager().findFragmentByTag("ExitAccountFrag");
        View view = dialog.requireView();

        ((EditText) view.findViewById(R.id.password)).setText("wrongpass");
        view.findViewById(R.id.btn_ok).performClick();
        // A wrong account password leaves the account signed in.
        assertEquals(AppStart.EMAIL, ConfigCenter.getUserEmail());

        ((EditText) view.findViewById(R.id.password)).setText(AppStart.PASSWORD);
        SecurityManager old = System.getSecurityManager();
        // The correct password wipes the data and then exits the process; this manager turns
        // System.exit into a SecurityException so the test goes on, and its empty checkPermission
        // allows every other operation.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            view.findViewById(R.id.btn_ok).performClick();
            fail("the program exits after the wipe");
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so later tests run under the previous manager.
            System.setSecurityManager(old);
        }
        assertEquals("", ConfigCenter.getUserEmail());
        assertEquals("", ConfigCenter.getUserPassword());
        assertEquals(ConfigCenter.UserType.UserTypeFirstOpen, ConfigCenter.getUserType());
        // After the wipe the account fields are empty, the user type is back to UserTypeFirstOpen,
        // and the folder's category count is 0.
        assertEquals(0, NoteSys.countByCategory(1));
    }

    @Test
    public void notePasswordSetAndChangedBehindTheAccountPassword() {
        AppStart.signedIn();
        MyActivity me = openMe();
        click(me, R.id.ly_entrypw);
        NotePasswordFragment set = fragment(me, NotePasswordFragment.class);
        // Setting a note password needs the account password in the first field and the new
        // password typed twice.
        set.password.setText(AppStart.PASSWORD);
        set.newPassword.setText("1234");
        set.confirmPassword.setText("1234");
        set.requireView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle();
        assertEquals("1234", ConfigCenter.getStoredSecret());

        click(me, R.id.ly_entrypw);
        NotePasswordFragment change = fragment(me, NotePasswordFragment.class);
        // Reopened, the form shows the current note password in the new-password field.
        assertEquals("1234", change.newPassword.getText().toString());
        change.password.setText("wrongpass");
        change.newPassword.setText("5678");
        change.confirmPassword.setText("5678");
        change.requireView().findViewById(R.id.btn_ok).performClick();
        // A wrong account password keeps the old note password; correcting only that field and
        // pressing OK again saves the new one.
        assertEquals("1234", ConfigCenter.getStoredSecret());
        change.password.setText(AppStart.PASSWORD);
        change.requireView().findViewById(R.id.btn_ok).performClick();
        assertEquals("5678", ConfigCenter.getStoredSecret());
    }

    @Test
    public void themeGatesImageSkinsSetsFontSizeAndColourSkin() {
        AppStart.signedIn();
        MyActivity me = openMe();
        click(me, R.id.ly_theme_font);
        ThemeActivity theme = (ThemeActivity) AppStart.next();
        SkinUtil.SkinType before = SkinUtil.getSkin();

        // On a free account, choosing an image skin opens the buy dialog with the theme message
        // and leaves the skin unchanged.
        click(theme, R.id.img_full_light1);
        BuyFragment buy = fragment(theme, BuyFragment.class);
        assertEquals(text(R.string.buyThemeMsg), buy.message);
        assertEquals(before, SkinUtil.getSkin());
        buy.dismiss();

        SeekBar bar = theme.findViewById(R.id.seekBar_font);
        bar.setProgress(3);
        // The listener is called directly with fromUser true; step 3 is expected to give a font
        // scale of 1.2.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        assertEquals(1.2F, new ConfigCenter().getFontScale(), 0);

        // Choosing a colour skin applies it and closes the theme screen.
        click(theme, R.id.ly_color_green);
        assertEquals(SkinUtil.SkinType.ColorGreen, SkinUtil.getSkin());
        assertTrue(theme.isFinishing());
    }

    @Test
    public void aboutPageShowsTheVersionAndOpensTheTerms() {
        AppStart.signedIn();
        MyActivity me = openMe();
        click(me, R.id.ly_about);
        AboutActivity about = (AboutActivity) AppStart.next();
        String ver = ((TextView) about.findViewById(R.id.txtVer)).getText().toString();
        // The version text must contain " v" followed by a digit.
        assertTrue(ver, ver.matches(".* v\\d.*"));
        click(about, R.id.ly_private);
        Intent web = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(new ConfigCenter().getPrivacyTermsUrl(), web.getDataString());
    }

    @Test
    public void shareTheAppAndTheInviteLink() throws IOException {
        AppStart.signedIn();
        String code = get(server.getRoot() + "NoteServer/GetInviteInfo.ashx?t=code&em=" + AppStart.EMAIL);
        MyActivity me = openMe();
        click(me, R.id.ly_shareApp);
        ShareMeActivity share = (ShareMeActivity) AppStart.next();
        // Waits for the invite URL, which must end with "?i=" and the code the server returns for
        // this account.
        AppStart.await(() -> share.inviteUrl.endsWith("?i=" + code));
        assertTrue(share.findViewById(R.id.txt_invUrl).isShown());

        // Copy puts the invite URL on the clipboard, and the check reads it back from there.
        click(share, R.id.txt_copy);
        ClipboardManager clipboard = (ClipboardManager) AppStart.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(share.inviteUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(share, R.id.img_wxq);
        assertEquals(text(R.string.shareFail), ShadowToast.getTextOfLatestToast());

        click(share, R.id.img_more);
        // "More" starts a chooser that wraps an ACTION_SEND whose text ends with the invite URL.
        Intent chooser = shadowOf(AppStart.app()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(share.inviteUrl));
    }

    @Test
    public void buyMembershipLoadsPricesAndTheOrderIsAnsweredUnpaid() {
        AppStart.signedIn();
        MyActivity me = openMe();
        click(me, R.id.txtBuy);
        BuyFragment buy = fragment(me, BuyFragment.class);
        // The buy dialog stores the prices under "Price" once the server answers; idling
        // afterwards lets the buttons show them, with the 12 option formatted with 59.
        AppStart.await(() -> ConfigCenter.prefs.contains("Price"));
        AppStart.idle();
        assertEquals(String.format(text(R.string.price12), 59), buy.buy12Button.getText().toString());

        buy.buy12Button.performClick();
        // The order is answered without payment: OrderHelper logs "payment is not available", then
        // the wxpay_err toast is shown and the account stays free.
        AppStart.await(() -> ShadowLog.getLogsForTag("OrderHelper").stream()
                .anyMatch(l -> l.msg.contains("payment is not available")));
        AppStart.idle();
        assertEquals(text(R.string.wxpay_err), ShadowToast.getTextOfLatestToast());
        assertEquals(ConfigCenter.UserType.UserTypeFree, ConfigCenter.getUserType());
    }

    @Test
    public void weChatPayEntryShowsThePayResult() throws Exception {
        AppStart.signedIn();
        Intent intent = new Intent().setClassName(AppStart.app(),
                AppStart.app().getPackageName() + ".wxapi.WXPayEntryActivity");
        // The pay entry activity must be exported so other apps can start it.
        assertTrue(AppStart.app().getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        TextView note = entry.findViewById(R.id.txt_note);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        // With no callback set, ERR_COMM shows the pay error text.
        entry.onResp(resp);
        assertEquals(text(R.string.wxpay_err), note.getText().toString());

        // With a callback set, ERR_OK shows the member success text and clears the callback; a
        // cancel afterwards just finishes the screen.
        WxPayHelper.setCallback(new WxPayHelper.PayCallback());
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(resp);
        assertEquals(text(R.string.wxpay_vip_success), note.getText().toString());
        assertNull(WxPayHelper.getCallback());

        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    // ---- rules ----

    @Test
    public void aPaidAccountGetsItsEndDateAndTheImageSkins() {
        // Before signing in online, the server marks the account as paid until the date 365 days
        // from today.
        Billing.markPaid(server, AppStart.EMAIL, date(365), 1);
        LoginActivity login = openLoginFromIntro();
        signIn(login, AppStart.EMAIL, AppStart.PASSWORD);
        AppStart.await(login::isFinishing);
        // This login gives user type A1; the me page then offers renewal and shows the end date,
        // and image skins apply without the buy dialog.
        assertEquals(ConfigCenter.UserType.UserTypeA1, ConfigCenter.getUserType());
        MainActivity main = (MainActivity) AppStart.next();
        click(main, R.id.bottom_menu_my);
        MyActivity me = (MyActivity) AppStart.next();
        assertEquals(text(R.string.reNewAccount), ((TextView) me.findViewById(R.id.txtBuy)).getText().toString());
        assertTrue(((TextView) me.findViewById(R.id.txtEndTime)).getText().toString().endsWith(date(365)));

        click(me, R.id.ly_theme_font);
        ThemeActivity theme = (ThemeActivity) AppStart.next();
        click(theme, R.id.img_full_light1);
        assertNull(fragment(theme, BuyFragment.class));
        assertEquals(SkinUtil.SkinType.FullImageLight1, SkinUtil.getSkin());
    }

    @Test
    public void onlineLoginFallsBackToTheStoredPasswordAfterThreeServerErrors() {
        AppStart.signedIn();
        server.stop();
        // With mustWebVerify set and the server stopped, each of three tries ends with the
        // web_server_error toast; the await compares the toast count with the try number.
        Intent intent = new Intent(AppStart.app(), LoginActivity.class).putExtra("mustWebVerify", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        for (int i = 1; i <= 3; i++) {
            signIn(login, AppStart.EMAIL, AppStart.PASSWORD);
            int shown = i;
            AppStart.await(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(text(R.string.web_server_error), ShadowToast.getTextOfLatestToast());
        }
        // After the third server error the stored password is used: a wrong one is refused, and
        // the right one finishes the screen at once.
        signIn(login, AppStart.EMAIL, "wrongpass");
        assertEquals(text(R.string.error_Email_password), ShadowToast.getTextOfLatestToast());
        signIn(login, AppStart.EMAIL, AppStart.PASSWORD);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerRefusesATakenEmailAndBadInput() {
        RegistActivity reg = openRegister();
        type(reg, R.id.email, "new@test.example");
        type(reg, R.id.reEmail, "other@test.example");
        type(reg, R.id.password1, "12345");
        // One submission reports both errors: a 5-character password and a re-entered email that
        // does not match.
        click(reg, R.id.btn_regist);
        assertEquals(text(R.string.error_invalid_password), reg.passwordEdit.getError().toString());
        assertEquals(text(R.string.reEmailError), reg.reEmailEdit.getError().toString());

        type(reg, R.id.email, AppStart.EMAIL);
        type(reg, R.id.reEmail, AppStart.EMAIL);
        type(reg, R.id.password1, "newpass1");
        click(reg, R.id.btn_regist);
        // The server refuses the taken address with a toast; the screen stays open and nothing is
        // stored.
        AppStart.await(() -> text(R.string.emailRegisted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());
        assertEquals("", ConfigCenter.getUserEmail());
    }

    @Test
    public void inviteInputRefusesAWrongCodeATakenPhoneAndRecoversFromErrors() throws IOException {
        server.addAccount("friend@test.example", "friend1");
        AppStart.signedIn();
        get(server.getRoot() + "Note/Account/InviteVerify2.ashx?em=friend@test.example&pn=13900000000&iv=");
        // The invite endpoint called just before, with the friend's email and 13900000000, makes
        // that number count as taken.
        InviteInputActivity invite = Robolectric.buildActivity(InviteInputActivity.class).setup().get();

        type(invite, R.id.edit_phone, "13900000000");
        click(invite, R.id.btn_getAuth);
        // Asking for a code for the taken number gives phoneHasRegion and leaves authCode empty.
        AppStart.await(() -> text(R.string.phoneHasRegion).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(invite.authCode.isEmpty());

        type(invite, R.id.edit_phone, "13800000000");
        click(invite, R.id.btn_getAuth);
        AppStart.await(() -> invite.authCode.length() >= 4);
        invite.resetAuthButton();
        type(invite, R.id.edit_auth, "0000000");
        // A code that differs from authCode is refused with phoneAuthErr right after the click.
        click(invite, R.id.btn_ok);
        assertEquals(text(R.string.phoneAuthErr), ShadowToast.getTextOfLatestToast());

        type(invite, R.id.edit_auth, invite.authCode);
        type(invite, R.id.edit_invite, "NOSUCH");
        click(invite, R.id.btn_ok);
        // The server refuses an unknown invite code, and the screen stays open.
        AppStart.await(() -> text(R.string.inviteCodeErr).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(invite.isFinishing());

        server.stop();
        // With the server stopped the same submission gives web_server_error, and the OK button is
        // enabled again for another try.
        click(invite, R.id.btn_ok);
        AppStart.await(() -> text(R.string.web_server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("OK again after a server error", invite.okButton.isEnabled());
    }

    @Test
    public void notePasswordRefusesShortAndUnrepeatedPasswords() {
        AppStart.signedIn();
        MyActivity me = openMe();
        click(me, R.id.ly_entrypw);
        NotePasswordFragment set = fragment(me, NotePasswordFragment.class);
        set.password.setText(AppStart.PASSWORD);
        set.newPassword.setText("123");
        set.confirmPassword.setText("123");
        // ok() is called directly: a 3-character note password gives error_invalid_password, and
        // mismatched entries then give repeatPasswordError.
        set.ok();
        assertEquals(text(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        set.newPassword.setText("1234");
        set.confirmPassword.setText("4321");
        set.ok();
        assertEquals(text(R.string.repeatPasswordError), ShadowToast.getTextOfLatestToast());
        // Neither attempt stores a note password.
        assertEquals("", ConfigCenter.getStoredSecret());
    }
}
