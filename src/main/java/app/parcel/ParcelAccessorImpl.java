/*
 * Reads and writes values in an Android Parcel grouped into keyed sections, each led by an int
 * length and an int key. Writing goes through startSection, which first closes the previous
 * section by patching its length placeholder, then writes the values; the last section must be
 * closed with closeSection. Reading walks forward section by section in seekToKey, jumping by the
 * stored lengths, and createNested bounds a child accessor by the end of the section just found.
 * Child accessors share the parent's Parcel and the three caches handed to the superclass.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelAccessorImpl extends ParcelAccessor {
  /**
   * Maps each started section key to the Parcel position of its length placeholder, so
   * closeSection can go back and fill it in.
   */
  public final SparseIntArray offsets = new SparseIntArray();
  
  public final Parcel parcel;
  
  public final int startPosition;
  
  public final int endPosition;
  
  public final String indent;
  
  /**
   * Read cursor: the Parcel position where the next unread section begins; seekToKey advances it
   * by each section's stored length.
   */
  public int position;
  
  /**
   * Key of the section currently being written, or -1 before any startSection, in which case
   * closeSection does nothing.
   */
  public int openKey = -1;
  
  public int nextKey = -1;
  
  /**
   * A top-level accessor spans from the Parcel's current position to its data size, with new empty
   * caches for the superclass.
   */
  public ParcelAccessorImpl(Parcel parcel) {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new androidx.collection.a_2<String, Method>(), new androidx.collection.a_2<String, Method>(), new androidx.collection.a_2<String, Class>());
  }
  
  public ParcelAccessorImpl(Parcel parcel, int startPosition, int endPosition, String indent, androidx.collection.a_2<String, Method> writeMethods, androidx.collection.a_2<String, Method> readMethods, androidx.collection.a_2<String, Class> classes) {
    super(writeMethods, readMethods, classes);
    this.parcel = parcel;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.position = startPosition;
    this.indent = indent;
  }
  
  // Writes the length of the open section into the placeholder reserved by startSection
  @Override
  public void closeSection() {
    int i = this.openKey;
    if (i >= 0) {
      int j = this.offsets.get(i);
      i = this.parcel.dataPosition();
      this.parcel.setDataPosition(j);
      // The length counts from the placeholder, so it includes the length and key ints; e.g. a
      // placeholder at 100 and data ending at 140 stores 40.
      this.parcel.writeInt(i - j);
      this.parcel.setDataPosition(i);
    } 
  }
  
  @Override
  public ParcelAccessor createNested() {
    Parcel parcel = this.parcel;
    int i = parcel.dataPosition();
    int j = this.position;
    // After seekToKey, position is the end of the matched section, which bounds the child; if no
    // section has been read yet, the parent's own end is used.
    if (j == this.startPosition)
      j = this.endPosition; 
    return new ParcelAccessorImpl(parcel, i, j, (new StringBuilder()).append(this.indent).append("  ").toString(), this.writeMethods, this.readMethods, this.classes);
  }
  
  @Override
  public boolean readBoolean() {
    return (this.parcel.readInt() != 0);
  }
  
  @Override
  public byte[] readBytes() {
    int i = this.parcel.readInt();
    // A negative length marks null, matching the -1 that writeBytes stores.
    if (i < 0)
      return null; 
    byte[] bytes = new byte[i];
    this.parcel.readByteArray(bytes);
    return bytes;
  }
  
  @Override
  public CharSequence readCharSequence() {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
  }
  
  @Override
  public int readInt() {
    return this.parcel.readInt();
  }
  
  @Override
  public <T extends Parcelable> T readParcelable() {
    ClassLoader classLoader = getClass().getClassLoader();
    return (T)this.parcel.readParcelable(classLoader);
  }
  
  @Override
  public String readString() {
    return this.parcel.readString();
  }
  
  // Skips sections (length, key) until the given key is found or a larger key is reached
  @Override
  public boolean seekToKey(int key) {
    while (this.position < this.endPosition && this.nextKey != key) {
      // Keys are ordered by comparing their decimal strings; meeting a larger one ends the search
      // with false.
      if (String.valueOf(this.nextKey).compareTo(String.valueOf(key)) > 0)
        return false; 
      this.parcel.setDataPosition(this.position);
      int i = this.parcel.readInt();
      this.nextKey = this.parcel.readInt();
      this.position += i;
    } 
    return (this.nextKey == key);
  }
  
  @Override
  public void startSection(int key) {
    closeSection();
    this.openKey = key;
    this.offsets.put(key, this.parcel.dataPosition());
    writeInt(0);
    writeInt(key);
  }
  
  @Override
  public void writeBoolean(boolean value) {
    Parcel parcel = this.parcel;
    parcel.writeInt(value ? 1 : 0);
  }
  
  @Override
  public void writeBytes(byte[] bytes) {
    if (bytes != null) {
      this.parcel.writeInt(bytes.length);
      this.parcel.writeByteArray(bytes);
      return;
    } 
    this.parcel.writeInt(-1);
  }
  
  @Override
  public void writeCharSequence(CharSequence sequence) {
    TextUtils.writeToParcel(sequence, this.parcel, 0);
  }
  
  @Override
  public void writeInt(int value) {
    this.parcel.writeInt(value);
  }
  
  @Override
  public void writeParcelable(Parcelable parcelable) {
    this.parcel.writeParcelable(parcelable, 0);
  }
  
  @Override
  public void writeString(String value) {
    this.parcel.writeString(value);
  }
}
