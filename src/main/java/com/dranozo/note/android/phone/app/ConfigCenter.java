/*
 * Keeps the app's settings and server addresses in one place. Most values live in a private
 * SharedPreferences store named "NoteConfig" and are read and written through get/set pairs, while
 * recent search items, the local keys and the version name go through AppInfo. Every preference
 * method uses the static prefs field, so initPrefs must run before any of them. initAppSettings
 * then runs the start-up sequence: version name, sync parameters, subscription end date, font,
 * night mode, skin and the web editor files. getUserType and ensureRegistered combine the stored
 * e-mail and end date to decide whether the user must register before syncing.
 */
package com.dranozo.note.android.phone.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.account.RegistActivity;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.note.NoteHelper;
import com.dranozo.note.android.phone.note.NoteListParam;
import com.dranozo.note.android.phone.utils.SkinUtil;
import com.dranozo.note.android.phone.utils.Tool;
import com.dranozo.note.android.phone.widget.ListWidgetParam;
import com.dranozo.note.sys.NoteSys;

import app.sync.AppInfo;
import app.sync.SyncCounters;
import app.net.AnnexCrypto;
import app.net.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ConfigCenter
{
    /**
     * Shared preference store assigned by initPrefs; until then it is null and every getter or
     * setter here throws NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * In-memory copy of the subscription end date, filled by loadUserEndDate or setUserEndDate;
     * null means no end date, which getUserType treats as a free user.
     */
    public static Calendar userEndDate;
    /**
     * Cache of recent search items, newest first and at most 20; null means not loaded yet, and
     * loadRecentItems fills it from AppInfo on first use.
     */
    public static List<String> recentItems;
    /**
     * File URL of the local editor page, set in initAppSettings; getWebBaseUrl reads it, so it
     * must be set before that call.
     */
    public static String editPagePath;
    /**
     * Root of the note server that every server URL below is built on. The default is the root
     * the app was written for; the system property "note.serverRoot" (start command) or a direct
     * assignment (tests) points the app at another server.
     */
    public static String serverRoot = System.getProperty("note.serverRoot", "https://www.note-server.example/");

    /**
     * Every URL getter reads serverRoot on each call, so changing the field at run time affects
     * all URLs built afterwards.
     */
    public static String getServerRoot()
    {
        return serverRoot;
    }

    /**
     * The stored value is the params' string forms joined with "&", and each piece goes back
     * through the ListWidgetParam constructor. A param whose string form contains "&" would
     * therefore come back split in two. An empty value gives an empty list.
     */
    public List<ListWidgetParam> getListWidgetParams()
    {
        List<ListWidgetParam> params = new ArrayList<>();
        String str = prefs.getString("ListWidgetConfig", "");
        if (str.isEmpty())
            return params;
        String[] arr = str.split("&");
        for (String item : arr)
        {
            ListWidgetParam param = new ListWidgetParam(item);
            params.add(param);
        }
        return params;
    }

    public List<String> getRecentItems()
    {
        loadRecentItems();
        return recentItems;
    }

    /**
     * Appends "&" after each param and then cuts the last character, so params "a" and "b" are
     * saved as "a&b". An empty list stores "".
     */
    public void saveListWidgetParams(List<ListWidgetParam> params)
    {
        StringBuilder sb = new StringBuilder();
        for (ListWidgetParam param : params)
        {
            sb.append(param.toString()).append("&");
        }
        if (sb.length() > 1)
            prefs.edit().putString("ListWidgetConfig", sb.substring(0, sb.length() - 1)).apply();
        else
            prefs.edit().putString("ListWidgetConfig", "").apply();
    }

    public float getFontScale()
    {
        // 1.05 is used until setFontScale has stored a value.
        return prefs.getFloat("FontScale", 1.05F);
    }

    public void setFontScale(float value)
    {
        prefs.edit().putFloat("FontScale", value).apply();
    }

    public void initPrefs(Context context)
    {
        // Must be the first call into this class; all other preference methods use the store it
        // assigns.
        prefs = context.getSharedPreferences("NoteConfig", Context.MODE_PRIVATE);
    }

    public String getMyAccountUrl()
    {
        return getServerRoot() + "Note/Account/MyAccount.aspx";
    }

    public String getOpenCodeTermsUrl()
    {
        return getServerRoot() + "Note/Account/OpenCodeTerms.aspx";
    }

    public String getServerTermsUrl()
    {
        return getServerRoot() + "Note/Account/ServerTerms.aspx";
    }

    public String getPriceUrl()
    {
        return getServerRoot() + "NoteServer/GetNotePrice.ashx";
    }

    /**
     * Reads "Price" as three comma-separated integers. If any part is missing or not a number, the
     * stack trace is printed and the array created before the try is returned. For example
     * "119,59,9" gives {119, 59, 9}, while "5,6" fails on arr[2] and gives {199, 90, 9}.
     */
    public int[] getPriceConfig()
    {
        String value = prefs.getString("Price", "119,59,9");
        int[] price = new int[]{199, 90, 9};
        try
        {
            String[] arr = value.split(",");
            price = new int[]{
                    Integer.parseInt(arr[0]),
                    Integer.parseInt(arr[1]),
                    Integer.parseInt(arr[2])
            };
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return price;
    }

    public void setPrice(String value)
    {
        prefs.edit().putString("Price", value).apply();
    }

    /**
     * The preference keys in this class are kept exactly as they are stored, spelling included;
     * renaming one loses every value already saved under it.
     */
    public String getFolderTreeStatus()
    {
        return prefs.getString("FolderTreeStatu", ",");
    }

    public void setFolderTreeStatus(String value)
    {
        prefs.edit().putString("FolderTreeStatu", value).apply();
    }

    public String getUserRegistUrl()
    {
        return getServerRoot() + "Note/Account/UserRegist.ashx";
    }

    public String getLostPasswordUrl()
    {
        return getServerRoot() + "Note/Account/Lostpw.aspx";
    }

    /**
     * Unlike the other URL getters, this returns only a path with a leading slash and no server
     * root.
     */
    public String getEditNoteLoginPath()
    {
        return "/Note/Account/EditNoteLogin.aspx";
    }

    public boolean isAgreeTerm()
    {
        return prefs.getBoolean("KEY_IsArgeeTerm", false);
    }

    public void setAgreeTerm(boolean value)
    {
        prefs.edit().putBoolean("KEY_IsArgeeTerm", value).apply();
    }

    /**
     * An empty name (nothing saved yet) or an unknown name makes valueOf throw, so the result
     * falls back to ColorWhite.
     */
    public SkinUtil.SkinType getSkinType()
    {
        String name = prefs.getString("SkinName", "");
        try
        {
            return SkinUtil.SkinType.valueOf(name);
        }
        catch (Exception ex)
        {
            return SkinUtil.SkinType.ColorWhite;
        }
    }

    public void setSkinType(SkinUtil.SkinType skinType)
    {
        prefs.edit().putString("SkinName", skinType.name()).apply();
    }

    /**
     * The order is stored as the enum name. An unreadable value is overwritten with Title, so the
     * next read succeeds without the exception.
     */
    public static NoteHelper.OrderField getOrderField()
    {
        try
        {
            String temp = prefs.getString("MainListOrderMode", NoteHelper.OrderField.Title.toString());
            return NoteHelper.OrderField.valueOf(temp);
        }
        catch (Exception ex)
        {
            prefs.edit().putString("MainListOrderMode", NoteHelper.OrderField.Title.toString()).apply();
            return NoteHelper.OrderField.Title;
        }
    }

    public void setOrderField(NoteHelper.OrderField orderField)
    {
        prefs.edit().putString("MainListOrderMode", orderField.toString()).apply();
    }

    public boolean isDisScanSet()
    {
        return prefs.getBoolean("IsDisScanSet", true);
    }

    public void setDisScanSet(boolean value)
    {
        prefs.edit().putBoolean("IsDisScanSet", value).apply();
    }

    public static boolean isDisTagOfTree()
    {
        return prefs.getBoolean("IsDisTagOfTree", false);
    }

    public void setDisTagOfTree(boolean value)
    {
        prefs.edit().putBoolean("IsDisTagOfTree", value).apply();
    }

    public String getShareBgNo()
    {
        return prefs.getString("ShareBgNo", "share_color1");
    }

    public void setShareBgNo(String value)
    {
        prefs.edit().putString("ShareBgNo", value).apply();
    }

    /**
     * An empty value means nothing was saved, and the list starts at the folder list with id "0".
     * Otherwise the saved string is parsed by the NoteListParam constructor.
     */
    public static NoteListParam getMainListParam()
    {
        String value = prefs.getString("MainListStartParam", "");
        if (value.isEmpty())
        {
            return new NoteListParam(NoteListParam.NoteListType.Folder, "0");
        }
        return new NoteListParam(value);
    }

    public static void setMainListParam(NoteListParam param)
    {
        prefs.edit().putString("MainListStartParam", param.toString()).apply();
    }

    public String getTagTreeStatus()
    {
        return prefs.getString("TagTreeStatu", ",");
    }

    public void setTagTreeStatus(String value)
    {
        prefs.edit().putString("TagTreeStatu", value).apply();
    }

    public String getTagFolderTreeStatus()
    {
        return prefs.getString("TagFolderTreeStatu", ",");
    }

    public void setTagFolderTreeStatus(String value)
    {
        prefs.edit().putString("TagFolderTreeStatu", value).apply();
    }

    public String getTagSelectTreeStatus()
    {
        return prefs.getString("TagSelectTreeStatu", ",");
    }

    public void setTagSelectTreeStatus(String value)
    {
        prefs.edit().putString("TagSelectTreeStatu", value).apply();
    }

    public boolean isDisCopyToOneMsg()
    {
        return prefs.getBoolean("DisCopyToOneMsg", true);
    }

    public void setDisCopyToOneMsg(boolean value)
    {
        prefs.edit().putBoolean("DisCopyToOneMsg", value).apply();
    }

    public boolean isDisMergeMsg()
    {
        return prefs.getBoolean("DisMergeMsg", true);
    }

    public void setDisMergeMsg(boolean value)
    {
        prefs.edit().putBoolean("DisMergeMsg", value).apply();
    }

    public int getScanParagraphSpace()
    {
        return prefs.getInt("ScanParagraphSpace", 2);
    }

    public void setScanParagraphSpace(int value)
    {
        prefs.edit().putInt("ScanParagraphSpace", value).apply();
    }

    public String getPaintSizeColor()
    {
        return prefs.getString("PaintSizeColor", "#DC3545,1");
    }

    public void setPaintSizeColor(String value)
    {
        prefs.edit().putString("PaintSizeColor", value).apply();
    }

    public static boolean isFirstScan()
    {
        return prefs.getBoolean("IsFirstScan", true);
    }

    public void setFirstScan(boolean value)
    {
        prefs.edit().putBoolean("IsFirstScan", value).apply();
    }

    public static boolean isFirstSpeech()
    {
        return prefs.getBoolean("IsFirstSpeech", true);
    }

    public void setFirstSpeech(boolean value)
    {
        prefs.edit().putBoolean("IsFirstSpeech", value).apply();
    }

    public void setScanDate(Calendar value)
    {
        prefs.edit().putString("scanDate", DateUtils.formatDate(value)).apply();
    }

    /**
     * Before the first setScanDate the default "2010-10-01" is parsed; a value that cannot be
     * parsed yields null, which callers must handle.
     */
    public static Calendar getScanDate()
    {
        String value = prefs.getString("scanDate", "2010-10-01");
        try
        {
            return DateUtils.parseCalendar(value);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void setAddAnnexDate(Calendar value)
    {
        prefs.edit().putString("addAnnexDate", DateUtils.formatDate(value)).apply();
    }

    /**
     * Same pattern as getScanDate: the default is "2010-10-01" and a parse failure returns null.
     */
    public static Calendar getAddAnnexDate()
    {
        String value = prefs.getString("addAnnexDate", "2010-10-01");
        try
        {
            return DateUtils.parseCalendar(value);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void setEverydayCheckDate(Calendar value)
    {
        prefs.edit().putString("GetEverydayCheckDate", DateUtils.formatDate(value)).apply();
    }

    /**
     * There is no try here, so an unparseable stored value surfaces whatever parseCalendar throws.
     * The setter writes with formatDate, while the default has a time part, so parseCalendar must
     * accept both forms.
     */
    public Calendar getEverydayCheckDate()
    {
        String value = prefs.getString("GetEverydayCheckDate", "2000-01-01T00:00:00");
        return DateUtils.parseCalendar(value);
    }

    public void setGradedDate(Calendar value)
    {
        prefs.edit().putString("GradedDate", DateUtils.formatDate(value)).apply();
    }

    /**
     * An empty value means no grading date was ever saved, and the result is null.
     */
    public Calendar getGradedDate()
    {
        String value = prefs.getString("GradedDate", "");
        if (value.isEmpty())
            return null;
        return DateUtils.parseCalendar(value);
    }

    public void setSysUpLastDate(Calendar value)
    {
        // Written as an ISO date-time, unlike the date-only setters above.
        prefs.edit().putString("SysUpLastDate", DateUtils.formatIsoDateTime(value)).apply();
    }

    public Calendar getSysUpLastDate()
    {
        String value = prefs.getString("SysUpLastDate", "2000-01-01T00:00:00");
        return DateUtils.parseCalendar(value);
    }

    public static String getServerSyncTime()
    {
        return prefs.getString("ServerSyncTime", "");
    }

    public static void setServerSyncTime(String value)
    {
        prefs.edit().putString("ServerSyncTime", value).apply();
    }

    public static void setUserBuyType(UserBuyType buyType)
    {
        prefs.edit().putInt("KEY_UserBuyType", buyType.value()).apply();
    }

    /**
     * Unknown stored codes map to UserBuyTypeNone through the valueOf default case.
     */
    public static UserBuyType getUserBuyType()
    {
        int type = prefs.getInt("KEY_UserBuyType", 0);
        return UserBuyType.valueOf(type);
    }

    /**
     * Stores "1" or "0" followed by the current end date, tying the choice to that end date.
     */
    public void setBuyAlarm(boolean isShow)
    {
        prefs.edit().putString("IsBuyAlarm_KEY", (isShow ? "1" : "0") + DateUtils.formatDate(getUserEndDate())).apply();
    }

    /**
     * False once the user chose "don't remind" (setBuyAlarm(false)) for the end date now in force.
     */
    public boolean isBuyAlarm()
    {
        // Because the comparison includes the end date now in force, a renewal with a new end date
        // no longer matches the stored "0" value, and the reminder shows again.
        return !prefs.getString("IsBuyAlarm_KEY", "").equals("0" + DateUtils.formatDate(getUserEndDate()));
    }

    /**
     * The password is encrypted with AnnexCrypto before it is stored. If encryption throws,
     * nothing is written and any earlier value stays.
     */
    public void saveUserPassword(String password)
    {
        try
        {
            String temp = new AnnexCrypto().encrypt(password, AnnexCrypto.getKey());
            prefs.edit().putString("UserPw", temp).apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both "nothing stored" and "decryption failed" yield "", so callers cannot tell the two
     * apart.
     */
    public static String getUserPassword()
    {
        String temp = prefs.getString("UserPw", "");
        if (temp.isEmpty())
            return "";
        try
        {
            return new AnnexCrypto().decrypt(temp, AnnexCrypto.getKey());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An empty value means no sync has been recorded yet, and the result is null.
     */
    public static Calendar getLastSyncTime()
    {
        String value = prefs.getString("LastSyncTime", "");
        if (value == null || value.isEmpty())
            return null;
        return DateUtils.parseCalendar(value);
    }

    public static void setLastSyncTime(Calendar value)
    {
        // Passing null stores "", which getLastSyncTime turns back into null.
        prefs.edit().putString("LastSyncTime", (value == null) ? "" : DateUtils.formatIsoDateTime(value)).apply();
    }

    public String getAccountUrl()
    {
        return getServerRoot() + "Account/to.aspx";
    }

    public String getCrashReportUrl()
    {
        return getServerRoot() + "Note/Error/AndroidCrash.ashx";
    }

    public String getPhoneAuthCodeUrl()
    {
        return getServerRoot() + "Account/PhoneAuthCode.ashx";
    }

    public String getEmailPhoneVerifyUrl()
    {
        return getServerRoot() + "Note/Account/EmailPhoneVerify.ashx";
    }

    public String getInviteVerifyUrl()
    {
        return getServerRoot() + "Note/Account/InviteVerify2.ashx";
    }

    public String getUserVerifyUrl()
    {
        return getServerRoot() + "Note/Account/UserVerifyEmailPhone.ashx";
    }

    public static String getNoteSyncUrl()
    {
        return getServerRoot() + "NoteSync/NoteSync10.ashx";
    }

    public static String getNoteSyncVerifyUrl()
    {
        return getServerRoot() + "NoteSync/NoteSyncVerify10.ashx";
    }

    public static String getNoteFileUrl()
    {
        return getServerRoot() + "NoteAnnexSync/GetNoteFile10.ashx";
    }

    public static String getNoteDownloadFilesUrl()
    {
        return getServerRoot() + "NoteAnnexSync/GetNoteDownLoadFiles10.ashx";
    }

    public static String getUploadNoteFileUrl()
    {
        return getServerRoot() + "NoteAnnexSync/UploadNoteFile10.ashx";
    }

    public static String getEditPagePath()
    {
        return editPagePath;
    }

    public String getVideoTutorialUrl()
    {
        return "https://v.qq.com/x/page/f0940dujgrz.html";
    }

    /**
     * Before the first setAnnexLastSyncTime this returns the parsed "2010-10-01". Only an empty
     * value, written when the setter gets null, gives null.
     */
    public Calendar getAnnexLastSyncTime()
    {
        String value = prefs.getString("AnnexLastSyncTime", "2010-10-01");
        if (value == null || value.isEmpty())
            return null;
        return DateUtils.parseCalendar(value);
    }

    public void setAnnexLastSyncTime(Calendar value)
    {
        prefs.edit().putString("AnnexLastSyncTime", (value == null) ? "" : DateUtils.formatIsoDateTime(value)).apply();
    }

    public String getUpdateServerUrl()
    {
        return getServerRoot() + "Note/SysUpdate/AndroidPhone/UpdateServer.xml";
    }

    public String getHelpUrl()
    {
        return getServerRoot() + "Note/Help/Help.aspx";
    }

    public String getAskUrl()
    {
        return getServerRoot() + "Note/Help/ask.aspx?d=android";
    }

    public String getInviteInfoUrl()
    {
        return getServerRoot() + "NoteServer/GetInviteInfo.ashx";
    }

    public String getInvitePageUrl()
    {
        return getServerRoot() + "Note/Invite.aspx";
    }

    public String getWxOrderUrl()
    {
        return getServerRoot() + "NoteServer/WxNoteGetOrder.ashx";
    }

    public String getPrivacyTermsUrl()
    {
        return getServerRoot() + "Note/Account/PrivatyTerms.aspx";
    }

    /**
     * If the path is already first (ignoring case), nothing is stored. Otherwise an exact-case
     * copy is removed, the path goes to the front and the list is trimmed to 20. The items are
     * then written to AppInfo with "[^s^1]" after each one. Example: [a, b, c] plus b gives [b, a,
     * c]. contains is case sensitive, so adding "A" while "a" is second keeps both.
     */
    public void addRecentItem(String path)
    {
        loadRecentItems();
        if (recentItems.size() > 0 && recentItems.get(0).equalsIgnoreCase(path))
            return;
        if (recentItems.contains(path))
            recentItems.remove(path);
        recentItems.add(0, path);
        // Removing index 20 repeatedly drops everything past the first 20 entries.
        while (recentItems.size() > 20)
        {
            recentItems.remove(20);
        }
        StringBuilder sb = new StringBuilder();
        for (String item : recentItems)
        {
            sb.append(item).append("[^s^1]");
        }
        new AppInfo().setSearchKeys(sb.toString());
    }

    /**
     * Loads only when the cache is null; clearRecentItems resets it to force a reload. The
     * separator is regex-escaped for split, empty pieces are skipped, and at most the first 20
     * pieces are read. An empty stored string therefore gives an empty list.
     */
    public final void loadRecentItems()
    {
        if (recentItems != null)
            return;
        recentItems = new ArrayList<>();
        String items = new AppInfo().getSearchKeys();
        String[] arr = items.split("\\[\\^s\\^1\\]");
        for (int i = 0; i < arr.length; i++)
        {
            if (i >= 20)
                break;
            if (arr[i].isEmpty())
                continue;
            recentItems.add(arr[i]);
        }
    }

    /**
     * Drops only the in-memory cache. The items stored in AppInfo stay, so the next getRecentItems
     * reads them again.
     */
    public void clearRecentItems()
    {
        recentItems = null;
    }

    public static Calendar getUserEndDate()
    {
        return userEndDate;
    }

    /**
     * An empty or "null" value clears the date in memory and stores the raw value. Otherwise the
     * value is parsed first, so a parse failure changes nothing. If encryption fails after a
     * successful parse, memory holds the new date but storage keeps the old one.
     */
    public static void setUserEndDate(String value)
    {
        if (value.isEmpty() || value.equals("null"))
        {
            userEndDate = null;
            prefs.edit().putString("UserEndDate", value).apply();
            return;
        }
        try
        {
            userEndDate = DateUtils.parseCalendar(value);
            String temp = new AnnexCrypto().encrypt(value, AnnexCrypto.getKey());
            prefs.edit().putString("UserEndDate", temp).apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reverses setUserEndDate by decrypting and then parsing. Any failure leaves userEndDate null,
     * which getUserType reports as a free user.
     */
    public void loadUserEndDate()
    {
        String value = prefs.getString("UserEndDate", "");
        if (value.isEmpty() || value.equals("null"))
        {
            userEndDate = null;
            return;
        }
        try
        {
            String date = new AnnexCrypto().decrypt(value, AnnexCrypto.getKey());
            userEndDate = DateUtils.parseCalendar(date);
        }
        catch (Exception ex)
        {
            userEndDate = null;
        }
    }

    public static String getUserEmail()
    {
        return prefs.getString("UserEmail", "");
    }

    public void setUserEmail(String value)
    {
        prefs.edit().putString("UserEmail", value).apply();
    }

    public boolean hasNewVersion()
    {
        return prefs.getBoolean("HasNewVer", false);
    }

    public void setHasNewVersion(boolean value)
    {
        prefs.edit().putBoolean("HasNewVer", value).apply();
    }

    public static boolean isAutoLogin()
    {
        return prefs.getBoolean("IsAutoLogin", true);
    }

    public void setAutoLogin(boolean value)
    {
        prefs.edit().putBoolean("IsAutoLogin", value).apply();
    }

    public boolean isGraded()
    {
        return prefs.getBoolean("IsGraded", false);
    }

    public void setGraded(boolean value)
    {
        prefs.edit().putBoolean("IsGraded", value).apply();
    }

    public static boolean isLightMode()
    {
        return prefs.getBoolean("IsLightMode", true);
    }

    public void setLightMode(boolean value)
    {
        prefs.edit().putBoolean("IsLightMode", value).apply();
    }

    public static String getAppIdentifier()
    {
        return AppInfo.getVersionName();
    }

    public static String getStoredSecret()
    {
        String secret = AppInfo.getEntryPassword();
        if (secret.isEmpty())
            return "";
        String key = AnnexCrypto.decodeKey(secret);
        return key;
    }

    public void setEncodedLocalKey(String key)
    {
        new AppInfo().setEntryPassword(AnnexCrypto.encodeKey(key));
    }

    public String getLocalNoteKey()
    {
        String localNoteKey = new AppInfo().getInviteCode();
        return localNoteKey;
    }

    public void setLocalNoteKey(String key)
    {
        new AppInfo().setInviteCode(key);
    }

    /**
     * Returns the saved id, or creates and saves one on first call, so the id stays the same
     * across launches until the preferences are cleared.
     */
    public final String getDeviceId(Context appContext)
    {
        String value = prefs.getString("DeviceId", "");
        if (value.length() > 0)
            return value;
        value = new ConfigCenter().createDeviceId(appContext);
        prefs.edit().putString("DeviceId", value).apply();
        return value;
    }

    /**
     * "anPhone_" (8 characters) plus a 36-character UUID makes 44 characters. The cut to 40 keeps
     * the first 32 characters of the UUID.
     */
    public final String createDeviceId(Context appContext)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("anPhone_");
        sb.append(UUID.randomUUID().toString());
        // Device ids are limited to 40 characters
        if (sb.length() > 40)
        {
            sb = new StringBuilder(sb.substring(0, 40));
        }
        return sb.toString();
    }

    /**
     * Delegates to AppInfo.flushSettings; the preferences in this class are not touched.
     */
    public void clearCache()
    {
        new AppInfo().flushSettings();
    }

    /**
     * The confirm button opens RegistActivity and finishes the calling activity; cancel only
     * closes the dialog.
     */
    public final void showRegistrationDialog(final Activity context)
    {
        String msg = context.getString(R.string.tryUserNotSyncMsg);
        DialogInterface.OnClickListener enterListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent(context, RegistActivity.class);
                context.startActivity(intent);
                context.finish();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.confirm), enterListener)
                .setNegativeButton(context.getString(R.string.cancel), cancelListener)
                .show();
    }

    /**
     * Checks run in order: no e-mail means first open, and an e-mail without "@" means trial.
     * Next, no end date or an end date before the start of today means free; anything else is A1.
     * Example: an end date at any time today compares at or after the start of today, so the
     * result is A1.
     */
    public static UserType getUserType()
    {
        String userEmail = getUserEmail();
        if (userEmail.length() < 1)
        {
            return UserType.UserTypeFirstOpen;
        }
        // Trial accounts have no e-mail address
        if (!userEmail.contains("@"))
        {
            return UserType.UserTypeTry;
        }
        Calendar endDate = getUserEndDate();
        if (endDate == null)
            return UserType.UserTypeFree;
        int value = endDate.compareTo(DateUtils.startOfDay());
        if (value < 0)
            return UserType.UserTypeFree;
        return UserType.UserTypeA1;
    }

    public static boolean ensureRegistered(Activity context)
    {
        // Only FirstOpen (0) and Try (1) are at or below 1, so only those users see the dialog. A
        // true result tells the caller to stop what it was doing.
        if (getUserType().value() <= UserType.UserTypeTry.value())
        {
            new ConfigCenter().showRegistrationDialog(context);
            return true;
        }
        return false;
    }

    /**
     * The order matters. The version name is written before AppInfo reloads its settings, and
     * startServerSync reads the stored sync times and device id. The end date is loaded before
     * anything calls getUserEndDate. Night mode is set before the skin is applied, and
     * editPagePath is built before the editor files are copied.
     */
    public void initAppSettings(Context appContext)
    {
        Tool tool = new Tool();
        PackageInfo packageInfo = tool.getPackageInfo(appContext);
        if (packageInfo != null)
        {
            new AppInfo().writeVersionName(packageInfo.versionName);
        }
        new AppInfo().reloadSettings(appContext);
        startServerSync(appContext);

        loadUserEndDate();

        BaseActivity.setFontScale(getFontScale());

        AppCompatDelegate.setDefaultNightMode(
                isLightMode() ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        SkinUtil skinUtil = new SkinUtil();
        skinUtil.initTextColor(appContext);
        skinUtil.setSkin(appContext, getSkinType(), false);

        editPagePath = "file://" + AnnexUtil.getAnnexDirPath(appContext) + "webedit/edit.html";

        // Below stored version 3, the editor files are copied over even if present and the search
        // index is rebuilt in the background. Version 3 is then recorded, so this branch runs
        // once.
        if (getOldVersion() < 3)
        {
            copyWebEditAssets(appContext, true);
            runNoteSystemInBackground();
            setOldVersion(3);
        }
        else
        {
            copyWebEditAssets(appContext, false);
        }
    }

    public final int getOldVersion()
    {
        return prefs.getInt("key_oldCurrVer", 0);
    }

    public final void setOldVersion(int value)
    {
        prefs.edit().putInt("key_oldCurrVer", value).apply();
    }

    /**
     * If the folder exists and isUpdate is false, nothing is copied. Otherwise the folder is
     * created if missing and each asset name containing "." under "webedit" is copied in 1 KB
     * chunks. If listing the assets fails, the method returns. An IOException on one file skips
     * only that file.
     */
    public final void copyWebEditAssets(Context appContext, boolean isUpdate)
    {
        String dirPath = AnnexUtil.getAnnexDirPath(appContext) + "webedit";
        File fd = new File(dirPath);
        if (fd.exists())
        {
            if (!isUpdate)
                return;
        }
        else
        {
            fd.mkdir();
        }

        String[] fileNames = null;
        try
        {
            fileNames = appContext.getResources().getAssets().list("webedit");
        }
        catch (Exception ex)
        {
            return;
        }

        for (int j = 0; j < fileNames.length; j++)
        {
            try
            {
                String fileName = fileNames[j];
                if (fileName.contains("."))
                {
                    File ft = new File(dirPath, fileName);
                    ft.deleteOnExit();

                    String assetsFilePath = "webedit/" + fileNames[j];

                    InputStream in = appContext.getAssets().open(assetsFilePath);
                    OutputStream out = new FileOutputStream(ft);
                    byte[] buffers = new byte[1024];
                    int len;
                    while ((len = in.read(buffers)) > 0)
                    {
                        out.write(buffers, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * One tree state is stored per root id under "NoteTreeStatu_" plus the id, with "," as the
     * default.
     */
    public static String getNoteTreeStatus(String rootId)
    {
        return prefs.getString("NoteTreeStatu_" + rootId, ",");
    }

    public static void saveNoteTreeStatus(String rootId, String value)
    {
        prefs.edit().putString("NoteTreeStatu_" + rootId, value).apply();
    }

    /**
     * The index rebuild runs on a new thread, so initAppSettings does not wait for it.
     */
    public final void runNoteSystemInBackground()
    {
        new Thread(ConfigCenter::runNoteSystemTask).start();
    }

    public static void runNoteSystemTask()
    {
        NoteSys sys = new NoteSys();
        sys.rebuildSearchIndex();
    }

    /**
     * The token is stored as "token&millis". The result is null when nothing is stored, when the
     * value does not split into exactly two parts, or when it is at least a day old. Example: a
     * token saved 90,000 s ago exceeds 86,400 s and gives null. A token that itself contains "&"
     * splits into three parts and also gives null.
     */
    public static String getValidSyncToken()
    {
        String token = prefs.getString("SyncToken", "");
        if (token.isEmpty())
            return null;
        String[] arr = token.split("&");
        if (arr.length != 2)
            return null;
        long time = Long.parseLong(arr[1]);
        // Elapsed time in whole seconds, compared with 86,400 seconds below.
        long dif = (System.currentTimeMillis() - time) / 1000;
        // The cached token expires after one day
        if (dif >= 86400L)
            return null;
        return arr[0];
    }

    /**
     * Appends the save time in milliseconds, which getValidSyncToken uses to expire the token.
     */
    public static void saveSyncToken(String syncToken)
    {
        syncToken = syncToken + "&" + System.currentTimeMillis();
        prefs.edit().putString("SyncToken", syncToken).apply();
    }

    /**
     * Hands the last sync time, the server sync time, the device id (created if missing) and the
     * sync URL to the SyncCounters singleton.
     */
    public void startServerSync(Context appContext)
    {
        SyncCounters.getInstance().setSyncParams(getLastSyncTime(), getServerSyncTime(),
                getDeviceId(appContext), getNoteSyncUrl());
    }

    /**
     * ensureRegistered compares these numeric codes, so the order FirstOpen < Try < Free < A1 must
     * hold.
     */
    public static enum UserType
    {
        UserTypeFirstOpen(0),
        UserTypeTry(1),
        UserTypeFree(5),
        UserTypeA1(51);

        private final int value;

        private UserType(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return value;
        }

        /**
         * The default case falls through to Free, so any unknown code maps to UserTypeFree. This
         * int overload sits next to the enum's own valueOf(String).
         */
        public static UserType valueOf(int value)
        {
            switch (value)
            {
                default:
                case 5:
                    return UserTypeFree;
                case 0:
                    return UserTypeFirstOpen;
                case 1:
                    return UserTypeTry;
                case 51:
                    return UserTypeA1;
            }
        }

    }

    /**
     * Purchase types, stored as their int codes under "KEY_UserBuyType".
     */
    public static enum UserBuyType
    {
        UserBuyTypeNone(0),
        UserBuyTypeGeneral_A1(11),
        UserBuyTypeAutoRenew_A1_1M(51),
        UserBuyTypeAutoRenew_A1_12M(55);
        private final int value;

        private UserBuyType(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return value;
        }

        /**
         * Any unknown code maps to UserBuyTypeNone.
         */
        public static UserBuyType valueOf(int value)
        {
            switch (value)
            {
                default:
                case 0:
                    return UserBuyTypeNone;
                case 11:
                    return UserBuyTypeGeneral_A1;
                case 51:
                    return UserBuyTypeAutoRenew_A1_1M;
                case 55:
                    return UserBuyTypeAutoRenew_A1_12M;
            }
        }
    }

    /**
     * The share page's base URL: the webedit folder of the edit page (where copyWebEditAssets put
     * share.js and jquery); the page's relative paths resolve against it.
     */
    public static String getWebBaseUrl()
    {
        return editPagePath.substring(0, editPagePath.lastIndexOf('/') + 1);
    }
}
