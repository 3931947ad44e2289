/*
 * Updates the annex database for one note on a background worker thread; startUpdateAnnexDb packs
 * the note id and edit flag into an intent, and onHandleIntent unpacks them, looks the note up and
 * hands it to AnnexUtil, skipping notes that no longer exist.
 */
package com.dranozo.note.android.phone.note;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

public class UpdateAnnexDbIntentService extends IntentService {

    private static final String NOTE_ID = "noteId";
    private static final String IS_EDIT = "isEdit";

    public UpdateAnnexDbIntentService() {
        super("UpdateAnnexDbIntentService");
    }

    public static void startUpdateAnnexDb(Context context, String noteId, boolean isEdit) {
        Intent intent = new Intent(context, UpdateAnnexDbIntentService.class);
        intent.putExtra(NOTE_ID, noteId);
        intent.putExtra(IS_EDIT, isEdit);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            String nId = intent.getStringExtra(NOTE_ID);
            // A missing flag counts as an edit.
            boolean isEdit = intent.getBooleanExtra(IS_EDIT, true);
            Note note = NoteSys.getNote(nId);
            if (note==null)return;
            AnnexUtil util = new AnnexUtil();
            util.updateAnnexDB(this, note,isEdit);
        }
    }
}
