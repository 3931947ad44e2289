/*
 * Carries a sync step's status code, finished flag and message text to SyncHandler.
 */
package app.sync;

public class SyncResult {
    public boolean finished;
    public int code;
    public String message;

    public SyncResult(int code, boolean finished, String message) {
        this.code = code;
        this.finished = finished;
        this.message = message;
    }
}
