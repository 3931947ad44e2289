/*
 * Encrypts or decrypts a list of notes, together with all their child notes and their downloaded
 * attachment files, on a background thread. doInBackground walks the expanded list and, for each
 * note, sets the encrypted flag through NoteSys and converts each attachment file with
 * AnnexCrypto. When the run succeeds and the task was created with the touch-set flag,
 * onPostExecute tells NoteSys that the encryption state changed.
 */
package com.dranozo.note.android.phone.note;

import android.content.Context;
import android.os.AsyncTask;

import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import app.note.model.AnnexEntity;

import app.sync.AnnexDao;

import app.net.AnnexCrypto;

import java.util.List;

public class NoteEncryAsyncTask extends AsyncTask<String, Integer, Boolean> {
    private List<Note> mNotes;
    private Context mContext;
    private boolean mIsEncrypt;
    /**
     * Whether a successful run should call notifyEncryptChanged.
     */
    private boolean mIsTouchSetEncryEvent;

    public NoteEncryAsyncTask(Context context, List<Note> notes, boolean isEncrypt, boolean touchSet) {
        mIsTouchSetEncryEvent = touchSet;
        mNotes = notes;
        mContext = context;
        mIsEncrypt = isEncrypt;

    }


    @Override
    public void onPreExecute() {
        //加密/解密 开始
    }

    /**
     * 事情数据和附件加/解密
     */
    private void dataAndAnnexEncryDecry() {
        if (mNotes == null || mNotes.size() < 1) return;
        NoteSys noteSys = new NoteSys();
        List<Note> allNotes = noteSys.expandWithChildren(mNotes);  //包括所有的子词
        String annexDirPath = AnnexUtil.getAnnexDirPath(mContext);
        for (Note n : allNotes) {
            // Encryption marks the note first and converts its attachments whatever their result,
            // while decryption clears the mark only when every attachment of that note was
            // decrypted.
            if (mIsEncrypt) { //加密
                noteSys.setEncrypted(n, mIsEncrypt);
                encryDecryAnnex(n, mIsEncrypt, annexDirPath);
            } else { //解密
                if (encryDecryAnnex(n, mIsEncrypt, annexDirPath)) {
                    noteSys.setEncrypted(n, mIsEncrypt);
                }
            }
        }
    }

    /**
     * 把单个事情的附件 加/解密下
     *
     * @param note  事情对象
     */
    private synchronized boolean encryDecryAnnex(Note note, boolean encry, String annexDirPath) {
        // A note with no attachments returns true; files not yet downloaded are skipped, and a
        // failing file is recorded but does not stop the rest.
        List<AnnexEntity> list = AnnexDao.loadNotes(note.getNoteId());
        boolean succeed = true;
        for (AnnexEntity annex : list) {
            try {
                if (annex.isDownloaded() == false) continue;
                if (encry) {
                    AnnexCrypto.encryptFile(annexDirPath + annex.getFileName(),annexDirPath);
                } else {
                    AnnexCrypto.decryptFile(annexDirPath + annex.getFileName(),annexDirPath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                succeed = false;
            }
        }
        return succeed;
    }

    @Override
    public void onProgressUpdate(Integer... l) {
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Any exception during the walk yields false and leaves the remaining notes unprocessed.
        try {
            dataAndAnnexEncryDecry();
            return true;
        } catch (Exception er) {
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        //加密/解密执行结束
        if (result && mIsTouchSetEncryEvent) {
            NoteSys noteSys = new NoteSys();
            noteSys.notifyEncryptChanged();
        }
    }


    @Override
    public void onCancelled() {

    }
}
