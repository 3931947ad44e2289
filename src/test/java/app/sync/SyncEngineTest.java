/*
 * Runs sync end to end under Robolectric against a NoteServer started for each test with one
 * account. Each test logs in over HTTP to get a token, changes local data through NoteSys, TagSys
 * and AppInfo, and runs SyncCounters.startSync with a Recorder. It then waits until the Recorder
 * has a final result. The assertions read the server's stored records or the local database. setUp
 * resets the settings, the syncing flag and the tag cache, because these are process-wide and
 * would otherwise carry over between tests.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.HttpHelper;
import app.net.ResultHandler;
import app.note.data.NoteDatabase;
import noteserver.NoteServer;

/**
 * The sync engine driven as the program's Sync class drives it (token from NoteSyncVerify10,
 * then SyncCounters.startSync with a SyncHandler), against the stand-in server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
    /**
     * Account that setUp creates on the server with the password "pw", which login() sends.
     */
    private static final String EMAIL = "user@test.example";
    private NoteServer server;
    private Context context;

    /** Records the engine's messages; done once a finished result or a failure arrives. */
    static class Recorder extends SyncHandler {
        SyncResult end;
        boolean failed;
        int fetchRounds;

        @Override
        public void onStatusChange(SyncResult result) {
            // Each status message with code 103 counts as one fetch round, which
            // answerSplitOverRoundsIsFetchedToItsEnd checks.
            if (result.code == 103) fetchRounds++;
        }

        @Override
        public void onSuccess(SyncResult result) {
            // Intermediate successes are ignored; only the result marked finished ends the wait in
            // sync().
            if (result.finished) end = result;
        }

        @Override
        public void onFailure(SyncResult result) {
            // A failure also fills end, so sync() stops waiting when the sync fails as well.
            failed = true;
            end = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        new AppInfo().reloadSettings(context);
        // Clears any in-progress flag a previous test left, so each test starts with no sync
        // marked as running.
        SyncCounters.setSyncing(false);
        // Tag lookups are cached statically; clearing the cache keeps tags from earlier tests out
        // of this one.
        TagSys.clearCache();
        server = NoteServer.start(0);
        server.addAccount(EMAIL, "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addedDataReachesServerAndComesBackAfterWipe() throws Exception {
        String token = login();
        Note folder = note("项目", "", "0");
        new NoteSys().addFolder(folder);
        Tag tag = new Tag();
        tag.setName("急", false);
        assertTrue(new TagSys().addTag(tag) >= 0);
        // Title and body carry quotes, carets, commas, CR LF and a quoted line break, which must
        // survive the comma- and CRLF-separated upload format.
        Note note = note("say \"^~\" ok", "a,b\r\n\"\nc\"", folder.getNoteId());
        note.setTagList(Collections.singletonList(tag));
        new NoteSys().addNote(note, false);
        Note secret = note("s", "secret body", "0");
        new NoteSys().addNote(secret, false);
        // The body of the encrypted note is stored encrypted locally, which is why the last
        // assertion decrypts it.
        new NoteSys().setEncrypted(secret, true);
        AppInfo app = new AppInfo();
        app.getSearchKeys();
        // The search keys are a setting expected to reach the server as the "searchkeys"
        // NoteUserConfig record.
        app.setSearchKeys("k1,k2");

        assertEquals(5, sync(token, true).end.code);
        assertTrue(server.records(EMAIL, "Note").keySet().containsAll(
                java.util.Arrays.asList(folder.getNoteId(), note.getNoteId(), secret.getNoteId())));
        assertTrue(server.records(EMAIL, "NoteTag").containsKey(tag.getTagId()));
        // On the server, links between notes and tags are keyed by note id, then "|", then tag id.
        assertTrue(server.records(EMAIL, "NoteLinkTag").containsKey(note.getNoteId() + "|" + tag.getTagId()));
        assertTrue(server.records(EMAIL, "NoteUserConfig").containsKey("searchkeys"));

        // Wiping the store and the tag cache leaves the program as a new install would; the null
        // check confirms the note is gone before a second fresh sync downloads everything again.
        app.clearStore();
        TagSys.clearCache();
        assertNull(NoteSys.getNote(note.getNoteId()));
        assertEquals(5, sync(token, true).end.code);

        Note back = NoteSys.getNote(note.getNoteId());
        assertEquals("say \"^~\" ok", back.getTitle());
        assertEquals("a,b\r\n\"\nc\"", back.getBody());
        assertEquals(folder.getNoteId(), back.getParentId());
        assertEquals(Note.NoteType.Folder, NoteSys.getNote(folder.getNoteId()).getNoteType());
        assertEquals("急", TagSys.findTag(tag.getTagId()).getName());
        assertEquals(tag.getTagId(), new TagSys().listTagsOfNote(note.getNoteId()).get(0).getTagId());
        assertEquals("k1,k2", AppInfo.getSetting("SearchKeys", ""));
        // The restored body is still stored encrypted and must decrypt to the original text.
        assertEquals("secret body", AnnexCrypto.decrypt(NoteSys.getNote(secret.getNoteId()).getBody()));
    }

    @Test
    public void editAndDeletionReachServer() throws Exception {
        String token = login();
        Note kept = note("old", "x", "0");
        Note gone = note("gone", "y", "0");
        new NoteSys().addNote(kept, false);
        new NoteSys().addNote(gone, false);
        assertEquals(5, sync(token, true).end.code);

        Note edited = NoteSys.getNote(kept.getNoteId());
        edited.setTitle("new");
        assertTrue(new NoteSys().editNote(edited, NoteSys.getNote(kept.getNoteId())));
        // A deletion removes a record created before it; times have one-second steps.
        Thread.sleep(1100);
        assertTrue(new NoteSys().deleteNotes(Collections.singletonList(NoteSys.getNote(gone.getNoteId()))));
        // Passing false keeps the sync params, and so the sync times, left by the first run, which
        // makes this an incremental sync.
        assertEquals(0, sync(token, false).end.code);

        Map<String, Map<String, String>> notes = server.records(EMAIL, "Note");
        // The server stores titles encrypted, so the check decrypts before comparing.
        assertEquals("new", AnnexCrypto.decrypt(notes.get(kept.getNoteId()).get("Title")));
        assertFalse(notes.containsKey(gone.getNoteId()));
    }

    @Test
    public void changeFromAnotherClientArrives() throws Exception {
        String token = login();
        Note note = note("mine", "x", "0");
        new NoteSys().addNote(note, false);
        Tag tag = new Tag();
        tag.setName("t", false);
        new TagSys().addTag(tag);
        assertEquals(5, sync(token, true).end.code);

        // The other client edits the note's title and deletes the tag, in the upload format.
        Map<String, String> row = server.records(EMAIL, "Note").get(note.getNoteId());
        // LastModify is set one second after now, so the server row is newer than the local copy.
        Calendar later = DateUtils.utcNow();
        later.add(Calendar.SECOND, 1);
        row.put("Title", AnnexCrypto.encrypt("theirs"));
        row.put("LastModify", DateUtils.formatIsoDateTime(later));
        // The upload is CRLF-separated: client kind, client id, time, a "1" and a fresh token,
        // then for each table a "@tt." line, a line of column names and its rows. The NoteDoInfo
        // row records the tag deletion at the later time, and the Note section sends the edited
        // row under "edit:".
        String upload = "android_phone:\r\nclient-2\r\n" + DateUtils.formatMillis(DateUtils.utcNow())
                + "\r\n1\r\n" + login() + "\r\n@tt.NoteDoInfo\r\nDoId,DoUId,DoTable,DoTime,DoInfo\r\n1,"
                + tag.getTagId() + ",NoteTag," + DateUtils.formatIsoDateTime(later) + ",\r\n@tt.Note\r\n"
                + String.join(",", row.keySet()) + "\r\nedit:\r\n" + String.join(",", row.values()) + "\r\n";
        // The reply's line breaks arrive escaped, so the expected prefix is 1, a backslash, r, a
        // backslash and n, written twice.
        assertTrue(post(upload).startsWith("1\\r\\n1\\r\\n"));

        assertEquals(1, sync(token, false).end.code);
        // The incremental sync brings in the other client's title edit and applies its tag
        // deletion locally.
        assertEquals("theirs", NoteSys.getNote(note.getNoteId()).getTitle());
        assertNull(TagSys.findTag(tag.getTagId()));
    }

    @Test
    public void refusedAccountEndsRefused() throws Exception {
        // A token the server does not know is enough to make the sync fail, so no login is done
        // here.
        Recorder handler = sync("not-a-token", true);
        assertTrue(handler.failed);
        assertEquals(-5, handler.end.code);
    }

    @Test
    public void answerSplitOverRoundsIsFetchedToItsEnd() throws Exception {
        String token = login();
        new AppInfo().clearSettings();
        // A first fresh sync uploads whatever remains locally after the settings are cleared. The
        // store is then wiped, and the server answers in pages of 5 records, so the second fresh
        // sync must keep fetching until the answer ends.
        assertEquals(5, sync(token, true).end.code);
        new AppInfo().clearStore();

        server.setPageSize(5);
        Recorder handler = sync(token, true);
        assertEquals(5, handler.end.code);
        // 16 notes and 4 tags in pages of 5: the upload round and three fetch rounds.
        assertEquals(3, handler.fetchRounds);
        // Counting rows straight from the local database confirms that every page was stored.
        assertEquals("16", NoteDatabase.getInstance().queryFirstString("select count(*) from Note"));
        assertEquals("4", NoteDatabase.getInstance().queryFirstString("select count(*) from NoteTag"));
    }

    private static Note note(String title, String body, String parentId) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody(body);
        note.setParentId(parentId);
        return note;
    }

    /** Logs in as Sync.authenticate does. */
    private String login() {
        Map<String, Object> params = new HashMap<>();
        params.put("em", EMAIL);
        params.put("pw", "pw");
        // A one-element array lets the anonymous handler pass the answer back to this method.
        final String[] answer = new String[1];
        // substring(1) drops the first character of the path before it is appended to the server
        // root.
        HttpHelper.HttpPostAsyncByTask(server.getRoot() + NoteServer.VERIFY_PATH.substring(1), params, new ResultHandler(context) {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onError(String message) {
                answer[0] = "error " + message;
            }
        });
        await(() -> answer[0] != null);
        // The answer is '&'-separated and the token is its fourth field; an error answer has no
        // '&', so indexing [3] throws and the test fails.
        return answer[0].split("&")[3];
    }

    /** fresh: the program has just started with no sync times (a new install or a wiped one). */
    private Recorder sync(String token, boolean fresh) {
        SyncCounters counters = SyncCounters.getInstance();
        // A fresh sync resets the sync params with null for the first two, device id "device-1"
        // and the server's sync URL; otherwise the params left by the previous sync are reused.
        if (fresh) {
            counters.setSyncParams(null, null, "device-1", server.getRoot() + NoteServer.SYNC_PATH.substring(1));
        }
        final Recorder handler = new Recorder();
        // startSync must accept the request; the results arrive later and are collected while
        // await() runs the looper.
        assertTrue(counters.startSync(context, token, handler));
        await(() -> handler.end != null);
        return handler;
    }

    /**
     * Sends the body as a raw POST to the sync path, as another client would, and returns the
     * reply as UTF-8 text.
     */
    private String post(String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getRoot() + NoteServer.SYNC_PATH.substring(1))
                .openConnection();
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Polls until done, with a 20-second limit; each turn runs the tasks posted to the main looper
     * and then sleeps 5 ms so background HTTP threads can make progress.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
