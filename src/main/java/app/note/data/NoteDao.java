/*
 * Reads and writes notes, their tag links, content histories and a full-text search index, all
 * through one shared database handle. Most queries are built by splicing escaped values into SQL
 * text. Read methods hand the cursor to readNote, readFullNote or readNoteList, which map rows to
 * Note objects by column name. Write methods usually collect several statements into a list and
 * run them together through execTransaction, stamping LastModify with the current UTC time.
 * Deletion is mostly soft, by the IsDel flag, until deleteNotes or purgeDeleted removes rows.
 * After title or body changes, the NoteIndex table is refreshed separately with updateIndex.
 */
package app.note.data;

import android.annotation.SuppressLint;
import android.database.Cursor;

import app.codec.BodyCodec;
import app.net.DateUtils;
import app.net.IdGenerator;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.NoteContentHistory;
import com.dranozo.note.entity.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class has no instance fields, so static and instance methods alike work only through the
 * static db handle.
 */
public final class NoteDao {

    /**
     * Obtained once when the class loads; every query and statement in this class goes through
     * this one handle.
     */
    public static final NoteDatabase db = NoteDatabase.getInstance();

    // type 0 counts everything, 1 counts folders, anything else counts plain notes
    public static int countNotes(int type) {
        String sql;
        if (type == 0) {
            sql = "select count(NoteId) from Note where IsDel=0;";
        } else if (type == 1) {
            sql = "select count(NoteId) from Note where IsDel=0 and NoteType=" + Note.NoteType.Folder.value() + ";";
        } else {
            sql = "select count(NoteId) from Note where IsDel=0 and NoteType=" + Note.NoteType.Note.value() + ";";
        }
        // A null result and a non-numeric string both map to -1, so callers can tell a failed
        // count from a real zero.
        String value = db.queryFirstString(sql);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns null for a null id instead of passing it to escapeSql. String concatenation then
     * renders that null as the text null inside the quotes.
     */
    private static String escapeId(String id) {
        return id == null ? null : IdGenerator.escapeSql(id);
    }

    /**
     * Selects the fourteen columns that readNote reads, without Body. It ends with the IsDel=0
     * clause and a trailing space, so callers append further " and ..." conditions directly.
     */
    public static String baseNoteQuery() {
        return "select NoteId,ParentId,Title,Tags,NoteType,IsOften,SortNumber,Level," +
                "IconNumber,Flag,IsEncrypt,LastEditTime,CreateTime,LastModify FROM Note WHERE IsDel=0 ";
    }

    /**
     * Runs one count query per note. With deleted=true it counts the note's children in the
     * recycle bin instead of live ones. A null or unparsable count sets ChildSum to 0.
     */
    public static void fillChildCounts(List<Note> notes, boolean deleted) {
        if (notes == null) {
            return;
        }
        for (Note note : notes) {
            String value = db.queryFirstString(
                    "select count(*) from Note where IsDel=" + (deleted ? "1" : "0") +
                            " and ParentId" + "='" + escapeId(note.getNoteId()) + "';");
            try {
                note.setChildSum(Integer.parseInt(value));
            } catch (Exception e) {
                note.setChildSum(0);
            }
        }
    }

    /**
     * This is the only lookup here that binds its argument instead of splicing it in. It selects
     * every column, including Body and IsDel, for readFullNote, and has no IsDel filter, so
     * recycled notes are found too. An empty result or any exception gives null, and the finally
     * block closes the cursor on every path.
     */
    public static Note getNoteById(String id) {
        Cursor cursor = null;
        try {
            cursor = db.rawQueryWithArgs("select * from Note where NoteId=?",
                    new String[]{id});
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return readFullNote(cursor);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns live folders at every depth, not just top-level ones, ordered by ascending
     * SortNumber.
     */
    public static List<Note> getFolders() {
        String sql = baseNoteQuery() + " and NoteType=" + Note.NoteType.Folder.value() +
                " Order by SortNumber asc;";
        return readNoteList(db.rawQuery(sql));
    }

    public static int countChildren(String parentId) {
        String value = db.queryFirstString("select count(*) from Note WHERE IsDel=0 " +
                "and ParentId='" + escapeId(parentId) + "'");
        // A null count becomes 0 here, unlike countNotes, which returns -1.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static List<Note> getChildNotes(String parentId) {
        // There is no NoteType condition, so both folders and plain notes under parentId are
        // returned. Only direct children are included.
        String sql = baseNoteQuery() + " and ParentId='" + escapeId(parentId) + "' order by SortNumber asc;";
        return readNoteList(db.rawQuery(sql));
    }

    public static List<Note> getOftenNotes() {
        // There is no ORDER BY, so rows come back in whatever order the database yields.
        return readNoteList(db.rawQuery(baseNoteQuery() + " and IsOften=1;"));
    }

    public static List<Note> getRecentNotes(int pageSize) {
        // "limit 0,N" skips no rows and keeps at most N. For example, pageSize 20 gives the 20
        // plain notes with the latest LastEditTime.
        String sql = baseNoteQuery() + " and NoteType=" + Note.NoteType.Note.value() +
                " Order by LastEditTime desc limit 0," + pageSize + ";";
        return readNoteList(db.rawQuery(sql));
    }

    /**
     * Uses the same column list as baseNoteQuery but with IsDel=1, so readNoteList maps recycled
     * rows the same way.
     */
    public List<Note> getDeletedNotes() {
        return readNoteList(db.rawQuery("select NoteId,ParentId,Title,Tags,NoteType,IsOften," +
                "SortNumber,Level,IconNumber,Flag,IsEncrypt,LastEditTime,CreateTime,LastModify" +
                " FROM Note WHERE IsDel=1;"));
    }

    public List<Note> getDeletedChildNotes(String parentId) {
        return readNoteList(db.rawQuery("select NoteId,ParentId,Title,Tags,NoteType,IsOften," +
                "SortNumber,Level,IconNumber,Flag,IsEncrypt,LastEditTime,CreateTime,LastModify" +
                " FROM Note WHERE IsDel=1 and ParentId='" + escapeId(parentId) + "'"));
    }

    /**
     * Does a substring LIKE search on the Note table itself, not on NoteIndex. Key abc becomes
     * like '%abc%' on both Title and Body. Body is searched but not returned.
     */
    public List<Note> searchVisibleNotes(String key) {
        key = IdGenerator.escapeSql(key);
        String sql = baseNoteQuery() + " and (Title like'%" + key + "%' or Body like'%" +
                key + "%');";
        return readNoteList(db.rawQuery(sql));
    }

    public List<Note> searchDeletedNotes(String key) {
        key = IdGenerator.escapeSql(key);
        return readNoteList(db.rawQuery("select NoteId,ParentId,Title,Tags,NoteType,IsOften," +
                "SortNumber,Level,IconNumber,Flag,IsEncrypt,LastEditTime,CreateTime,LastModify" +
                " FROM Note WHERE IsDel=1 and (Title like'%" + key + "%' or Body like'%" +
                key + "%')"));
    }

    /**
     * Same null and parse handling as countNotes, limited to recycled rows.
     */
    public int countDeletedNotes() {
        String value = db.queryFirstString("select count(NoteId) from Note where IsDel=1;");
        if (value == null) {
            return -1;
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * For each id, statements are queued in this order: reparent its direct children to parent,
     * drop its tag links, then delete its row. Children are moved before their old parent
     * vanishes. Grandchildren keep their own parents. For example, with ids [A] and parent P,
     * every row whose ParentId is A gets ParentId P, and A is then removed for good. Empty ids are
     * skipped.
     */
    public boolean moveChildrenAndDelete(String[] ids, Note parent) {
        if (ids == null || parent == null) {
            return false;
        }
        List<String> sqls = new ArrayList<>();
        for (String id : ids) {
            if (id.isEmpty()) {
                continue;
            }
            sqls.add("update Note set ParentId='" + escapeId(parent.getNoteId()) + "',LastModify='" +
                    DateUtils.utcNowIsoString() + "' where ParentId='" + escapeId(id) + "';");
            sqls.add("delete from NoteLinkTag where NoteId='" + escapeId(id) + "';");
            sqls.add("delete from Note where NoteId='" + escapeId(id) + "';");
        }
        // Returns true only when execTransaction returns a positive value.
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Writes the body and encryption flag as one statement, then refreshes the index separately.
     * An encrypted body is indexed as an empty string, so its content never enters NoteIndex. An
     * unencrypted body goes through BodyCodec.toPlainText first.
     */
    public void saveBody(Note note, boolean encrypted) {
        String sql = "update Note set Body='" + IdGenerator.escapeSql(note.getBody()) + "'," +
                "IsEncrypt" + "=" + (encrypted ? "1" : "0") + "," +
                "LastModify" + "='" + DateUtils.utcNowIsoString() +
                "' where " + "NoteId" + "='" + escapeId(note.getNoteId()) + "';";
        db.execSql(sql);
        String body = encrypted ? "" : BodyCodec.toPlainText(note.getBody());
        // updateIndex issues an UPDATE, so it changes NoteIndex only if a row for this note
        // already exists there.
        updateIndex(note.getNoteId(), note.getTitle(), body);
    }

    /**
     * Stamps LastModify only; LastEditTime is left unchanged.
     */
    public void updateFlag(String id, short flag) {
        String sql = "update Note set Flag=" + flag + ",LastModify='" +
                DateUtils.utcNowIsoString() + "' where NoteId='" + escapeId(id) + "';";
        db.execSql(sql);
    }

    /**
     * Soft-deletes the notes with deleted=true or restores them with false. One timestamp is taken
     * for the whole batch, so every row gets identical LastModify and LastEditTime values. A null
     * list returns true without touching the database.
     */
    public boolean setRecycled(List<Note> notes, boolean deleted) {
        if (notes == null) {
            return true;
        }
        List<String> sqls = new ArrayList<>();
        String now = DateUtils.utcNowIsoString();
        for (Note note : notes) {
            sqls.add("update Note set IsDel=" + (deleted ? "1" : "0") + "," + "LastModify" + "='" +
                    now + "'," + "LastEditTime" + "='" + now + "'  where " + "NoteId" + "='" +
                    escapeId(note.getNoteId()) + "';");
        }
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Like setRecycled, every statement in the batch shares one timestamp.
     */
    public boolean setOften(List<Note> notes, boolean isOften) {
        List<String> sqls = new ArrayList<>();
        String now = DateUtils.utcNowIsoString();
        for (Note note : notes) {
            sqls.add("update Note set IsOften=" + (isOften ? "1" : "0") + "," +
                    "LastModify" + "='" + now + "'," + "LastEditTime" + "='" + now + "'" +
                    " where " + "NoteId" + "='" + escapeId(note.getNoteId()) + "';");
        }
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Applies the same level to every note in one batch and also refreshes both time columns.
     */
    public boolean setLevel(List<Note> notes, int level) {
        List<String> sqls = new ArrayList<>();
        String now = DateUtils.utcNowIsoString();
        for (Note note : notes) {
            sqls.add("update Note set Level=" + level + ",LastModify='" + now + "',LastEditTime='" +
                    now + "' where NoteId='" + escapeId(note.getNoteId()) + "';");
        }
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Each note keeps the SortNumber it already holds in memory, so sort numbers must be set
     * before calling. Unlike the boolean setters, this returns execTransaction's raw int result.
     */
    public int moveNotes(List<Note> notes, String targetParentId) {
        List<String> sqls = new ArrayList<>();
        for (Note note : notes) {
            sqls.add("update Note set ParentId='" + escapeId(targetParentId) + "',SortNumber=" +
                    note.getSortNumber() + ",LastModify='" + DateUtils.utcNowIsoString() + "'," +
                    "LastEditTime='" + DateUtils.utcNowIsoString() + "' where NoteId='" +
                    escapeId(note.getNoteId()) + "';");
        }
        return db.execTransaction(sqls);
    }

    /**
     * Reads the first row of a descending sort, which is the largest SortNumber among live
     * children. For example, children at 1.0 and 3.5 give 3.5. With no children the query yields
     * null and the result is 100.
     */
    public double getTopSortNumber(String parentId) {
        String value = db.queryFirstString("select SortNumber from Note WHERE IsDel=0 " +
                "and ParentId='" + escapeId(parentId) + "' order by SortNumber desc;");
        return value == null ? 100 : Float.parseFloat(value);
    }

    /**
     * Queues updates for each note in orderedNotes first and the dragged note last, all with one
     * timestamp. Only the dragged note also gets a new ParentId. A null orderedNotes leaves just
     * the dragged-note update in the batch.
     */
    public boolean saveSortOrder(Note draggedNote, List<Note> orderedNotes) {
        if (draggedNote == null) {
            return false;
        }
        String now = DateUtils.formatIsoDateTime(DateUtils.utcNow());
        List<String> sqls = new ArrayList<>();
        if (orderedNotes != null) {
            for (Note item : orderedNotes) {
                sqls.add("update Note set SortNumber=" + item.getSortNumber() +
                        ",LastModify='" + now + "' where NoteId='" + escapeId(item.getNoteId()) + "';");
            }
        }
        sqls.add("update Note set SortNumber=" + draggedNote.getSortNumber() +
                ",ParentId='" + escapeId(draggedNote.getParentId()) + "',LastModify='" + now +
                "' where NoteId='" + escapeId(draggedNote.getNoteId()) + "';");
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Runs as a single statement outside any batch.
     */
    public void updateSortNumber(Note note) {
        String sql = "update Note set SortNumber=" + note.getSortNumber() +
                ",LastModify='" + DateUtils.utcNowIsoString() + "' where NoteId='" +
                escapeId(note.getNoteId()) + "';";
        db.execSql(sql);
    }

    /**
     * Replacing the tag links comes first in the batch, then the denormalised Tags text column.
     * Both run in one execTransaction call, so NoteLinkTag rows and the Tags column change
     * together.
     */
    public boolean updateNoteWithTags(Note note) {
        List<String> sqls = new ArrayList<>();
        sqls.addAll(replaceTagLinks(note.getTagList(), note.getNoteId()));
        sqls.add("update Note set Tags='" + IdGenerator.escapeSql(note.getTags()) +
                "',LastModify='" + DateUtils.utcNowIsoString() + "',LastEditTime='" +
                DateUtils.utcNowIsoString() + "' where NoteId='" + escapeId(note.getNoteId()) + "';");
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Updates the title, parent, often flag and icon, but not the body.
     */
    public void updateNote(Note note) {
        String sql = "update Note set Title='" + IdGenerator.escapeSql(note.getTitle()) + "'," +
                "ParentId" + "='" + escapeId(note.getParentId()) + "'," + "IsOften" + "=" +
                (note.isOften() ? "1" : "0") + "," + "IconNumber" + "=" +
                note.getIconNumber() + "," + "LastModify" + "='" +
                DateUtils.utcNowIsoString() + "'," + "LastEditTime" + "='" +
                DateUtils.utcNowIsoString() +
                "' where " + "NoteId" + "='" + escapeId(note.getNoteId()) + "';";
        db.execSql(sql);
        // Passes an empty body to the index. After this call, NoteIndex.Body for the note stays
        // blank until saveBody or rebuildSearchIndex writes it again.
        updateIndex(note.getNoteId(), note.getTitle(), "");
    }

    /**
     * Builds one UPDATE from fillUpdateValues and can add tag-link replacement to the same batch.
     * NoteIndex is not touched here.
     */
    public boolean saveNote(Note note, boolean replaceTags) {
        if (note == null) {
            return false;
        }
        List<String> sqls = new ArrayList<>();
        HashMap<String, String> values = new HashMap<>();
        fillUpdateValues(note, values);
        sqls.add(NoteDatabase.buildUpdateSql(
                "Note", values, "NoteId='" + escapeId(note.getNoteId()) + "'"));
        if (replaceTags) {
            sqls.addAll(replaceTagLinks(note.getTagList(), note.getNoteId()));
        }
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Fills the map with ready SQL fragments: text through quoteText, ids and timestamps through
     * quoteValue, numbers and flags bare. NoteType, IsDel, SortNumber, IconNumber and CreateTime
     * are left out, so saveNote keeps their stored values.
     */
    public final void fillUpdateValues(Note note, HashMap<String, String> values) {
        values.put("ParentId", IdGenerator.quoteValue(note.getParentId()));
        values.put("Title", IdGenerator.quoteText(note.getTitle()));
        values.put("Body", IdGenerator.quoteText(note.getBody()));
        values.put("Level", String.valueOf(note.getLevel()));
        values.put("IsEncrypt", note.isEncrypt() ? "1" : "0");
        values.put("IsOften", note.isOften() ? "1" : "0");
        values.put("Tags", IdGenerator.quoteText(note.getTags()));
        values.put("Flag", String.valueOf(note.getFlag()));
        values.put("LastEditTime", IdGenerator.quoteValue(DateUtils.utcNowIsoString()));
        values.put("LastModify", IdGenerator.quoteValue(DateUtils.utcNowIsoString()));
    }

    /**
     * Inserts the Note row before its tag links, in one batch. No NoteIndex row is written here.
     */
    public boolean insertNote(Note note) {
        List<String> sqls = new ArrayList<>();
        sqls.add(buildNoteInsertSql(note));
        sqls.addAll(buildTagLinkInserts(note.getTagList(), note.getNoteId()));
        return db.execTransaction(sqls) > 0;
    }

    /**
     * CreateTime is set to the current time, not taken from the history object.
     */
    public void insertHistory(NoteContentHistory history) {
        HashMap<String, String> values = new HashMap<>();
        values.put("NoteId", IdGenerator.quoteValue(history.getNoteId()));
        values.put("HistoryId", IdGenerator.quoteValue(history.getHistoryId()));
        values.put("Body", IdGenerator.quoteText(history.getBody()));
        values.put("Annex", IdGenerator.quoteText(history.getAnnex()));
        values.put("BodyLength", String.valueOf(history.getBodyLength()));
        values.put("CreateTime", IdGenerator.quoteValue(DateUtils.utcNowIsoString()));
        db.execSql(NoteDatabase.buildInsertSql("NoteContentHistory", values));
    }

    /**
     * Empties the index, then re-inserts one row per Note row. There is no IsDel filter, so
     * recycled notes are included. Each insert runs as its own statement rather than as one batch.
     */
    public void rebuildSearchIndex() {
        db.execSql("DELETE FROM NoteIndex WHERE NoteId!='';");
        Cursor c = db.rawQuery("SELECT NoteId,Title,Body,IsEncrypt FROM Note");
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            String noteId = c.getString(0);
            String title = c.getString(1);
            // IsEncrypt is read as an int here, whereas readNote compares it as the string "1".
            boolean isEncrypt = c.getInt(3) == 1;
            String body = isEncrypt ? "" : BodyCodec.toPlainText(c.getString(2));
            db.execSql("INSERT INTO NoteIndex(NoteId,Title,Body) VALUES('" + escapeId(noteId) + "','" +
                    IdGenerator.escapeSql(title) + "','" + IdGenerator.escapeSql(body) + "');");
        }
        c.close();
        // A full-text table's special insert naming the table itself as the column runs a command;
        // 'optimize' merges the index's internal segments.
        db.execSql("INSERT INTO NoteIndex(NoteIndex) VALUES('optimize');");
    }

    /**
     * Tag links go first because their subquery needs the IsDel=1 Note rows that the second
     * statement deletes. vacuum runs only after a positive result, and outside that transaction.
     */
    public boolean purgeDeleted() {
        List<String> sqls = new ArrayList<>();
        sqls.add("delete from NoteLinkTag where NoteId in(select NoteId from Note where IsDel=1);");
        sqls.add("delete from Note where IsDel=1;");
        int result = db.execTransaction(sqls);
        if (result > 0) {
            db.execSql("vacuum");
        }
        return result > 0;
    }

    /**
     * Removes rows for good, with each note's tag links deleted before the note itself. Children
     * of the deleted notes are not touched. A null list returns true.
     */
    public boolean deleteNotes(List<Note> notes) {
        if (notes == null) {
            return true;
        }
        List<String> sqls = new ArrayList<>();
        for (Note note : notes) {
            sqls.add("delete from NoteLinkTag where " + "NoteId" + "='" +
                    escapeId(note.getNoteId()) + "';");
            sqls.add("delete from Note where " + "NoteId" + "='" + escapeId(note.getNoteId()) + "';");
        }
        return db.execTransaction(sqls) > 0;
    }

    /**
     * Searches through the full-text index, with key as the MATCH expression, so full-text query
     * syntax in key takes effect. Title and Body come from NoteIndex: plain text for unencrypted
     * notes and empty for encrypted ones. There is no IsDel filter, and Tags, SortNumber,
     * CreateTime and LastModify are not set on the results.
     */
    @SuppressLint("Range")
    public List<Note> searchNotes(String key) {
        String sql = "SELECT a.NoteId,a.ParentId,b.Title,b.Body,a.NoteType,a.Level,a.IconNumber,a.Flag," +
                "a.IsEncrypt,a.LastEditTime FROM Note AS a INNER JOIN NoteIndex AS b ON a.NoteId=b.NoteId " +
                "WHERE NoteIndex MATCH '" + IdGenerator.escapeSql(key) + "';";
        Cursor cursor = db.rawQuery(sql);
        List<Note> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            Note note = new Note();
            note.setNoteId(cursor.getString(cursor.getColumnIndex("NoteId")));
            note.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
            note.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
            note.setBody(cursor.getString(cursor.getColumnIndex("Body")));
            note.setNoteType(Note.NoteType.valueOf(cursor.getInt(cursor.getColumnIndex("NoteType"))));
            note.setFlag(cursor.getShort(cursor.getColumnIndex("Flag")));
            note.setLevel(cursor.getShort(cursor.getColumnIndex("Level")));
            note.setIconNumber(cursor.getInt(cursor.getColumnIndex("IconNumber")));
            note.setIsEncrypt(cursor.getString(cursor.getColumnIndex("IsEncrypt")).equals("1"));
            note.setLastEditTime(DateUtils.parseCalendar(
                    cursor.getString(cursor.getColumnIndex("LastEditTime"))));
            result.add(note);
        }
        cursor.close();
        return result;
    }

    /**
     * Runs the same optimize command as the end of rebuildSearchIndex, without rebuilding.
     */
    public void optimizeIndex() {
        db.execSql("INSERT INTO NoteIndex(NoteIndex) VALUES('optimize');");
    }

    public void updateIndex(String noteId, String title, String body) {
        db.execSql(buildIndexUpdateSql(noteId, title, body));
    }

    /**
     * Returned as text so callers can add it to a statement batch instead of running it at once.
     */
    public static String buildIndexUpdateSql(String noteId, String title, String body) {
        return "UPDATE NoteIndex SET Title='" + IdGenerator.escapeSql(title) + "',Body='" +
                IdGenerator.escapeSql(body) + "' WHERE NoteId='" + escapeId(noteId) + "';";
    }

    public void insertIndex(String noteId, String title, String body) {
        db.execSql(buildIndexInsertSql(noteId, title, body));
    }

    public static String buildIndexInsertSql(String noteId, String title, String body) {
        return "INSERT INTO NoteIndex(NoteId,Title,Body) VALUES('" + escapeId(noteId) + "','" +
                IdGenerator.escapeSql(title) + "','" + IdGenerator.escapeSql(body) + "');";
    }

    /**
     * Counts links only to live notes, since the joined Note row must have IsDel=0.
     */
    public static int countNotesByTag(String tagId) {
        String value = db.queryFirstString(
                "select count(*) from NoteLinkTag as tt inner join Note as t " +
                        "on tt.NoteId=t.NoteId where tt.TagId='" + escapeId(tagId) + "' and t.IsDel=0;");
        return Integer.parseInt(value);
    }

    public void deleteHistoriesByNote(String noteId) {
        db.execSql("delete from NoteContentHistory where NoteId='" + escapeId(noteId) + "';");
    }

    public void deleteHistory(String historyId) {
        db.execSql("delete from NoteContentHistory where HistoryId='" + escapeId(historyId) + "';");
    }

    /**
     * SQLite's group_concat joins every Annex of the note's histories into one comma-separated
     * string and skips NULLs. With no histories the GROUP BY yields no row, so the result stays
     * the empty string.
     */
    public static String getAnnexes(String noteId) {
        Cursor cursor = db.rawQuery("select group_concat(Annex) FROM NoteContentHistory" +
                " WHERE NoteId='" + escapeId(noteId) + "'  GROUP BY NoteId;");
        if (cursor == null) {
            return "";
        }
        String result = "";
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns histories newest first. Body is not selected; getHistoryById loads it for a single
     * entry.
     */
    @SuppressLint("Range")
    public static List<NoteContentHistory> getHistories(String noteId) {
        String sql = "select HistoryId,BodyLength,Annex,CreateTime FROM" +
                " NoteContentHistory WHERE NoteId='" + escapeId(noteId) + "' Order by CreateTime desc;";
        Cursor cursor = db.rawQuery(sql);
        List<NoteContentHistory> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            NoteContentHistory item = new NoteContentHistory();
            item.setNoteId(noteId);
            item.setHistoryId(cursor.getString(cursor.getColumnIndex("HistoryId")));
            item.setBodyLength(cursor.getInt(cursor.getColumnIndex("BodyLength")));
            item.setAnnex(cursor.getString(cursor.getColumnIndex("Annex")));
            item.setCreateTime(DateUtils.parseCalendar(
                    cursor.getString(cursor.getColumnIndex("CreateTime"))));
            result.add(item);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns null when no row matches. Otherwise it fills every field, including Body, and keeps
     * historyId as passed.
     */
    @SuppressLint("Range")
    public NoteContentHistory getHistoryById(String historyId) {
        String sql = "select * FROM NoteContentHistory WHERE HistoryId='" + escapeId(historyId) + "';";
        Cursor cursor = db.rawQuery(sql);
        if (cursor == null) {
            return null;
        }
        NoteContentHistory item = null;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            item = new NoteContentHistory();
            item.setNoteId(cursor.getString(cursor.getColumnIndex("NoteId")));
            item.setHistoryId(historyId);
            item.setBody(cursor.getString(cursor.getColumnIndex("Body")));
            item.setBodyLength(cursor.getInt(cursor.getColumnIndex("BodyLength")));
            item.setAnnex(cursor.getString(cursor.getColumnIndex("Annex")));
            item.setCreateTime(DateUtils.parseCalendar(
                    cursor.getString(cursor.getColumnIndex("CreateTime"))));
        }
        cursor.close();
        return item;
    }

    /**
     * Returns only the direct, live child folders of parentId, not deeper ones.
     */
    public static List<Note> getChildFolders(String parentId) {
        String sql = "select NoteId,ParentId,Title,Tags,NoteType,IsOften,SortNumber,Level,IconNumber," +
                "Flag,IsEncrypt,LastEditTime,CreateTime,LastModify FROM Note WHERE ParentId='" +
                escapeId(parentId) + "' and IsDel=0 and NoteType=" + Note.NoteType.Folder.value() + " Order by SortNumber asc;";
        return readNoteList(db.rawQuery(sql));
    }

    /**
     * The TagId and IsDel conditions sit in the inner join's ON clause, where they filter the rows
     * just as a WHERE clause would. The column order differs from baseNoteQuery, but readNote
     * reads by name, so order does not matter.
     */
    public List<Note> getNotesByTag(String tagId) {
        return readNoteList(db.rawQuery("select t.NoteId,t.ParentId,t.Title,t.Tags," +
                "t.NoteType,t.SortNumber,t.IsEncrypt,t.Flag,t.Level,t.IsOften,t.IconNumber" +
                ",t.LastEditTime,t.CreateTime,t.LastModify from Note as t " +
                "inner join NoteLinkTag as g on t.NoteId=g.NoteId and g.TagId='" +
                escapeId(tagId) + "' and t.IsDel=0;"));
    }

    /**
     * Deletes every existing link first, then queues inserts. A null or empty tags list therefore
     * leaves the note with no links at all.
     */
    public final List<String> replaceTagLinks(List<Tag> tags, String noteId) {
        List<String> sqls = new ArrayList<>();
        sqls.add("delete from NoteLinkTag where " + "NoteId" + "='" + escapeId(noteId) + "';");
        sqls.addAll(buildTagLinkInserts(tags, noteId));
        return sqls;
    }

    /**
     * One map is reused and cleared for each tag. Each tag gets its own current timestamp, written
     * to both CreateTime and LastModify.
     */
    public final List<String> buildTagLinkInserts(List<Tag> tags, String noteId) {
        List<String> sqls = new ArrayList<>();
        if (tags == null || tags.size() < 1) {
            return sqls;
        }
        HashMap<String, String> values = new HashMap<>();
        for (Tag tag : tags) {
            values.clear();
            values.put("NoteId", IdGenerator.quoteValue(noteId));
            values.put("TagId", IdGenerator.quoteValue(tag.getTagId()));
            String time = IdGenerator.quoteValue(DateUtils.utcNowIsoString());
            values.put("CreateTime", time);
            values.put("LastModify", time);
            sqls.add(NoteDatabase.buildInsertSql("NoteLinkTag", values));
        }
        return sqls;
    }

    /**
     * Unlike fillUpdateValues, this includes NoteType, IsDel, IconNumber, SortNumber and
     * CreateTime. Each time column calls utcNowIsoString separately.
     */
    public final String buildNoteInsertSql(Note note) {
        HashMap<String, String> values = new HashMap<>();
        values.put("NoteId", IdGenerator.quoteValue(note.getNoteId()));
        values.put("ParentId", IdGenerator.quoteValue(note.getParentId()));
        values.put("Title", IdGenerator.quoteText(note.getTitle()));
        values.put("Body", IdGenerator.quoteText(note.getBody()));
        values.put("NoteType", String.valueOf(note.getNoteType().value()));
        values.put("IsDel", note.isDel() ? "1" : "0");
        values.put("IsOften", note.isOften() ? "1" : "0");
        values.put("IsEncrypt", note.isEncrypt() ? "1" : "0");
        values.put("Tags", IdGenerator.quoteText(note.getTags()));
        values.put("Flag", String.valueOf(note.getFlag()));
        values.put("Level", String.valueOf(note.getLevel()));
        values.put("IconNumber", String.valueOf(note.getIconNumber()));
        values.put("SortNumber", String.valueOf(note.getSortNumber()));
        values.put("LastEditTime", IdGenerator.quoteValue(DateUtils.utcNowIsoString()));
        values.put("LastModify", IdGenerator.quoteValue(DateUtils.utcNowIsoString()));
        values.put("CreateTime", IdGenerator.quoteValue(DateUtils.utcNowIsoString()));
        return NoteDatabase.buildInsertSql("Note", values);
    }

    /**
     * Reads columns by name, so any SELECT containing these fourteen columns works in any order;
     * Body and IsDel are not read. The cursor must already sit on a row. The Range suppression
     * covers the lint warning that getColumnIndex can return -1.
     */
    @SuppressLint("Range")
    public static Note readNote(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        Note note = new Note();
        note.setNoteId(cursor.getString(cursor.getColumnIndex("NoteId")));
        note.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
        note.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        note.setTags(cursor.getString(cursor.getColumnIndex("Tags")));
        note.setIsOften(cursor.getString(cursor.getColumnIndex("IsOften")).equals("1"));
        note.setIsEncrypt(cursor.getString(cursor.getColumnIndex("IsEncrypt")).equals("1"));
        note.setCreateTime(DateUtils.parseCalendar(
                cursor.getString(cursor.getColumnIndex("CreateTime"))));
        note.setLastModify(DateUtils.parseCalendar(
                cursor.getString(cursor.getColumnIndex("LastModify"))));
        note.setLastEditTime(DateUtils.parseCalendar(
                cursor.getString(cursor.getColumnIndex("LastEditTime"))));
        note.setNoteType(Note.NoteType.valueOf(cursor.getInt(cursor.getColumnIndex("NoteType"))));
        note.setFlag(cursor.getShort(cursor.getColumnIndex("Flag")));
        note.setLevel(cursor.getShort(cursor.getColumnIndex("Level")));
        note.setIconNumber(cursor.getInt(cursor.getColumnIndex("IconNumber")));
        note.setSortNumber(cursor.getDouble(cursor.getColumnIndex("SortNumber")));
        return note;
    }

    /**
     * Like readNote, but it also reads Body and IsDel, so the cursor must include them, as the
     * select * in getNoteById does.
     */
    @SuppressLint("Range")
    public static Note readFullNote(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        Note note = new Note();
        note.setNoteId(cursor.getString(cursor.getColumnIndex("NoteId")));
        note.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
        note.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        note.setBody(cursor.getString(cursor.getColumnIndex("Body")));
        note.setNoteType(Note.NoteType.valueOf(cursor.getInt(cursor.getColumnIndex("NoteType"))));
        note.setDel(cursor.getString(cursor.getColumnIndex("IsDel")).equals("1"));
        note.setIsOften(cursor.getString(cursor.getColumnIndex("IsOften")).equals("1"));
        note.setIsEncrypt(cursor.getString(cursor.getColumnIndex("IsEncrypt")).equals("1"));
        note.setTags(cursor.getString(cursor.getColumnIndex("Tags")));
        note.setFlag(cursor.getShort(cursor.getColumnIndex("Flag")));
        note.setLevel(cursor.getShort(cursor.getColumnIndex("Level")));
        note.setIconNumber(cursor.getInt(cursor.getColumnIndex("IconNumber")));
        note.setSortNumber(cursor.getDouble(cursor.getColumnIndex("SortNumber")));
        note.setLastEditTime(DateUtils.parseCalendar(
                cursor.getString(cursor.getColumnIndex("LastEditTime"))));
        note.setCreateTime(DateUtils.parseCalendar(
                cursor.getString(cursor.getColumnIndex("CreateTime"))));
        note.setLastModify(DateUtils.parseCalendar(
                cursor.getString(cursor.getColumnIndex("LastModify"))));
        return note;
    }

    /**
     * A fresh cursor starts before the first row, so the moveToNext loop visits every row. The
     * cursor is closed here, so callers give up ownership of it. A null cursor gives an empty
     * list.
     */
    public static List<Note> readNoteList(Cursor cursor) {
        List<Note> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            result.add(readNote(cursor));
        }
        cursor.close();
        return result;
    }
}
