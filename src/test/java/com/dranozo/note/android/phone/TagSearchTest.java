package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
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

/** Tags (admin, choosing tags for notes) and full-text search, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {

    @Before
    public void reset() {
        TagSys.listeners.clear();
        NoteSys.listeners.clear();
        TagSys.clearCache();
        new ConfigCenter().clearRecentItems();
        AppStart.signedIn();
    }

    // ---- helpers ----

    private static Tag addTag(String name, Tag.TagType type, String parentId) {
        Tag tag = new Tag();
        tag.setName(name, true);
        tag.setTagType(type);
        tag.setParentId(parentId);
        assertEquals(1, new TagSys().addTag(tag));
        return tag;
    }

    private static String db(String sql) {
        return NoteDatabase.getInstance().queryFirstString(sql);
    }

    /** Lays the list out and returns the row whose txtName shows the text. */
    private static View row(RecyclerView list, String text) {
        return row(list, R.id.txtName, text);
    }

    private static View row(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(textId);
            if (name != null && text.equals(name.getText().toString())) return child;
        }
        return null;
    }

    private static void tap(View row) {
        row.findViewById(R.id.lyMain).performClick();
        AppStart.idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        AppStart.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Fills in AddTagFragment and presses OK. */
    private static void saveTag(DialogFragment editor, String name, boolean isClass) {
        View v = editor.requireView();
        ((EditText) v.findViewById(R.id.edit_title)).setText(name);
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
        main.findViewById(R.id.imgMyLogo).performClick();
        // Robolectric draws no frames, so the drawer's slide is ended here without animation.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppStart.await(() -> drawer.getAdapter().getItemCount() > 0);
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
        new NoteSys().indexNote(note.getNoteId(), title, body);
        return note;
    }

    /** Plays the editor page's side: the page reports it is ready. */
    private static void pageReady(Activity editor) throws Exception {
        Object bridge = shadowOf((WebView) editor.findViewById(R.id.webView))
                .getJavascriptInterface(WebEditView.JS_INTERFACE);
        bridge.getClass().getMethod("onReady").invoke(bridge);
        AppStart.idle();
    }

    private static void chooseTags(DialogFragment chooser, String... names) {
        RecyclerView tree = chooser.requireView().findViewById(R.id.recycler_view);
        for (String name : names) tap(row(tree, name));
        chooser.requireView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle();
    }

    private static String tagsOf(Note note) {
        return db("select group_concat(TagName) from (select t.TagName from NoteLinkTag l join NoteTag t"
                + " on l.TagId=t.TagId where l.NoteId='" + note.getNoteId() + "' order by t.TagName)");
    }

    private static View menuItem(TagAdminActivity admin, int id) {
        return admin.menuPopup.getContentView().findViewById(id);
    }

    // ---- tag admin ----

    @Test
    public void tagAdminAddsEditsAndDeletesClassesAndTags() {
        TagAdminActivity admin = openTagAdmin();
        RecyclerView list = admin.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.lyNull).getVisibility());

        admin.findViewById(R.id.imgAdd).performClick();
        saveTag(dialog(admin, "tagAddEditFrag"), "工作", true);
        String classId = db("select TagId from NoteTag where TagName='工作' and TagType=0 and ParentId='0'");
        assertNotNull(classId);

        tap(row(list, "工作"));
        assertEquals(View.VISIBLE, menuItem(admin, R.id.txtAddChild).getVisibility());
        menuItem(admin, R.id.txtAddChild).performClick();
        saveTag(dialog(admin, "tagAddEditFrag"), "会议", false);
        assertEquals(classId, db("select ParentId from NoteTag where TagName='会议' and TagType=11"));

        tap(row(list, "工作"));
        menuItem(admin, R.id.txtRename).performClick();
        saveTag(dialog(admin, "tagEditFargme"), "项目", true);
        assertEquals("项目", db("select TagName from NoteTag where TagId='" + classId + "'"));
        assertNotNull(row(list, "项目"));

        tap(row(list, "项目"));
        menuItem(admin, R.id.txtDel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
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
        assertNull("plain tags are no targets", row(classes, "t2"));
        tap(row(classes, "B"));
        assertEquals(b.getTagId(), db("select ParentId from NoteTag where TagId='" + t1.getTagId() + "'"));
        assertNull(row(list, "t1"));

        // the touch helper's calls while t2 is dragged above A, then dropped
        View dragged = row(list, "t2");
        dragged.findViewById(R.id.lyMain).performLongClick();
        RecyclerView.ViewHolder holder = list.getChildViewHolder(dragged);
        admin.onDragMove(holder, list.getChildViewHolder(row(list, "B")));
        admin.onDragMove(holder, list.getChildViewHolder(row(list, "A")));
        row(list, "t2");
        admin.onDragEnd(holder);
        AppStart.idle();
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
        MainActivity main = (MainActivity) AppStart.launch();
        RecyclerView notes = main.findViewById(R.id.recycler_view);
        row(notes, R.id.txtTitle, "周报").findViewById(R.id.lyItem).performClick();
        NoteActivity editor = (NoteActivity) AppStart.next();
        pageReady(editor);

        editor.findViewById(R.id.imgTag).performClick();
        chooseTags(dialog(editor, "tagSelectFragment"), "工作");
        ViewGroup chips = editor.findViewById(R.id.flowLayout_tag);
        assertEquals(1, chips.getChildCount());

        editor.findViewById(R.id.btn_save).performClick();
        AppStart.idle();
        assertEquals("工作", tagsOf(note));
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
        row(notes, R.id.txtTitle, "周报").findViewById(R.id.lyItem).performLongClick();
        row(notes, R.id.txtTitle, "月报").findViewById(R.id.lyItem).performClick();
        shadowOf(AppStart.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bottom_menu_more).performClick();
        shadowOf(AppStart.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bottom_menu_tag).performClick();

        chooseTags(dialog(main, "key_tagSelectFrag"), "工作", "紧急");
        assertEquals("工作,紧急", tagsOf(one));
        assertEquals("工作,紧急", tagsOf(two));
    }
}
