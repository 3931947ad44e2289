/*
 * Wraps a Note with two display flags, visible and editable, both true until changed through their
 * setters.
 */
package app.search;

import com.dranozo.note.entity.Note;

public class NoteViewState {
  public Note note;
  
  public boolean visible = true;
  
  public boolean editable = true;
  
  public NoteViewState(Note note) {
    this.note = note;
  }
  
  public Note getNote() {
    return this.note;
  }
  
  public boolean isEditable() {
    return this.editable;
  }
  
  public boolean isVisible() {
    return this.visible;
  }
  
  public void setEditable(boolean editable) {
    this.editable = editable;
  }
  
  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
