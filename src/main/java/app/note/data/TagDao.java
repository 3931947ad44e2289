/*
 * Reads NoteTag rows into Tag objects and writes tag changes through the shared NoteDatabase.
 * Reads turn raw cursors into Tags with readTag. Most writes build a list of SQL statements and
 * run them in one transaction, where success means at least one statement ran. Renames and deletes
 * also rewrite the comma-delimited Tags text on linked Note rows so it matches NoteLinkTag.
 */
package app.note.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.net.DateUtils;
import app.net.IdGenerator;

import com.dranozo.note.entity.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagDao {

    /**
     * Taken when the class loads; if NoteDatabase.init has not run yet, queries come back empty
     * and writes report failure.
     */
    public static final NoteDatabase db = NoteDatabase.getInstance();

    /**
     * Used only for inserts, so LastModify and CreateTime both get the current UTC time.
     */
    public final ContentValues toContentValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put("TagId", tag.getTagId());
        values.put("ParentId", tag.getParentId());
        values.put("TagName", tag.getName());
        values.put("SortNumber", tag.getSortNumber());
        values.put("TagType", tag.getTagType().value());
        // Stored as the text "1" or "0"; readTag reads it back by comparing with "1".
        values.put("IsOften", tag.isOften() ? "1" : "0");
        values.put("LastModify", DateUtils.utcNowIsoString());
        values.put("CreateTime", DateUtils.utcNowIsoString());
        return values;
    }

    public final Tag readTag(Cursor cursor) {

        // Reads the row the cursor is on now; a null or closed cursor gives null.
        if (cursor == null || cursor.isClosed())
            return null;

        Tag item = new Tag();
        item.setTagId(cursor.getString(cursor.getColumnIndex("TagId")));
        item.setName(cursor.getString(cursor.getColumnIndex("TagName")), false);
        item.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
        item.setTagType(Tag.TagType.valueOf(cursor.getInt(cursor.getColumnIndex("TagType"))));
        // The column has numeric affinity, so a stored 1 reads back as "1"; any other value means
        // false.
        item.setIsOften(cursor.getString(cursor.getColumnIndex("IsOften")).equals("1"));
        item.setSortNumber(cursor.getDouble(cursor.getColumnIndex("SortNumber")));

        item.setCreateTime(DateUtils.parseCalendar(cursor.getString(cursor.getColumnIndex("CreateTime"))));
        item.setLastModify(DateUtils.parseCalendar(cursor.getString(cursor.getColumnIndex("LastModify"))));

        return item;
    }

    public final void collectDeleteStatements(Tag tag, List<String> statements) {
        // Descendants are handled before the tag itself. For tag A with one childless child B, the
        // list is B's three statements from the recursive call, B's three again from the next
        // line, then A's three: nine in all.
        for (Tag child : tag.getChilds()) {
            collectDeleteStatements(child, statements);
            addDeleteTagSql(child, statements);
        }
        addDeleteTagSql(tag, statements);
    }

    public boolean deleteTag(Tag tag) {
        List<String> sqlList = new ArrayList<>();
        collectDeleteStatements(tag, sqlList);
        // The list always holds at least the tag's own three statements, so false means the
        // transaction rolled back or init has not run.
        return db.execTransaction(sqlList) > 0;
    }

    public boolean updateTag(Tag tag, Tag oldTag) {
        // A null tag returns false; oldTag must be non-null.
        if (tag == null)
            return false;

        String nowDate = DateUtils.utcNowIsoString();
        List<String> sqlList = new ArrayList<>();

        // The comparison ignores case, so renaming "Work" to "work" skips the Note rewrite but
        // still updates TagName below.
        if (!tag.getName().equalsIgnoreCase(oldTag.getName()))
            sqlList.add(buildRenameSql(tag.getTagId(), tag.getName(), oldTag.getName(), nowDate));

        HashMap<String, String> dict = new HashMap<>();
        // buildUpdateSql pastes values in unchanged, so text values are quoted here while TagType
        // and IsOften go in as bare numbers.
        dict.put("TagName", IdGenerator.quoteValue(tag.getName()));
        dict.put("TagType", String.valueOf(tag.getTagType().value()));
        dict.put("ParentId", IdGenerator.quoteValue(tag.getParentId()));
        dict.put("IsOften", tag.isOften() ? "1" : "0");
        dict.put("LastModify", IdGenerator.quoteValue(nowDate));
        // Runs after the optional rename statement, in the same transaction.
        sqlList.add(NoteDatabase.buildUpdateSql("NoteTag", dict, "TagId=" + DatabaseUtils.sqlEscapeString(tag.getTagId())));
        return db.execTransaction(sqlList) > 0;
    }

    public List<Tag> getAllTags() {
        String sql = "SELECT * FROM NoteTag order by SortNumber asc;";
        Cursor cursor = db.rawQuery(sql);
        List<Tag> list = new ArrayList<>();

        if (cursor == null)
            return list;

        // Each row goes through readTag; an empty table or a missing database gives an empty list.
        while (cursor.moveToNext()) {
            list.add(readTag(cursor));
        }
        cursor.close();
        return list;
    }

    public List<Tag> getTagsForNote(String noteId) {
        List<Tag> list = new ArrayList<>();

        // The note id is bound as a parameter instead of being pasted into the SQL.
        String sql = "select t.* from NoteTag as t inner join NoteLinkTag as e on t.TagId=e.TagId where e.NoteId=?;";
        Cursor cursor = db.rawQueryWithArgs(sql, new String[]{noteId});

        if (cursor == null)
            return list;

        while (cursor.moveToNext()) {
            list.add(this.readTag(cursor));
        }
        cursor.close();
        return list;
    }

    public final String buildRenameSql(String tagId, String newName, String oldName, String nowDate) {
        // Replaces ",old," with ",new," in Tags for notes linked to the tag: ",a,b," renamed from
        // b to c becomes ",a,c,".
        return "update Note set Tags=replace(Tags,'," + IdGenerator.escapeForMatch(oldName) + ",','," + IdGenerator.escapeForMatch(newName) + ",'),LastModify=" + DatabaseUtils.sqlEscapeString(nowDate) + " where NoteId in (select NoteId from NoteLinkTag where TagId=" + DatabaseUtils.sqlEscapeString(tagId) + ");";
    }

    public final void addDeleteTagSql(Tag tag, List<String> sqlList) {
        String tagId = DatabaseUtils.sqlEscapeString(tag.getTagId());
        // Replacing ",name," with "," turns ",a,b," into ",b," when a is deleted; this must come
        // before the link delete because its subquery reads NoteLinkTag.
        sqlList.add("update Note set Tags=replace(Tags,'," + IdGenerator.escapeForMatch(tag.getName()) + ",',','),LastModify=" + DatabaseUtils.sqlEscapeString(DateUtils.formatIsoDateTime(DateUtils.utcNow())) + " where NoteId in (select NoteId from NoteLinkTag where TagId=" + tagId + ");");
        sqlList.add("delete from NoteLinkTag where TagId=" + tagId + ";");
        sqlList.add("delete from NoteTag where TagId=" + tagId + ";");
    }

    public boolean setTagsOften(List<Tag> tags, boolean isOften) {
        List<String> sqlList = new ArrayList<>();
        String nowDate = DateUtils.utcNowIsoString();

        // An empty list gives no statements, so execTransaction returns 0 and this returns false.
        for (Tag item : tags) {
            String sql = "update NoteTag set "
                    + "IsOften" + "=" + (isOften ? "1" : "0") + "," + "LastModify" + "=" + DatabaseUtils.sqlEscapeString(nowDate) + "  where TagId=" + DatabaseUtils.sqlEscapeString(item.getTagId()) + ";";
            sqlList.add(sql);
        }
        return db.execTransaction(sqlList) > 0;
    }

    public void moveTag(Tag tag, String parentId) {
        // Runs outside a transaction and returns nothing; SortNumber is written as Java's double
        // text, such as 100.0.
        String sql = "update NoteTag set ParentId=" + DatabaseUtils.sqlEscapeString(parentId) + ",SortNumber=" + tag.getSortNumber() + ",LastModify=" + DatabaseUtils.sqlEscapeString(DateUtils.utcNowIsoString()) + " where TagId=" + DatabaseUtils.sqlEscapeString(tag.getTagId()) + ";";
        db.execSql(sql);
    }

    public boolean saveTagOrder(Tag curTag, List<Tag> orderTags) {
        if (curTag == null)
            return false;

        String nowDate = DateUtils.formatIsoDateTime(DateUtils.utcNow());
        List<String> sqlList = new ArrayList<>();

        // orderTags may be null, in which case only curTag is written.
        if (orderTags != null) {
            for (Tag tag : orderTags) {
                String sql = "update NoteTag set SortNumber="
                        + tag.getSortNumber()
                        + ",LastModify=" + DatabaseUtils.sqlEscapeString(nowDate) + " where TagId=" + DatabaseUtils.sqlEscapeString(tag.getTagId())
                        + ";";

                sqlList.add(sql);
            }
        }

        //当前标签最后更新
        String sql = "update NoteTag set SortNumber="
                + curTag.getSortNumber()
                + ",ParentId=" + DatabaseUtils.sqlEscapeString(curTag.getParentId())
                + ",LastModify=" + DatabaseUtils.sqlEscapeString(nowDate) + " where TagId=" + DatabaseUtils.sqlEscapeString(curTag.getTagId())
                + ";";

        // If curTag also appears in orderTags, this later statement sets its final SortNumber.
        sqlList.add(sql);
        return db.execTransaction(sqlList) > 0;
    }

    public int insertTag(Tag tag) {
        long result = db.insert("NoteTag", toContentValues(tag));
        // insert gives the row id or -1; any positive id is collapsed to 1.
        if (result > 0) {
            return 1;
        } else {
            return (int) result;
        }
    }
}
