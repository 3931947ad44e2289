/*
 * Robolectric tests for the free-user limits and for a paid account. Each test starts a local
 * NoteServer, signs in through AppStart, and seeds state: stored notes, today's attachment or scan
 * date in ConfigCenter, or a paid mark on the server. It then taps through the main screen's add
 * menu or the login screen. The check is whether a BuyFragment shows a given message or a
 * NoteActivity is started instead.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.UserLimitDialogs;
import com.dranozo.note.android.phone.main.AddMenuFragment;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.ui.BuyFragment;
import noteserver.Billing;
import noteserver.NoteServer;

/** Free-user limits: they stay in force; a paid account (test code only) is free of them. */
@RunWith(RobolectricTestRunner.class)
public class LimitsTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown, so tests never share a server.
     */
    private NoteServer server;

    @Before
    public void setUp() throws IOException {
        // These statics outlive a single test in the same JVM, so an end date or main activity
        // left by one test would otherwise change the next test's limits.
        ConfigCenter.userEndDate = null;
        NoteApp.mainActivity = null;
        server = AppStart.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(int id, Object... args) {
        return AppStart.app().getString(id, args);
    }

    /**
     * Returns the first attached BuyFragment, or null; the tests read null as "no buy screen was
     * shown".
     */
    private static BuyFragment buyScreen(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof BuyFragment) return (BuyFragment) f;
        }
        return null;
    }

    /**
     * Stores notes titled n0 up to n(count-1), all under parent "0", straight through NoteSys
     * rather than the UI.
     */
    private static void addNotes(int count) {
        for (int i = 0; i < count; i++) {
            Note note = new Note();
            note.setTitle("n" + i);
            note.setParentId("0");
            new NoteSys().addNote(note, false);
        }
    }

    /**
     * Locale.ROOT keeps the digits ASCII whatever the default locale; for example, date(2) is the
     * day after tomorrow as yyyy-MM-dd, matching the form passed to the server.
     */
    private static String date(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    /** Taps "+" on the main screen and an entry of the add menu. */
    private static void addMenu(MainActivity main, int item) {
        main.findViewById(R.id.bottom_menu_add).performClick();
        // Idling lets the menu fragment's transaction commit; without it findFragmentByTag would
        // return null.
        AppStart.idle();
        AddMenuFragment menu = (AddMenuFragment) main.getSupportFragmentManager().findFragmentByTag("KeyAddMenuFragment");
        menu.requireView().findViewById(item).performClick();
        AppStart.idle();
    }

    /** Logs in online through the login screen (the server's end date and buy type come with it). */
    private static MainActivity logIn() {
        Intent intent = new Intent(AppStart.app(), LoginActivity.class).putExtra("mustWebVerify", true);
        // Drops intents queued by earlier starts, so AppStart.next reads the login screen started
        // here.
        shadowOf(AppStart.app()).clearNextStartedActivities();
        AppStart.app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        LoginActivity login = (LoginActivity) AppStart.next();
        ((EditText) login.findViewById(R.id.email)).setText(AppStart.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(AppStart.PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The main screen is only expected once the login screen is finishing.
        AppStart.await(login::isFinishing);
        return (MainActivity) AppStart.next();
    }

    @Test
    public void aFreeUserWith200NotesGetsTheBuyScreenInsteadOfANewNote() {
        AppStart.signedIn();
        addNotes(200);
        MainActivity main = (MainActivity) AppStart.launch();
        addMenu(main, R.id.addMenuNote);
        // The count arrives as the string "200", so it must match the format argument the app
        // passes.
        assertEquals(text(R.string.freeUserCountLimit, "200"), buyScreen(main).message);
        // No started activity means the note editor was not opened.
        assertNull(shadowOf(AppStart.app()).getNextStartedActivity());
    }

    @Test
    public void aFreeUserAddsOneAttachmentADay() {
        AppStart.signedIn();
        MainActivity main = (MainActivity) AppStart.launch();
        // Recording today as the attachment date uses up the free user's one attachment for the
        // day.
        new ConfigCenter().setAddAnnexDate(Calendar.getInstance());
        addMenu(main, R.id.addMenuPhoto);
        assertEquals(text(R.string.freeUserAnnexLimit), buyScreen(main).message);
        assertNull(shadowOf(AppStart.app()).getNextStartedActivity());
    }

    @Test
    public void aFreeUserScansOnceADay() {
        AppStart.signedIn();
        // Granting these up front keeps the scan path from stopping at a permission request.
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new ConfigCenter().setScanDate(Calendar.getInstance());
        MainActivity main = (MainActivity) AppStart.launch();
        addMenu(main, R.id.addMenuScan);
        NoteActivity note = (NoteActivity) AppStart.next();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The buy screen appears only after the editor has handled the dialog, so the test waits
        // for it.
        AppStart.await(() -> buyScreen(note) != null);
        assertEquals(text(R.string.freeUserScanLimit), buyScreen(note).message);
        assertNull(shadowOf(AppStart.app()).getNextStartedActivity());
    }

    @Test
    public void theBuyReminderShowsNearTheEndDateUntilTurnedOff() {
        // An end date two days away is near enough that the reminder appears on its own after
        // login.
        Billing.markPaid(server, AppStart.EMAIL, date(2), 1);
        AppStart.signedIn();
        MainActivity main = logIn();
        AppStart.await(() -> buyScreen(main) != null);
        BuyFragment buy = buyScreen(main);
        assertEquals(text(R.string.buyAlarmMsg, date(2)), buy.message);
        // Tapping "don't remind" must dismiss the screen and turn the reminder off.
        buy.requireView().findViewById(R.id.txt_noRemind).performClick();
        AppStart.idle();
        assertNull(buyScreen(main));
        // Calling the reminder directly shows that the off setting holds, not just that the screen
        // was closed once.
        new UserLimitDialogs().showBuyAlarm(main, main.getSupportFragmentManager());
        AppStart.idle();
        assertNull("no reminder after \"don't remind\"", buyScreen(main));
    }

    @Test
    public void aPaidAccountHasNoNoteOrAttachmentLimit() {
        // A year-long paid period; the 200 notes and today's used attachment below would each
        // block a free user.
        Billing.markPaid(server, AppStart.EMAIL, date(365), 1);
        AppStart.signedIn();
        addNotes(200);
        new ConfigCenter().setAddAnnexDate(Calendar.getInstance());
        MainActivity main = logIn();
        // The login response's buy type 1 is expected to map to UserTypeA1.
        assertEquals(ConfigCenter.UserType.UserTypeA1, ConfigCenter.getUserType());
        addMenu(main, R.id.addMenuPhoto);
        assertNull(buyScreen(main));
        assertEquals(NoteActivity.class.getName(),
                shadowOf(AppStart.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
