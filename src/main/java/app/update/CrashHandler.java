/*
 * Replaces the process-wide uncaught exception handler so that a crash is written as a text report
 * to the app cache directory and uploaded, after which the process is killed. init must run first:
 * it stores the application context that buildReport and saveCrashReport rely on and keeps the
 * previous default handler. On a crash, uncaughtException calls handleException, which calls
 * saveCrashReport. That method builds the report, writes the file and starts an asynchronous
 * upload that deletes the file when it finishes.
 */
package app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dranozo.note.android.phone.app.ConfigCenter;

import app.net.HttpHelper;
import app.net.ResultHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Shared by the report header and the file names; it produces a 14-digit timestamp down to the
     * second.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static CrashHandler instance;
    public Context appContext;


    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Lazily creates one shared instance; init must still be called before it handles anything.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Lines end in CRLF. The report holds the timestamp, the version code and name when the
     * package lookup succeeds, the SDK level, brand and product, the exception message (the text
     * null when there is none) and one line per stack frame. Only the top-level throwable's frames
     * are listed, not those of its causes.
     */
    public final String buildReport(Throwable throwable) {

        final StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(Calendar.getInstance().getTime())).append("\r\n");

        final PackageManager packageManager = appContext.getPackageManager();
        final ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        sb.append("APPLICATION INFORMATION").append("\r\n");
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
            sb.append("Version Code: ").append(packageInfo.versionCode).append("\r\n");
            sb.append("Version Name: ").append(packageInfo.versionName).append("\r\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sb.append('\n');

        sb.append("DEVICE INFORMATION").append("\r\n");
        sb.append("Versoin: ").append(Build.VERSION.SDK_INT).append("\r\n");
        sb.append("BRAND: ").append(Build.BRAND).append("\r\n");
        sb.append("PRODUCT: ").append(Build.PRODUCT).append("\r\n");

        sb.append("info:").append("\r\n");
        sb.append(throwable.getMessage()).append("\r\n");
        StackTraceElement[] stackTraces = throwable.getStackTrace();
        for (StackTraceElement item : stackTraces) {
            sb.append(item.toString()).append("\r\n");
        }
        return sb.toString();
    }

    public void init(Context context) {
        this.appContext = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        Log.d("CrashHandler", "init: " + String.valueOf(Thread.getDefaultUncaughtExceptionHandler().getClass()));
    }

    public void saveCrashReport(Throwable ex) {
        final StackTraceElement[] stack = ex.getStackTrace();
        final String report = buildReport(ex);
        // Names are unique only to the second, and the stream below opens in append mode, so two
        // reports within the same second end up in one file.
        final String filename = "crash-" + dateFormat.format(Calendar.getInstance().getTime()) + ".cr";
        final File crashFile = new File(appContext.getCacheDir(), filename);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(crashFile, true);
            fileOutputStream.write(report.getBytes());
            for (int i = 0; i < stack.length; i++) {
                fileOutputStream.write(stack[i].toString().getBytes());
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception ie) {
            Log.e("CrashHandler", "save crash file error:" + ie.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        // send report to server
        new HttpHelper().uploadFileAsync(new ConfigCenter().getCrashReportUrl(),
                crashFile,
                new ResultHandler(appContext) {
                    // Either outcome deletes the crash file, so a failed upload leaves no copy to
                    // send again.
                    @Override
                    public void onError(final String message) {
                        crashFile.delete();
                    }

                    @Override
                    public void onSuccess(final String message) {
                        crashFile.delete();
                    }
                });
    }

    /**
     * handleException returns true for every input, so the default handler is never reached from
     * here. The four-second sleep gives the asynchronous upload started by saveCrashReport time to
     * run before killProcess ends the process; System.exit runs only if the kill has not already
     * done so.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (!handleException(e) && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            try {
                Thread.sleep(4 * 1000);
            } catch (InterruptedException e1) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * A null throwable skips the report, and both paths return true.
     */
    public final boolean handleException(Throwable ex) {
        if (ex == null) {
            return true;
        }
        saveCrashReport(ex);
        return true;
    }

}
