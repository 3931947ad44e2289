/*
 * Gives app-level setup and maintenance calls over the shared NoteDatabase instance. init passes
 * an Android Context to it. seedDefaultData and clearAllTables each build a list of SQL statements
 * and hand the whole list to execTransaction in one call. The user-config methods read and write
 * key/value rows of NoteUserConfig. No state is held here, so every call goes straight to
 * NoteDatabase.getInstance().
 */
package app.note.data;

import android.content.Context;
import android.database.Cursor;

import app.net.DateUtils;
import app.net.IdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据管理类，统一委托到 {@code NoteDatabase}。
 */
public final class NoteDataManager {

    public void init(Context context) {
        NoteDatabase.getInstance().init(context);
    }

    public void initTables() {
        // Despite the name this only calls close on the database; no table is created here.
        NoteDatabase.getInstance().close();
    }

    /**
     * Inserts starter Note rows and four NoteTag rows. A ParentId of '0' puts a row at the top
     * level, and other rows name their parent's NoteId: n_travel sits under n_life, and n_tree121
     * sits under n_tree12. A parent row must therefore exist with exactly that id. Siblings get
     * distinct SortNumber values, for example 100, 110, 120 and 130 for the four top folders.
     */
    public void seedDefaultData() {
        List<String> list = new ArrayList<>();

    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_work','0','工作','',0,1,100,0);");
    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_study','0','学习','',0,1,110,6);");
    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_life','0','生活','',0,1,120,35);");
    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_read','0','阅读','',0,1,130,44);");
    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_travel','n_life','游记','',0,1,100,69);");
    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_photo','n_life','照片','',0,1,110,38);");


    // The body is a single-quoted SQL literal holding HTML that uses only double quotes; a single
    // quote added to this text would end the literal early unless it is doubled. This row also
    // sets IsOften and Flag, which the other Note rows leave out.
    list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber,IsOften,Flag) values('n_note_body','0','小筑笔记简介','<p><ul><li>小筑是一个树形笔记，无限分层，自由排序，用于日常生活、工作、读书笔记。</li><li>树型笔记可以清晰直观地分析分解，整合梳理知识、思想、事情。</li><li>和简单的树形大纲不同，更适于记录有内容丰富的知识、资料等。</li><li>笔记层次结构直观有序，清晰易读，长期积累也不会堆积杂乱，可提高笔记的重阅、利用效益。</li><li>注重简易、灵活，和手机随时使用，以促进笔记的利用。小筑笔记不是一个功能强大的文档编辑软件。</li><li>云备份、多端云同步（腾讯云、双备），用户数据加密传输保存，服务器管理人员也无法看到用户笔记内容。</li><li>客户端还可以选择加密文件夹/笔记，将生活、工作中的保密资料存储备忘，需凭密码查看。</li></ul></p><br/>"
            + "<p><ul><li>长按多选，文件夹/树列表中长按左侧拖动排序、或移动到文件夹/笔记的下级。</li><li>从手机左侧向右滑动，可打开侧边栏。</li><li>我的 中可查看帮助。</li><li>视频演示</br>"
            + "<a href=\"https://v.qq.com/x/page/f0940dujgrz.html\" target=\"_blank\">https://v.qq.com/x/page/f0940dujgrz.html</a>"
            + " 如视频异常，复制此链接到浏览器地址栏打开。</li>"
            + "<li>一个笔记</br><a href=\"https://v.qq.com/x/page/u3235o1gzoc.html\" target=\"_blank\">https://v.qq.com/x/page/u3235o1gzoc.html</a> </li>"
            + "<li><a href=\"https://www.notes-help.example/Note/Help/Help.aspx\" target=\"_blank\">笔记方法，更多帮助...</a></li>"
            + "</ul></p>',51,5,200,0,1,4);");

        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree','0','树形笔记示例','',51,4,230,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree10','n_tree','无限分层，整洁清晰','',51,3,100,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree11','n_tree','直观反映主题结构，利于分解分析，及长久的积累、使用','',51,2,110,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree12','n_tree','用于工作、学习、阅读、灵感、资料等','',51,1,130,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree121','n_tree12','随身随时可用，更加简便，更好效益','',51,1,100,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree122','n_tree12','电脑端可自由导出全部数据，多种格式','',51,1,120,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree13','n_tree','长按左侧拖动排序、移动','',51,4,150,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree14','n_tree','长按可多选','',51,5,160,0);");
        list.add("insert into Note (NoteId,ParentId,Title,Body,NoteType,Level,SortNumber,IconNumber) values('n_tree15','n_tree','轻触第一级左侧箭头打开/折叠全部','',51,1,170,0);");

        // Tags follow the same ParentId '0' rule for top-level rows; t_todo is the only tag
        // inserted with IsOften 1.
        list.add("insert into NoteTag (TagId,ParentId,TagName,TagType,IsOften,SortNumber) values ('t_date','0','时期',0,0,100);");
        list.add("insert into NoteTag (TagId,ParentId,TagName,TagType,IsOften,SortNumber) values ('t_person','0','人物',0,0,120);");
        list.add("insert into NoteTag (TagId,ParentId,TagName,TagType,IsOften,SortNumber) values ('t_todo','0','待办',11,1,200);");
        list.add("insert into NoteTag (TagId,ParentId,TagName,TagType,IsOften,SortNumber) values ('t_read','0','待阅',11,0,300);");

        // All the statements go to execTransaction together rather than one by one.
        NoteDatabase.getInstance().execTransaction(list);
    }


    /**
     * Empties eight tables with plain DELETE statements, so the tables themselves remain and can
     * receive rows again.
     */
    public void clearAllTables() {
        List<String> list = new ArrayList<>();
        list.add("delete from NoteTag");
        list.add("delete from NoteLinkTag");
        list.add("delete from Note");
        list.add("delete from NoteContentHistory");
        list.add("delete from NoteAnnexFile");
        list.add("delete from NoteDownloadAnnexFile");
        list.add("delete from NoteUserConfig");
        list.add("delete from NoteDoInfo");
        NoteDatabase.getInstance().execTransaction(list);
    }


    /**
     * Reads UKey from column 0 and UValue from column 1; if two rows shared a key, the later row
     * read would overwrite the earlier one in the map.
     */
    public HashMap<String, String> getUserConfigs() {
        HashMap<String, String> pairs = new HashMap<>();
        Cursor cursor = NoteDatabase.getInstance().rawQuery("SELECT UKey,UValue FROM NoteUserConfig;");
        while (cursor.moveToNext()) {
            pairs.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return pairs;
    }

    public boolean addUserConfig(String key, String value) {
        NoteDatabase db = NoteDatabase.getInstance();
        // Takes one timestamp, so LastModify and CreateTime are stored with the same value.
        String now = DateUtils.utcNowIsoString();
        try {
            db.execSql("insert into NoteUserConfig(UKey,UValue,LastModify,CreateTime) values('"
                    + IdGenerator.escape(key) + "','"
                    + IdGenerator.escape(value) + "','"
                    + now + "','"
                    + now + "');");
            return true;
        } catch (Exception e) {
            // Any failure of the insert statement is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }

    public boolean updateUserConfig(String key, String value) {
        NoteDatabase db = NoteDatabase.getInstance();
        String now = DateUtils.utcNowIsoString();
        try {
            // True only means the statement ran without throwing; a key with no row updates
            // nothing and still returns true.
            db.execSql("update NoteUserConfig set UValue='"
                    + IdGenerator.escape(value) + "',LastModify='"
                    + now + "' where UKey='"
                    + IdGenerator.escape(key) + "';");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
