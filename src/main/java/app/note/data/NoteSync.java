/*
 * Turns the note tables into a line-based text format and applies that text back to the local
 * database, both through the shared NoteDatabase handle. Each exported block is an "@tt.<table>"
 * header line, a comma-separated column line, then rows, optionally grouped under "add:" and
 * "edit:" marker lines. exportSince stores the cut-off in the since field first, and the per-table
 * exporters read that field, so they only give correct output when called through it or after
 * setting since. On import, importRecords and mergeRecords split the text into blocks and pass
 * each block's column line and rows to a table-specific method, which builds SQL strings and runs
 * them as one batch. Title and Body are encrypted with AnnexCrypto on export and decrypted on
 * import, and text fields pass through escapeField/unescapeField so their commas do not break the
 * comma split.
 */
package app.note.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;

import app.net.AnnexCrypto;
import app.net.DateUtils;
import app.net.IdGenerator;
import com.dranozo.note.entity.Note;
import app.codec.BodyCodec;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 数据同步辅助类
 */
public class NoteSync
{
    /**
     * Static, so the static helpers and every instance share one database handle; every query and
     * batch in this class goes through it.
     */
    public static final NoteDatabase db = NoteDatabase.getInstance();
    /**
     * 导出的起始时间
     */
    public Calendar since;

    /**
     * 是否有变化需要导出
     */
    public static boolean hasChangesSince(Calendar since)
    {
        // Counts only Note rows whose LastModify is strictly after since, compared as text against
        // formatIsoDateTime output. The exporters use >=, so a row modified exactly at since is
        // exported but does not make this return true.
        String sql = "select count(*) from Note where LastModify>'" + DateUtils.formatIsoDateTime(since) + "';";
        String count = db.queryFirstString(sql);
        try
        {
            // An empty table still gives "0" and returns false; a null or non-numeric result makes
            // Integer.valueOf throw NumberFormatException, which the catch turns into false.
            return Integer.valueOf(count) > 0;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Reverses escapeField by applying the three replacements in the same order, so a field
     * written as a"^~"b comes back as a,b. Null or empty input gives "" rather than null, so
     * callers never see null here.
     */
    public static String unescapeField(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            return "";
        }
        // 还原英文逗号与换行符
        return text.replace("\"^~\"", ",").replace("\"\r\"", "\r").replace("\"\n\"", "\n");
    }

    /**
     * Each comma becomes the quoted marker "^~", so exported rows can be split on commas without
     * cutting a field; for example a,b is written as a"^~"b. Carriage returns and line feeds are
     * wrapped in double quotes. A null column is written as an empty field.
     */
    public static String escapeField(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            return "";
        }
        // 将英文逗号替换成"^~"（带引号），换行符加上引号
        return text.replace(",", "\"^~\"").replace("\r", "\"\r\"").replace("\n", "\"\n\"");
    }

    /**
     * 标签列表
     */
    public final StringBuilder exportTags()
    {
        // Rows are sorted into two buffers. A row created at or after since goes to add. An older
        // row whose CreateTime equals its LastModify also goes to add; any other row goes to edit.
        // Example: with since at 10:00, a tag created at 09:00 and modified at 11:00 lands under
        // edit.
        StringBuilder sbAdd = new StringBuilder(300);
        StringBuilder sbEdit = new StringBuilder(300);
        // The bound is inclusive, and ordering by LastModify keeps each section in the order the
        // changes happened.
        String sql = "select * from NoteTag where LastModify>='" + DateUtils.formatIsoDateTime(since)
                + "' order by LastModify asc;";
        Cursor cursor = db.rawQuery(sql);
        while (cursor.moveToNext())
        {
            Calendar createTime = DateUtils.parseCalendar(readColumn(cursor, "CreateTime"));
            // 新添加的
            if (createTime.compareTo(since) >= 0)
            {
                sbAdd.append(tagRow(cursor));
                sbAdd.append("\r\n");
            } else
            {
                Calendar lastModify = DateUtils.parseCalendar(readColumn(cursor, "LastModify"));
                // 创建时间与修改时间相等，视为新添加的
                if (createTime.compareTo(lastModify) == 0)
                {
                    sbAdd.append(tagRow(cursor));
                    sbAdd.append("\r\n");
                } else
                {
                    // 编辑的
                    sbEdit.append(tagRow(cursor));
                    sbEdit.append("\r\n");
                }
            }
        }
        cursor.close();
        // When nothing changed, an empty builder is returned so exportSince appends no header or
        // column line for this table.
        if (sbAdd.length() < 1 && sbEdit.length() < 1)
        {
            return new StringBuilder(0);
        }
        StringBuilder sb = new StringBuilder(500);
        // The column line must list fields in the same order tagRow writes them, because
        // buildInsert and buildUpdate pair column i with value i.
        sb.append("@tt.NoteTag");
        sb.append("\r\n");
        sb.append("TagId,TagName,ParentId,TagType,SortNumber,IsOften,LastModify,CreateTime");
        sb.append("\r\n");
        if (sbAdd.length() > 0)
        {
            sb.append("add:");
            sb.append("\r\n");
            sb.append(sbAdd);
            // The extra line break leaves an empty line between sections; both import loops skip
            // empty lines, so this does not shift the row count.
            sb.append("\r\n");
        }
        if (sbEdit.length() > 0)
        {
            sb.append("edit:");
            sb.append("\r\n");
            sb.append(sbEdit);
            sb.append("\r\n");
        }
        return sb;
    }

