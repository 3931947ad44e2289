/*
 * Stateless helpers for a notes app: HTML to plain text and Word-HTML cleanup, turning URLs into
 * anchors, mixed Chinese and Latin word counting, file-name sanitising, cache and speech-file
 * cleanup, storage permission requests, launcher shortcuts, popup construction, and opening an
 * account page with an encrypted query. Tool has no fields, so instance methods can be called on
 * any new Tool. wordCount builds on html2Text, toWebAsUser on getUTCTime, and initDynamicShortcuts
 * on getShortcutIntent. Pinned shortcuts go through ShortcutManager on Android 8.0 and later and
 * through the launcher install broadcast before that.
 */
package com.dranozo.note.android.phone.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.MainBroadcastReceiver;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.note.NoteTreeListActivity;
import com.dranozo.note.android.phone.speech.SpeechRecognizerXf;

import app.net.AnnexCrypto;
import app.net.DateUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class Tool {

    /**
     * Has two alternatives. Group 1 matches URLs with an http, https or ftp scheme, and the other
     * matches ones beginning with www and no scheme. Each needs a host ending in a dot plus 2 to 4
     * letters, then an optional port and path. urlToLink uses a null group 1 to decide whether to
     * add a scheme.
     */
    public static final String UrlRegexp = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";


    /**
     * Request code passed to EasyPermissions, so the storage permission result is reported back
     * under this code.
     */
    private final static int SHARE_PERM = 323;
    private static final String[] READ_WRITE_EXTERNAL_STORAGE_CONTACTS =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,};


    public static PopupWindow getPopupWindow(Activity act, int resId) {
        // 1.使用LayoutInflater把布局填充成一个view
        View parent = act.getLayoutInflater().inflate(resId, null);
        // Measuring with unspecified specs gives the content its natural measured size before the
        // window is shown.
        parent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // 2.构建PopupWindow
        PopupWindow window = new PopupWindow(parent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 3.设置一些PopupWindow的属性
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // PopupWindow 必须设置成true才可以获取焦点
        window.setFocusable(true);
        // With a background set and outside touches enabled, a touch outside the popup dismisses
        // it.
        window.setOutsideTouchable(true);
        // 设置动画
        window.setAnimationStyle(android.R.style.Animation_Dialog);
        // 刷新PopupWindow的状态
        window.update();

        return window;
    }

    /**
     * Line break that html2Text puts in place of block-closing tags.
     */
    public static final String CRLF = "\r\n";

    /**
     * Deletes the entries directly inside the external cache directory. File.delete does not
     * recurse, so non-empty subfolders stay. Any exception, including one from a null directory,
     * is printed and swallowed.
     */
    public void clearCacheFiles(Context context) {
        try {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * clearSpeechFiles:清理语音文件. <br/>
     *
     * @param days 保留天数
     */
    public void clearSpeechFiles(Context context, int days) {
        // With days 7, the cutoff is seven days before now, and any file last modified earlier is
        // deleted. Subfolders are neither compared nor searched.
        File speechDir = new File(SpeechRecognizerXf.getCacheDir(context));
        if (!speechDir.exists()) return;
        Calendar calTree = Calendar.getInstance();
        calTree.add(Calendar.DAY_OF_MONTH, -days);
        long treeTime = calTree.getTimeInMillis();
        File[] files = speechDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {//文件夹不比较
                if (files[i].lastModified() < treeTime)
                    files[i].delete();
            }
        }
    }

    /**
     * getFileName:为文件命名. <br/>
     *
     * @param name
     * @return String
     */
    public String getFileName(String name) {
        // Replaces whitespace and each of \ / : * ? " < > | with an underscore, then keeps at most
        // 50 characters, so a 60-character title keeps its first 50.
        String fName = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]").matcher(name)
                .replaceAll("_");
        if (fName.length() >= 50)
            fName = fName.substring(0, 50);
        return fName;
    }

    /**
     * 获取程序信息
     *
     * @param context
     * @return
     */
    public PackageInfo getPackageInfo(Context context) {
        // Stays null and is returned as null if the lookup throws.
        PackageInfo packageInfo = null;

        try {
            PackageManager packageManager = context.getPackageManager();

            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * 获取UTC时间
     *
     * @return
     */
    public Calendar getUTCTime() {
        //取得本地时间
        Calendar cal = Calendar.getInstance();
        //取得时间偏移量
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        //取得夏令时差
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        //从本地时间里扣除这些差量，即可以取得UTC时间
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        // The Calendar keeps the local zone and only its fields are shifted. In UTC+8, local 20:00
        // becomes 12:00, so formatting it shows the UTC clock time.
        return cal;
    }

    /**
     * Order matters here. Script and style blocks go first with their content, and block-closing
     * tags become CRLF before all other tags are stripped. For example, <p>a</p><p>b</p> ends as
     * a, CRLF, b after the trim.
     */
    public String html2Text(String htmlStr) {
        String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";
        String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";

        String regEx_space = "</div>|</p>|<br/>|<br>|<hr/>|<hr>|</li>";

        Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
        Matcher m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll(""); // 过滤script标签

        Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
        Matcher m_style = p_style.matcher(htmlStr);
        htmlStr = m_style.replaceAll(""); // 过滤style标签

        Pattern p_space = Pattern.compile(regEx_space, Pattern.CASE_INSENSITIVE);
        Matcher m_space = p_space.matcher(htmlStr);
        htmlStr = m_space.replaceAll(CRLF);

        String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
        Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
        Matcher m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll(""); // 过滤html标签

        // Only this entity is decoded, and any other entity stays as literal text.
        htmlStr = htmlStr.replaceAll("&nbsp;", " "); // 过滤空格

        htmlStr = htmlStr.trim(); // 去除首尾空白

        return htmlStr;
    }

    /**
     * 判断字符串是否包含中文
     */
    public static boolean isContainChinese(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // Matches the common CJK ideograph range, and find stops at the first such character.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * 请求存储卡读写权限
     */
    public static void requestStoragePermiss(Activity mActivity) {
        // Asks only when either permission is missing, and shows readFileLimitMsg as the
        // rationale.
        if (!EasyPermissions.hasPermissions(mActivity, READ_WRITE_EXTERNAL_STORAGE_CONTACTS)) {
            EasyPermissions.requestPermissions(mActivity, mActivity.getString(R.string.readFileLimitMsg),
                    SHARE_PERM, READ_WRITE_EXTERNAL_STORAGE_CONTACTS);
        }
    }

    //region 快捷样式

    private static final String FOLDER_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Both shortcut methods check this permission and, if it is missing, request it with code 123
     * and return without adding. The user has to invoke the method again after granting.
     */
    private static final String SHORT_PERMISSION = "com.android.launcher.permission.INSTALL_SHORTCUT";

    //添加文件夹快捷方式
    public void addFolderShortcut(final Activity context, final String folderId, final String folderName) {
        //无权限判断
        if (!EasyPermissions.hasPermissions(context, SHORT_PERMISSION)) {
            EasyPermissions.requestPermissions(context, context.getString(R.string.shortcutLimitMsg),
                    123, SHORT_PERMISSION);
            return;
        }

        // Builds the intent the shortcut will launch. MainActivity opens in a new task that
        // replaces any existing one, with the folder id carried both as the data URI and as the
        // folderId extra.
        Intent shortcutIntent = new Intent();
        shortcutIntent.setClass(context, MainActivity.class);
        shortcutIntent.setData(Uri.parse(folderId));
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //action
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        shortcutIntent.putExtra("folderId", folderId);
        shortcutIntent.putExtra("listType", NoteListParam.NoteListType.Folder.name());

        // On Android 8.0 and later, pinning goes through ShortcutManager. If the launcher cannot
        // pin, nothing is added and the toast below is not shown.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                // The folder id doubles as the shortcut id.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context, folderId)
                                .setIcon(Icon.createWithResource(context, R.mipmap.ic_folder))
                                .setShortLabel(folderName)
                                .setIntent(shortcutIntent)
                                .build();

                // The system sends this broadcast to MainBroadcastReceiver only if the pin
                // succeeds.
                Intent pinnedShortcutCallbackIntent =
                        new Intent();
                pinnedShortcutCallbackIntent.setClassName(context.getPackageName(), MainBroadcastReceiver.class.getName());

                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                        pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                mShortcutManager.requestPinShortcut(pinShortcutInfo,
                        successCallback.getIntentSender());
            } else {
                return;
            }
        } else {
            // Before 8.0 the legacy install broadcast is sent, and the launcher decides whether to
            // add the icon.
            Intent shortcut = new Intent(FOLDER_SHORTCUT_ACTION);
            //快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, folderName);

            //设置快捷方式图标
            Parcelable icon = Intent.ShortcutIconResource
                    .fromContext(context, R.mipmap.ic_folder);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            context.sendBroadcast(shortcut);

        }
        // Shown as soon as the request or broadcast is sent, before the launcher confirms
        // anything.
        Toast.makeText(context, context.getString(R.string.addToDeskMsg), Toast.LENGTH_LONG).show();
    }

    //添加树形
    public void addTreeShortcut(final Activity context, final String noteId, final String noteTitle) {
        //无权限判断
        if (!EasyPermissions.hasPermissions(context, SHORT_PERMISSION)) {
            EasyPermissions.requestPermissions(context, context.getString(R.string.shortcutLimitMsg),
                    123, SHORT_PERMISSION);
            return;
        }

        // Follows the same flow as addFolderShortcut, but the shortcut opens NoteTreeListActivity
        // with the note id as data and as the noteId extra, and uses the tree icon.
        Intent shortcutIntent = new Intent();
        shortcutIntent.setClass(context, NoteTreeListActivity.class);
        shortcutIntent.setData(Uri.parse(noteId));
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        //action
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("noteId", noteId);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                // The note id doubles as the shortcut id.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context, noteId)
                                .setIcon(Icon.createWithResource(context, R.mipmap.ic_tree))
                                .setShortLabel(noteTitle)
                                .setIntent(shortcutIntent)
                                .build();

                Intent pinnedShortcutCallbackIntent =
                        new Intent();
                pinnedShortcutCallbackIntent.setClassName(context.getPackageName(), MainBroadcastReceiver.class.getName());

                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                        pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mShortcutManager.requestPinShortcut(pinShortcutInfo,
                        successCallback.getIntentSender());
            } else {
                return;
            }
        } else {
            Intent shortcut = new Intent(FOLDER_SHORTCUT_ACTION);
            //快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, noteTitle);

            //设置快捷方式图标
            Parcelable icon = Intent.ShortcutIconResource
                    .fromContext(context, R.mipmap.ic_tree);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            context.sendBroadcast(shortcut);
        }
        Toast.makeText(context, context.getString(R.string.addToDeskMsg), Toast.LENGTH_LONG).show();
    }

    //endregion

    /**
     * 清除网页word结构
     *
     * @param html
     * @return
     */
    public String cleanWordHtml(String html) {
        //直接清除脚本
        String regExScript = "<script[^>]*?>[\\s\\S]*?<\\/script>";
        // Script and style blocks are removed together with their content first, so the later
        // tag-only patterns never leave their inner text behind.
        Pattern ps = Pattern.compile(regExScript,
                Pattern.CASE_INSENSITIVE);
        Matcher ms = ps.matcher(html);
        html = ms.replaceAll("");

        String regExStyle = "<style[^>]*?>[\\s\\S]*?<\\/style>";
        ps = Pattern.compile(regExStyle,
                Pattern.CASE_INSENSITIVE);
        ms = ps.matcher(html);
        html = ms.replaceAll("");

        // Strips inline style attributes in either quote style and data-src attributes, together
        // with the whitespace before them, so <p style="x">a</p> becomes <p>a</p>.
        String[] regexes =
                {"\\s+style='[^']+'",
                        "\\s+style=\"[^\"]+\"",
                        "\\s+data-src=\"[^\"]+\""
                };
        for (String regex : regexes) {
            ps = Pattern.compile(regex,
                    Pattern.CASE_INSENSITIVE);
            ms = ps.matcher(html);
            html = ms.replaceAll("");
        }

        //过滤无用的标签
        html = html.replaceAll("(?i)<(meta|link|/?o:|/?style|/?div|/?st\\d|/?head|/?html|body|/?body|/?span|!\\[)[^>]*?>", "");

        // 再次过滤无用的标签
        html = html.replaceAll("(?i)<(meta|link|/?o:|/?st\\d|/?head|/?html|body|/?body|!\\[)[^>]*?>", "");

        //去掉空标签( <></> )
        html = html.replaceAll("<(\\w+)[^>]*>\\s*</\\1>", "");

        // By now div, span, head, html, body, meta, link, o: and st-numbered tags and <![ markers
        // are gone with their text kept. Empty elements are then removed in a single pass, so
        // <p><b></b></p> ends as <p></p>.
        return html;
    }

    public String urlToLink(String content) {
        Pattern pattern = Pattern.compile(UrlRegexp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        String htmlContent = "";
        int p = 0;
        try {
            while (matcher.find()) {
                if (matcher.start() > p) {
                    htmlContent += content.substring(p, matcher.start());
                }
                htmlContent += "<a href=\"" + (matcher.group(1) == null ? "http://" : "") + matcher.group()
                        + "\" target='_blank'>" + matcher.group() + "</a>";
                p = matcher.end();
            }
            // Appends what follows the last match, so input with no URL comes back unchanged.
            htmlContent += content.substring(p);
        } catch (Exception e) {
            // On any exception the original content is returned instead of a partial result.
            htmlContent = content;
        }
        return htmlContent;
    }

    /**
     * 统计中英文
     *
     * @return
     */
    public int wordCount(String string) {
        // Counts each Chinese character as one word, and each run of other characters between
        // punctuation, symbol or whitespace as one word. For 你好 hello, world: Chinese gives
        // 15-13=2, and the split gives ["", "hello", "world"], or 2 after dropping the empty first
        // item, so the total is 4.
        if (string == null) return 0;
        int cCount = 0;
        // 去掉html标签
        string = html2Text(string);
        if (string.isEmpty()) return 0;
        // 将中文去掉
        String textWithoutC = string.replaceAll("[\u4e00-\u9fa5]", "");
        String[] words = textWithoutC.split("[\\p{P}\\p{S}\\p{Z}\\s]+");

        cCount = string.length() - textWithoutC.length();

        int count = words.length;
        // A leading separator, or a remainder with no non-Chinese text, leaves an empty first
        // element. Dropping it means 你好 counts 2, not 3.
        if (words.length > 0) {
            if (words[0].length() < 1) {
                count = count - 1;
            }
        }
        if (words.length > 1) {
            if (words[words.length - 1].length() < 1) {
                count = count - 1;
            }
        }
        return cCount + count;
    }

    /**
     * Joins email, url and UTC ISO time, encrypts the string with AnnexCrypto's key, URL-encodes
     * it as the v parameter of the account URL and opens that with a view intent. Any failure is
     * printed and swallowed.
     */
    public void toWebAsUser(Context context, String url) {
        try {
            AnnexCrypto crypto = new AnnexCrypto();

            String param = "email=" + ConfigCenter.getUserEmail()
                    + "&url=" + url
                    + "&time=" + DateUtils.formatIsoDateTime(getUTCTime());

            param = crypto.encrypt(param, AnnexCrypto.getKey());

            String helpUrl = new ConfigCenter().getAccountUrl();

            Uri uri = Uri.parse(helpUrl + "?v="
                    + URLEncoder.encode(param, "utf-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化动态快捷方式
     */
    public void initDynamicShortcuts(Context context) {
        // Dynamic shortcuts need API 25, and below that nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager mShortcutManager = context.getSystemService(ShortcutManager.class);

            // Clearing first means the result is exactly the four shortcuts built below.
            mShortcutManager.removeAllDynamicShortcuts();

            // 添加语音
            ShortcutInfo speechInfo =
                    new ShortcutInfo.Builder(context, "short_add_speech")
                            .setShortLabel(context.getString(R.string.addSpeech))
                            .setLongLabel(context.getString(R.string.addSpeech))
                            .setIcon(Icon.createWithResource(context, R.drawable.add_mic_round))
                            .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Speech))
                            .setRank(0)
                            .build();

            //添加照片
            ShortcutInfo photoInfo =
                    new ShortcutInfo.Builder(context, "short_add_photo")
                            .setShortLabel(context.getString(R.string.addPhoto))
                            .setLongLabel(context.getString(R.string.addPhoto))
                            .setIcon(Icon.createWithResource(context, R.drawable.add_photo_round))
                            .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Photo))
                            .setRank(1)
                            .build();

            //添加扫描
            ShortcutInfo scanInfo =
                    new ShortcutInfo.Builder(context, "short_add_scan")
                            .setShortLabel(context.getString(R.string.addScan))
                            .setLongLabel(context.getString(R.string.addScan))
                            .setIcon(Icon.createWithResource(context, R.drawable.add_scan_round))
                            .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Scan))
                            .setRank(2)
                            .build();

            //生成动态快捷方式
            mShortcutManager.setDynamicShortcuts(
                    Arrays.asList(
                            new ShortcutInfo.Builder(context, "input_add")
                                    .setShortLabel(context.getString(R.string.addNote))
                                    .setLongLabel(context.getString(R.string.addNote))
                                    .setIcon(Icon.createWithResource(context, R.drawable.add_round))
                                    .setIntent(getShortcutIntent(context, NoteHelper.AddMode.Input))
                                    .setRank(4)
                                    .build(),
                            speechInfo,
                            photoInfo,
                            scanInfo
                    ));
        }
    }

    /**
     * 生成快捷方式启动的页面
     *
     * @param context
     * @return
     */
    private Intent getShortcutIntent(Context context, NoteHelper.AddMode addMode) {
        // All four shortcuts open NoteActivity to add a child of parent "0" with empty tags and
        // note id. Only addMode differs, passed as the enum name.
        Intent shortIntent = new Intent();
        shortIntent.setClass(context, NoteActivity.class);

        //action
        shortIntent.setAction(Intent.ACTION_VIEW);

        Bundle bundle = new Bundle();
        bundle.putString("doType", NoteHelper.DoType.AddChild.name());
        bundle.putString("addMode", addMode.name());
        bundle.putString("parentId", "0");
        bundle.putString("tagIds", "");
        bundle.putString("noteId", "");

        shortIntent.putExtras(bundle);
        return shortIntent;
    }

    public static String getCacheDirPath(Context context) {
        // A null context yields an empty string rather than a path.
        if (context == null) {
            return "";
        }
        // Falls back to the internal cache directory when external storage is unavailable,
        // because getExternalCacheDir then returns null.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return context.getCacheDir().getPath();
        }
        return externalCacheDir.getPath();
    }
}
