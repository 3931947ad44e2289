/*
 * Describes which list of notes to show: a list type plus a string factor whose meaning depends on
 * the type, such as a folder or tree note id, a tag id or search text. Values round-trip through
 * toString and the String constructor, compare and hash by both fields, and turn into a display
 * title in getName by looking the factor up through NoteSys or TagSys.
 */
package com.dranozo.note.android.phone.note;

import android.content.Context;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import java.io.Serializable;

/**
 * 笔记清单参数
 */
public class NoteListParam implements Serializable,Cloneable{
    public enum NoteListType{
        Folder,
        Tag,
        Often,
        Lately,
        Search,
        Tree
    }

    private NoteListType mType=NoteListType.Folder;
    /**
     * Defaults to the root folder, Folder type with factor "0"; the two-argument constructor and
     * setFactor also turn a null factor into "0".
     */
    private String mFactor="0";

    public NoteListParam(){
    }

    @Override
    public boolean equals(Object obj) {
        boolean result=false;
        // Both the type and the factor must match, so a Folder and a Tree param with the same note
        // id are not equal.
        if(obj!=null&&obj instanceof NoteListParam) {
            NoteListParam p1=(NoteListParam)obj;
            if (p1.getType().equals(getType()) &&
                    p1.getFactor().equals(getFactor()))
                result = true;
        }

        return result;
    }

    public String getName(Context context){

        Note note;
        Tag tag;
        switch (mType){
            case Folder:
                // For Folder, "0" is the root and has no backing note, so it gets the fixed
                // directory label; an id NoteSys cannot find shows the no-data text instead of a
                // title.
                if(mFactor.equals("0"))return context.getString(R.string.dir);
                note= NoteSys.getNote(mFactor);
                if(note==null) return context.getString(R.string.noHasData);
                return note.getTitle();
            case Tag:
                tag= TagSys.findTag(mFactor);
                if(tag==null) return context.getString(R.string.noHasData);
                // A found tag is shown with the tag label as a prefix, for example the label, a
                // colon, then the tag name.
                return context.getString(R.string.tag)+":"+tag.getName();
            case Often:
                return context.getString(R.string.oftenStar);
            case Lately:
                return context.getString(R.string.near)+"50";
            case Search:
                return context.getString(R.string.search)+":"+mFactor;
            case Tree:
                note= NoteSys.getNote(mFactor);
                if(note==null) return context.getString(R.string.noHasData);
                return note.getTitle();
            default:
                return context.getString(R.string.noHasData);
        }
    }

    @Override
    public NoteListParam clone() {
        NoteListParam o = null;
        try{
            // Both fields are an enum and an immutable String, so the shallow copy from
            // Object.clone does not share mutable state with the source; the catch branch is not
            // reached because the class implements Cloneable.
            o = (NoteListParam)super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public NoteListParam(NoteListType _type, String _factor){
        mType=_type;
        mFactor=_factor==null?"0":_factor;
    }

    public NoteListParam(String paramStr){
        // Parses the toString form: the text is split on ";", substring(5) strips "type=" and
        // substring(7) strips "factor=". For example "type=Tag;factor=12" gives Tag and "12". A
        // null or empty string, or any parse failure, leaves the defaults; if only the factor part
        // fails, the parsed type is kept with factor "0".
        if(paramStr!=null&&!paramStr.isEmpty()){
            String[]param;
            try{
                param=paramStr.split(";");
                mType=NoteListType.valueOf(param[0].substring(5));
                mFactor =param[1].substring(7);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * 参考因子
     * 文件夹类型时 "0" 是根文件夹
     */
    public String getFactor() {
        return mFactor;
    }

    /**
     * 类型
     */
    public NoteListType getType() {
        return mType;
    }

    @Override
    public int hashCode(){
        // Built from the same two fields as equals, so equal params give equal hashes and can be
        // used as map or set keys.
        return getType().hashCode() ^ getFactor().hashCode();
    }

    public void setFactor(String mFactor) {
        this.mFactor = mFactor==null?"0":mFactor;
    }

    public void setType(NoteListType type) {
        mType=type;
    }

    @Override
    public String toString(){
        // Produces the exact form that the String constructor parses back.
        return "type="+getType().name()+";factor="+getFactor();
    }
}
