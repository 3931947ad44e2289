/*
 * Robolectric tests that drive the note editor through the program's own screens. Each test
 * launches the main list through AppStart, taps rows, menus and dialogs, and plays the page's part
 * by calling the editor's JavaScript bridge directly. It then reads the stored note back with SQL
 * on NoteDatabase. The page must report ready before the editor hands it a body with a setHtml
 * script, and the page must echo its HTML through onHtmlChange before a save is accepted. Static
 * listener lists and the tag cache are emptied before each test, and plain threads the test
 * started are joined after it.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.HistoryFragment;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.webedit.WebEditView;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.codec.BodyCodec;
import app.net.AnnexCrypto;
import app.note.data.NoteDatabase;
import ui.NotePasswordDialog;

/** The note editor: add, edit, format, history, encryption, copy/merge, share-in, search open. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Threads alive when the test began, so that teardown waits only for threads this test
     * started.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void reset() {
        // getAllStackTraces returns a new map on each call, so its keys are copied into a set to
        // compare against at teardown.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        BrowseTest.serialLoads(); // a list reload lands before a row is tapped or selected
        // The listener lists and the tag cache are static, so they are emptied here. Without this,
        // listeners or cached tags left by an earlier test would still be in place when this one
        // starts.
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        TagSys.clearCache();
        AppStart.signedIn();
    }

    /**
     * A save indexes the note and keeps its history on plain threads: let them end before this
     * test's database goes away (an error there reaches the program's crash handler, which exits).
     */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        // A thread is joined only if it is new since reset and has the default Thread-N name that
        // Java gives unnamed threads. Each join waits at most 5000 ms, so a thread that never ends
        // delays teardown but cannot hang it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().matches("Thread-\\d+")) thread.join(5000);
        }
    }

    // ---------- helpers ----------

    /** The page side of the editor: the JavaScript interface the page calls. */
    private static WebEditView.EditorBridge page(Activity editor) {
        // Robolectric's WebView shadow returns the object the editor registered under
        // JS_INTERFACE, so the tests call the same methods the page's script would.
        WebEditView web = editor.findViewById(R.id.webView);
        return (WebEditView.EditorBridge) shadowOf(web).getJavascriptInterface(WebEditView.JS_INTERFACE);
    }

    /** The page has loaded: it reports ready, and the editor hands it the body. */
    private static WebEditView.EditorBridge ready(Activity editor) {
        // onReady makes the editor answer with a setHtml script. idle lets that answer run, so
        // that lastScript sees it.
        WebEditView.EditorBridge page = page(editor);
        page.onReady();
        AppStart.idle();
        return page;
    }

    /**
     * Only the most recent evaluated script is kept: any later toolbar click or bridge call
     * replaces it.
     */
    private static String lastScript(Activity editor) {
        return shadowOf((WebEditView) editor.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /**
     * Stores the note straight through NoteSys with no editor, under parent id "0". The tests then
     * find it as a row of the list that launchMain shows.
     */
    private static Note addNote(String title, String body) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody(body);
        // An empty body is stored with hasBody false.
        note.setHasBody(!body.isEmpty());
        note.setParentId("0");
        new NoteSys().addNote(note, true);
        return note;
    }

    /**
     * Returns one column of the first non-deleted note with this exact title. The title is pasted
     * into the SQL, so it must contain no quote. With two matching notes, as after a copy, the
     * first row returned by the query decides.
     */
    private static String column(String column, String title) {
        return NoteDatabase.getInstance().queryFirstString(
                "select " + column + " from Note where IsDel=0 and Title='" + title + "'");
    }

    private static MainActivity launchMain() {
        return (MainActivity) AppStart.launch();
    }

    /**
     * Rows load asynchronously, so this first waits until the adapter holds more than position
     * items.
     */
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppStart.await(() -> list.getAdapter().getItemCount() > position);
        // Without a measure and layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition returns null. A 1080 by 1920 frame lays out the first
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the rows (selecting them) and returns the selection's bottom menu. */
    private static View select(MainActivity main, int... positions) {
        // Each long press toggles that row's selection, so calling select again on the same row
        // clears it.
        for (int position : positions) {
            row(main, position).performLongClick();
            AppStart.idle();
        }
        // The bottom menu is whatever popup window was shown last, which after a selection is the
        // selection's menu.
        return shadowOf(AppStart.app()).getLatestPopupWindow().getContentView();
    }

    /** The selection's "more" menu. */
    private static View more(View bottomMenu) {
        bottomMenu.findViewById(R.id.bottom_menu_more).performClick();
        AppStart.idle();
        return shadowOf(AppStart.app()).getLatestPopupWindow().getContentView();
    }

    /**
     * Taps OK on the newest dialog. This fails if no dialog is shown or if the newest dialog is
     * not an AppCompat AlertDialog.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** Types the note password into the dialog the list opened, and taps OK. */
    private static void notePassword(MainActivity main, String password) {
        // idle first lets the list's dialog fragment attach. The scan keeps the last
        // NotePasswordDialog among the fragments.
        AppStart.idle();
        DialogFragment dialog = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotePasswordDialog) dialog = (DialogFragment) f;
        }
        assertNotNull("note password dialog", dialog);
        ((EditText) dialog.requireView().findViewById(R.id.password)).setText(password);
        dialog.requireView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle();
    }

    /** The page echoes the body it was handed, then the user saves. */
    private static void saveAsShown(Activity editor, WebEditView.EditorBridge page) throws Exception {
        // Expects the last script to be setHtml("...") with a single JSON string argument. The
        // argument is cut out and parsed as a one-element JSON array to undo its escaping. For
        // example, setHtml("<p>a<\/p>") gives <p>a</p>. Any other last script throws here.
        String script = lastScript(editor);
        String html = new org.json.JSONArray("[" + script.substring("setHtml(".length(), script.length() - 1) + "]").getString(0);
        // Sending the unescaped HTML back is the page's echo, which save waits for.
        page.onHtmlChange(html);
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
    }

    private static String id(String title) {
        return column("NoteId", title);
    }

    /**
     * Counts non-deleted notes with this title, so a copied note gives 2 and a note removed by a
     * merge gives 0.
     */
    private static int count(String title) {
        return Integer.parseInt(NoteDatabase.getInstance().queryFirstString(
                "select count(*) from Note where IsDel=0 and Title='" + title + "'"));
    }

    /** Another app's share intent, resolved through the manifest as the system does. */
    private static Activity shareIn(Intent intent) throws Exception {
        // Resolves the intent against the manifest's intent filters. The assertion fails if no
        // activity declares a filter for this action and MIME type.
        ResolveInfo target = AppStart.app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("the manifest takes " + intent.getAction() + " " + intent.getType(), target);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // setup runs the activity through create, start and resume, so the editor has read the
        // shared extras before the test looks at it.
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    /**
     * Writes an 8 by 8 PNG into the cache directory under the given name, overwriting any earlier
     * file of that name, and returns its file: Uri.
     */
    private static Uri picture(String name) throws Exception {
        File file = new File(AppStart.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Add menu, "note": the editor for a new note. */
    private static Activity newNote(MainActivity main) {
        main.findViewById(R.id.bottom_menu_add).performClick();
        AppStart.idle();
        // The add menu is a fragment tagged KeyAddMenuFragment; its note entry starts the editor.
        main.getSupportFragmentManager().findFragmentByTag("KeyAddMenuFragment")
                .requireView().findViewById(R.id.addMenuNote).performClick();
        return AppStart.next();
    }

    /** The editor the program started last, with its controller (to end it as the system does). */
    private static ActivityController<NoteActivity> editorController() {
        // getNextStartedActivity takes the intent off the queue. A fresh NoteActivity is built
        // from it, so the test holds the controller and can run pause, stop and destroy itself.
        Intent intent = shadowOf(AppStart.app()).getNextStartedActivity();
        return Robolectric.buildActivity(NoteActivity.class, intent).setup();
    }

    /**
     * Text of the newest toast shown so far in this test.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------- jobs ----------

    @Test
    public void addNoteFromTheAddMenuTypeTitleAndBodySave() {
        // A new note's editor loads the page from a real file on disk: the URL's path must name an
        // existing file ending in webedit/edit.html.
        Activity editor = newNote(launchMain());
        assertTrue(editor instanceof NoteActivity);
        String url = shadowOf((WebView) editor.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("webedit/edit.html") && new File(Uri.parse(url).getPath()).isFile());

        WebEditView.EditorBridge page = ready(editor);
        ((EditText) editor.findViewById(R.id.editTitle)).setText("Plan");
        page.onHtmlChange("<p>Buy milk</p>");
        AppStart.idle();
        // A valid save also finishes the editor.
        editor.findViewById(R.id.fab_save).performClick();

        assertEquals("<p>Buy milk</p>", column("Body", "Plan"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void addAChildNoteFromTheList() {
        // With one row selected, the bottom menu's add button adds a child. The new note's
        // ParentId must equal the selected note's id.
        Note parent = addNote("Projects", "");
        MainActivity main = launchMain();
        select(main, 0).findViewById(R.id.bottom_menu_add).performClick(); // "add child"
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        ((EditText) editor.findViewById(R.id.editTitle)).setText("Garden");
        page.onHtmlChange("<p>dig</p>");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(parent.getNoteId(), column("ParentId", "Garden"));
    }

    @Test
    public void openANoteFromTheListAndEditIt() {
        // Opening a stored note hands its body to the page as the start of a setHtml call.
        addNote("Trip", "<p>Rome</p>");
        MainActivity main = launchMain();
        row(main, 0).performClick();
        Activity editor = AppStart.next();
        assertTrue(editor instanceof NoteActivity);
        WebEditView.EditorBridge page = ready(editor);
        assertTrue(lastScript(editor), lastScript(editor).startsWith("setHtml(\"<p>Rome"));

        page.onHtmlChange("<p>Rome and Milan</p>");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals("<p>Rome and Milan</p>", column("Body", "Trip"));
    }

    /**
     * Pairs of a toolbar view id and the start of the script it must run. Ids ending in 1 are
     * second buttons for the same command. For the time and page buttons only the opening
     * insertHtml(" is fixed here, so only that much is compared.
     */
    private static final Object[][] TOOLBAR = {
            {R.id.btn_undo, "undo()"}, {R.id.btn_do, "redo()"},
            {R.id.btn_b, "setBold()"}, {R.id.btn_i, "setItalic()"}, {R.id.btn_u, "setUnderline()"},
            {R.id.btn_s, "setStrikeThrough()"}, {R.id.btn_sub, "setSubscript()"}, {R.id.btn_sup, "setSuperscript()"},
            {R.id.btn_left, "setAlignLeft()"}, {R.id.btn_left1, "setAlignLeft()"},
            {R.id.btn_center, "setAlignCenter()"}, {R.id.btn_center1, "setAlignCenter()"},
            {R.id.btn_right, "setAlignRight()"}, {R.id.btn_algin_full, "setAlignFull()"},
            {R.id.btn_addleft, "setIndent()"}, {R.id.btn_addleft1, "setIndent()"},
            {R.id.btn_addright, "setOutdent()"}, {R.id.btn_addright1, "setOutdent()"},
            {R.id.btn_list_dia, "setBullets()"}, {R.id.btn_list_dia1, "setBullets()"},
            {R.id.btn_list_num, "setNumbers()"}, {R.id.btn_list_num1, "setNumbers()"},
            {R.id.btn_hr, "insertHr()"}, {R.id.btn_hr1, "insertHr()"},
            {R.id.btn_br, "insertHtml(\"<br\\/><br\\/>\")"}, {R.id.btn_enter, "insertNewLine()"},
            {R.id.btn_time, "insertHtml(\""}, {R.id.btn_page, "insertHtml(\""}, {R.id.btn_page1, "insertHtml(\""},
            {R.id.btn_blockquote, "setBlockquote()"}, {R.id.btn_format_clear, "clearFormat()"},
            {R.id.tv_fontsize2, "setFontSize(2)"}, {R.id.tv_fontsize3, "setFontSize(3)"},
            {R.id.tv_fontsize4, "setFontSize(4)"}, {R.id.tv_fontsize5, "setFontSize(5)"},
            {R.id.tv_fontsize6, "setFontSize(6)"}, {R.id.tv_fontsize7, "setFontSize(7)"},
            {R.id.btn_fontcolor1, "setTextColor(\"#000000\")"}, {R.id.btn_fontcolor2, "setTextColor(\"#E53935\")"},
            {R.id.btn_fontcolor3, "setTextColor(\"#FB8C00\")"}, {R.id.btn_fontcolor4, "setTextColor(\"#43A047\")"},
            {R.id.btn_fontcolor5, "setTextColor(\"#1E88E5\")"}, {R.id.btn_fontcolor6, "setTextColor(\"#8E24AA\")"},
            {R.id.btn_fontbg0, "setTextBackgroundColor(\"#FFEB3B\")"}, {R.id.btn_fontbg1, "setTextBackgroundColor(\"#A5D6A7\")"},
            {R.id.btn_fontbg2, "setTextBackgroundColor(\"#90CAF9\")"}, {R.id.btn_fontbg3, "setTextBackgroundColor(\"#F48FB1\")"},
            {R.id.btn_fontbg4, "setTextBackgroundColor(\"#E0E0E0\")"}, {R.id.btn_fontbg_clear, "setTextBackgroundColor('transparent')"},
            {R.id.tv_h1, "setHeading(\"h1\")"}, {R.id.tv_h2, "setHeading(\"h2\")"}, {R.id.tv_h3, "setHeading(\"h3\")"},
            {R.id.tv_h4, "setHeading(\"h4\")"}, {R.id.tv_h5, "setHeading(\"h5\")"}, {R.id.tv_nomol, "setHeading(\"p\")"},
    };

    @Test
    public void everyToolbarButtonCallsThePageFunctionOfItsName() throws Exception {
        addNote("Styled", "<p>text</p>");
        MainActivity main = launchMain();
        row(main, 0).performClick();
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        // edit.js is read from the source tree relative to the working directory the tests run in.
        String pageScript = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/assets/webedit/edit.js")), "UTF-8");

        // Each click must produce a script of the form try{ followed by the call. The comparison
        // takes call.length() + 4 characters, 4 being the length of "try{". For undo() that is the
        // first 10 characters, "try{undo()". Math.min keeps a shorter script from throwing in
        // substring.
        for (Object[] button : TOOLBAR) {
            String call = (String) button[1];
            editor.findViewById((Integer) button[0]).performClick();
            assertEquals(call, "try{" + call, lastScript(editor).substring(0, Math.min(lastScript(editor).length(), call.length() + 4)));
            // The function name is the text before the first parenthesis: setFontSize(2) gives
            // setFontSize, which edit.js must declare as "function setFontSize(".
            String function = call.substring(0, call.indexOf('('));
            assertTrue("edit.js defines " + function, pageScript.contains("function " + function + "("));
        }

        // the page reports the selection's state; the toolbar shows it
        page.onDecorationChange("BOLD,ITALIC", "4", "#e53935", "");
        page.onUndoChange(true, false);
        AppStart.idle();
        int accent = androidx.core.content.ContextCompat.getColor(editor, R.color.colorAccent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) editor.findViewById(R.id.btn_b)).getColorFilter());
        assertNotEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) editor.findViewById(R.id.btn_u)).getColorFilter());
        // The label of the reported size 4 is drawn in Color.RED.
        assertEquals(Color.RED, ((TextView) editor.findViewById(R.id.tv_fontsize4)).getCurrentTextColor());
        // Undo is reported enabled and redo disabled, so their tints must differ.
        assertNotEquals(((ImageView) editor.findViewById(R.id.btn_do)).getColorFilter(),
                ((ImageView) editor.findViewById(R.id.btn_undo)).getColorFilter());
    }

    @Test
    public void historyKeepsTheOldVersionViewItAndRestoreIt() throws Exception {
        // Replacing most of the text keeps the old body as one history entry. That entry is
        // written on a background thread, hence the wait.
        Note note = addNote("Diary", "<p>first version of the diary</p>");
        MainActivity main = launchMain();
        row(main, 0).performClick();
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        page.onHtmlChange("<p>second version, rewritten from the start and much longer than before</p>");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        AppStart.await(() -> NoteSys.getContentHistories(note.getNoteId()).size() == 1);

        row(main, 0).performClick();
        editor = AppStart.next();
        page = ready(editor);
        // The tool button opens a popup whose list holds one row for each kept version.
        editor.findViewById(R.id.imgTool).performClick();
        ListView versions = shadowOf(AppStart.app()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
        assertEquals(1, versions.getAdapter().getCount());
        // Tapping a version opens a HistoryFragment tagged historyFrag, which shows the old body
        // through loadDataWithBaseURL.
        versions.performItemClick(null, 0, 0);
        AppStart.idle();

        HistoryFragment history = (HistoryFragment) ((FragmentActivity) editor).getSupportFragmentManager()
                .findFragmentByTag("historyFrag");
        WebView shown = history.requireView().findViewById(R.id.webView);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("first version of the diary"));
        // Restore asks for confirmation. After OK, the editor hands the old body to the page
        // again.
        history.requireView().findViewById(R.id.btn_restore).performClick();
        AppStart.idle();
        confirm();

        assertTrue(lastScript(editor), lastScript(editor).startsWith("setHtml(\"<p>first version"));
        saveAsShown(editor, page);
        assertEquals("<p>first version of the diary</p>", column("Body", "Diary"));
    }

    @Test
    public void encryptAndDecryptNotesFromTheList() {
        // Sets the note password that notePassword later types.
        new ConfigCenter().setEncodedLocalKey("2468");
        addNote("Secret", "<p>pin 42</p>");
        MainActivity main = launchMain();
        View selection = select(main, 0);
        // Encryption runs in the background, so the test waits until IsEncrypt becomes "1" and the
        // stored body no longer holds the plain text.
        more(selection).findViewById(R.id.bottom_menu_encry).performClick();
        AppStart.await(() -> "1".equals(column("IsEncrypt", "Secret")));
        assertFalse(column("Body", "Secret").contains("pin 42"));
        AppStart.await(() -> !selection.isAttachedToWindow()); // the list shows the change

        // Decryption asks for the note password first. Only after it is given does the body come
        // back unchanged.
        more(select(main, 0)).findViewById(R.id.bottom_menu_decry).performClick();
        notePassword(main, "2468");
        AppStart.await(() -> "0".equals(column("IsEncrypt", "Secret")));
        assertEquals("<p>pin 42</p>", column("Body", "Secret"));
    }

    @Test
    public void openAnEncryptedNoteAfterTheNotePassword() {
        new ConfigCenter().setEncodedLocalKey("2468");
        Note note = addNote("Secret", "<p>pin 42</p>");
        // The note is encrypted directly through NoteSys before the list opens.
        new NoteSys().setEncrypted(note, true);
        MainActivity main = launchMain();
        row(main, 0).performClick();
        // Tapping an encrypted row starts nothing until the password is given.
        // peekNextStartedActivity looks without taking the intent off the queue.
        assertNull(shadowOf(AppStart.app()).peekNextStartedActivity());

        notePassword(main, "2468");
        Activity editor = AppStart.next();
        ready(editor);
        assertTrue(lastScript(editor), lastScript(editor).startsWith("setHtml(\"<p>pin 42"));
    }

    @Test
    public void copyANoteFromTheList() throws Exception {
        addNote("Recipe", "<p>flour, eggs</p>");
        MainActivity main = launchMain();
        // A copy opens in the editor, and saving it adds a second note with the same title.
        more(select(main, 0)).findViewById(R.id.bottom_menu_copy_note).performClick();
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        saveAsShown(editor, page);
        assertEquals(2, count("Recipe"));
    }

    @Test
    public void combineSeveralNotesIntoOne() throws Exception {
        addNote("Alpha", "<p>first body</p>");
        addNote("Beta", "<p>second body</p>");
        MainActivity main = launchMain();
        // With two rows selected, copyToOne opens an editor holding both bodies. The original
        // notes stay, so Alpha still counts 1.
        more(select(main, 0, 1)).findViewById(R.id.bottom_menu_copyToOne).performClick();
        confirm(); // the explanation, once
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        assertTrue(lastScript(editor).contains("first body") && lastScript(editor).contains("second body"));
        ((EditText) editor.findViewById(R.id.editTitle)).setText("Both");
        saveAsShown(editor, page);
        assertTrue(column("Body", "Both").contains("second body"));
        assertEquals(1, count("Alpha"));
    }

    @Test
    public void mergeNotesReplacesThemWithOne() throws Exception {
        addNote("Alpha", "<p>first body</p>");
        addNote("Beta", "<p>second body</p>");
        MainActivity main = launchMain();
        // With two rows selected, the same add button that adds a child for one row merges
        // instead. Its explanation dialog needs confirming before the editor starts.
        select(main, 0, 1).findViewById(R.id.bottom_menu_add).performClick();
        AppStart.idle();
        confirm(); // the explanation, once
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        ((EditText) editor.findViewById(R.id.editTitle)).setText("Merged");
        saveAsShown(editor, page);
        assertTrue(column("Body", "Merged").contains("first body"));
        // After the merge both originals are deleted, so neither title counts any more.
        assertEquals(0, count("Alpha"));
        assertEquals(0, count("Beta"));
    }

    @Test
    public void receiveTextSharedFromAnotherApp() throws Exception {
        // A text share uses the subject as the title. The URL in the text is stored as a link,
        // with either quote style accepted, and the newline is stored as <br/>.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Article")
                .putExtra(Intent.EXTRA_TEXT, "read https://example.com/a\nlater");
        Activity editor = shareIn(send);
        WebEditView.EditorBridge page = ready(editor);
        assertEquals("Article", ((EditText) editor.findViewById(R.id.editTitle)).getText().toString());
        saveAsShown(editor, page);
        String body = column("Body", "Article");
        assertTrue(body, body.contains("href=\"https://example.com/a\"") || body.contains("href='https://example.com/a'"));
        assertTrue(body, body.contains("<br/>later"));
    }

    @Test
    public void receiveImagesSharedFromAnotherApp() throws Exception {
        // Each shared picture is copied into the annex directory and named in the body.
        // getFilesName reads those names back from the body.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putExtra(Intent.EXTRA_SUBJECT, "Photos")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(picture("a.png"), picture("b.png"))));
        Activity editor = shareIn(send);
        WebEditView.EditorBridge page = ready(editor);
        saveAsShown(editor, page);
        List<String> files = AnnexUtil.getFilesName(column("Body", "Photos"));
        assertEquals(2, files.size());
        for (String name : files) {
            assertTrue(name, new File(AnnexUtil.getAnnexDirPath(editor) + name).isFile());
        }

        // A single ACTION_SEND image arrives as one Uri extra rather than a list, and gives one
        // annex.
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_SUBJECT, "Photo").putExtra(Intent.EXTRA_STREAM, picture("c.png"));
        editor = shareIn(one);
        saveAsShown(editor, ready(editor));
        assertEquals(1, AnnexUtil.getFilesName(column("Body", "Photo")).size());
    }

    @Test
    public void openANoteFromSearchWithItsWordsMarked() throws Exception {
        Note note = addNote("Shopping", "<p>Bread and butter for the whole week ahead.</p><p>Fresh milk from the farm.</p>");
        // The note is indexed by hand with its plain text, so the search can find it.
        new NoteSys().indexNote(note.getNoteId(), "Shopping", BodyCodec.toPlainText(note.getBody()));
        MainActivity main = launchMain();
        main.findViewById(R.id.imgSearch).performClick();
        Activity search = AppStart.next();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("milk", true);
        RecyclerView results = search.findViewById(R.id.recycler_view);
        // Row 1 is the one tapped, so the wait needs at least two items before the layout pass.
        AppStart.await(() -> results.getAdapter().getItemCount() > 1);
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 1920);
        results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lyItem).performClick();

        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        String shown = ((WebEditView) editor.findViewById(R.id.webView)).getHtml();
        // The editor marks each hit with a myHighlight span. It places the search mark after the
        // word butter, so the mark falls at the hit in the second paragraph, and then asks the
        // page to scroll to it.
        assertTrue(shown, shown.contains("<span class=\"myHighlight\">milk</span>"));
        assertTrue(shown, shown.indexOf("<b id='searchmark'>SearchMark</b>") > shown.indexOf("butter"));
        assertEquals("scrollToSearchMark()", lastScript(editor));

        // saving keeps the marks out of the note
        page.onHtmlChange(shown);
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(note.getBody(), column("Body", "Shopping"));
    }

    // ---------- rules and error paths ----------

    @Test
    public void thePageDefinesEveryCallAndCallsOnlyTheBridgesMethods() throws Exception {
        String pageScript = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/assets/webedit/edit.js")), "UTF-8");
        // Functions the Java side calls by name must be declared in edit.js.
        for (String function : new String[]{"setHtml", "setBaseFontSize", "notifyHtml", "scrollToSearchMark",
                "insertImage", "replaceImage", "removeImage", "updateNewImage"}) {
            assertTrue("edit.js defines " + function, pageScript.contains("function " + function + "("));
        }
        assertTrue(pageScript.contains("window." + WebEditView.JS_INTERFACE));
        // Every RE.call('name' in the page must name a public bridge method annotated
        // @JavascriptInterface, since a WebView exposes only annotated methods to the page.
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("RE\\.call\\('(\\w+)'").matcher(pageScript);
        int calls = 0;
        while (call.find()) {
            calls++;
            boolean bridged = false;
            for (java.lang.reflect.Method m : WebEditView.EditorBridge.class.getMethods()) {
                bridged |= m.getName().equals(call.group(1))
                        && m.isAnnotationPresent(android.webkit.JavascriptInterface.class);
            }
            assertTrue("the bridge takes " + call.group(1), bridged);
        }
        // At least six calls must be found, so a pattern that stops matching fails instead of
        // passing with nothing checked.
        assertTrue(calls >= 6);
    }

    @Test
    public void saveWaitsForThePageAndNeedsATitleOrABody() {
        Activity editor = newNote(launchMain());
        // Save before the page is ready only shows the bodyNoReady toast.
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(editor.getString(R.string.bodyNoReady), toast()); // page not loaded

        WebEditView.EditorBridge page = ready(editor);
        // A toolbar command leaves save refused until the page answers with onHtmlChange.
        editor.findViewById(R.id.btn_b).performClick();
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(editor.getString(R.string.bodyNoReady), toast()); // a command not yet answered

        // An empty body with an empty title asks for a title.
        page.onHtmlChange("");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(editor.getString(R.string.inputTitle), toast());

        EditText title = editor.findViewById(R.id.editTitle);
        // Builds a 401-character title of x characters. The limit is 400, so save is refused and
        // the note table stays empty.
        title.setText(new String(new char[401]).replace('\0', 'x'));
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(String.format(editor.getString(R.string.titleLength), "400"), toast());
        assertEquals("0", NoteDatabase.getInstance().queryFirstString("select count(*) from Note"));

        // With no title, the first sentence of the body's text becomes the title: "Call the
        // plumber. Then fix the sink" gives "Call the plumber".
        title.setText("");
        page.onHtmlChange("<p>Call the plumber. Then fix the sink</p>");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        assertEquals(1, count("Call the plumber")); // the first sentence becomes the title
    }

    @Test
    public void leavingTheEditorAsksToSaveAndSavesWhenClosed() {
        addNote("Trip", "<p>Rome</p>");
        MainActivity main = launchMain();
        row(main, 0).performClick();
        ActivityController<NoteActivity> controller = editorController();
        WebEditView.EditorBridge page = ready(controller.get());
        page.onHtmlChange("<p>Paris</p>");
        AppStart.idle();
        // Back with unsaved changes opens a dialog; its negative button leaves without saving.
        controller.get().findViewById(R.id.imgBack).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // don't save
        AppStart.idle();
        assertTrue(controller.get().isFinishing());
        // The controller drives the editor to destroy as the system would. The stored body stays
        // the old one.
        controller.pause().stop().destroy();
        assertEquals("<p>Rome</p>", column("Body", "Trip"));

        row(main, 0).performClick();
        controller = editorController();
        page = ready(controller.get());
        page.onHtmlChange("<p>Oslo</p>");
        AppStart.idle();
        // Without the back button the editor saves as it is destroyed, so the new body is stored.
        controller.pause().stop().destroy(); // closed by the system: saved on the way out
        assertEquals("<p>Oslo</p>", column("Body", "Trip"));
    }

    @Test
    public void encryptionNeedsTheNotePassword() {
        addNote("Secret", "<p>pin 42</p>");
        MainActivity main = launchMain();
        more(select(main, 0)).findViewById(R.id.bottom_menu_encry).performClick();
        AppStart.idle();
        // With no note password set, encrypting opens the notePwSetFrag dialog and leaves the note
        // unencrypted.
        DialogFragment setPassword = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notePwSetFrag");
        assertNotNull("asks to set a note password first", setPassword);
        assertEquals("0", column("IsEncrypt", "Secret"));
        setPassword.dismiss();
        select(main, 0); // unselect

        new ConfigCenter().setEncodedLocalKey("2468");
        new NoteSys().setEncrypted(NoteSys.getNote(id("Secret")), true);
        // The note is encrypted outside the list, and notifyEncryptChanged tells the list so that
        // a tap asks for the password.
        new NoteSys().notifyEncryptChanged();
        AppStart.idle();
        row(main, 0).performClick();
        // A wrong password shows notePwError and starts no editor.
        notePassword(main, "1111");
        assertEquals(main.getString(R.string.notePwError), toast());
        assertNull(shadowOf(AppStart.app()).peekNextStartedActivity());
    }

    @Test
    public void aNoteLockedInTheEditorIsStoredEncrypted() throws Exception {
        Activity editor = newNote(launchMain());
        WebEditView.EditorBridge page = ready(editor);
        ((EditText) editor.findViewById(R.id.editTitle)).setText("Vault");
        page.onHtmlChange("<p>code 7</p>");
        AppStart.idle();
        // The tool popup's encrypt entry locks the note, and the following save stores it
        // encrypted: the stored body no longer holds the text, and AnnexCrypto.decrypt returns it
        // unchanged.
        editor.findViewById(R.id.imgTool).performClick();
        shadowOf(AppStart.app()).getLatestPopupWindow().getContentView().findViewById(R.id.lyMenuEncry).performClick();
        editor.findViewById(R.id.fab_save).performClick();

        assertEquals("1", column("IsEncrypt", "Vault"));
        assertFalse(column("Body", "Vault").contains("code 7"));
        assertEquals("<p>code 7</p>", AnnexCrypto.decrypt(column("Body", "Vault")));
    }

    @Test
    public void historyIgnoresSmallChangesAndAVersionCanBeDeleted() throws Exception {
        Note note = addNote("Diary", "<p>first version of the diary</p>");
        MainActivity main = launchMain();
        row(main, 0).performClick();
        Activity editor = AppStart.next();
        WebEditView.EditorBridge page = ready(editor);
        // Adding one character is too small a change to keep a version.
        page.onHtmlChange("<p>first version of the diary!</p>");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        // There is nothing to wait for when no history should appear, so the background work gets
        // a fixed 300 ms before the count is checked.
        Thread.sleep(300);
        assertEquals(0, NoteSys.getContentHistories(note.getNoteId()).size());

        row(main, 0).performClick();
        editor = AppStart.next();
        page = ready(editor);
        page.onHtmlChange("<p>a new text, rewritten from the start and much longer than before</p>");
        AppStart.idle();
        editor.findViewById(R.id.fab_save).performClick();
        AppStart.await(() -> NoteSys.getContentHistories(note.getNoteId()).size() == 1);

        row(main, 0).performClick();
        editor = AppStart.next();
        ready(editor);
        editor.findViewById(R.id.imgTool).performClick();
        ListView versions = shadowOf(AppStart.app()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
        versions.performItemClick(null, 0, 0);
        AppStart.idle();
        HistoryFragment history = (HistoryFragment) ((FragmentActivity) editor).getSupportFragmentManager()
                .findFragmentByTag("historyFrag");
        // Deleting the shown version asks for confirmation. After OK both the stored history and
        // the popup's list are empty.
        history.requireView().findViewById(R.id.btn_del).performClick();
        AppStart.idle();
        confirm();
        assertEquals(0, NoteSys.getContentHistories(note.getNoteId()).size());
        assertEquals(0, versions.getAdapter().getCount());
    }

    @Test
    public void sharedTextWithoutSubjectAndImagesOverTheDailyLimit() throws Exception {
        // A text share without a subject takes its title from the text with the URL left out, here
        // "buy bread".
        Activity editor = shareIn(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/x buy bread"));
        assertEquals("buy bread", ((EditText) editor.findViewById(R.id.editTitle)).getText().toString().trim());

        // The date of the last added annex is set to today.
        new ConfigCenter().setAddAnnexDate(Calendar.getInstance()); // a free user added one today
        editor = shareIn(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_SUBJECT, "Photo").putExtra(Intent.EXTRA_STREAM, picture("d.png")));
        saveAsShown(editor, ready(editor));
        // The shared image is then not attached, and the buyFragment dialog is shown instead.
        assertTrue(AnnexUtil.getFilesName(column("Body", "Photo")).isEmpty());
        assertNotNull(((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("buyFragment"));
    }
}
