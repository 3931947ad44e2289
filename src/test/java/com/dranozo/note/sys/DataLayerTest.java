package com.dranozo.note.sys;

import static org.junit.Assert.*;

import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.NoteContentHistory;
import com.dranozo.note.entity.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.net.AnnexCrypto;
import app.net.DateUtils;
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
        assertEquals("项目1", again.getTitle());

        Note root = noteSys.loadTree();
        Note found = NoteSys.findNodeById(root, sub.getNoteId());
        assertNotNull(found);
        assertEquals(work.getNoteId(), found.getParentId());
        assertEquals(2, NoteSys.findNodeById(root, work.getNoteId()).getChilds().size());
    }

    @Test
    public void moveToParentAndSortBeforeASibling() {
        Note target = folder("目标", "0");
        Note a = note("甲", "", "0");
        Note b = note("乙", "", "0");
        assertTrue(noteSys.moveToParent(new ArrayList<>(Arrays.asList(a, b)), target.getNoteId()));
        List<Note> children = NoteSys.getChildren(target.getNoteId());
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
    public void recycleRestoreDeleteAndEmptyTheBin() {
        Note box = folder("箱子", "0");
        Note child = note("里面", "", box.getNoteId());
        Note other = note("另一个", "", "0");

        assertTrue(noteSys.moveToRecycle(box));
        assertNull(NoteSys.findNodeById(noteSys.loadTree(), box.getNoteId()));
        assertEquals(2, noteSys.listAllNotes().size());

        // restoring the child brings back its recycled parent too
        noteSys.restoreFromRecycle(Collections.singletonList(child));
        assertTrue(noteSys.listAllNotes().isEmpty());
        assertEquals(1, NoteSys.getChildren(box.getNoteId()).size());

        assertTrue(noteSys.moveToRecycle(box));
        assertTrue(noteSys.deleteNotes(Collections.singletonList(noteSys.listAllNotes().get(0))));
        assertTrue(noteSys.moveToRecycle(other));
        assertTrue(noteSys.clearRecycle());
        assertTrue(noteSys.listAllNotes().isEmpty());
        assertNull(NoteSys.getNote(child.getNoteId()));
        assertNull(NoteSys.getNote(other.getNoteId()));
    }

    @Test
    public void levelStarAndTagsOnNotes() {
        Note a = note("一", "", "0");
        Note b = note("二", "", "0");
        List<Note> both = Arrays.asList(a, b);
        assertTrue(noteSys.setLevel(both, 5));
        assertTrue(noteSys.markOften(both, true));
        assertEquals(5, NoteSys.getNote(a.getNoteId()).getLevel());
        assertTrue(NoteSys.listTopLevel().containsAll(both));

        Tag todo = tag("待查", "0", Tag.TagType.Tag);
        assertTrue(tagSys.addTag(todo) >= 0);
        noteSys.setTags(both, Collections.singletonList(todo));
        assertEquals(",待查,", NoteSys.getNote(b.getNoteId()).getTags());
        assertEquals(Collections.singletonList(todo), noteSys.getNoteWithTags(a.getNoteId()).getTagList());
        assertEquals(both.size(), noteSys.listByTitle(todo.getTagId()).size());
    }

    @Test
    public void historyIsStoredEncryptedAndReadBackPlain() {
        Note note = note("日记", "第一版", "0");
        NoteContentHistory history = new NoteContentHistory();
        history.setNoteId(note.getNoteId());
        history.setBody("第一版");
        history.setAnnex("");
        noteSys.saveHistory(history);

        List<NoteContentHistory> list = NoteSys.getContentHistories(note.getNoteId());
        assertEquals(1, list.size());
        String stored = NoteDatabase.getInstance().queryFirstString(
                "select Body from NoteContentHistory where HistoryId='" + list.get(0).getHistoryId() + "'");
        assertNotEquals("第一版", stored);
        assertEquals("第一版", noteSys.getContentHistory(list.get(0).getHistoryId()).getBody());
    }

    @Test
    public void encryptAndDecryptANoteBody() {
        Note note = note("密", "银行卡号 1234", "0");
        noteSys.setEncrypted(note, true);
        Note stored = NoteSys.getNote(note.getNoteId());
        assertTrue(stored.isEncrypt());
        assertNotEquals("银行卡号 1234", stored.getBody());
        assertEquals("银行卡号 1234", AnnexCrypto.decrypt(stored.getBody()));
        // an encrypted body leaves the search index
        assertTrue(noteSys.searchNotes("1234").isEmpty());

        noteSys.setEncrypted(stored, false);
        assertEquals("银行卡号 1234", NoteSys.getNote(note.getNoteId()).getBody());
    }

    @Test
    public void fullTextSearchFindsAWordOfTheBody() {
        Note note = note("读书", "<p>maple syrup's recipe</p>", "0");
        noteSys.indexNote(note.getNoteId(), note.getTitle(), "maple syrup's recipe");
        note("别的", "nothing", "0");
        List<Note> found = noteSys.searchNotes("maple");
        assertEquals(Collections.singletonList(note), found);

        // the body saved again is indexed once, with its quote as written
        noteSys.setEncrypted(note, true);
        noteSys.setEncrypted(NoteSys.getNote(note.getNoteId()), false);
        assertEquals("maple syrup's recipe", NoteDatabase.getInstance().queryFirstString(
                "select Body from NoteIndex where NoteId='" + note.getNoteId() + "'"));
    }

    @Test
    public void addRenameMoveAndRemoveTags() {
        Tag group = tag("分类", "0", Tag.TagType.Class);
        assertTrue(tagSys.addTag(group) >= 0);
        Tag t = tag("紧急", "0", Tag.TagType.Tag);
        assertTrue(tagSys.addTag(t) >= 0);
        Note note = note("带标签", "", "0");
        noteSys.setTags(Collections.singletonList(note), Collections.singletonList(t));

        Tag renamed = (Tag) t.clone();
        renamed.setName("很急", true);
        assertEquals(1, tagSys.updateTag(renamed, t));
        assertEquals("很急", TagSys.findTag(t.getTagId()).getName());
        assertEquals(",很急,", NoteSys.getNote(note.getNoteId()).getTags());

        assertTrue(tagSys.moveToParent(TagSys.findTag(t.getTagId()), group.getTagId()));
        assertEquals(group.getTagId(), TagSys.findTag(t.getTagId()).getParentId());

        assertTrue(tagSys.removeTag(TagSys.findTag(group.getTagId())));
        assertNull(TagSys.findTag(group.getTagId()));
        assertNull(TagSys.findTag(t.getTagId()));
    }

    @Test
    public void addTagRefusals() {
        assertEquals(-3, tagSys.addTag(null));
        assertEquals(-4, tagSys.addTag(tag("孤儿", "no-such-parent", Tag.TagType.Tag)));
        assertTrue(tagSys.addTag(tag("Work", "0", Tag.TagType.Tag)) >= 0);
        assertEquals(-2, tagSys.addTag(tag("work", "0", Tag.TagType.Tag)));
    }

    @Test
    public void aUserSettingIsKeptInNoteUserConfig() {
        assertEquals("默认", AppInfo.getSetting("Theme", "默认"));
        AppInfo.putSetting("Theme", " 夜间 ");
        AppInfo.cache.clear();
        AppInfo.loadSettings();
        assertEquals("夜间", AppInfo.getSetting("Theme", "默认"));
    }

    @Test
    public void storedTimesShareSqliteTextShape() {
        String now = NoteDatabase.getInstance().queryFirstString("select DATETIME('now')");
        assertEquals(now.length(), DateUtils.utcNowIsoString().length());
        assertEquals(now.substring(0, 13), DateUtils.utcNowIsoString().substring(0, 13));
        assertEquals(now, DateUtils.formatIsoDateTime(DateUtils.parseCalendar(now)));
        assertNull(DateUtils.parseCalendar(""));
        assertNull(DateUtils.parseCalendar("2000-13-45 99:00:00"));
    }
}