    /**
     * 将修改过的数据导出为字符串，每个表以@tt.表名开头，换行后再写入字段列表，换行开始写数据
     */
    public String exportSince(Calendar sinceDate)
    {
        // This must be set before the exporters run, because they all read the field; exportDoInfo
        // is the exception and exports every row whatever since holds.
        this.since = sinceDate;
        // Blocks are written in this order. On merge, the NoteDoInfo block is flushed when the
        // next header appears, so its deletes run before the tag, note and link rows that follow
        // it.
        StringBuilder sb = new StringBuilder(500);
        // 首先是待办信息
        sb.append(exportDoInfo());
        // 标签列表
        sb.append(exportTags());
        // 便笺列表
        sb.append(exportNotes());
        // 便笺标签
        sb.append(exportNoteLinkTags());
        // 用户配置数据
        sb.append(exportUserConfigs());
        return sb.toString();
    }

    /**
     * 按字段构建更新语句
     */
    public final String buildUpdate(String[] colArr, String[] dataArr, String tableName, String where)
    {
        // Every column in colArr becomes "col"='value', with the value unescaped and then run
        // through escapeSql. For columns TagId,TagName, values t1 and x"^~"y, and where
        // TagId='t1', the result is update NoteTag set "TagId"='t1',"TagName"='...' where
        // TagId='t1'; with the escaped text of x,y in place of the dots. If dataArr is shorter
        // than colArr, the array access throws.
        StringBuilder sb = new StringBuilder();
        sb.append("update " + tableName + " set ");
        for (int i = 0; i < colArr.length; i++)
        {
            sb.append(quoteColumn(colArr[i]) + "=");
            sb.append("'" + IdGenerator.escapeSql(unescapeField(dataArr[i])) + "',");
        }
        // Removes the comma left after the last assignment.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" where " + where + ";");
        return sb.toString();
    }

