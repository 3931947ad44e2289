/*
 * Background WorkManager job that turns encryption on or off for a set of notes and every sub-note
 * returned for them, then optionally records a set-encrypt event. doWork reads the ids and two
 * flags from the input data, calls encrypt, and maps any exception to the alternative Result.
 */
package com.dranozo.note.android.phone.note;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.AnnexSys;
import com.dranozo.note.sys.NoteSys;

import java.util.ArrayList;

public class NoteEncryBackgroundWorker extends Worker {
    public static final String KEY_NOTE_IDS = "noteIds";
    public static final String KEY_IS_TOUCH_SET_ENCRY_EVENT = "isTouchSetEncryEvent";
    public static final String KEY_IS_ENCRYPT = "isEncrypt";

    public NoteEncryBackgroundWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Gathers all notes first and then applies the flag to each. When encrypting, non-folder notes
     * also lose their thumbnail in the annex directory; decrypting leaves thumbnails untouched.
     */
    private void encrypt(String[] noteIds, boolean isEncry) {
        ArrayList<Note> notes = new ArrayList<>();
        String annexFolder = AnnexUtil.getAnnexDirPath(getApplicationContext());
        for (String noteId : noteIds){
            notes.add(NoteSys.getNote(noteId));
            notes.addAll(NoteSys.getSubNotes(noteId));
        }
        NoteSys noteSys = new NoteSys();
        for (Note note : notes){
            noteSys.setEncrypt(note,isEncry);
            if (isEncry&&note.getNoteType()!= Note.NoteType.Folder){
                AnnexSys.deleteThumb(annexFolder,note.getNoteId());
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData=getInputData();
        String[] noteIds=inputData.e(KEY_NOTE_IDS);
        // Both flags default to true when the caller leaves them out of the input data.
        boolean isTouchSetEncyEvent=inputData.getBoolean(KEY_IS_TOUCH_SET_ENCRY_EVENT,true);
        boolean isEncry=inputData.getBoolean(KEY_IS_ENCRYPT,true);
        try {
            encrypt(noteIds, isEncry);
            if (isTouchSetEncyEvent){
                new NoteSys().touchSetEncryEvent();
            }
            return Result.b();
        }catch (Exception ex){
            return Result.a();
        }
    }
}
