/*
 * Drives the tag admin screen, the tag chooser in the note editor and the note list, and the
 * search screen, the way a user would, starting each time from the app's own start. Each test
 * seeds tags and notes through TagSys and NoteSys, then clicks views and reads the result back
 * from the screen and straight from the database. The helpers lay a RecyclerView out before
 * searching its rows, and they let pending work run before a dialog fragment is looked up. The
 * per-test reset clears listeners, the tag cache and the recent search words, so no state carries
 * over from one test to the next.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.FolderChildsListActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.search.SearchActivity;
import com.dranozo.note.android.phone.tag.TagAdminActivity;
import com.dranozo.note.android.phone.webedit.WebEditView;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.note.data.NoteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Tags (admin, choosing tags for notes) and full-text search, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {

    @Before
    public void reset() {
        // Runs first so that list loads follow one another; the clears below then drop listeners
        // and cached tags an earlier test may have left in static fields.
        BrowseTest.serialLoads(); // the list's rows are in place once the looper is idle
        TagSys.listeners.clear();
        NoteSys.listeners.clear();
        TagSys.clearCache();
        // The recent search keywords are cleared here as well, because the recent-keyword test
        // expects exactly the words it typed itself.
        new ConfigCenter().clearRecentItems();
        AppStart.signedIn();
    }

    // ---- helpers ----

    private static Tag addTag(String name, Tag.TagType type, String parentId) {
        // Builds the tag and stores it, and fails the test unless addTag reports exactly one
        // stored row. The tag is returned with its id, which later assertions compare with
        // ParentId and TagId columns.
        Tag tag = new Tag();
        tag.setName(name, true);
        tag.setTagType(type);
        tag.setParentId(parentId);
        assertEquals(1, new TagSys().addTag(tag));
        return tag;
    }

    private static String db(String sql) {
        // Returns the first column of the first row of the query. Tests compare it with strings
        // such as "0" for a count.
        return NoteDatabase.getInstance().queryFirstString(sql);
    }

    /** Lays the list out and returns the row whose txtName shows the text. */
    private static View row(RecyclerView list, String text) {
        return row(list, R.id.txtName, text);
    }

    private static View row(RecyclerView list, int textId, String text) {
        // The list is measured at exactly 1080 by 4000 pixels and laid out, so the RecyclerView
        // binds its child rows. Only rows that fit in those 4000 pixels are searched; a row below
        // that, or no match at all, yields null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(textId);
            // The match is on the whole text of the given TextView, so "搜索" does not match a row
            // titled "搜索周报".
            if (name != null && text.equals(name.getText().toString())) return child;
        }
        return null;
    }

    private static void tap(View row) {
        // The click goes to lyMain, the part of the row that takes the tap, and pending work is
        // then let run so a popup or next screen exists before the caller reads it.
        row.findViewById(R.id.lyMain).performClick();
        AppStart.idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Lets pending work run first, so a dialog just asked for has been added to the fragment
        // manager under its tag.
        AppStart.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Fills in AddTagFragment and presses OK. */
    private static void saveTag(DialogFragment editor, String name, boolean isClass) {
        View v = editor.requireView();
        ((EditText) v.findViewById(R.id.edit_title)).setText(name);
        // The switch is only ever turned on here, so a false argument leaves it as the dialog
        // already showed it.
        if (isClass) ((Switch) v.findViewById(R.id.swithType)).setChecked(true);
        v.findViewById(R.id.button_ok).performClick();
        AppStart.idle();
    }

    /** The main screen, then the drawer's "tag admin" row. */
    private static TagAdminActivity openTagAdmin() {
        MainActivity main = (MainActivity) AppStart.launch();
        RecyclerView drawer = main.getSupportFragmentManager().findFragmentById(R.id.frag_draw)
                .requireView().findViewById(R.id.recycler_view);
        String admin = main.getString(R.string.tagAdmin);
        // The logo click asks the drawer to open; the open without animation below puts it fully
        // in place.
        main.findViewById(R.id.imgMyLogo).performClick();
        // Robolectric draws no frames, so the drawer's slide is ended here without animation.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppStart.await(() -> drawer.getAdapter().getItemCount() > 0);
        // The tag-admin row only shows once the "tag" group in the drawer is open, so that group
        // is tapped first when the row is missing.
        if (row(drawer, admin) == null) tap(row(drawer, main.getString(R.string.tag)));
        tap(row(drawer, admin));
        return (TagAdminActivity) AppStart.next();
    }

    private static Note addNote(String title, String body) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody(body);
        note.setParentId("0");
        assertTrue(new NoteSys().addNote(note, false));
        // Indexing is a separate step from adding, so only notes made here are findable by search;
        // the index-rebuild test depends on a note added without it.
        new NoteSys().indexNote(note.getNoteId(), title, body);
        return note;
    }

    /** Plays the editor page's side: the page reports it is ready. */
    private static void pageReady(Activity editor) throws Exception {
        // The editor's WebView has a JavaScript interface object under WebEditView.JS_INTERFACE.
        // Its onReady method is called by reflection, the call the page itself would make once
        // loaded, and the editor then carries on as if the page were ready.
        Object bridge = shadowOf((WebView) editor.findViewById(R.id.webView))
                .getJavascriptInterface(WebEditView.JS_INTERFACE);
        bridge.getClass().getMethod("onReady").invoke(bridge);
        AppStart.idle();
    }

    private static void chooseTags(DialogFragment chooser, String... names) {
        RecyclerView tree = chooser.requireView().findViewById(R.id.recycler_view);
        // Taps the rows by name in the order given, so a class must come before a tag inside it,
        // since the class tap opens it. OK is then pressed.
        for (String name : names) tap(row(tree, name));
        chooser.requireView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle();
    }

    private static String tagsOf(Note note) {
        // Joins the names of the tags linked to the note, sorted, with commas, for example
        // "工作,紧急". With no links, group_concat gives SQL NULL, so the result is null, which the
        // clear test relies on.
        return db("select group_concat(TagName) from (select t.TagName from NoteLinkTag l join NoteTag t"
                + " on l.TagId=t.TagId where l.NoteId='" + note.getNoteId() + "' order by t.TagName)");
    }

    private static NoteActivity openEditor(String title) throws Exception {
        MainActivity main = (MainActivity) AppStart.launch();
        // The title text lives in txtTitle and the click target is lyItem, unlike tag rows, which
        // use txtName and lyMain.
        row(main.findViewById(R.id.recycler_view), R.id.txtTitle, title).findViewById(R.id.lyItem).performClick();
        NoteActivity editor = (NoteActivity) AppStart.next();
        pageReady(editor);
        return editor;
    }

    private static View menuItem(TagAdminActivity admin, int id) {
        // The row menu of the admin screen is a popup held by the activity; its items are looked
        // up inside that popup's content view.
        return admin.menuPopup.getContentView().findViewById(id);
    }

    // ---- tag admin ----

    @Test
    public void tagAdminAddsEditsAndDeletesClassesAndTags() {
        TagAdminActivity admin = openTagAdmin();
        RecyclerView list = admin.findViewById(R.id.recycler_view);
        // A fresh database has no tags, so the empty-state view shows.
        assertEquals(View.VISIBLE, admin.findViewById(R.id.lyNull).getVisibility());

        admin.findViewById(R.id.imgAdd).performClick();
        saveTag(dialog(admin, "tagAddEditFrag"), "工作", true);
        // A class is stored with TagType 0 at root ParentId '0'; a plain child tag below is stored
        // with TagType 11.
        String classId = db("select TagId from NoteTag where TagName='工作' and TagType=0 and ParentId='0'");
        assertNotNull(classId);

        tap(row(list, "工作"));
        // The popup of a class offers "add child"; that item is checked as visible before it is
        // used.
        assertEquals(View.VISIBLE, menuItem(admin, R.id.txtAddChild).getVisibility());
        menuItem(admin, R.id.txtAddChild).performClick();
        saveTag(dialog(admin, "tagAddEditFrag"), "会议", false);
        assertEquals(classId, db("select ParentId from NoteTag where TagName='会议' and TagType=11"));

        tap(row(list, "工作"));
        menuItem(admin, R.id.txtRename).performClick();
        // Rename opens the same kind of editor as add, under the fragment tag "tagEditFargme". The
        // TagId stays, and only the name changes.
        saveTag(dialog(admin, "tagEditFargme"), "项目", true);
        assertEquals("项目", db("select TagName from NoteTag where TagId='" + classId + "'"));
        assertNotNull(row(list, "项目"));

        tap(row(list, "项目"));
        menuItem(admin, R.id.txtDel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Deleting the class removes its child tag too, so no tag rows remain at all and the empty
        // view comes back.
        assertEquals("0", db("select count(*) from NoteTag"));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.lyNull).getVisibility());
    }

    @Test
    public void tagAdminMovesATagIntoAClassAndReordersByDrag() {
        Tag a = addTag("A", Tag.TagType.Class, "0");
        Tag b = addTag("B", Tag.TagType.Class, "0");
        Tag t1 = addTag("t1", Tag.TagType.Tag, "0");
        addTag("t2", Tag.TagType.Tag, "0");
        TagAdminActivity admin = openTagAdmin();
        RecyclerView list = admin.findViewById(R.id.recycler_view);

        tap(row(list, "t1"));
        menuItem(admin, R.id.txtMove).performClick();
        DialogFragment picker = dialog(admin, "KEY_tagClassFragment");
        RecyclerView classes = picker.requireView().findViewById(R.id.recycler_view);
        // The move picker lists classes only; plain tags such as t2 are not offered as targets.
        assertNull("plain tags are no targets", row(classes, "t2"));
        tap(row(classes, "B"));
        assertEquals(b.getTagId(), db("select ParentId from NoteTag where TagId='" + t1.getTagId() + "'"));
        // t1 now sits inside B, and B is not opened, so t1 no longer has a row of its own in the
        // list.
        assertNull(row(list, "t1"));

        // the touch helper's calls while t2 is dragged above A, then dropped
        View dragged = row(list, "t2");
        // The long click on lyMain starts the drag mode the admin screen's drag callbacks rely on.
        dragged.findViewById(R.id.lyMain).performLongClick();
        RecyclerView.ViewHolder holder = list.getChildViewHolder(dragged);
        admin.onDragMove(holder, list.getChildViewHolder(row(list, "B")));
        admin.onDragMove(holder, list.getChildViewHolder(row(list, "A")));
        // Called only for its measure and layout pass, so the rows reflect the moves before the
        // drop is reported.
        row(list, "t2");
        admin.onDragEnd(holder);
        AppStart.idle();
        // At the root, t2 was moved past B and then A, so by SortNumber the order becomes t2, A,
        // B. t2 is first, and A is at offset 1.
        assertEquals("t2", db("select TagName from NoteTag where ParentId='0' order by SortNumber limit 1"));
        assertEquals("t2", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals(a.getTagId(), db("select TagId from NoteTag where ParentId='0' order by SortNumber limit 1 offset 1"));
    }

    // ---- choosing tags ----

    @Test
    public void editorChoosesTagsForItsNote() throws Exception {
        Tag work = addTag("工作", Tag.TagType.Tag, "0");
        addTag("家庭", Tag.TagType.Tag, "0");
        Note note = addNote("周报", "本周完成");
        NoteActivity editor = openEditor("周报");

        editor.findViewById(R.id.imgTag).performClick();
        // The editor's chooser is tagged "tagSelectFragment". The list's chooser below is
        // "key_tagSelectFrag".
        chooseTags(dialog(editor, "tagSelectFragment"), "工作");
        ViewGroup chips = editor.findViewById(R.id.flowLayout_tag);
        // The chosen tag shows at once as one chip in the editor, even before anything is saved.
        assertEquals(1, chips.getChildCount());

        editor.findViewById(R.id.btn_save).performClick();
        AppStart.idle();
        assertEquals("工作", tagsOf(note));
        // The Note row keeps its tag names in Tags, wrapped in commas, while NoteLinkTag keeps the
        // links by TagId.
        assertEquals(",工作,", db("select Tags from Note where NoteId='" + note.getNoteId() + "'"));
        assertEquals(work.getTagId(), db("select TagId from NoteLinkTag"));
    }

    @Test
    public void listSetsTagsOnSelectedNotes() {
        addTag("工作", Tag.TagType.Tag, "0");
        addTag("紧急", Tag.TagType.Tag, "0");
        Note one = addNote("周报", "");
        Note two = addNote("月报", "");
        MainActivity main = (MainActivity) AppStart.launch();
        RecyclerView notes = main.findViewById(R.id.recycler_view);
        // A long click on one note starts selection mode, and the plain click then adds the second
        // note to it.
        row(notes, R.id.txtTitle, "周报").findViewById(R.id.lyItem).performLongClick();
        row(notes, R.id.txtTitle, "月报").findViewById(R.id.lyItem).performClick();
        // The bottom bar's "more" item opens a second popup, and the tag item is read from that
        // latest popup.
        shadowOf(AppStart.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bottom_menu_more).performClick();
        shadowOf(AppStart.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bottom_menu_tag).performClick();

        chooseTags(dialog(main, "key_tagSelectFrag"), "工作", "紧急");
        // Both selected notes get the same two links.
        assertEquals("工作,紧急", tagsOf(one));
        assertEquals("工作,紧急", tagsOf(two));
    }

    @Test
    public void tagChooserDropsChipsCreatesTagsAndClears() throws Exception {
        Tag work = addTag("工作", Tag.TagType.Tag, "0");
        Note note = addNote("周报", "");
        // The link is set before the editor opens, so the editor starts with one chip.
        new NoteSys().setTags(List.of(note), List.of(work));
        NoteActivity editor = openEditor("周报");
        ViewGroup noteChips = editor.findViewById(R.id.flowLayout_tag);
        assertEquals(1, noteChips.getChildCount());

        editor.findViewById(R.id.imgTag).performClick();
        DialogFragment chooser = dialog(editor, "tagSelectFragment");
        ViewGroup chips = chooser.requireView().findViewById(R.id.flowLayout_tag);
        // Tapping a chip in the chooser drops that tag from the choice.
        chips.getChildAt(0).performClick();
        assertEquals(0, chips.getChildCount());
        chooser.requireView().findViewById(R.id.imgAdd).performClick();
        // The chooser's add button opens its own editor, tagged "addFragment". The new tag is
        // saved and then shows at once as the chooser's only chip.
        saveTag(dialog(editor, "addFragment"), "新标签", false);
        assertEquals("新标签", ((TextView) chips.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        chooser.requireView().findViewById(R.id.btn_ok).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        AppStart.idle();
        assertEquals("新标签", tagsOf(note));

        editor.findViewById(R.id.imgTag).performClick();
        // Clear empties the note's chips straight away, without OK, but only the save writes the
        // empty choice to the database.
        dialog(editor, "tagSelectFragment").requireView().findViewById(R.id.btn_clear).performClick();
        AppStart.idle();
        assertEquals(0, noteChips.getChildCount());
        editor.findViewById(R.id.btn_save).performClick();
        AppStart.idle();
        assertNull(tagsOf(note));
        // After a clear and a save, Tags holds an empty string.
        assertEquals("", db("select Tags from Note where NoteId='" + note.getNoteId() + "'"));
    }

    @Test
    public void tagEditorRefusesEmptyAndDuplicateNamesAndOwnSubtreeAsParent() {
        Tag work = addTag("Work", Tag.TagType.Class, "0");
        addTag("Sub", Tag.TagType.Class, work.getTagId());
        Tag other = addTag("Other", Tag.TagType.Class, "0");
        TagAdminActivity admin = openTagAdmin();

        admin.findViewById(R.id.imgAdd).performClick();
        DialogFragment editor = dialog(admin, "tagAddEditFrag");
        // A name of a single space counts as empty; the toast shows R.string.name, and nothing is
        // stored.
        saveTag(editor, " ", false);
        assertEquals(admin.getString(R.string.name), ShadowToast.getTextOfLatestToast());
        // "work" clashes with the class "Work" that already exists, so the name check ignores
        // case. The dialog stays open so the user can correct it.
        saveTag(editor, "work", true);
        assertEquals(admin.getString(R.string.hasThisNameTag), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getDialog().isShowing());
        Switch often = editor.requireView().findViewById(R.id.swithOften);
        // With the class switch on, the "often" switch is disabled and unchecked.
        assertFalse("a class is never 'often'", often.isEnabled() || often.isChecked());
        // Both refused saves left the three seeded tags as the only rows.
        assertEquals("3", db("select count(*) from NoteTag"));
        editor.dismiss();

        tap(row(admin.findViewById(R.id.recycler_view), "Work"));
        menuItem(admin, R.id.txtRename).performClick();
        editor = dialog(admin, "tagEditFargme");
        editor.requireView().findViewById(R.id.ly_parent).performClick();
        // The parent picker for Work offers the root, but neither Work itself nor its child Sub,
        // so a class cannot be put below its own subtree.
        RecyclerView parents = dialog(admin, "TagSelectFrag").requireView().findViewById(R.id.recycler_view);
        assertNotNull(row(parents, admin.getString(R.string.root)));
        assertNull("itself", row(parents, "Work"));
        assertNull("its own child", row(parents, "Sub"));
        tap(row(parents, "Other"));
        // Choosing a parent only updates the editor's label to "parent:Other". The move is stored
        // when OK is pressed.
        assertEquals(admin.getString(R.string.parent) + ":Other",
                ((TextView) editor.requireView().findViewById(R.id.text_Parent)).getText().toString());
        editor.requireView().findViewById(R.id.button_ok).performClick();
        AppStart.idle();
        assertEquals(other.getTagId(), db("select ParentId from NoteTag where TagId='" + work.getTagId() + "'"));
    }

    @Test
    public void renamingAndDeletingATagRewriteItsNotesAndDropOntoAClassMovesIt() {
        Tag group = addTag("组", Tag.TagType.Class, "0");
        Tag plain = addTag("普通", Tag.TagType.Tag, "0");
        Tag child = addTag("子", Tag.TagType.Tag, group.getTagId());
        Note note = addNote("周报", "");
        new NoteSys().setTags(List.of(note), List.of(child, plain));
        TagAdminActivity admin = openTagAdmin();
        RecyclerView list = admin.findViewById(R.id.recycler_view);

        tap(row(list, "普通"));
        menuItem(admin, R.id.txtRename).performClick();
        saveTag(dialog(admin, "tagEditFargme"), "改名", false);
        // Renaming rewrites the name inside the Tags column of each note linked to the tag.
        assertEquals(",子,改名,", db("select Tags from Note where NoteId='" + note.getNoteId() + "'"));

        // a drop onto a plain tag is refused, onto a class it moves the tag in
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(row(list, "改名"));
        assertFalse(admin.canDropCover(dragged, dragged));
        row(list, "改名").findViewById(R.id.lyMain).performLongClick();
        // Covering the class 组 and then ending the drag moves the tag into that class, changing
        // its ParentId.
        admin.onDragCover(dragged, list.getChildViewHolder(row(list, "组")));
        admin.onDragEnd(dragged);
        AppStart.idle();
        assertEquals(group.getTagId(), db("select ParentId from NoteTag where TagId='" + plain.getTagId() + "'"));

        tap(row(list, "组"));
        menuItem(admin, R.id.txtDel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("0", db("select count(*) from NoteTag"));
        assertEquals("0", db("select count(*) from NoteLinkTag"));
        // Deleting the class took both linked tags, 子 inside it and the renamed tag moved in by
        // the drag. All links go, and Tags is left as a single comma, unlike the editor's clear,
        // which leaves an empty string.
        assertEquals(",", db("select Tags from Note where NoteId='" + note.getNoteId() + "'"));
    }

    @Test
    public void classesOpenToShowTheirTagsInAdminAndChooser() throws Exception {
        Tag group = addTag("组", Tag.TagType.Class, "0");
        addTag("子", Tag.TagType.Tag, group.getTagId());
        Note note = addNote("周报", "");
        NoteActivity editor = openEditor("周报");
        editor.findViewById(R.id.imgTag).performClick();
        DialogFragment chooser = dialog(editor, "tagSelectFragment");
        RecyclerView tree = chooser.requireView().findViewById(R.id.recycler_view);
        // Tags inside a class are hidden until the class row is tapped.
        assertNull(row(tree, "子"));
        chooseTags(chooser, "组", "子");
        editor.findViewById(R.id.btn_save).performClick();
        AppStart.idle();
        // Tapping 组 only opened it, so 子 is the one tag linked.
        assertEquals("子", tagsOf(note));

        editor.findViewById(R.id.imgTag).performClick();
        // The chooser's admin button leads to the tag admin screen.
        dialog(editor, "tagSelectFragment").requireView().findViewById(R.id.imgAdmin).performClick();
        TagAdminActivity admin = (TagAdminActivity) AppStart.next();
        RecyclerView list = admin.findViewById(R.id.recycler_view);
        assertNull(row(list, "子"));
        // The flyChild part of a class row toggles its tags: the first click shows 子, and the
        // second hides it again.
        row(list, "组").findViewById(R.id.flyChild).performClick();
        assertNotNull(row(list, "子"));
        row(list, "组").findViewById(R.id.flyChild).performClick();
        assertNull(row(list, "子"));
    }

    // ---- search ----

    private static SearchActivity openSearch() {
        MainActivity main = (MainActivity) AppStart.launch();
        main.findViewById(R.id.imgSearch).performClick();
        return (SearchActivity) AppStart.next();
    }

    private static RecyclerView search(SearchActivity search, String words) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(words, true);
        // The search is taken as done once its loading view is gone. Rows read before that point
        // may still be the previous answer's.
        AppStart.await(() -> search.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
        return search.findViewById(R.id.recycler_view);
    }

    private static boolean marked(View row, String word) {
        CharSequence title = ((TextView) row.findViewById(R.id.txtTitle)).getText();
        // The title is cast to Spanned, so a title set without any spans makes this cast throw and
        // the test fail.
        Spanned text = (Spanned) title;
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            // Only a bold span whose range covers exactly the word counts, so bold on a longer or
            // shorter stretch does not match.
            if (span.getStyle() == Typeface.BOLD
                    && word.equals(title.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchFindsTitlesAndBodiesMarksWordsAndShowsSnippets() {
        addNote("搜索周报", "本周完成了列表。下周做搜索功能，再测试。");
        addNote("月报", "没有这个词");
        Note folder = new Note();
        folder.setTitle("搜索资料");
        folder.setParentId("0");
        new NoteSys().addFolder(folder);
        SearchActivity search = openSearch();

        RecyclerView list = search(search, "搜索");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Three rows: the note title hit, one snippet row under it, and the folder hit. 月报 does
        // not contain the word, so it gets no row.
        assertEquals("two hits and one snippet", 3, list.getAdapter().getItemCount());
        View hit = row(list, R.id.txtTitle, "搜索周报");
        assertTrue(marked(hit, "搜索"));
        assertTrue(marked(row(list, R.id.txtTitle, "搜索资料"), "搜索"));
        // The snippet is the sentence of the body that holds the word, from after "本周完成了列表。" up to
        // its own full stop.
        View snippet = row(list, R.id.txtTitle, "下周做搜索功能，再测试。");
        assertTrue(marked(snippet, "搜索"));
        // Snippet rows hide the time field that title rows show.
        assertEquals(View.GONE, snippet.findViewById(R.id.txtTime).getVisibility());
        assertNull(row(list, R.id.txtTitle, "月报"));

        // The folder icon on a hit folds its snippet rows away, leaving two rows.
        hit.findViewById(R.id.imgFolder).performClick();
        assertEquals("the snippet folds away", 2, list.getAdapter().getItemCount());
        // The submitted query is recorded as the only recent keyword.
        assertEquals(List.of("搜索"), new ConfigCenter().getRecentItems());
    }

    private static Intent open(RecyclerView list, String title) {
        row(list, R.id.txtTitle, title).findViewById(R.id.lyItem).performClick();
        AppStart.idle();
        // Returns the next activity the app was asked to start, or null if none was.
        return shadowOf(AppStart.app()).getNextStartedActivity();
    }

    @Test
    public void searchResultOpensInTheEditorAtTheWordsOrItsFolder() {
        Note note = addNote("周报", "下周做搜索功能。");
        Note folder = new Note();
        folder.setTitle("搜索资料");
        folder.setParentId("0");
        new NoteSys().addFolder(folder);
        SearchActivity search = openSearch();
        RecyclerView list = search(search, "搜索");

        Intent edit = open(list, "周报");
        assertEquals(NoteActivity.class.getName(), edit.getComponent().getClassName());
        // A title hit opens the note in plain Edit mode with its noteId.
        assertEquals(NoteHelper.DoType.Edit.name(), edit.getStringExtra("doType"));
        assertEquals(note.getNoteId(), edit.getStringExtra("noteId"));

        Intent atWords = open(list, "下周做搜索功能。");
        assertEquals(NoteHelper.DoType.SearchOpen.name(), atWords.getStringExtra("doType"));
        assertEquals(note.getNoteId(), atWords.getStringExtra("noteId"));
        // A snippet hit opens in SearchOpen mode instead, and the search words travel in the
        // "tagIds" extra.
        assertEquals("搜索", atWords.getStringExtra("tagIds"));

        Intent inFolder = open(list, "搜索资料");
        assertEquals(FolderChildsListActivity.class.getName(), inFolder.getComponent().getClassName());
        // A folder hit opens the folder's list screen rather than the editor.
        assertEquals(folder.getNoteId(), inFolder.getStringExtra("folderId"));
    }

    @Test
    public void encryptedResultOpensOnlyWithTheNotePassword() {
        // Sets the local key that the note password dialog is checked against.
        new ConfigCenter().setEncodedLocalKey("2468");
        Note secret = new Note();
        secret.setTitle("搜索密码");
        secret.setParentId("0");
        secret.setIsEncrypt(true);
        new NoteSys().addNote(secret, false);
        new NoteSys().indexNote(secret.getNoteId(), "搜索密码", "");
        SearchActivity search = openSearch();
        RecyclerView list = search(search, "搜索");

        // An encrypted hit starts no activity; the password dialog "notePwFrag" comes up instead.
        assertNull(open(list, "搜索密码"));
        DialogFragment password = dialog(search, "notePwFrag");
        ((EditText) password.requireView().findViewById(R.id.password)).setText("1111");
        password.requireView().findViewById(R.id.btn_ok).performClick();
        // A wrong entry gives the notePwError toast and still starts no activity.
        assertEquals(search.getString(R.string.notePwError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppStart.app()).getNextStartedActivity());

        ((EditText) password.requireView().findViewById(R.id.password)).setText("2468");
        // The entry equal to the local key opens the note.
        password.requireView().findViewById(R.id.btn_ok).performClick();
        Intent edit = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(secret.getNoteId(), edit.getStringExtra("noteId"));
    }

    private static List<String> keys(SearchActivity search) {
        ViewGroup chips = search.findViewById(R.id.flowLayout);
        List<String> keys = new ArrayList<>();
        // Each child of flowLayout is taken to be a TextView holding one keyword, read in display
        // order.
        for (int i = 0; i < chips.getChildCount(); i++) keys.add(((TextView) chips.getChildAt(i)).getText().toString());
        return keys;
    }

    @Test
    public void recentKeywordsAreKeptShownWhenTheQueryIsClearedAndSearchAgain() {
        addNote("搜索周报", "");
        SearchActivity search = openSearch();
        search(search, "周报");
        search(search, "搜索");

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("", false);
        assertEquals(View.VISIBLE, search.findViewById(R.id.scrollViewKeys).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.layoutList).getVisibility());
        // Most recent first: 搜索 was typed after 周报.
        assertEquals(List.of("搜索", "周报"), keys(search));
        // In the database the keywords are stored newest first, each followed by the separator
        // string shown here.
        assertEquals("搜索[^s^1]周报[^s^1]", db("select UValue from NoteUserConfig where UKey='SearchKeys'"));

        // kept in the database: a sync drops the cached list, the next search screen reads them back
        new ConfigCenter().clearRecentItems();
        search.finish();
        SearchActivity again = openSearch();
        assertEquals(List.of("搜索", "周报"), keys(again));
        ((ViewGroup) again.findViewById(R.id.flowLayout)).getChildAt(1).performClick();
        AppStart.await(() -> again.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutList).getVisibility());
        assertNotNull(row(again.findViewById(R.id.recycler_view), R.id.txtTitle, "搜索周报"));
        assertEquals(List.of("周报", "搜索"), new ConfigCenter().getRecentItems());

        // Adds k0 to k24, newest first, and the list is capped at 20, so it holds k24 down to k5.
        for (int i = 0; i < 25; i++) new ConfigCenter().addRecentItem("k" + i);
        // "K24" differs from k24 only in case. The list neither grows nor puts the new spelling
        // first: size stays 20, and the head is still "k24".
        new ConfigCenter().addRecentItem("K24");
        assertEquals(20, new ConfigCenter().getRecentItems().size());
        assertEquals("k24", new ConfigCenter().getRecentItems().get(0));
    }

    @Test
    public void searchRulesNoHitsSeveralWordsFoldAllAndRebuildTheIndex() throws Exception {
        addNote("周报", "本周写了测试。");
        Note unindexed = new Note();
        unindexed.setTitle("旧笔记");
        unindexed.setParentId("0");
        new NoteSys().addNote(unindexed, false);
        SearchActivity search = openSearch();

        // A query of punctuation alone finds nothing and shows the empty view.
        search(search, "... ...");
        assertEquals("punctuation alone finds nothing", View.VISIBLE, search.findViewById(R.id.lyNull).getVisibility());
        search(search, "没有");
        assertEquals(View.VISIBLE, search.findViewById(R.id.lyNull).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.recycler_view).getVisibility());

        // Several words separated by a space are searched together, and each word is marked bold
        // in the row that contains it.
        RecyclerView list = search(search, "周报 测试");
        assertTrue(marked(row(list, R.id.txtTitle, "周报"), "周报"));
        assertTrue(marked(row(list, R.id.txtTitle, "本周写了测试。"), "测试"));

        search.findViewById(R.id.imgTool).performClick();
        View menu = shadowOf(AppStart.app()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.lyMenuExpand).performClick();
        // The menu's expand item folds all snippets, leaving the single title row; a second click
        // brings the snippet back.
        assertEquals("snippets folded", 1, list.getAdapter().getItemCount());
        menu.findViewById(R.id.lyMenuExpand).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(marked(row(list, R.id.txtTitle, "周报"), "周报"));

        // the rows stay as they are until the search's answer is put in place on the main thread
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("旧笔记", true);
        // Gives the background search time to run. The list must still hold the old rows, because
        // its answer is put in place only on the main thread.
        Thread.sleep(500);
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(row(list, R.id.txtTitle, "周报"));
        AppStart.await(() -> search.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
        // 旧笔记 was added without indexing, so the search finds nothing.
        assertEquals(0, list.getAdapter().getItemCount());
        search.findViewById(R.id.imgTool).performClick();
        // Rebuilding the index asks for confirmation, then closes the search screen while the
        // index is rebuilt.
        menu.findViewById(R.id.lyMenuReBuild).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(search.isFinishing());
        // Polls until the rebuilt index has the title of the note that was never indexed, after
        // which a fresh search finds it.
        AppStart.await(() -> "1".equals(db("select count(*) from NoteIndex where Title='旧笔记'")));
        SearchActivity again = openSearch();
        assertNotNull(row(search(again, "旧笔记"), R.id.txtTitle, "旧笔记"));
    }
}