    private static String quoteColumn(String name)
    {
        // Trims the name, doubles any embedded double quote, then wraps it in double quotes,
        // SQL-style. Trimming also strips a stray carriage return or space left by splitting the
        // column line, so " Title" becomes "Title" in quotes.
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    public final String userConfigRow(Cursor cursor)
    {
        // Only UKey and UValue are escaped; the two timestamps are written raw. The field order
        // must match the column line written in exportUserConfigs.
        return escapeField(readColumn(cursor, "UKey")) + "," + escapeField(readColumn(cursor, "UValue"))
                + "," + readColumn(cursor, "LastModify") + "," + readColumn(cursor, "CreateTime");
    }

    public final StringBuilder exportUserConfigs()
    {
        // Unlike the tag, note and link exporters, this one has no CreateTime-equals-LastModify
        // check: a config created before since always goes under edit.
        StringBuilder sbAdd = new StringBuilder(300);
        StringBuilder sbEdit = new StringBuilder(300);
        String sql = "select * from NoteUserConfig where LastModify>='" + DateUtils.formatIsoDateTime(since)
                + "' order by LastModify asc;";
        Cursor cursor = db.rawQuery(sql);
        while (cursor.moveToNext())
        {
            Calendar createTime = DateUtils.parseCalendar(readColumn(cursor, "CreateTime"));
            // 新添加的
            if (createTime.compareTo(since) >= 0)
            {
                sbAdd.append(userConfigRow(cursor));
                sbAdd.append("\r\n");
            } else
            {
                // 编辑的
                sbEdit.append(userConfigRow(cursor));
                sbEdit.append("\r\n");
            }
        }
        cursor.close();
        if (sbAdd.length() < 1 && sbEdit.length() < 1)
        {
            return new StringBuilder(0);
        }
        StringBuilder sb = new StringBuilder(500);
        sb.append("@tt.NoteUserConfig");
        sb.append("\r\n");
        sb.append("UKey,UValue,LastModify,CreateTime");
        sb.append("\r\n");
        if (sbAdd.length() > 0)
        {
            sb.append("add:");
            sb.append("\r\n");
            sb.append(sbAdd);
            sb.append("\r\n");
        }
        if (sbEdit.length() > 0)
        {
            sb.append("edit:");
            sb.append("\r\n");
            sb.append(sbEdit);
            sb.append("\r\n");
        }
        return sb;
    }



    /**
     * 清除某天前的操作历史记录
     *
     * @param date 最后处理日期（比此日期早的都会被清除）
     */
    public void purgeDoInfoBefore(Calendar date)
    {
        // The comparison is strict, so records whose DoTime equals date are kept.
        String sql = "delete from NoteDoInfo where DoTime<'" + DateUtils.formatIsoDateTime(date) + "';";
        db.execSql(sql);
    }

    /**
     * 执行导入的删除操作
     */
    public final void applyDoDeletes(String columnLine, ArrayList<String> dataLines)
    {
        // Each row names a deleted record by table, key and delete time. The generated delete only
        // removes local rows created before that time, so a record re-created locally after the
        // delete survives. Column positions are looked up by name. If a needed column is missing,
        // its index is -1 and the array access throws, which ends the loop.
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlArr = new ArrayList<>();
        int idxTable = columnIndex(colArr, "DoTable");
        int idxKey = columnIndex(colArr, "DoUId");
        int idxInfo = columnIndex(colArr, "DoInfo");
        int idxTime = columnIndex(colArr, "DoTime");
        try
        {
            for (String line : dataLines)
            {
                // String.split without a limit drops trailing empty strings. A row whose DoInfo is
                // empty therefore has only four entries; that matters only for NoteLinkTag rows,
                // which read idxInfo.
                String[] dataArr = line.split(",");
                String doTable = dataArr[idxTable];
                // DoTable is only compared, never put into SQL, so only the key, time and info
                // values go through escapeSql.
                String doKey = IdGenerator.escapeSql(dataArr[idxKey]);
                String doTime = IdGenerator.escapeSql(dataArr[idxTime]);
                String where = "";
                String table = "";
                if (doTable.equalsIgnoreCase("Note"))
                {
                    table = "Note";
                    where = "NoteId='" + doKey + "' and CreateTime<'" + doTime + "'";
                } else if (doTable.equalsIgnoreCase("NoteLinkTag"))
                {
                    table = "NoteLinkTag";
                    where = "NoteId='" + doKey + "' and TagId='" + IdGenerator.escapeSql(dataArr[idxInfo])
                            + "' and CreateTime<'" + doTime + "'";
                } else if (doTable.equalsIgnoreCase("NoteTag"))
                {
                    table = "NoteTag";
                    where = "TagId='" + doKey + "' and CreateTime<'" + doTime + "'";
                } else if (doTable.equalsIgnoreCase("NoteUserConfig"))
                {
                    table = "NoteUserConfig";
                    where = "UKey='" + doKey + "' and CreateTime<'" + doTime + "'";
                } else if (doTable.equalsIgnoreCase("NoteAnnexFile"))
                {
                    table = "NoteAnnexFile";
                    where = "FileId='" + doKey + "' and CreateTime<'" + doTime + "'";
                }
                // A DoTable value matching none of the five names leaves table empty, so the row
                // is skipped without error.
                if (table.length() > 0)
                {
                    sqlArr.add("delete from " + table + " where " + where + ";");
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs whatever statements were collected, even when an exception stopped the loop partway
        // through.
        db.execSqlBatch(sqlArr);
    }

    /**
     * 导入记录，可先清除本地旧数据
     */
    public boolean importRecords(ArrayList<String> lines, Calendar since, boolean removeOld)
    {
        // With removeOld, local rows modified before since and all NoteDoInfo rows are removed
        // first. After that, rows are inserted without checking whether they already exist. This
        // path has no branch for NoteDoInfo, so delete blocks in the text are ignored here.
        if (removeOld)
        {
            clearLocalChanges(since);
        }
        String tableName = "";
        String columnLine = "";
        int idxRec = 0;
        ArrayList<String> dataArr = new ArrayList<>();
        if (lines.size() > 0)
        {
            // Appends a sentinel header so the last real block gets flushed inside the loop. The
            // caller's list is changed by this. The name x matches no table, so flushing the
            // sentinel block does nothing.
            lines.add("@tt.x");
        }
        for (String line : lines)
        {
            // 跳过空行及导出时写入的 add:/edit: 标记行
            if (TextUtils.isEmpty(line) || line.equals("add:") || line.equals("edit:"))
            {
                continue;
            }
            // 是否记录头
            if (line.startsWith("@tt."))
            {
                // Strips the four-character "@tt." prefix to get the table name.
                String tmpTable = line.substring(4);
                // 第一次不需要处理，遇到以后需要处理上一次的
                if (idxRec > 0)
                {
                    if (tableName.equalsIgnoreCase("Note"))
                    {
                        insertNotes(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteLinkTag"))
                    {
                        insertNoteLinkTags(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteTag"))
                    {
                        insertTags(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteUserConfig"))
                    {
                        replaceUserConfigs(columnLine, dataArr);
                    }
                }
                // The same list is reused for every block. This works because each handler builds
                // its SQL from the list before returning.
                dataArr.clear();
                tableName = tmpTable;
                // Reset to 0 and then raised to 1 below, so the next non-skipped line is read as
                // the column line and later lines as rows. Skipped marker lines never change the
                // counter.
                idxRec = 0;
            } else if (idxRec == 1)
            {
                // 第一行列头
                columnLine = line;
            } else
            {
                dataArr.add(line);
            }
            idxRec++;
        }
        // Always true; failures inside the handlers are only printed.
        return true;
    }

    /**
     * Returns the first case-insensitive match, or -1 when the name is absent. Names are compared
     * without trimming, unlike quoteColumn.
     */
    public final int columnIndex(String[] colArr, String colName)
    {
        int idx = -1;
        int len = colArr.length;
        for (int i = 0; i < len; i++)
        {
            if (colArr[i].equalsIgnoreCase(colName))
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * 插入新建的便笺
     */
    public final void insertNotes(String columnLine, ArrayList<String> dataLines)
    {
        // Each row produces two statements: the Note insert and a search-index insert.
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        int idxId = columnIndex(colArr, "NoteId");
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                String noteId = dataArr[idxId];
                Note note = new Note();
                note.setNoteId(noteId);
                // buildNoteInsert fills note's title and body from the row as a side effect, so it
                // must be called before buildIndexInsertSql reads them.
                sqlList.add(buildNoteInsert(colArr, dataArr, "Note", note));
                sqlList.add(NoteDao.buildIndexInsertSql(note.getNoteId(), note.getTitle(), note.getBody()));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * 仅更新本地修改时间不晚于导入数据的记录，同时，根据待办列表，将已删除掉的忽略
     */
    public final void applyNotes(String columnLine, ArrayList<String> dataLines)
    {
        // Existence and delete checks query the database right away, while the writes are only
        // queued until the batch at the end. Every row is therefore judged against the state
        // before this block, so two rows with the same NoteId that are both absent locally both
        // take the insert path.
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        int idxId = columnIndex(colArr, "NoteId");
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                String noteId = dataArr[idxId];
                Note note = new Note();
                note.setNoteId(noteId);
                // 首先看是否存在
                String where = "NoteId='" + IdGenerator.escapeSql(noteId) + "'";
                // A missing row is inserted only if NoteDoInfo has no delete record for it, so a
                // note deleted locally is not brought back by a merge.
                if (db.queryFirstString("select LastModify from Note where " + where + ";") == null)
                {
                    // 如果不存在，则首先判断在待办表中是否已删除
                    if (db.queryFirstString("select DoTime from NoteDoInfo where DoTable='Note' and DoUId='"
                            + IdGenerator.escapeSql(noteId) + "';") == null)
                    {
                        // 如果未删除，直接插入新数据
                        sqlList.add(this.buildNoteInsert(colArr, dataArr, "Note", note));
                        // 搜索表一并插入
                        sqlList.add(NoteDao.buildIndexInsertSql(note.getNoteId(), note.getTitle(), note.getBody()));
                    }
                } else
                {
                    // 如果已存在，则判断时间，将新更新的覆盖
                    int idxLastModify = this.columnIndex(colArr, "LastModify");
                    // buildNoteUpdate fills note's title and body, which the index update below
                    // reads.
                    sqlList.add(this.buildNoteUpdate(colArr, dataArr, "Note", where
                            + " and LastModify<='" + IdGenerator.escapeSql(dataArr[idxLastModify]) + "'", note));
                    // 搜索表也要更新
                    // The index follows only when the guarded update above applies.
                    if (db.queryFirstString("select LastModify from Note where " + where + ";")
                            .compareTo(dataArr[idxLastModify]) <= 0)
                    {
                        sqlList.add(NoteDao.buildIndexUpdateSql(note.getNoteId(), note.getTitle(), note.getBody()));
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * 直接插入便笺标签关联
     */
    public final void insertNoteLinkTags(String columnLine, ArrayList<String> dataLines)
    {
        // Plain inserts with no existence or delete check; used by importRecords after the
        // optional local clear.
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                sqlList.add(this.buildInsert(colArr, dataArr, "NoteLinkTag"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * 对既有数据进行更新；不存在且未被删除的补入
     */
    public final void applyNoteLinkTags(String columnLine, ArrayList<String> dataLines)
    {
        // A link is identified by the pair TagId and NoteId; neither column is treated as a key
        // alone.
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        int idxTag = columnIndex(colArr, "TagId");
        int idxNote = columnIndex(colArr, "NoteId");
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                String tagId = dataArr[idxTag];
                String noteId = dataArr[idxNote];
                String where = "TagId='" + IdGenerator.escapeSql(tagId) + "' and NoteId='"
                        + IdGenerator.escapeSql(noteId) + "'";
                // A missing link is added only when NoteDoInfo has no delete for it, keyed as
                // DoUId for the note and DoInfo for the tag, the same way applyDoDeletes reads
                // them.
                if (db.queryFirstString("select CreateTime from NoteLinkTag where " + where + ";") == null)
                {
                    // 本地不存在
                    // 需要判断待办表中是否存在
                    if (db.queryFirstString("select DoTime from NoteDoInfo where DoTable='NoteLinkTag' and DoUId='"
                            + IdGenerator.escapeSql(noteId) + "' and DoInfo='" + IdGenerator.escapeSql(tagId)
                            + "';") == null)
                    {
                        sqlList.add(this.buildInsert(colArr, dataArr, "NoteLinkTag"));
                    }
                } else
                {
                    // 仅更新较新的
                    sqlList.add(this.buildUpdate(colArr, dataArr, "NoteLinkTag", where
                            + " and LastModify<='" + IdGenerator.escapeSql(dataArr[columnIndex(colArr, "LastModify")])
                            + "'"));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * 合并导入的记录
     */
    public boolean mergeRecords(ArrayList<String> lines)
    {
        // Uses the same block parsing as importRecords, including the sentinel and the counter,
        // but sends each block to the merge handlers and also applies NoteDoInfo delete blocks.
        String tableName = "";
        String columnLine = "";
        int idxRec = 0;
        ArrayList<String> dataArr = new ArrayList<>();
        if (lines.size() > 0)
        {
            lines.add("@tt.x");
        }
        for (String line : lines)
        {
            // 跳过空行及导出时写入的 add:/edit: 标记行
            if (TextUtils.isEmpty(line) || line.equals("add:") || line.equals("edit:"))
            {
                continue;
            }
            // 是否记录头
            if (line.startsWith("@tt."))
            {
                String tmpTable = line.substring(4);
                // 第一次不需要处理，遇到以后需要处理上一次的
                if (idxRec > 0)
                {
                    if (tableName.equalsIgnoreCase("Note"))
                    {
                        applyNotes(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteLinkTag"))
                    {
                        applyNoteLinkTags(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteTag"))
                    {
                        applyTags(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteUserConfig"))
                    {
                        mergeUserConfigs(columnLine, dataArr);
                    } else if (tableName.equalsIgnoreCase("NoteDoInfo"))
                    {
                        // Deletes change local tables only; the incoming delete rows are not
                        // stored in local NoteDoInfo.
                        applyDoDeletes(columnLine, dataArr);
                    }
                }
                dataArr.clear();
                tableName = tmpTable;
                idxRec = 0;
            } else if (idxRec == 1)
            {
                // 第一行列头
                columnLine = line;
            } else
            {
                dataArr.add(line);
            }
            idxRec++;
        }
        return true;
    }

    public final void applyTags(String columnLine, ArrayList<String> dataLines)
    {
        // Same three-way decision as applyNotes: insert if absent and not deleted, guarded update
        // if present. There is no search index or crypto step for tags.
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        int idxTag = columnIndex(colArr, "TagId");
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                String tagId = dataArr[idxTag];
                // 首先看是否存在
                String where = "TagId='" + IdGenerator.escapeSql(tagId) + "'";
                if (db.queryFirstString("select LastModify from NoteTag where " + where + ";") == null)
                {
                    // 如果不存在，则首先判断在待办表中是否已删除
                    if (db.queryFirstString("select DoTime from NoteDoInfo where DoTable='NoteTag' and DoUId='"
                            + IdGenerator.escapeSql(tagId) + "';") == null)
                    {
                        // 如果未删除，直接插入新数据
                        sqlList.add(this.buildInsert(colArr, dataArr, "NoteTag"));
                    }
                } else
                {
                    // 如果已存在，则判断时间，将新更新的覆盖
                    int idxLastModify = this.columnIndex(colArr, "LastModify");
                    sqlList.add(this.buildUpdate(colArr, dataArr, "NoteTag", where
                            + " and LastModify<='" + IdGenerator.escapeSql(dataArr[idxLastModify]) + "'"));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * Plain inserts for importRecords, with no existence or delete check.
     */
    public final void insertTags(String columnLine, ArrayList<String> dataLines)
    {
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                sqlList.add(this.buildInsert(colArr, dataArr, "NoteTag"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * Has three cases. A missing key is inserted without consulting NoteDoInfo. A present key with
     * a blank value is overwritten unconditionally. Otherwise the update only applies when the
     * local LastModify is not later than the incoming one.
     */
    public final void mergeUserConfigs(String columnLine, ArrayList<String> dataLines)
    {
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        int idxKey = columnIndex(colArr, "UKey");
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                String keyWhere = "UKey='" + IdGenerator.escapeSql(dataArr[idxKey]) + "'";
                String val = db.queryFirstString("select UValue from NoteUserConfig where " + keyWhere + ";");
                if (val == null)
                {
                    // 无则新插入
                    sqlList.add(this.buildInsert(colArr, dataArr, "NoteUserConfig"));
                } else if (val.trim().length() < 1)
                {
                    // 有但为空
                    sqlList.add(this.buildUpdate(colArr, dataArr, "NoteUserConfig", keyWhere));
                } else
                {
                    // 如果已存在，则直接判断时间，将新更新的覆盖
                    int idxLastModify = this.columnIndex(colArr, "LastModify");
                    sqlList.add(this.buildUpdate(colArr, dataArr, "NoteUserConfig", keyWhere
                            + " and LastModify<='" + IdGenerator.escapeSql(dataArr[idxLastModify]) + "'"));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * Same three cases as mergeUserConfigs; importRecords calls this one.
     */
    public final void replaceUserConfigs(String columnLine, ArrayList<String> dataLines)
    {
        String[] colArr = columnLine.split(",");
        ArrayList<String> sqlList = new ArrayList<>();
        int idxKey = columnIndex(colArr, "UKey");
        try
        {
            for (String line : dataLines)
            {
                String[] dataArr = line.split(",");
                String keyWhere = "UKey='" + IdGenerator.escapeSql(dataArr[idxKey]) + "'";
                String val = db.queryFirstString("select UValue from NoteUserConfig where " + keyWhere + ";");
                if (val == null)
                {
                    // 无则新插入
                    sqlList.add(this.buildInsert(colArr, dataArr, "NoteUserConfig"));
                } else if (val.trim().length() < 1)
                {
                    // 有但为空
                    sqlList.add(this.buildUpdate(colArr, dataArr, "NoteUserConfig", keyWhere));
                } else
                {
                    // 如果已存在，则直接判断时间，将新更新的覆盖
                    int idxLastModify = this.columnIndex(colArr, "LastModify");
                    sqlList.add(this.buildUpdate(colArr, dataArr, "NoteUserConfig", keyWhere
                            + " and LastModify<='" + IdGenerator.escapeSql(dataArr[idxLastModify]) + "'"));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        db.execSqlBatch(sqlList);
    }

    /**
     * 清除指定时间前修改的本地数据及全部待办信息
     */
    public final void clearLocalChanges(Calendar since)
    {
        // The where fragment already ends with ";" so it is appended straight onto each delete.
        String where = "<'" + DateUtils.formatIsoDateTime(since) + "';";
        // Rows modified at or after since are kept in the four data tables, but NoteDoInfo is
        // emptied completely. The statements run through execTransaction rather than execSqlBatch.
        ArrayList<String> sqlList = new ArrayList<>();
        sqlList.add("delete from NoteLinkTag where LastModify" + where);
        sqlList.add("delete from Note where LastModify" + where);
        sqlList.add("delete from NoteTag where LastModify" + where);
        sqlList.add("delete from NoteUserConfig where LastModify" + where);
        sqlList.add("delete from NoteDoInfo where 1=1;");
        db.execTransaction(sqlList);
    }

    /**
     * 按字段构建便笺更新语句，Title与Body需要进一步处理
     */
    public final String buildNoteUpdate(String[] colArr, String[] dataArr, String tableName, String where, Note note)
    {
        // 先需要判断是否已加密
        boolean isEncrypt = false;
        // Scans every column and keeps the last IsEncrypt match. Its value counts as encrypted
        // only when it is "1" or "true", ignoring case, so "TRUE" counts but "yes" does not.
        int len = colArr.length;
        int idxEncrypt = -1;
        String isEncryptStr = null;
        for (int i = 0; i < len; i++)
        {
            if (colArr[i].equalsIgnoreCase("IsEncrypt"))
            {
                idxEncrypt = i;
            }
        }
        if (idxEncrypt > -1)
        {
            isEncryptStr = dataArr[idxEncrypt];
            isEncrypt = isEncryptStr.equalsIgnoreCase("1") || isEncryptStr.equalsIgnoreCase("true");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("update " + tableName + " set ");
        for (int i = 0; i < len; i++)
        {
            sb.append(quoteColumn(colArr[i]) + "=");
            String colData = colArr[i];
            if (colData.equalsIgnoreCase("Title"))
            {
                // 解密
                colData = AnnexCrypto.decrypt(unescapeField(dataArr[i]));
                note.setTitle(colData);
                colData = IdGenerator.escapeSql(colData);
                sb.append("'" + colData + "',");
            } else if (colData.equalsIgnoreCase("Body"))
            {
                if (isEncrypt)
                {
                    // 内容为已加密时，去掉传输加密后保存密文
                    note.setBody("");
                    colData = AnnexCrypto.decrypt(unescapeField(dataArr[i]));
                    colData = IdGenerator.escapeSql(colData);
                    sb.append("'" + colData + "',");
                } else
                {
                    // 解密
                    colData = AnnexCrypto.decrypt(unescapeField(dataArr[i]));
                    // For plain notes, the index gets BodyCodec's plain-text form while the Note
                    // table keeps the decrypted body as it is.
                    note.setBody(BodyCodec.toPlainText(colData));
                    colData = IdGenerator.escapeSql(colData);
                    sb.append("'" + colData + "',");
                }
            } else
            {
                // 一般内容，仅去掉转义字符
                colData = unescapeField(dataArr[i]);
                colData = IdGenerator.escapeSql(colData);
                sb.append("'" + colData + "',");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" where " + where + ";");
        return sb.toString();
    }

    /**
     * 构建便笺插入语句，Title与Body需要进一步处理
     */
    public final String buildNoteInsert(String[] colArr, String[] dataArr, String tableName, Note note)
    {
        // 先需要判断是否已加密
        boolean isEncrypt = false;
        // IsEncrypt is found during the column-list pass, which must finish before the value pass
        // reads isEncrypt. Title and Body get the same treatment as in buildNoteUpdate.
        int len = colArr.length;
        int idxEncrypt = -1;
        String isEncryptStr = null;
        StringBuilder sb = new StringBuilder();
        sb.append("insert into " + tableName + "(");
        for (int i = 0; i < len; i++)
        {
            String col = colArr[i];
            if (col.equalsIgnoreCase("IsEncrypt"))
            {
                idxEncrypt = i;
            }
            sb.append(quoteColumn(col) + ",");
        }
        if (idxEncrypt > -1)
        {
            isEncryptStr = dataArr[idxEncrypt];
            isEncrypt = isEncryptStr.equalsIgnoreCase("1") || isEncryptStr.equalsIgnoreCase("true");
        }
        // Removes the comma after the last column name before the value list opens.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") VALUES(");
        for (int i = 0; i < len; i++)
        {
            String colData = colArr[i];
            if (colData.equalsIgnoreCase("Title"))
            {
                // 解密
                colData = AnnexCrypto.decrypt(unescapeField(dataArr[i]));
                note.setTitle(colData);
                colData = IdGenerator.escapeSql(colData);
                sb.append("'" + colData + "',");
            } else if (colData.equalsIgnoreCase("Body"))
            {
                if (isEncrypt)
                {
                    // 内容为已加密时，去掉传输加密后保存密文
                    // 加密搜索表的内容不作处理
                    note.setBody("");
                    colData = AnnexCrypto.decrypt(unescapeField(dataArr[i]));
                    colData = IdGenerator.escapeSql(colData);
                    sb.append("'" + colData + "',");
                } else
                {
                    // 解密
                    colData = AnnexCrypto.decrypt(unescapeField(dataArr[i]));
                    note.setBody(BodyCodec.toPlainText(colData));
                    colData = IdGenerator.escapeSql(colData);
                    sb.append("'" + colData + "',");
                }
            } else
            {
                // 一般内容，仅去掉转义字符
                colData = unescapeField(dataArr[i]);
                colData = IdGenerator.escapeSql(colData);
                sb.append("'" + colData + "',");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(");");
        return sb.toString();
    }

    /**
     * 导出全部待办（删除）信息
     */
    public final StringBuilder exportDoInfo()
    {
        // Exports every delete record regardless of since. Values are not escaped, there are no
        // add: or edit: markers, and a null column is written as the text null by string
        // concatenation.
        StringBuilder sb = new StringBuilder(300);
        String sql = "select * from NoteDoInfo order by DoTime asc;";
        String doId, doUId, doTable, doTime, doInfo;
        Cursor cursor = db.rawQuery(sql);
        while (cursor.moveToNext())
        {
            doId = readColumn(cursor, "DoId");
            doUId = readColumn(cursor, "DoUId");
            doTable = readColumn(cursor, "DoTable");
            doTime = readColumn(cursor, "DoTime");
            doInfo = readColumn(cursor, "DoInfo");
            sb.append(doId + "," + doUId + "," + doTable + "," + doTime + "," + doInfo);
            sb.append("\r\n");
        }
        cursor.close();
        if (sb.length() < 1)
        {
            return new StringBuilder(0);
        }
        StringBuilder sbRet = new StringBuilder();
        sbRet.append("@tt.NoteDoInfo");
        sbRet.append("\r\n");
        // applyDoDeletes finds columns by these names, so the row layout below must keep this
        // order.
        String colLine = "DoId,DoUId,DoTable,DoTime,DoInfo";
        sbRet.append(colLine);
        sbRet.append("\r\n");
        sbRet.append(sb);
        return sbRet;
    }

    /**
     * 构建插入语句
     */
    public final String buildInsert(String[] colArr, String[] dataArr, String tableName)
    {
        // Values are paired with columns by position and unescaped before escapeSql. For columns
        // TagId,NoteId and the row t1,n1, the result is insert into NoteLinkTag("TagId","NoteId")
        // VALUES('t1','n1'); once both values pass escapeSql. A row with fewer values than columns
        // throws, and the caller's catch ends its loop.
        int len = colArr.length;
        StringBuilder sb = new StringBuilder();
        sb.append("insert into " + tableName + "(");
        for (int i = 0; i < len; i++)
        {
            sb.append(quoteColumn(colArr[i]) + ",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") VALUES(");
        for (int i = 0; i < colArr.length; i++)
        {
            String colData = unescapeField(dataArr[i]);
            colData = IdGenerator.escapeSql(colData);
            sb.append("'" + colData + "',");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(");");
        return sb.toString();
    }

    public final String noteRow(Cursor cursor)
    {
        // Title and Body are transport-encrypted and then escaped, Tags is only escaped, and every
        // other field is raw. The order must match the column line in exportNotes.
        return readColumn(cursor, "NoteId")
                + "," + readColumn(cursor, "ParentId")
                + "," + escapeField(readEncryptedColumn(cursor, "Title"))
                + "," + escapeField(readEncryptedColumn(cursor, "Body"))
                + "," + readColumn(cursor, "NoteType")
                + "," + escapeField(readColumn(cursor, "Tags"))
                + "," + readColumn(cursor, "Flag")
                + "," + readColumn(cursor, "Level")
                + "," + readColumn(cursor, "SortNumber")
                + "," + readColumn(cursor, "IconNumber")
                + "," + readColumn(cursor, "IsDel")
                + "," + readColumn(cursor, "IsOften")
                + "," + readColumn(cursor, "IsEncrypt")
                + "," + readColumn(cursor, "LastEditTime")
                + "," + readColumn(cursor, "LastModify")
                + "," + readColumn(cursor, "CreateTime");
    }

    /**
     * 便笺列表。不涉及附件信息
     */
    public final StringBuilder exportNotes()
    {
        // Uses the same add/edit split and inclusive since bound as exportTags.
        StringBuilder sbAdd = new StringBuilder(300);
        StringBuilder sbEdit = new StringBuilder(300);
        String sql = "select * from Note where LastModify>='" + DateUtils.formatIsoDateTime(since)
                + "' order by LastModify asc;";
        Cursor cursor = db.rawQuery(sql);
        while (cursor.moveToNext())
        {
            Calendar createTime = DateUtils.parseCalendar(readColumn(cursor, "CreateTime"));
            // 新添加的
            if (createTime.compareTo(since) >= 0)
            {
                sbAdd.append(noteRow(cursor));
                sbAdd.append("\r\n");
            } else
            {
                Calendar lastModify = DateUtils.parseCalendar(readColumn(cursor, "LastModify"));
                // 创建时间与修改时间相等，视为新添加的
                if (createTime.compareTo(lastModify) == 0)
                {
                    sbAdd.append(noteRow(cursor));
                    sbAdd.append("\r\n");
                } else
                {
                    // 编辑的
                    sbEdit.append(noteRow(cursor));
                    sbEdit.append("\r\n");
                }
            }
        }
        cursor.close();
        if (sbAdd.length() < 1 && sbEdit.length() < 1)
        {
            return new StringBuilder(0);
        }
        StringBuilder sb = new StringBuilder(500);
        sb.append("@tt.Note");
        sb.append("\r\n");
        String colLine = "NoteId,ParentId,Title,Body,NoteType,Tags,Flag,Level,"
                + "SortNumber,IconNumber,IsDel,IsOften,IsEncrypt,LastEditTime,LastModify,CreateTime";
        sb.append(colLine);
        sb.append("\r\n");
        if (sbAdd.length() > 0)
        {
            sb.append("add:");
            sb.append("\r\n");
            sb.append(sbAdd);
            sb.append("\r\n");
        }
        if (sbEdit.length() > 0)
        {
            sb.append("edit:");
            sb.append("\r\n");
            sb.append(sbEdit);
            sb.append("\r\n");
        }
        return sb;
    }

    public final String linkRow(Cursor cursor)
    {
        // No field is escaped; the order matches the column line in exportNoteLinkTags.
        return readColumn(cursor, "TagId")
                + "," + readColumn(cursor, "NoteId")
                + "," + readColumn(cursor, "LastModify")
                + "," + readColumn(cursor, "CreateTime");
    }

    /**
     * 便笺标签关联列表
     */
    public final StringBuilder exportNoteLinkTags()
    {
        // Uses the same add/edit split as exportTags. A link created before since with equal
        // CreateTime and LastModify is still listed under add.
        StringBuilder sbAdd = new StringBuilder(300);
        StringBuilder sbEdit = new StringBuilder(300);
        String sql = "select * from NoteLinkTag where LastModify>='" + DateUtils.formatIsoDateTime(since)
                + "' order by LastModify asc;";
        Cursor cursor = db.rawQuery(sql);
        while (cursor.moveToNext())
        {
            Calendar createTime = DateUtils.parseCalendar(readColumn(cursor, "CreateTime"));
            // 新添加的
            if (createTime.compareTo(since) >= 0)
            {
                sbAdd.append(linkRow(cursor));
                sbAdd.append("\r\n");
            } else
            {
                Calendar lastModify = DateUtils.parseCalendar(readColumn(cursor, "LastModify"));
                // 创建时间与修改时间相等，视为新添加的
                if (createTime.compareTo(lastModify) == 0)
                {
                    sbAdd.append(linkRow(cursor));
                    sbAdd.append("\r\n");
                } else
                {
                    // 编辑的
                    sbEdit.append(linkRow(cursor));
                    sbEdit.append("\r\n");
                }
            }
        }
        cursor.close();
        if (sbAdd.length() < 1 && sbEdit.length() < 1)
        {
            return new StringBuilder(0);
        }
        StringBuilder sb = new StringBuilder(500);
        sb.append("@tt.NoteLinkTag");
        sb.append("\r\n");
        String colLine = "TagId,NoteId,LastModify,CreateTime";
        sb.append(colLine);
        sb.append("\r\n");
        if (sbAdd.length() > 0)
        {
            sb.append("add:");
            sb.append("\r\n");
            sb.append(sbAdd);
            sb.append("\r\n");
        }
        if (sbEdit.length() > 0)
        {
            sb.append("edit:");
            sb.append("\r\n");
            sb.append(sbEdit);
            sb.append("\r\n");
        }
        return sb;
    }

    public final String tagRow(Cursor cursor)
    {
        // Only TagName is escaped; the order matches the column line in exportTags.
        return readColumn(cursor, "TagId")
                + "," + escapeField(readColumn(cursor, "TagName"))
                + "," + readColumn(cursor, "ParentId")
                + "," + readColumn(cursor, "TagType")
                + "," + readColumn(cursor, "SortNumber")
                + "," + readColumn(cursor, "IsOften")
                + "," + readColumn(cursor, "LastModify")
                + "," + readColumn(cursor, "CreateTime");
    }

    /**
     * getColumnIndex returns -1 for a missing column; the annotation only silences the lint check
     * on that value.
     */
    @SuppressLint("Range")
    public final String readColumn(Cursor cursor, String colName)
    {
        return cursor.getString(cursor.getColumnIndex(colName));
    }

    /**
     * The import side undoes this with AnnexCrypto.decrypt in buildNoteInsert and buildNoteUpdate,
     * so exported Title and Body values travel encrypted.
     */
    @SuppressLint("Range")
    public final String readEncryptedColumn(Cursor cursor, String colName)
    {
        // The stored value is passed through AnnexCrypto.encrypt before it is returned.
        return AnnexCrypto.encrypt(cursor.getString(cursor.getColumnIndex(colName)));
    }
}
