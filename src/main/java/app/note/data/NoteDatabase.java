/*
 * Keeps one shared SQLiteOpenHelper behind a lazily created instance and runs raw SQL,
 * transactions and ContentValues inserts and updates through it. init must be called with a
 * Context before any data method does work; close drops the helper, and calling init again
 * replaces it. Every data method asks the helper for a database on each call, and all but the
 * three query methods are synchronized on the instance. The static builders paste map values into
 * SQL exactly as given, so callers quote text themselves. The nested helper builds the whole
 * schema on first open and upgrades by running each step from the old version onward.
 */
package app.note.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder for one SQLiteOpenHelper; every data method returns -1, null or nothing
 * while init has not run or after close.
 */
public final class NoteDatabase {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    public static NoteDatabase instance;
    /**
     * Null until init and again after close; each data method checks it and returns its sentinel
     * instead of touching the database.
     */
    public NoteDbHelper helper = null;

    /**
     * 创建插入SQL
     *
     * @param table 表名称
     * @param dict  列-值的字典，多个之间用逗号分隔
     */
    public static String buildInsertSql(String table, HashMap<String, String> dict) {

        // Keys and values are appended in the same pass over one entry set, so the i-th column
        // lines up with the i-th value even though HashMap order is unspecified.
        StringBuilder keys = new StringBuilder();
        StringBuilder vals = new StringBuilder();

        // Values go in verbatim, so text must arrive already quoted: {A:"'x'", B:"1"} on table T
        // gives "Insert Into T(A,B) Values('x',1);" (column order may vary).
        for (Map.Entry<String, String> item : dict.entrySet()) {
            keys.append(item.getKey());
            keys.append(",");
            vals.append(item.getValue());
            vals.append(",");
        }

        // deleteCharAt strips the trailing comma; with an empty dict the builders are empty and
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        return "Insert Into " + table + "(" + keys.deleteCharAt(keys.length() - 1).toString() + ") Values(" + vals.deleteCharAt(vals.length() - 1).toString() + ");";
    }

    /**
     * 构造一个更新SQL
     *
     * @param table 更新的表名称
     * @param dict  数据字典，列名:列值，多个之间用逗号分隔，若想不更新字段的值，请去掉键值对
     * @param where 条件，不要最前一个where关键字，如：ID='A' and FLAG=1
     */
    public static String buildUpdateSql(String table, HashMap<String, String> dict, String where) {
        StringBuilder sql = new StringBuilder();
        sql.append("update " + table + " set ");

        // Example: {TagName:"'a'", IsOften:"1"} with where "TagId='x'" gives "update NoteTag set
        // TagName='a',IsOften=1 where TagId='x';".
        for (Map.Entry<String, String> item : dict.entrySet()) {
            sql.append(item.getKey()).append("=");
            sql.append(item.getValue());
            sql.append(",");
        }
        // Removes the trailing comma; with an empty dict it removes the space after "set" instead,
        // which leaves no assignments in the statement.
        sql.deleteCharAt(sql.length() - 1);
        // The where text is appended unchanged, so it must be non-empty and already quoted.
        sql.append(" where ");
        sql.append(where);
        sql.append(";");

        return sql.toString();
    }

    /**
     * Class-level lock so two threads racing on the first call still end up with one instance.
     */
    public static synchronized NoteDatabase getInstance() {
        if (instance == null)
            instance = new NoteDatabase();

        return instance;
    }

    public synchronized void close() {
        // Nulling the helper makes every later call return its sentinel until init runs again.
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Returns the number of rows deleted, or -1 when init has not run.
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        if (helper == null)
            return -1;


        // SQLiteOpenHelper usually hands back its writable connection here, so the delete still
        // writes.
        SQLiteDatabase database = helper.getReadableDatabase();
        return database.delete(table, whereClause, whereArgs);
    }

    public synchronized void execSql(String sql) {
        if (helper == null)
            return;

        // Errors from execSQL propagate to the caller here, unlike in execSqlBatch.
        helper.getWritableDatabase().execSQL(sql);
    }

