/*
 * Configuration screen for one instance of the list widget. onCreate reads the widget id from the
 * launching intent. It then loads that id's stored ListWidgetParam from ConfigCenter, or builds a
 * default one. The user picks a list source (frequent notes, a tag from TagSelectFragment, or a
 * folder or note from NoteSelectOneActivity) and one of two themes. Each choice edits the shared
 * param field, then refreshDisplay or updateThemeViews redraws the screen. saveConfig writes param
 * into the stored list, redraws the widget and returns the id with RESULT_OK. Across recreation,
 * param survives as its toString text.
 */
package com.dranozo.note.android.phone.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.note.NoteSelectOneActivity;
import com.dranozo.note.android.phone.tag.TagSelectFragment;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import java.util.List;

public class ListWidgetConfigureActivity extends AppCompatActivity implements View.OnClickListener, TagSelectFragment.OnTagsSelectedListener {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch extras supply an id; onCreate closes the screen
     * in that case.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public TextView listDisplay;

    /**
     * Settings being edited; they reach storage only through saveConfig, so closing discards every
     * change.
     */
    public ListWidgetParam param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that leaving through ly_close, back or the invalid-id exit
        // reports the widget as not configured to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_list_configure);

        //关闭
        findViewById(R.id.ly_close).setOnClickListener(this);
        //确定
        findViewById(R.id.ly_save).setOnClickListener(this);
        listDisplay = (TextView) findViewById(R.id.tv_list_dis);
        findViewById(R.id.tv_select_thing).setOnClickListener(this);
        findViewById(R.id.tv_select_tag).setOnClickListener(this);
        findViewById(R.id.tv_select_often).setOnClickListener(this);

        findViewById(R.id.fy_theme1).setOnClickListener(this);
        findViewById(R.id.fy_theme2).setOnClickListener(this);
        findViewById(R.id.txt_set).setOnClickListener(this);

