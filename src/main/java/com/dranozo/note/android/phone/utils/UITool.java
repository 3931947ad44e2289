/*
 * Static and instance helpers for app-wide UI and diagnostics: building crash reports, keeping
 * debug and error logs in the internal cache dir and uploading them, opening web pages and app
 * settings-style intents, and managing launcher shortcuts. Crash text from buildBody or a raw
 * message is appended to err-android.txt, uploaded, and the file is deleted once the upload
 * reports success or failure. writeDebugLog and uploaDebugdLog share debug.txt: the first appends
 * entries, the second sends and removes the whole file. Shortcut methods build intents with fixed
 * extras that the target activities read.
 */
package com.dranozo.note.android.phone.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.note.NoteTreeListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.CalendarUtil;
import common.FileUploader;
import common.UploadCallback;
import common.ContentCodec;

public class UITool {

    /**
     * Windows-style line break used for every line of the logs and report bodies.
     */
    private static final String LINE_BR = "\r\n";

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat timeFormat=new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * Report layout: timestamp, user id, app version block, device block, account email, exception
     * message, then one stack frame per line; the version block is left out if the package lookup
     * fails.
     */
    private static String buildBody(final Context context,
                                   final Throwable ex,final String userId){
        StringBuilder sb = new StringBuilder();
        sb.append(timeFormat.format(Calendar.getInstance().getTime()));
        sb.append(LINE_BR);
        sb.append(userId);
        sb.append(LINE_BR);
        sb.append("APPLICATION INFORMATION");
        sb.append(LINE_BR);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        try {
            PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
            sb.append("Version Code: ");
            sb.append(pi.versionCode);
            sb.append(LINE_BR);
            sb.append("Version Name: ");
            sb.append(pi.versionName);
            sb.append(LINE_BR);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append('\n');
        sb.append("DEVICE INFORMATION");
        sb.append(LINE_BR);
        sb.append("Versoin: ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append(LINE_BR);
        sb.append("BRAND: ");
        sb.append(Build.BRAND);
        sb.append(LINE_BR);
        sb.append("PRODUCT: ");
        sb.append(Build.PRODUCT);
        sb.append(LINE_BR);
        sb.append("em: ");
        sb.append(ConfigCenter.getEmail());
        sb.append(LINE_BR);
        sb.append("info:");
        sb.append(LINE_BR);
        sb.append(ex.getMessage());
        sb.append(LINE_BR);
        for (StackTraceElement st : ex.getStackTrace()) {
            // StackTraceElement.toString already contains the file and line.
            sb.append(st.toString()).append(LINE_BR);
        }

        return sb.toString();
    }

    /**
     * An empty string means no context or no external cache (e.g. storage not mounted), so callers
     * must check for it before building paths.
     */
    public static String getCacheDirPath(Context context) {
        if (context == null)
            return "";

        File dir = context.getExternalCacheDir();
        if (dir == null)
            return "";

        return dir.getPath();
    }

    public static PopupWindow getPopupWindow(Activity activity, int resId) {
        View layout = activity.getLayoutInflater().inflate(resId, null);
        // Measuring with unspecified size lets callers read the layout's natural width and height
        // to position the popup before showing it.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // A transparent background is set so the outside-touchable setting can dismiss the popup
        // on a tap outside it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog );
        popupWindow.update();
        return popupWindow;
    }

    /**
     * Every shortcut built from this opens the note screen adding a child note under root parent
     * "0" with no tags and no note id; only addMode varies.
     */
    private Intent getShortcutIntent(Context activity,NoteHelper.AddMode addMode) {
        var intent = new Intent();
        intent.setClass(activity, NoteActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        var bundle = new Bundle();
        bundle.putString("doType", NoteHelper.DoType.AddChild.name());
        bundle.putString("addMode", addMode.name());
        bundle.putString("parentId","0");
        bundle.putString("tagIds", "");
        bundle.putString("noteId", "");

        intent.putExtras(bundle);
        return intent;
    }

    public static boolean isContainChinese(String str) {
        if (str == null || str.isEmpty())
            return false;

        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
        return true;
        }
        return false;
    }

    public static void openWebLink(@NonNull Context context, @NonNull final String url) {
        var uri = Uri.parse(url);
        var intent = new Intent(Intent.ACTION_VIEW, uri);
        // The new-task flag allows starting from a non-activity context such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Opens the web page for the current account, passing the encoded user parameters
    public static void toWebAsUser(final Context context, final String url) {
        try {
            var sb = new StringBuilder();
            sb.append("email=").append(ConfigCenter.getEmail());
            sb.append("&url=").append(url);
            sb.append("&time=").append(CalendarUtil.format(CalendarUtil.now()));
            var string = URLEncoder.encode(ContentCodec.encode(sb.toString()),"utf-8");
            Uri uri = Uri.parse("https://www.app.example/Note3/Account/to.aspx?v=" + string);

            var intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no debug log exists; the file is deleted after either upload outcome, so
     * each logged entry is sent at most once.
     */
    public static void uploaDebugdLog(final Context context) {
        final File file = new File(context.getCacheDir(), "debug.txt");
        if (!file.exists())
            return;

        var fu = new FileUploader();
        fu.upload("https://www.app.example/Note3/Tool/AndroidCrash.ashx",file,new UploadCallback(context) {
            @Override
            public void onFailure(String msg) {
                file.delete();
            }

            @Override
            public void onSuccess(String msg) {
                file.delete();
            }
        });
    }

    /**
     * Appends the report to err-android.txt, so entries from earlier failed writes are sent
     * together; the upload runs even if the write failed.
     */
    public static void uploadErrorMsg(final Context context, final String userId, final Throwable ex) {
        var ss = ex.getStackTrace();
        var sb = buildBody(context, ex,userId);
        var file = new File(context.getCacheDir(), "err-android.txt");
        FileOutputStream fos = null;
        try {
            // Append mode keeps earlier reports that were not yet uploaded.
            fos = new FileOutputStream(file, true);
            fos.write(sb.getBytes());
            for (int i = 0; i < ss.length; i++) {
                fos.write(ss[i].toString().getBytes());
            }
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("UITool", "save crash file error:" + e.getMessage());
        } finally {
            // Covers the path where write throws before the explicit close; closing an already
            // closed stream again has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }

        var fu = new FileUploader();
        // Deleting on both outcomes means a failed upload loses the report rather than retrying
        // later.
        fu.upload("https://www.app.example/Note3/Tool/AndroidCrash.ashx",file,new UploadCallback(context) {
            @Override
            public void onFailure(String msg) {
                file.delete();
            }

            @Override
            public void onSuccess(String msg) {
                file.delete();
            }
        });
    }

    /**
     * Same cache file that uploaDebugdLog sends.
     */
    public static void writeDebugLog(final Context context, final String message){
        var cachePath = context.getCacheDir().getPath();
        var path = Paths.get(cachePath, "debug.txt");
        var sb = new StringBuilder();
        // The timestamp header is written only when the file is new, i.e. after each upload
        // deletes it.
        if (!Files.exists(path)) {
            var f = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss",
                    Locale.getDefault()).format(new Date());
            sb.append("web view debug: ").append(f).append(LINE_BR);
        }
        sb.append(message).append(LINE_BR).append(LINE_BR);
        try {
            // CREATE with APPEND creates the file on first use and otherwise adds to the end;
            // write errors are only printed.
            Files.write(path, sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 添加桌面快捷方式
     * @param activity 目标Activity
     * @param uuid 快捷方式唯一ID（避免重复）
     * @param name 快捷方式显示名称
     */
    public void addFolderShortcut(Activity activity, String uuid, String name) {
        // Pinning needs launcher support; when unsupported the user gets a message and nothing is
        // requested.
        var shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null ||
                !shortcutManager.isRequestPinShortcutSupported()) {

            Toast.makeText(activity, activity.getString(R.string.notAddToShortcutMsg),
                    Toast.LENGTH_LONG).show();
            return;
        }

        var intent = new Intent(activity, MainActivity.class);
        // The uuid as data keeps intents for different folders distinct; shortcut intents also
        // require an action.
        intent.setData(Uri.parse(uuid));
        intent.setAction(Intent.ACTION_MAIN);
        // Clearing the task makes the shortcut start a fresh MainActivity stack for the folder.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("folderId", uuid);
        intent.putExtra("listType", NoteListParam.NoteListType.Folder.name());

        // The uuid is also the shortcut id, so requesting the same folder again targets the same
        // pinned shortcut.
        var shortcut = new ShortcutInfo.Builder(activity, uuid)
                .setIntent(intent)
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(Icon.createWithResource(activity, R.mipmap.ic_folder))
                .build();

        shortcutManager.requestPinShortcut(shortcut, null);

        // Shown right after the request, before the user confirms or rejects the pin dialog.
        Toast.makeText(activity, activity.getString(R.string.addToDeskMsg),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Same flow as addFolderShortcut, but opens the tree list screen with treeId as the note id
     * and uses the tree icon.
     */
    public void addTreeShortcut(Activity activity, String treeId, String name) {
        var shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null ||
                !shortcutManager.isRequestPinShortcutSupported()) {

            Toast.makeText(activity, activity.getString(R.string.notAddToShortcutMsg),
                    Toast.LENGTH_LONG).show();
            return;
        }

        var intent = new Intent(activity, NoteTreeListActivity.class);
        intent.setData(Uri.parse(treeId));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("noteId", treeId);

        var shortcut = new ShortcutInfo.Builder(activity, treeId)
                .setIntent(intent)
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(Icon.createWithResource(activity, R.mipmap.ic_tree))
                .build();

        shortcutManager.requestPinShortcut(shortcut, null);

        Toast.makeText(activity, activity.getString(R.string.addToDeskMsg),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes only direct files; a missing external cache dir throws inside the try and is just
     * printed.
     */
    public void clearCacheFiles(Context context) {
        try {
            var root = context.getExternalCacheDir();
            if (root.isDirectory()) {
                var files = root.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whitespace and \ / : * ? " < > | with underscores, then caps at 50 chars; e.g. "a
     * b/c?" becomes "a_b_c_"; str must not be null.
     */
    public String getFileName(String str) {
        var n = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]").matcher(str)
                .replaceAll("_");
        if (n.length() < 50)
            return n;

        return n.substring(0, 50);
    }

    /**
     * Returns null when the lookup fails, so callers must null-check.
     */
    public PackageInfo getPackageInfo(Context context) {
        try {
            var manager = context.getPackageManager();
            return manager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void initDynamicShortcuts(Context context) {
        var manager = context.getSystemService(ShortcutManager.class);

        // Clears old entries first so only the three shortcuts below remain.
        manager.removeAllDynamicShortcuts();

        // Launchers order dynamic shortcuts by rank, not by the list passed to
        // setDynamicShortcuts: photo 1, scan 2, note 4.
        var shortcut1 = new ShortcutInfo.Builder(context, "short_add_photo")
                .setRank(1)
                .setShortLabel(context.getString(R.string.addPhoto))
                .setLongLabel(context.getString(R.string.addPhoto))
                .setIcon(Icon.createWithResource(context,
                        R.drawable.add_photo_round))
                .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Photo))
                .build();

        var shortcut2 = new ShortcutInfo.Builder(context, "short_add_scan")
                .setRank(2)
                .setShortLabel(context.getString(R.string.addScan))
                .setLongLabel(context.getString(R.string.addScan))
                .setIcon(Icon.createWithResource(context,
                        R.drawable.add_scan_round))
                .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Scan))
                .build();

        var shortcut3 = new ShortcutInfo.Builder(context, "input_add")
                .setRank(4)
                .setShortLabel(context.getString(R.string.addNote))
                .setLongLabel(context.getString(R.string.addNote))
                .setIcon(Icon.createWithResource(context,
                        R.drawable.add_round))
                .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Input))
                .build();

        manager.setDynamicShortcuts(Arrays.asList(shortcut3,
                shortcut1, shortcut2));
    }

    /**
     * Raw-text variant of uploadErrorMsg: appends the message as given, with no added line break,
     * then uploads and deletes as the other overload does.
     */
    public static void uploadErrorMsg(final Context context, String errorMsg) {
        var file = new File(context.getCacheDir(), "err-android.txt");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            fos.write(errorMsg.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("UITool", "save crash file error:" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }

        var fu = new FileUploader();
        fu.upload("https://www.app.example/Note3/Tool/AndroidCrash.ashx",
                file, new UploadCallback(context) {
                    @Override
                    public void onFailure(String msg) {
                        file.delete();
                    }

                    @Override
                    public void onSuccess(String msg) {
                        file.delete();
                    }
                });
    }
}