    /**
     * 批处理保存
     *
     * @param sqls SQL集
     */
    public synchronized void execSqlBatch(List<String> sqls) {
        if (helper == null)
            return;

        SQLiteDatabase db = helper.getWritableDatabase();

        // No transaction: each statement commits on its own, and a failing one is logged and
        // skipped so the rest still run.
        for (String sql : sqls) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 事务处理
     *
     * @param sqls SQL集
     */
    public synchronized int execTransaction(List<String> sqls) {

        if (helper == null) return -1;

        SQLiteDatabase database = helper.getWritableDatabase();

        // All statements commit together or none do.
        database.beginTransaction();
        int result = 0;

        try {
            for (String sql : sqls) {
                database.execSQL(sql);
                // Counts statements executed, not rows changed; on rollback -1 is returned
                // instead.
                result++;
            }
            // Marked successful only after the last statement; endTransaction in the finally block
            // then commits, or rolls back if this line was never reached. An empty list commits
            // nothing and returns 0, which TagDao treats as failure.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or init has not run.
     */
    public synchronized long insert(String table, ContentValues values) {
        if (helper == null)
            return -1;

        SQLiteDatabase database = helper.getWritableDatabase();
        return database.insert(table, null, values);
    }

    public synchronized void init(Context context) {

        // Closes any earlier helper first so a second init does not leave the old connection open.
        close();

        // Constructing the helper does not open the file; onCreate or onUpgrade run on the first
        // getReadableDatabase or getWritableDatabase call.
        this.helper = new NoteDbHelper(context);
    }

    /**
     * Not synchronized; the caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql) {
        if (helper == null) return null;

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        return sqLiteDatabase.rawQuery(sql, null);
    }

    public Cursor rawQueryWithArgs(String sql, String[] args) {
        if (helper == null) return null;

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        return sqLiteDatabase.rawQuery(sql, args);
    }

    /**
     * 返回查询结果第一行第一列的字符串
     */
    public String queryFirstString(String sql) {

        if (helper == null)
            return null;

        String result = null;
        Cursor cursor = this.rawQuery(sql);

        if (cursor == null) {
            return null;
        }

        // Reads only the first column of the first row; an empty result returns null, and so does
        // a SQL NULL in that cell.
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        }

        cursor.close();

        return result;
    }

    /**
     * 更新表中的记录
     */
    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed, or -1 when init has not run.
        if (helper == null)
            return -1;

        SQLiteDatabase database = helper.getWritableDatabase();
        return database.update(table, values, whereClause, whereArgs);
    }

    /**
     * Non-static inner class, so it can only be built through an enclosing NoteDatabase, which
     * init does.
     */
    public final class NoteDbHelper extends SQLiteOpenHelper {

        public NoteDbHelper(Context context) {
            // Schema version 7; raising it makes SQLiteOpenHelper call onUpgrade, whose switch
            // needs a case for the previous version.
            this(context, "note.db", null, 7);
        }

        public NoteDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            // The factory argument is ignored and null is passed instead.
            super(context, name, null, version);
        }

        public final boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
            boolean result = false;
            Cursor cursor = null;

            try {
                // Matches the column name as a substring of the table's CREATE text,
                // case-insensitively for ASCII, so checking "Flag" on NoteAnnexFile returns true
                // because of SyncFlag.
                cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
                if (null != cursor && cursor.moveToFirst()) {

                    result = true;
                }
            } catch (Exception e) {
                // Any query error is logged and reported as false.
                Log.e("SQLiteHelper", "checkColumnExists:" + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }

            return result;
        }

        public final boolean tableExists(SQLiteDatabase db, String tableName) {
            boolean result = false;
            Cursor cursor = null;

            try {
                // The type filter keeps an index or trigger with the same name from counting;
                // virtual tables such as NoteIndex are listed with type 'table'.
                cursor = db.rawQuery("select * from sqlite_master where name = ? and type='table'", new String[]{tableName});
                if (null != cursor && cursor.moveToFirst()) {

                    result = true;
                }
            } catch (Exception e) {
                Log.e("SQLiteHelper", "checkColumnExists:" + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }

            return result;
        }

        public final void executeBatch(SQLiteDatabase db, List<String> sqlList) {
            // A null database or list makes this do nothing.
            if (db == null || sqlList == null)
                return;

            // Runs the list in one transaction; an error rolls the step back and is rethrown so
            // the caller sees the failed schema step.
            db.beginTransaction();  //手动设置开始事务
            try {
                //批量处理操作
                for (String sql : sqlList) {
                    db.execSQL(sql);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                // During onCreate and onUpgrade the open helper already holds an outer
                // transaction, so this one nests inside it, and a failure here also keeps the new
                // version number from being recorded.
                db.endTransaction();
            }
        }

        @Override
        public synchronized void close() {
            super.close();
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The inherited implementation throws, so opening with a lower version than the file
            // has fails.
            super.onDowngrade(db, oldVersion, newVersion);
        }

        /**
         * 创建数据库结构
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 各数据库创建SQL集合
            List<String> builderList = new ArrayList<>();

            ///附件
            builderList.add("CREATE TABLE NoteAnnexFile (FileId CHAR(40) PRIMARY KEY  NOT NULL,NoteId CHAR( 40 ) NOT NULL,FileName VARCHAR( 100 )  NOT NULL COLLATE 'NOCASE',SyncFlag INTEGER NOT NULL DEFAULT ( 0 ),SyncRange VARCHAR( 200 ) NOT NULL DEFAULT (''),Size INTEGER NOT NULL DEFAULT ( 0 ),FileLastModify DATETIME NOT NULL DEFAULT (DATETIME('now')),CreateTime DATETIME NOT NULL DEFAULT (DATETIME('now')) );");
            // Index on NoteId for looking up a note's attachments.
            builderList.add("CREATE INDEX idx_tbAnnexFile_noteId ON NoteAnnexFile ( NoteId );");
            // Every deleted attachment row is logged to NoteDoInfo with its file id and file name.
            builderList.add("CREATE TRIGGER fk_AnnexDel AFTER DELETE ON NoteAnnexFile FOR EACH ROW BEGIN INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo)VALUES ('NoteAnnexFile',old.FileId,DATETIME( 'now' ),old.FileName);END;");

            ///下载附件
            builderList.add("CREATE TABLE NoteDownloadAnnexFile (FileId CHAR(40) PRIMARY KEY  NOT NULL,NoteId CHAR( 40 ) NOT NULL,FileName VARCHAR( 100 )  NOT NULL COLLATE 'NOCASE',FileLastModify DATETIME NOT NULL DEFAULT (DATETIME('now')),CreateTime DATETIME NOT NULL DEFAULT (DATETIME('now')) );");

            ///删除数据操作信息表
            builderList.add("CREATE TABLE NoteDoInfo (DoId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,DoTable VARCHAR( 10 )  NOT NULL COLLATE 'NOCASE',DoUId CHAR( 40 ) NOT NULL,DoTime DATETIME NOT NULL DEFAULT ( DATETIME( 'now' )  ),DoInfo VARCHAR NOT NULL DEFAULT ( '' ));");

            ///全文搜索
            builderList.add("CREATE VIRTUAL TABLE NoteIndex USING fts4(NoteId,Title,Body,tokenize=icu zh_CN);");
            ///内容主表
            builderList.add("CREATE TABLE Note (NoteId CHAR( 40 ) PRIMARY KEY NOT NULL,ParentId CHAR( 40 ) NOT NULL DEFAULT ('0'), NoteType INTEGER( 1 ) NOT NULL DEFAULT ( 0 ),Title VARCHAR( 250 ) NOT NULL COLLATE 'NOCASE',Body TEXT DEFAULT ( '' ) COLLATE 'NOCASE' NOT NULL,IsOften BOOLEAN NOT NULL DEFAULT ( 0 ),IsDel BOOLEAN NOT NULL DEFAULT ( 0 ), IsEncrypt BOOLEAN NOT NULL DEFAULT ( 0 ),SortNumber REAL NOT NULL DEFAULT ( 100 ), Flag INTEGER( 1 ) NOT NULL DEFAULT ( 0 ),Level INTEGER( 1 ) NOT NULL DEFAULT ( 1 ),IconNumber INTEGER( 3 ) NOT NULL DEFAULT ( 0 ),Tags VARCHAR( 50 ) NOT NULL DEFAULT ( '' ),LastModify DATETIME NOT NULL DEFAULT (DATETIME('now')), LastEditTime DATETIME NOT NULL DEFAULT (DATETIME('now')), CreateTime DATETIME NOT NULL DEFAULT (DATETIME('now')) );");
            // Index on ParentId for finding child notes.
            builderList.add("CREATE INDEX idx_tbNote_parentId ON Note ( ParentId );");
            // Deleting a note deletes its history, attachment and full-text rows and logs the
            // note; each attachment deleted here also fires fk_AnnexDel and is logged in turn.
            builderList.add("CREATE TRIGGER fk_NoteDel AFTER DELETE ON Note FOR EACH ROW BEGIN DELETE FROM NoteContentHistory WHERE noteId = old.noteId;DELETE FROM NoteAnnexFile WHERE noteId = old.noteId;DELETE FROM NoteIndex WHERE noteId = old.noteId;INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo) VALUES ('Note',old.noteId,DATETIME('now'),'');END;");
            ///内容历史
            builderList.add("CREATE TABLE NoteContentHistory (HistoryId CHAR(40) PRIMARY KEY  NOT NULL,NoteId CHAR( 40 ) NOT NULL,Body TEXT DEFAULT ( '' ) COLLATE 'NOCASE' NOT NULL,BodyLength INTEGER NOT NULL DEFAULT ( 0 ),Annex TEXT DEFAULT ( '' ) NOT NULL,CreateTime DATETIME NOT NULL DEFAULT (DATETIME('now')) );");
            ///便笺标签关系
            builderList.add("CREATE TABLE NoteLinkTag (NoteId CHAR(40)NOT NULL,TagId CHAR( 40 ) NOT NULL COLLATE 'NOCASE',LastModify DATETIME NOT NULL DEFAULT (DATETIME('now') ),CreateTime DATETIME NOT NULL DEFAULT(DATETIME('now') ),PRIMARY KEY ( NoteId, TagId ) );");
            // Index on TagId for finding the notes linked to a tag.
            builderList.add("CREATE INDEX idx_tbTag_Thing_tagId ON NoteLinkTag (TagId);");
            // Each removed note-tag link is logged with the note id and the tag id.
            builderList.add("CREATE TRIGGER fk_NoteTagDel AFTER DELETE ON NoteLinkTag FOR EACH ROW BEGIN INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo )VALUES ('NoteLinkTag',old.noteId,DATETIME( 'now' ),old.TagId);END;");
            ///便笺标签
            builderList.add("CREATE TABLE NoteTag (TagId CHAR( 40 ) NOT NULL COLLATE 'NOCASE',ParentId  CHAR( 40 ) NOT NULL DEFAULT ('0' ) COLLATE 'NOCASE',TagName VARCHAR( 20 )  NOT NULL COLLATE 'NOCASE',TagType INTEGER(1) NOT NULL DEFAULT (0),IsOften BOOLEAN NOT NULL DEFAULT ( 0 ),SortNumber REAL NOT NULL DEFAULT ( 100 ),LastModify DATETIME NOT NULL DEFAULT ( DATETIME('now')  ),CreateTime DATETIME NOT NULL DEFAULT ( DATETIME( 'now' )  ),PRIMARY KEY ( TagId ) );");
            // Each deleted tag is logged with its TagId.
            builderList.add("CREATE TRIGGER fk_tagDel AFTER DELETE ON NoteTag FOR EACH ROW BEGIN INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo) VALUES ('NoteTag',old.TagId,DATETIME( 'now' ),''); END;");
            ///用户配置
            builderList.add("CREATE TABLE NoteUserConfig (UKey VARCHAR( 20 ) PRIMARY KEY NOT NULL COLLATE 'NOCASE',UValue VARCHAR( 500 ) NOT NULL DEFAULT ( '' ) COLLATE 'NOCASE',LastModify DATETIME NOT NULL DEFAULT ( DATETIME( 'now' )  ),CreateTime DATETIME NOT NULL DEFAULT ( DATETIME( 'now' )  ) );");
            // Each deleted config key is logged.
            builderList.add("CREATE TRIGGER fk_UConfigDel AFTER DELETE ON NoteUserConfig FOR EACH ROW BEGIN INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo) VALUES ('NoteUserConfig',old.UKey,DATETIME( 'now' ),''); END;");

            // The whole schema is created in one transaction; any failed statement rolls all of it
            // back and the exception aborts the open.
            executeBatch(db, builderList);
        }

        /**
         * 更新数据库结构，从旧版本起依次执行后续各版本的升级
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No case has a break, so each version runs its own step and every later one:
            // oldVersion 4 runs the history table, the attachment upgrade and the full-text index.
            // newVersion is not read, and 0 or 7 and above reach only default.
            switch (oldVersion) {
                case 1:
                    addNoteTagIsOftenColumn(db);
                case 2:
                    upgradeToVersion2(db);
                case 3:
                    addNoteIconColumn(db);
                case 4:
                    createNoteContentHistoryTable(db);
                case 5:
                    upgradeAnnexFiles(db);
                case 6:
                    createNoteIndex(db);
                default:
            }
        }

        /**
         * The existence check turns the step into a no-op when the column is already there.
         */
        public final void addNoteTagIsOftenColumn(SQLiteDatabase db) {
            if (columnExists(db, "NoteTag", "IsOften"))
                return;

            List<String> builderList = new ArrayList<>();
            builderList.add("alter table NoteTag add column IsOften BOOLEAN NOT NULL DEFAULT (0);");
            executeBatch(db, builderList);
        }

        public final void addNoteIconColumn(SQLiteDatabase db) {
            if (columnExists(db, "Note", "IconNumber"))
                return;

            List<String> builderList = new ArrayList<>();
            builderList.add("alter table Note add column IconNumber INTEGER NOT NULL DEFAULT (0);");
            executeBatch(db, builderList);
        }

        public final void createNoteContentHistoryTable(SQLiteDatabase db) {
            // Skips the whole batch, trigger rebuild included, when the table already exists.
            if (tableExists(db, "NoteContentHistory"))
                return;

            List<String> builderList = new ArrayList<>();
            builderList.add("CREATE TABLE NoteContentHistory (HistoryId CHAR(40) PRIMARY KEY  NOT NULL,NoteId CHAR( 40 ) NOT NULL,Body TEXT DEFAULT ( '' ) COLLATE 'NOCASE' NOT NULL,BodyLength INTEGER NOT NULL DEFAULT ( 0 ),Annex TEXT DEFAULT ( '' ) NOT NULL,CreateTime DATETIME NOT NULL);");
            // DROP TRIGGER has no IF EXISTS, so this step needs fk_NoteDel to exist; otherwise the
            // batch throws and rolls back.
            builderList.add("DROP TRIGGER fk_NoteDel;");
            // This trigger does not touch NoteIndex; a database upgraded from below 6 gets it
            // replaced again by createNoteIndex.
            builderList.add("CREATE TRIGGER fk_NoteDel AFTER DELETE ON Note FOR EACH ROW BEGIN DELETE FROM NoteAnnexFile WHERE noteId = old.noteId;DELETE FROM NoteContentHistory WHERE noteId = old.noteId;INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo) VALUES ('Note',old.noteId,DATETIME('now'),'');END;");

            executeBatch(db, builderList);
        }

        public final void upgradeAnnexFiles(SQLiteDatabase db) {
            // Only SyncRange is checked, and both column adds and the download table then run as
            // one batch.
            if (columnExists(db, "NoteAnnexFile", "SyncRange"))
                return;

            List<String> builderList = new ArrayList<>();
            builderList.add("alter table NoteAnnexFile add column Size INTEGER NOT NULL DEFAULT (0);");
            builderList.add("alter table NoteAnnexFile add column SyncRange VARCHAR( 200 ) NOT NULL DEFAULT ('');");
            ///下载附件
            builderList.add("CREATE TABLE NoteDownloadAnnexFile (FileId CHAR(40) PRIMARY KEY  NOT NULL,NoteId CHAR( 40 ) NOT NULL,FileName VARCHAR( 100 )  NOT NULL COLLATE 'NOCASE',FileLastModify DATETIME NOT NULL,CreateTime DATETIME NOT NULL);");

            executeBatch(db, builderList);
        }

        public final void createNoteIndex(SQLiteDatabase db) {
            // Skips creating the index table and rebuilding the trigger when NoteIndex already
            // exists.
            if (tableExists(db, "NoteIndex"))
                return;

            List<String> builderList = new ArrayList<>();
            ///全文搜索
            builderList.add("CREATE VIRTUAL TABLE NoteIndex USING fts4(NoteId,Title,Body,tokenize=icu zh_CN);");
            // Drops and recreates fk_NoteDel so deleting a note also removes its NoteIndex rows.
            builderList.add("DROP TRIGGER fk_NoteDel;");
            builderList.add("CREATE TRIGGER fk_NoteDel AFTER DELETE ON Note FOR EACH ROW BEGIN DELETE FROM NoteContentHistory WHERE noteId = old.noteId;DELETE FROM NoteAnnexFile WHERE noteId = old.noteId;DELETE FROM NoteIndex WHERE noteId = old.noteId;INSERT INTO NoteDoInfo (doTable,doUId,doTime,doInfo) VALUES ('Note',old.noteId,DATETIME('now'),'');END;");

            executeBatch(db, builderList);
        }

        ///第二版本，无结构变更
        public final void upgradeToVersion2(SQLiteDatabase db) {

        }
    }
}
