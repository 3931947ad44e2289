/*
 * Forwards to Environment.getExternalStorageState and returns the state string for the given path.
 */
package core.cancel;

import android.os.Environment;

import java.io.File;

public final class ExternalStorage{
    public static String getExternalStorageState(File path){
        return Environment.getExternalStorageState(path);
    }
}
