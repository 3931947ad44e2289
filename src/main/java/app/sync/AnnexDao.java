/*
 * Wraps NoteAnnexFileDao for attachment records (AnnexEntity). loadNotes and the three
 * single-record lookups pass what they find through prepareNote; writes forward to the DAO and
 * return its success flag. Each instance method creates a fresh NoteAnnexFileDao, and the class
 * keeps no fields.
 */
package app.sync;

import app.note.data.NoteAnnexFileDao;
import app.note.model.AnnexEntity;
import app.net.DateUtils;
import app.net.IdGenerator;

import java.util.Calendar;
import java.util.List;

public class AnnexDao {

    /**
     * Every record in the list returned for the note id goes through prepareNote before the list
     * is returned.
     */
    public static List<AnnexEntity> loadNotes(String noteId) {
        List<AnnexEntity> notes = NoteAnnexFileDao.listByNoteId(noteId);

        for (AnnexEntity note : notes) {
            prepareNote(note);
        }

        return notes;
    }

    /**
     * A null note is rejected with false; otherwise the note gets a new UUID and the current UTC
     * time as update time before insertion, replacing any id it carried.
     */
    public boolean insertNote(AnnexEntity note) {
        if (note == null) {
            return false;
        }

        note.setId(IdGenerator.newUuid());
        note.setUpdateTime(DateUtils.utcNow());

        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.insertFile(note);
    }

    /**
     * Looks the note up by its id first; for an existing record only the sync time, synced flag
     * and size are passed to updateFileInfo.
     */
    public boolean updateNote(AnnexEntity note, boolean dataSynced) {
        AnnexEntity oldNote = findNote(note.getId());

        // When no record exists, the note is inserted as given with the synced flag passed in,
        // without the new id and time that insertNote assigns.
        if (oldNote == null) {
            note.setSyncFlag(dataSynced);
            NoteAnnexFileDao dao = new NoteAnnexFileDao();
            return dao.insertFile(note);
        }

        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.updateFileInfo(note.getId(), note.getSyncTime(), dataSynced, note.getSize());
    }

    public static void deleteNote(String noteId) {
        NoteAnnexFileDao.deleteDownloadFile(noteId);
    }

    public static List<AnnexEntity> getAllNotes() {
        return NoteAnnexFileDao.listDownloadFiles();
    }

    public static void prepareNote(AnnexEntity note) {
        if (note == null) {
            return;
        }

        DateUtils.toLocalTime(note.getUpdateTime());
    }

    public void saveNotes(List<AnnexEntity> notes) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        dao.saveDownloadFiles(notes);
    }

    public boolean deleteById(String id) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.deleteFile(id);
    }

    public List<String> listNoteTitles() {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.listFileNames();
    }

    public AnnexEntity findNote(String fileId) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        AnnexEntity note = dao.findByFileId(fileId);
        if (note != null) {
            prepareNote(note);
        }

        return note;
    }

    public AnnexEntity findByFileName(String fileName) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        AnnexEntity note = dao.findByFileName(fileName);
        if (note != null) {
            prepareNote(note);
        }

        return note;
    }

    public AnnexEntity findNoteByPair(String id, String filename) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        AnnexEntity note = dao.findByNoteAndFileName(id, filename);
        if (note != null) {
            prepareNote(note);
        }

        return note;
    }

    /**
     * Returns the DAO's unsynced records, without passing them through prepareNote.
     */
    public List<AnnexEntity> listNotes() {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.listUnsynced();
    }

    /**
     * Same DAO update as the existing-record path of updateNote, but keyed by a file id and given
     * the values directly, with no lookup first.
     */
    public boolean saveNoteWithTime(String fileId, Calendar lastModifyTime, boolean dataSynced, long fileSize) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.updateFileInfo(fileId, lastModifyTime, dataSynced, fileSize);
    }

    public void updateDownloadLastModify(String fileId, String lastModify) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        dao.updateDownloadLastModify(fileId, lastModify);
    }

    public boolean updateSyncState(String fileId, String syncRange, boolean synced) {
        NoteAnnexFileDao dao = new NoteAnnexFileDao();
        return dao.updateSyncState(fileId, syncRange, synced);
    }
}
