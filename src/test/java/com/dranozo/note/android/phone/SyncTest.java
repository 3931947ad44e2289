/*
 * Exercises sync through the app's own screens against a local note server. Each test signs in,
 * launches the main screen and waits out its start-up sync. It then triggers a sync by the menu, a
 * pull gesture, the dialog button, a notified change or an image error, and checks server records,
 * local files and screen texts. Sync statuses are collected into events through a Sync listener,
 * and awaitEnd waits for a given status with both Sync and AnnexSync idle. setUp resets static
 * flags and lists, some reached by reflection, before each test.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.annex.AnnexSync;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;
import com.dranozo.note.android.phone.app.Sync;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.main.SyncFragment;
import com.dranozo.note.android.phone.webedit.MyWebView;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import app.net.AnnexCrypto;
import app.net.HttpHelper;
import app.note.data.NoteDatabase;
import app.sync.AnnexDao;
import app.sync.AppInfo;
import app.sync.SyncCounters;
import noteserver.NoteServer;

/** Sync from the app: manual (menu, pull, dialog), automatic after changes, attachments. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Started fresh by setUp for each test and stopped by tearDown.
     */
    private NoteServer server;
    /** Sync events seen since the test started. */
    private final List<Sync.SyncStatus> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static listeners, flags and the cached root tag persist between tests in this class, so
        // each is cleared before the test. Private statics of Sync and AnnexSync are reached
        // through reflection.
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        TagSys.rootTag = null;
        ((List<?>) field(Sync.class, "listeners").get(null)).clear();
        field(Sync.class, "busy").set(null, false);
        field(Sync.class, "timerScheduled").set(null, false);
        field(AnnexSync.class, "mIsBusy").set(null, false);
        SyncCounters.setSyncing(false);
        // No main activity is held over from an earlier test's launch.
        NoteApp.mainActivity = null;
        server = AppStart.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------- helpers ----------

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, not inherited ones.
        // setAccessible lets private statics be read and written.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Signed in, the daily prompts already shown today, sync events recorded. */
    private void signIn(String email) {
        AppStart.signedIn();
        ConfigCenter config = new ConfigCenter();
        config.setUserEmail(email);
        config.setEverydayCheckDate(Calendar.getInstance());
        // Only the status is recorded and the listener never clears events, so callers clear it
        // before waiting for a status an earlier sync already reported.
        Sync.addListener((status, silent, msg) -> events.add(status));
    }

    /** notify: the change is announced (as the editor does), which schedules an automatic sync. */
    private static Note addNote(String title, String body, boolean notify) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody(body);
        // hasBody follows the body text: an empty body gives false.
        note.setHasBody(!body.isEmpty());
        note.setParentId("0");
        new NoteSys().addNote(note, notify);
        return note;
    }

    /** A note with an image the editor saved into the attachment folder (its record as a save adds it). */
    private static Note addNoteWithImage(String name, byte[] image, boolean notify) throws Exception {
        File file = new File(AnnexUtil.getAnnexDirPath(AppStart.app()) + name);
        Files.write(file.toPath(), image);
        // The body refers to the image by a relative "../name" src, the same form the editor's
        // onImageError receives later.
        Note note = addNote("photo", "<p><img src=\"../" + name + "\"></p>", notify);
        // The note is read back from NoteSys before its attachment record is written, so the
        // record is built from the stored note.
        new AnnexUtil().updateAnnexDB(AppStart.app(), NoteSys.getNote(note.getNoteId()), false);
        return note;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // A fixed seed of 7 gives the same bytes on every run, so the sizes and byte positions in
        // the assertions are reproducible.
        new Random(7).nextBytes(data);
        return data;
    }

    private void awaitEnd(Sync.SyncStatus end) {
        // Polls until the status has been seen and neither the note sync nor the attachment sync
        // reports busy.
        AppStart.await(() -> events.contains(end) && !Sync.isBusy() && !AnnexSync.IsBusy());
    }

    /** The main screen once its start-up sync has ended (a first sync replaces the local data). */
    private MainActivity launchAndAwaitStartSync() {
        // launched is taken just before the launch. The wait below lasts until 3300 ms have
        // passed, which is the 3 s start delay plus a 300 ms margin.
        long launched = System.currentTimeMillis();
        MainActivity main = (MainActivity) AppStart.launch();
        // It starts 3 s after the launch.
        AppStart.await(() -> System.currentTimeMillis() - launched > 3300);
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);
        // Cleared so that later waits do not match the start-up sync's own events.
        events.clear();
        return main;
    }

    private static View toolMenuItem(MainActivity main, int id) {
        // The overflow button opens a PopupWindow. The shadow application returns the most recent
        // one, whose content view holds the menu items.
        main.findViewById(R.id.imgToolMore).performClick();
        PopupWindow menu = shadowOf(AppStart.app()).getLatestPopupWindow();
        return menu.getContentView().findViewById(id);
    }

    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves from y=100 to 1650 in 50-pixel steps, giving 32 ACTION_MOVE events. That is a drag
        // of 1600 pixels from the down point at y=50, all at x=100.
        for (int y = 100; y <= 1650; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1650, 0));
        AppStart.idle();
        // Robolectric draws no frames: the spinner's animation is ended as its last frame would.
        try {
            // mCircleView must be declared on the view's own class. Failing to find or call it
            // becomes an AssertionError, so the test stops instead of going on.
            Object spinner = field(view.getClass(), "mCircleView").get(view);
            java.lang.reflect.Method end = spinner.getClass().getMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idles again so that work posted when the animation ends runs before returning.
        AppStart.idle();
    }

    private static String syncFlag(String fileName) {
        // Reads the SyncFlag of the named attachment's record. Tests expect "1" after an upload.
        return NoteDatabase.getInstance().queryFirstString(
                "select SyncFlag from NoteAnnexFile where FileName='" + fileName + "'");
    }

    /** Another device of the account: no notes, no attachment files, never synced. */
    private static void becomeAnotherDevice() {
        // Clears the local store, the cached root tag and every file directly in the attachment
        // folder, leaving subfolders. It then resets the note and attachment sync times so the
        // device counts as never synced.
        new AppInfo().clearStore();
        TagSys.rootTag = null;
        for (File f : new File(AnnexUtil.getAnnexDirPath(AppStart.app())).listFiles()) {
            if (f.isFile()) f.delete();
        }
        ConfigCenter.setLastSyncTime(null);
        ConfigCenter.setServerSyncTime("");
        new ConfigCenter().setAnnexLastSyncTime(null);
        // As the program's start reads them.
        new ConfigCenter().startServerSync(AppStart.app());
    }

    // ---------- jobs ----------

    @Test
    public void syncFromTheMainMenuAndByPullingTheListDown() {
        signIn(AppStart.EMAIL);
        MainActivity main = launchAndAwaitStartSync();
        assertNotNull("the start-up sync cached its token", ConfigCenter.getValidSyncToken());

        // With notify=false no automatic sync is scheduled, so only the menu item below sends this
        // note.
        Note first = addNote("Plan", "<p>milk</p>", false);
        toolMenuItem(main, R.id.lySync).performClick();
        AppStart.await(() -> server.records(AppStart.EMAIL, "Note").containsKey(first.getNoteId()));
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);

        Note second = addNote("Trip", "<p>Rome</p>", false);
        // The second note goes up through the pull-to-refresh gesture on the list's refresh
        // layout.
        pullDown(main.findViewById(R.id.main_refresh));
        AppStart.await(() -> server.records(AppStart.EMAIL, "Note").containsKey(second.getNoteId()));
    }

    @Test
    public void syncDialogShowsProgressAndLog() {
        signIn(AppStart.EMAIL);
        MainActivity main = launchAndAwaitStartSync();
        addNote("Plan", "<p>milk</p>", false);
        // The sync-window item shows SyncFragment under the tag "syncWin". Idling lets the
        // fragment transaction run so that requireView works.
        toolMenuItem(main, R.id.lySyncWin).performClick();
        AppStart.idle();
        View dialog = ((SyncFragment) main.getSupportFragmentManager().findFragmentByTag("syncWin")).requireView();

        dialog.findViewById(R.id.button_sync).performClick();
        // Checked right after the click, while the sync is still running.
        assertFalse("no second sync while one runs", dialog.findViewById(R.id.button_sync).isEnabled());
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);

        ProgressBar data = dialog.findViewById(R.id.probar_data);
        // After success the data bar is full: its progress equals a positive max.
        assertTrue(data.getMax() > 0);
        assertEquals(data.getMax(), data.getProgress());
        assertEquals(main.getString(R.string.syncSuccess),
                ((TextView) dialog.findViewById(R.id.text_data_msg)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.text_msg)).getText().toString()
                .startsWith(main.getString(R.string.syncSuccess)));
        assertEquals(main.getString(R.string.finish),
                ((TextView) dialog.findViewById(R.id.text_upload_msg)).getText().toString());
        assertTrue(dialog.findViewById(R.id.button_sync).isEnabled());
    }

    @Test
    public void aChangeIsSyncedAutomatically() {
        signIn(AppStart.EMAIL);
        launchAndAwaitStartSync();

        // With notify=true nothing else triggers a sync, so the note must reach the server through
        // the automatic sync alone.
        Note note = addNote("Auto", "<p>x</p>", true);
        AppStart.await(() -> server.records(AppStart.EMAIL, "Note").containsKey(note.getNoteId()));
    }

    @Test
    public void attachmentsUploadInChunksAndAreKeptOnTheServer() throws Exception {
        signIn(AppStart.EMAIL);
        // 2 × 2,097,152 + 5,000 = 4,199,304 bytes, large enough that the upload is split into
        // chunks.
        byte[] image = bytes(2 * 2097152 + 5000);
        MainActivity main = launchAndAwaitStartSync();
        addNoteWithImage("big.png", image, false);

        toolMenuItem(main, R.id.lySync).performClick();
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);

        assertEquals("1", syncFlag("big.png"));
        // token() signs in directly over HTTP so the server can be queried as the account.
        String token = token();
        String list = HttpHelper.httpGet(ConfigCenter.getNoteDownloadFilesUrl(),
                java.util.Map.of("token", token, "beginTime", "2000-01-01T00:00:00"));
        // The listing must contain the file name between commas, where it sits as the third field
        // of a row.
        assertTrue(list, list.contains(",big.png,"));
        HttpURLConnection file = (HttpURLConnection) new URL(ConfigCenter.getNoteFileUrl()
                + "?token=" + token + "&fname=big.png").openConnection();
        // The server keeps the file as sent: the "$nsec1$" head, then the image.
        assertEquals("0-" + (image.length + 6) + "/" + (image.length + 7), file.getHeaderField("Content-Range"));
        file.disconnect();
    }

    @Test
    public void attachmentsOfANoteReachAnotherDeviceOfTheAccount() throws Exception {
        signIn(AppStart.EMAIL);
        // 2,097,152 + 3,000 = 2,100,152 bytes, just over 2 MiB.
        byte[] image = bytes(2097152 + 3000);
        MainActivity main = launchAndAwaitStartSync();
        Note note = addNoteWithImage("shot.png", image, false);
        toolMenuItem(main, R.id.lySync).performClick();
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);

        // The same app now acts as a fresh device of the account. events is cleared so the earlier
        // run's success does not end the next wait.
        becomeAnotherDevice();
        events.clear();
        toolMenuItem(main, R.id.lySync).performClick();
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);

        assertEquals("photo", NoteSys.getNote(note.getNoteId()).getTitle());
        File file = new File(AnnexUtil.getAnnexDirPath(main) + "shot.png");
        // The file is polled until it reaches its full length before its bytes are compared.
        AppStart.await(() -> file.length() == image.length);
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aBrokenImageIsDownloadedAgainFromTheEditor() throws Exception {
        signIn(AppStart.EMAIL);
        byte[] image = bytes(40000);
        MainActivity main = launchAndAwaitStartSync();
        // With notify=true the automatic sync uploads the image, so only the wait is needed.
        addNoteWithImage("pic.png", image, true);
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);
        File file = new File(AnnexUtil.getAnnexDirPath(main) + "pic.png");
        // Deleting the local copy leaves the server as the only source of the image.
        assertTrue(file.delete());

        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Measuring and laying out at 1080×1920 makes the RecyclerView bind its rows, so a view
        // holder exists for position 0. A RecyclerView that has never been laid out has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the row opens the note, and next() gives the activity that click started, whose
        // WebView is looked up.
        MyWebView web = AppStart.next().findViewById(R.id.webView);
        // The page bridge registered on the WebView under the name "javaHandler", read back
        // through its shadow.
        MyWebView.JsHandler page = (MyWebView.JsHandler) shadowOf(web).getJavascriptInterface("javaHandler");

        // Reporting the broken image makes the app fetch pic.png again. The file length is polled
        // until all 40,000 bytes are back.
        onBridgeThread(() -> page.onImageError("../pic.png"));
        AppStart.await(() -> file.length() == image.length);
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));

        // An image kept encrypted on the device is decrypted in place instead.
        File kept = new File(AnnexUtil.getAnnexDirPath(main) + "kept.png");
        Files.write(kept.toPath(), image);
        AnnexCrypto.encryptFile(kept.getPath(), AnnexUtil.getAnnexDirPath(main));
        // No wait follows: the decrypted bytes are already in place once the bridge call and the
        // idle return.
        onBridgeThread(() -> page.onImageError("../kept.png"));
        assertArrayEquals(image, Files.readAllBytes(kept.toPath()));
    }

    /** The page calls the bridge on the JavaScript bridge's own thread, which has no Looper. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // A one-slot array lets the lambda hand any throwable back to this thread, where
        // assertNull fails the test if it holds one.
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        bridge.start();
        // join waits for the call to finish before the main Looper is idled for any work the call
        // posted.
        bridge.join();
        assertNull(failure[0]);
        AppStart.idle();
    }

    // ---------- rules and error paths ----------

    @Test
    public void aTryUserIsNotSyncedAutomatically() throws Exception {
        // An account email of "try-user" is the case under test. After a notified change the
        // automatic sync flag must stay false.
        signIn("try-user");
        AppStart.launch();
        addNote("Local", "<p>x</p>", true);
        assertFalse("no automatic sync scheduled", (boolean) field(Sync.class, "timerScheduled").get(null));
    }

    @Test
    public void aCachedTokenIsUsedAndRenewedWhenTheServerRefusesIt() {
        signIn(AppStart.EMAIL);
        launchAndAwaitStartSync();
        // A token the server never issued replaces the cached one. The notified change must still
        // reach the server, and the cache must hold a different token afterwards.
        ConfigCenter.saveSyncToken("forgotten");

        Note note = addNote("Auto", "<p>x</p>", true);
        AppStart.await(() -> server.records(AppStart.EMAIL, "Note").containsKey(note.getNoteId()));
        assertNotEquals("forgotten", ConfigCenter.getValidSyncToken());
    }

    @Test
    public void failedSyncsAreReported() {
        signIn(AppStart.EMAIL);
        MainActivity main = launchAndAwaitStartSync();
        toolMenuItem(main, R.id.lySyncWin).performClick();
        AppStart.idle();
        View dialog = ((SyncFragment) main.getSupportFragmentManager().findFragmentByTag("syncWin")).requireView();

        // A refused account: the log says so and a dialog offers the login screen.
        new ConfigCenter().saveUserPassword("changed-elsewhere");
        // The password stored just before is not the server's, so this click's sync fails
        // verification.
        dialog.findViewById(R.id.button_sync).performClick();
        awaitEnd(Sync.SyncStatus.fail);
        android.app.AlertDialog refused = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog
                .getLatestAlertDialog();
        assertEquals(main.getString(R.string.UserVerifyError),
                shadowOf(refused).getMessage().toString());
        // The positive button of the refusal dialog must start LoginActivity, read from the shadow
        // application's next started intent.
        refused.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(AppStart.app()).getNextStartedActivity().getComponent().getClassName());

        // No server: the log shows the failure and the button is free again.
        new ConfigCenter().saveUserPassword(AppStart.PASSWORD);
        // The right password is restored first, so the only failure left is the stopped server.
        server.stop();
        // Cleared so the earlier fail event does not end the next wait at once.
        events.clear();
        dialog.findViewById(R.id.button_sync).performClick();
        awaitEnd(Sync.SyncStatus.fail);
        assertTrue(((TextView) dialog.findViewById(R.id.text_msg)).getText().toString().startsWith(
                main.getString(R.string.syncFail) + ":" + main.getString(R.string.web_server_error)));
        assertTrue(dialog.findViewById(R.id.button_sync).isEnabled());
    }

    @Test
    public void attachmentTransfersResumeAfterABreak() throws Exception {
        signIn(AppStart.EMAIL);
        MainActivity main = launchAndAwaitStartSync();
        // 2,097,152 + 300,000 = 2,397,152 image bytes. With the 7-byte head the server file totals
        // 2,397,159 bytes.
        byte[] image = bytes(2097152 + 300000);
        Note note = addNoteWithImage("part.png", image, false);
        File file = new File(AnnexUtil.getAnnexDirPath(main) + "part.png");
        String token = token();

        // Upload broken off after its first chunk (2,150,400 file bytes after the "$nsec1$" head):
        // the server holds that part, the record its range. The part sent then is marked.
        int first = 2150400;
        long total = image.length + 7;
        java.io.ByteArrayOutputStream chunk = new java.io.ByteArrayOutputStream();
        chunk.write("$nsec1$".getBytes());
        chunk.write(image, 0, first);
        byte[] sent = chunk.toByteArray();
        // One bit of byte 100 is flipped in what is sent, so stored[100] shows whether that part
        // was kept or sent again from the local file.
        sent[100] ^= 1;
        chunk.reset();
        chunk.write(sent);
        // The note's first attachment record supplies the ids and times the upload request
        // carries.
        app.note.model.AnnexEntity record = AnnexDao.loadNotes(note.getNoteId()).get(0);
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("token", token);
        params.put("fileId", record.getFileId());
        params.put("noteId", note.getNoteId());
        params.put("fileName", "part.png");
        params.put("createTime", app.net.DateUtils.formatIsoDateTime(record.getCreateTime()));
        params.put("modifyTimeUtc", app.net.DateUtils.formatIsoDateTime(record.getModifyTime()));
        // Here the range reads "0-2150407/2397159". The chunk holds the 7-byte head plus 2,150,400
        // image bytes.
        params.put("ragne", "0-" + (first + 7) + "/" + total);
        assertEquals("1", new HttpHelper().uploadStream(ConfigCenter.getUploadNoteFileUrl(), params, chunk));
        // The local record is given the range "0-2150400/2397159" and left unsynced.
        new AnnexDao().updateSyncState(record.getFileId(), "0-" + first + "/" + total, false);

        toolMenuItem(main, R.id.lySync).performClick();
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);
        assertEquals("1", syncFlag("part.png"));
        byte[] stored = serverFile(token, "part.png");
        // The resumed upload brings the file to its full 2,397,159 bytes, while the flipped byte
        // 100 survives.
        assertEquals(total, stored.length);
        assertEquals("the part sent before the break is kept", sent[100], stored[100]);

        // Download broken off on another device: the list saved, part of the file in the temp folder.
        becomeAnotherDevice();
        // Fetches the attachment listing that a download would have saved before the break.
        String row = HttpHelper.httpGet(ConfigCenter.getNoteDownloadFilesUrl(),
                java.util.Map.of("token", token, "beginTime", "2000-01-01T00:00:00"));
        // The response is read as a single row whose fields are file id, note id, file name,
        // modify time and create time, in that order.
        String[] fields = row.split(",");
        app.note.model.AnnexEntity pending = new app.note.model.AnnexEntity();
        pending.setFileId(fields[0]);
        pending.setNoteId(fields[1]);
        pending.setFileName(fields[2]);
        pending.setModifyTime(app.net.DateUtils.parseCalendar(fields[3]));
        pending.setCreateTime(app.net.DateUtils.parseCalendar(fields[4]));
        new AnnexDao().saveNotes(java.util.Collections.singletonList(pending));
        // Partial downloads are kept under DownloadTemp inside the attachment folder.
        File temp = new File(AnnexUtil.getAnnexDirPath(main) + "DownloadTemp/part.png");
        temp.getParentFile().mkdirs();
        // got is the first 1,000,000 bytes of the server file, head included, with one bit of byte
        // 500,000 flipped.
        byte[] got = java.util.Arrays.copyOf(stored, 1000000);
        got[500000] ^= 1;
        Files.write(temp.toPath(), got);

        events.clear();
        toolMenuItem(main, R.id.lySync).performClick();
        awaitEnd(Sync.SyncStatus.annexSyncSucceed);
        AppStart.await(() -> file.length() == image.length);
        byte[] local = Files.readAllBytes(file.toPath());
        // The local file has no 7-byte head, so server byte 500,000 lands at local index 499,993.
        // The flipped value there shows the download resumed, and everything from server byte
        // 1,000,000 on must match exactly.
        assertEquals("the part fetched before the break is kept", got[500000], local[500000 - 7]);
        assertArrayEquals(java.util.Arrays.copyOfRange(stored, 1000000, stored.length),
                java.util.Arrays.copyOfRange(local, 1000000 - 7, local.length));
        assertEquals("nothing downloaded is uploaded again", 0, AnnexSync.getUploadFileCount());
    }

    /**
     * Posts the account's email and password to the verify URL and takes the fourth "&"-separated
     * field of the reply as the token.
     */
    private String token() throws Exception {
        return HttpHelper.httpPost(ConfigCenter.getNoteSyncVerifyUrl(),
                java.util.Map.of("em", AppStart.EMAIL, "pw", AppStart.PASSWORD)).split("&")[3];
    }

    /**
     * Downloads the file as the server stores it, with its 7-byte head, so lengths and indexes
     * taken from it count that head.
     */
    private static byte[] serverFile(String token, String name) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ConfigCenter.getNoteFileUrl()
                + "?token=" + token + "&fname=" + name).openConnection();
        try (java.io.InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        } finally {
            conn.disconnect();
        }
    }
}
