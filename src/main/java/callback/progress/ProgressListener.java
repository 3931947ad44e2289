/*
 * Callback that receives a progress value as an int.
 */
package callback.progress;

public  interface ProgressListener {
    void onProgress(int progress);
}
