/*
 * Robolectric tests of notes, folders, tags and settings against the app's SQLite store, calling
 * NoteSys, TagSys and AppInfo the way the program does. Before each test, settings are reloaded
 * for the test application and TagSys's cache is cleared, so tags are read fresh. The note and
 * folder helpers assert that each insert succeeds, while the tag helper only builds an unsaved Tag
 * for addTag to accept or refuse.
 */
package com.dranozo.note.sys;

import static org.junit.Assert.*;

import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.note.data.NoteDatabase;
import app.sync.AppInfo;

/** The data layer as the program calls it: NoteSys, TagSys and AppInfo over the SQLite store. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final NoteSys noteSys = new NoteSys();
    private final TagSys tagSys = new TagSys();

    @Before
    public void openDatabase() {
        new AppInfo().reloadSettings(RuntimeEnvironment.getApplication());
        TagSys.clearCache();
    }

    private Note note(String title, String body, String parentId) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody(body);
        note.setParentId(parentId);
        assertTrue(noteSys.addNote(note, true));
        return note;
    }

    private Note folder(String title, String parentId) {
        Note folder = new Note();
        folder.setTitle(title);
        folder.setParentId(parentId);
        assertTrue(noteSys.addFolder(folder));
        return folder;
    }

    private Tag tag(String name, String parentId, Tag.TagType type) {
        Tag tag = new Tag();
        tag.setName(name, true);
        tag.setParentId(parentId);
        tag.setTagType(type);
        return tag;
    }

    @Test
    public void addNoteAndReadItBack() {
        // The body keeps its HTML, entity included, exactly as written.
        Note note = note("购物", "<p>牛奶 &amp; 面包</p>", "0");
        Note read = NoteSys.getNote(note.getNoteId());
        assertEquals("购物", read.getTitle());
        assertEquals("<p>牛奶 &amp; 面包</p>", read.getBody());
        assertEquals(Note.NoteType.Note, read.getNoteType());
        assertNotNull(read.getCreateTime());
    }

    @Test
    public void editNoteKeepsTheNewTitleAndBody() {
        Note note = note("旧标题", "旧内容", "0");
        Note edited = NoteSys.getNote(note.getNoteId());
        edited.setTitle("新标题");
        edited.setBody("新内容 it's");
        // editNote receives the changed copy read from the store together with the note object as
        // first added.
        assertTrue(noteSys.editNote(edited, note));
        Note read = NoteSys.getNote(note.getNoteId());
        assertEquals("新标题", read.getTitle());
        assertEquals("新内容 it's", read.getBody());
    }

    @Test
    public void foldersBuildTheTreeAndSameTitlesGetASuffix() {
        Note work = folder("工作", "0");
        Note sub = folder("项目", work.getNoteId());
        Note again = folder("项目", work.getNoteId());
        // A second folder with the same title under the same parent has "1" appended to its title.
        assertEquals("项目1", again.getTitle());

        Note root = noteSys.loadTree();
        Note found = NoteSys.findNodeById(root, sub.getNoteId());
        assertNotNull(found);
        assertEquals(work.getNoteId(), found.getParentId());
        // Both 项目 folders, the original and the renamed one, are children of 工作.
        assertEquals(2, NoteSys.findNodeById(root, work.getNoteId()).getChilds().size());
    }

    @Test
    public void moveToParentAndSortBeforeASibling() {
        Note target = folder("目标", "0");
        Note a = note("甲", "", "0");
        Note b = note("乙", "", "0");
        assertTrue(noteSys.moveToParent(new ArrayList<>(Arrays.asList(a, b)), target.getNoteId()));
        List<Note> children = NoteSys.getChildren(target.getNoteId());
        // The moved notes come back under the target in the order they were listed, a then b.
        assertEquals(Arrays.asList(a, b), children);

        // b dropped before a: it takes a number below a's and the order flips
        Note first = children.get(0);
        Note second = children.get(1);
        noteSys.sortNote(second, first, false);
        noteSys.resortNote(second);
        assertEquals(Arrays.asList(b, a), NoteSys.getChildren(target.getNoteId()));

        // a folder cannot be dropped into its own subtree
        Note inner = folder("内层", target.getNoteId());
        inner.setParentId(target.getNoteId());
        assertEquals(-4, noteSys.sortNote(target, inner, true));
    }

    @Test
    public void theIndexHoldsNoEncryptedBodyAndABodySavedAgainOnceAsWritten() {
        Note note = note("读书", "<p>maple syrup's recipe</p>", "0");
        noteSys.indexNote(note.getNoteId(), note.getTitle(), "maple syrup's recipe");
        noteSys.setEncrypted(note, true);
        // Once the note is encrypted, a word that appears only in its body is no longer found by
        // search.
        assertTrue(noteSys.searchNotes("maple").isEmpty());

        noteSys.setEncrypted(NoteSys.getNote(note.getNoteId()), false);
        // Decrypting writes the body back into the index, and it must equal the indexed text,
        // apostrophe included, exactly once.
        assertEquals("maple syrup's recipe", NoteDatabase.getInstance().queryFirstString(
                "select Body from NoteIndex where NoteId='" + note.getNoteId() + "'"));
    }

    @Test
    public void addTagRefusals() {
        // Refusal codes: -3 for a null tag, -4 for an unknown parent, -2 for a duplicate name;
        // names clash regardless of case, so "work" is refused after "Work".
        assertEquals(-3, tagSys.addTag(null));
        assertEquals(-4, tagSys.addTag(tag("孤儿", "no-such-parent", Tag.TagType.Tag)));
        assertTrue(tagSys.addTag(tag("Work", "0", Tag.TagType.Tag)) >= 0);
        assertEquals(-2, tagSys.addTag(tag("work", "0", Tag.TagType.Tag)));
    }

    @Test
    public void aUserSettingIsKeptInNoteUserConfig() {
        // An unset key returns the default that was passed in.
        assertEquals("默认", AppInfo.getSetting("Theme", "默认"));
        AppInfo.putSetting("Theme", " 夜间 ");
        // Dropping the cache and reloading reads the value back from the store, proving it was
        // persisted; it comes back trimmed.
        AppInfo.cache.clear();
        AppInfo.loadSettings();
        assertEquals("夜间", AppInfo.getSetting("Theme", "默认"));
    }
}
