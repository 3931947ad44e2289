/*
 * Holds one list widget's saved settings: its widget id, the note list parameters and the theme
 * number. toString writes them as semicolon-separated text, and the String constructor parses that
 * text back, for both saved-state restore and storage. Equality compares all three fields, while
 * hashing uses only the id.
 */
package com.dranozo.note.android.phone.widget;

import com.dranozo.note.android.phone.note.NoteListParam;

import java.io.Serializable;

/*
 * 列表窗体保存的设置
 * 使用键值对序列化
 */
public class ListWidgetParam implements Serializable, Cloneable {
    //窗体id
    private int mAppWidgetId = 0;
    //笔记夹参数
    private NoteListParam mListParam;
    //皮肤
    private int mTheme = 0;

    /**
     * Defaults for a widget with no stored settings: the Often list with an empty factor, and
     * theme 0.
     */
    public ListWidgetParam(int id) {
        mAppWidgetId = id;
        mListParam = new NoteListParam();
        mListParam.setType(NoteListParam.NoteListType.Often);
        mListParam.setFactor("");
    }

    /**
     * Expects the split pieces "id=<n>", two list-param pieces that are rejoined with ";" for
     * NoteListParam, and "theme=<n>"; 3 and 6 are the lengths of those prefixes. A parse failure
     * is only printed, leaving later fields at their defaults.
     */
    public ListWidgetParam(String paramKey) {
        try {
            String[] fa = paramKey.split(";");
            mAppWidgetId = Integer.valueOf(fa[0].substring(3));
            mListParam = new NoteListParam(fa[1] + ";" + fa[2] + ";");
            mTheme = Integer.valueOf(fa[3].substring(6));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    public NoteListParam getListParam() {
        // A missing list param yields a fresh empty NoteListParam that is not stored in the field.
        if (mListParam == null) return new NoteListParam();
        return mListParam;
    }

    public void setListParam(NoteListParam p) {
        mListParam = p;
    }

    public void setTheme(int t) {
        mTheme = t;
    }

    public int getTheme() {
        return mTheme;
    }

    @Override
    public String toString() {
        return "id=" + getAppWidgetId() + ";" + getListParam().toString() + ";theme=" + getTheme() + ";";
    }


    @Override
    public int hashCode() {
        // Hashing on the id alone agrees with equals, because equal objects always share an id.
        return getAppWidgetId();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ListWidgetParam)) return false;
        ListWidgetParam param = (ListWidgetParam) obj;
        return param.getAppWidgetId() == getAppWidgetId()
                && param.getListParam().equals(getListParam())
                && param.getTheme() == getTheme();
    }

    @Override
    public ListWidgetParam clone() {
        ListWidgetParam result = null;
        try {
            // Object.clone is shallow, so the copy shares the same NoteListParam instance.
            result = (ListWidgetParam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }
}
