/*
 * Checks a remote server for a newer app build and passes any newer version to a listener.
 * checkUpdate gates on connectivity and fetches the update document asynchronously. Its success
 * callback records the check time and hands the body to parseUpdateXml, which extracts version,
 * note and URL and calls handleVersionInfo to compare them with the installed versionCode. The
 * silentCheck field, shared along this chain, decides whether toasts appear. The static installApk
 * is separate: it launches the system installer for pendingApkUri, which must be set beforehand.
 */
package app.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Xml;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;

import app.net.HttpHelper;
import app.net.ResultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

public class ApkInstaller {
    public final Context context;
    public final UpdateListener listener;
    /**
     * Overwritten by each checkUpdate call and read later from the asynchronous callback, so a
     * second call made before the first response arrives changes how that response is reported.
     */
    public boolean silentCheck;
    public static Uri pendingApkUri;

    public ApkInstaller(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The URI is cleared only after startActivity returns. A failed launch therefore keeps it for
     * another try, while after a successful one later calls do nothing until it is set again.
     */
    public static void installApk(Context context) {
        if (pendingApkUri == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // From Android N the intent also grants the installer read access to the URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(pendingApkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(pendingApkUri, "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
            pendingApkUri = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent mode also requires HttpHelper.isWifi to pass and shows no toasts; otherwise the user
     * sees a no-connection or checking message. A failed request is reported the same way as an
     * up-to-date result.
     */
    @SuppressLint("HandlerLeak")
    public void checkUpdate(boolean silent) {
        silentCheck = silent;
        if (silentCheck && !HttpHelper.isWifi(context)) {
            return;
        }
        if (HttpHelper.isNotConnected(context)) {
            if (!silentCheck) {
                Toast.makeText(context, context.getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (!silentCheck) {
            Toast.makeText(context, context.getString(R.string.checkUpdate) + "...", Toast.LENGTH_SHORT).show();
        }

        HttpHelper.httpGetAsync(new ConfigCenter().getUpdateServerUrl(), null, new ResultHandler(context) {
            @Override
            public void onSuccess(String result) {
                // The check time is saved on any successful response, before parsing, so it is
                // stored even when the body turns out malformed.
                new ConfigCenter().setSysUpLastDate(Calendar.getInstance());
                parseUpdateXml(result);
            }

            @Override
            public void onError(String error) {
                showNoNewVersion();
            }
        });
    }

    public final void showNoNewVersion() {
        if (!silentCheck) {
            Toast.makeText(context, context.getString(R.string.notNewVer), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Element names are matched case-insensitively, and an element that appears twice keeps its
     * last value. A missing ver leaves 0, which handleVersionInfo treats as not newer. A
     * non-numeric ver or malformed XML throws and is caught below, reporting no new version.
     */
    public final void parseUpdateXml(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            int eventType = parser.getEventType();
            int versionCode = 0;
            String releaseNote = "";
            String updateUrl = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName().toLowerCase();
                    switch (tagName) {
                        case "ver":
                            versionCode = Integer.parseInt(parser.nextText());
                            break;
                        case "note":
                            releaseNote = parser.nextText().trim();
                            break;
                        case "updateurl":
                            updateUrl = parser.nextText();
                            break;
                    }
                }
                eventType = parser.next();
            }

            handleVersionInfo(versionCode, releaseNote, updateUrl);
        } catch (Exception e) {
            showNoNewVersion();
            e.printStackTrace();
        }
    }

    /**
     * Example: remote 12 with installed 10 sets the new-version flag and passes an UpdateInfo to
     * the listener; remote 10 or lower clears the flag and reports no new version. Without a
     * listener the flag is still stored.
     */
    public final void handleVersionInfo(int remoteVersion, String releaseNote, String downloadUrl)
            throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        int currentVersion = packageInfo.versionCode;

        new ConfigCenter().setHasNewVersion(remoteVersion > currentVersion);

        if (currentVersion >= remoteVersion) {
            showNoNewVersion();
        } else if (listener != null) {
            listener.onGotUpdateInfo(new UpdateInfo(remoteVersion, releaseNote, downloadUrl));
        }
    }

    public static class UpdateInfo {
        public int versionCode;
        public String releaseNote;
        public String downloadUrl;

        public UpdateInfo(int versionCode, String releaseNote, String downloadUrl) {
            this.versionCode = versionCode;
            this.releaseNote = releaseNote;
            this.downloadUrl = downloadUrl;
        }
    }

    public interface UpdateListener {
        void onGotUpdateInfo(UpdateInfo updateInfo);
    }
}