        // A fresh launch takes the id from the intent, while a recreated activity rebuilds
        // everything from the saved string.
        if (savedInstanceState == null) {
            // 获取窗口的id
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                widgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            } else {
                //获取设置
                List<ListWidgetParam> paramList = new ConfigCenter().getListWidgetParams();
                // Reusing the stored entry makes reconfiguring start from the previous choices;
                // with none stored, the default is the Often list, an empty factor and theme 0.
                param = findParam(paramList, widgetId);
                if (param == null) {
                    //没找到
                    param = new ListWidgetParam(widgetId);
                }
            }
        } else {
            String paramKey = savedInstanceState.getString("paramKey");
            param = new ListWidgetParam(paramKey);
            // The id comes from the parsed text, not the intent, so it must have been written by
            // onSaveInstanceState.
            widgetId = param.getAppWidgetId();
        }
        refreshDisplay();
        updateThemeViews();
    }

    /**
     * Theme 0 shows only the first check mark; any other value shows only the second.
     */
    public final void updateThemeViews() {
        View check1 = findViewById(R.id.img_theme1);
        int theme = param.getTheme();
        boolean theme1 = theme == 0;
        check1.setVisibility(theme1 ? View.VISIBLE : View.GONE);
        View check2 = findViewById(R.id.img_theme2);
        check2.setVisibility(theme1 ? View.GONE : View.VISIBLE);
    }

    public final void selectTag() {
        // This activity is passed as the listener, so the chosen tags come back through
        // onTagsSelected.
        TagSelectFragment fragment = TagSelectFragment.newInstance("", this);
        fragment.show(getSupportFragmentManager(), "tagSelect");
    }


    public final void selectNote() {
        Intent intent = new Intent(this, NoteSelectOneActivity.class);
        intent.putExtra("startNoteId", "0");
        intent.putExtra("isStartFolder", true);
        // The result comes back to onActivityResult under SELECT_NOTE_BACK; the "0" start id is
        // the same value that onActivityResult and refreshDisplay treat as the root.
        startActivityForResult(intent, SELECT_NOTE_BACK);
    }

    private static final int SELECT_NOTE_BACK = 21;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ly_close:
                finish();
                break;
            case R.id.ly_save:
                saveConfig();
                break;
            case R.id.tv_select_often:
                // Only the type changes here; the previous factor stays in the list param.
                param.getListParam().setType(NoteListParam.NoteListType.Often);
                refreshDisplay();
                break;
            case R.id.tv_select_tag:
                //指定标签
                selectTag();
                break;
            case R.id.tv_select_thing:
                //选择文件夹
                selectNote();
                break;
            case R.id.fy_theme1:
                param.setTheme(0);
                updateThemeViews();
                break;
            case R.id.fy_theme2:
                param.setTheme(1);
                updateThemeViews();
                break;
            case R.id.txt_set:
                //权限设置
                Intent intent = new Intent();
                // Opens the system app-details page for this package, where the user can change
                // its permissions.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                break;
        }

    }

    /**
     * Rereads the stored list, swaps out the first entry with this widget id, and saves, so
     * reconfiguring replaces rather than adds. Example: stored ids [5, 7], editing 7 gives [5,
     * 7(new)]. The widget is redrawn at once, then the id is returned with RESULT_OK and the
     * screen closes.
     */
    public final void saveConfig() {
        List<ListWidgetParam> paramList = new ConfigCenter().getListWidgetParams();
        //删除旧的设置
        ListWidgetParam old = findParam(paramList, widgetId);
        if (old != null) {
            paramList.remove(old);
        }

        paramList.add(param);
        new ConfigCenter().saveListWidgetParams(paramList);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ListWidget.updateWidget(this, appWidgetManager, widgetId);

        // 传回原始窗口
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parsed back by ListWidgetParam(String) in onCreate when the activity is recreated.
        outState.putString("paramKey", param.toString());
    }

    /**
     * Deletes the stored entry for the given id and saves the list; nothing is written when no
     * entry matches. The class lock serializes concurrent calls of this method with each other.
     */
    public static synchronized void removeWidget(Context context, int appWidgetId) {
        List<ListWidgetParam> params = new ConfigCenter().getListWidgetParams();
        ListWidgetParam param = findParam(params, appWidgetId);
        if (param != null) {
            try {
                params.remove(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new ConfigCenter().saveListWidgetParams(params);
        }
    }

    /**
     * Linear search by widget id alone; returns the first match, or null for an empty list or no
     * match.
     */
    public static ListWidgetParam findParam(List<ListWidgetParam> params, int appWidgetId) {
        for (ListWidgetParam p : params) {
            if (p.getAppWidgetId() == appWidgetId) {
                return p;
            }
        }
        return null;
    }

    public final void refreshDisplay() {
        //刷胡信息
        NoteListParam listParam = param.getListParam();
        // A Folder with factor "0" is the root and shows the dir label plus the root label; any
        // other folder shows dir plus its name; every other type shows only the list param's name.
        switch (listParam.getType()) {
            case Folder:
                if (param.getListParam().getFactor().equals("0")) {
                    listDisplay.setText(getString(R.string.dir) + ": " + getString(R.string.root));
                } else {
                    listDisplay.setText(getString(R.string.dir) + ": " + listParam.getName(this));
                }
                break;
            default:
                listDisplay.setText(listParam.getName(this));
                break;
        }
    }

    @Override
    public void onTagsSelected(String tags) {
        // Strings shorter than three characters are ignored. Otherwise the list is split on commas
        // and the first non-empty piece wins: ",t1,t2" gives "t1". It replaces the whole list
        // param with a new Tag list.
        if (tags.length() < 3) {
            return;
        }
        String[] array = tags.split(",");
        for (String a : array) {
            if (a.isEmpty()) {
                continue;
            } else {
                //只取第一个
                NoteListParam listParam = new NoteListParam();
                listParam.setType(NoteListParam.NoteListType.Tag);
                listParam.setFactor(a);
                param.setListParam(listParam);

                refreshDisplay();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data nothing is read, whatever the result code.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_NOTE_BACK) {
                //选择笔记夹回调
                String noteId = data.getStringExtra("noteId");
                //添加参数
                NoteListParam listParam = new NoteListParam();
                // "0" becomes a Folder list with factor "0", which refreshDisplay shows as the
                // root.
                if (noteId.equals("0")) {
                    //根目录
                    listParam.setType(NoteListParam.NoteListType.Folder);
                } else {
                    // An id with no matching note leaves param unchanged. A folder note gives a
                    // Folder list; any other note type gives a Tree list rooted at that note.
                    Note note = NoteSys.getNote(noteId);
                    if (note == null) {
                        return;
                    }
                    listParam.setType(
                            (note.getNoteType() == Note.NoteType.Folder)
                                    ? NoteListParam.NoteListType.Folder
                                    : NoteListParam.NoteListType.Tree);
                }
                listParam.setFactor(noteId);
                param.setListParam(listParam);

                //刷新
                refreshDisplay();
            }
        }
    }


}
