/*
 * Holds user settings in a static in-memory map backed by NoteDataManager's user config, plus the
 * user token and app version name as static fields. Reads go through getSetting, which fills or
 * repairs missing entries; writes go through putSetting, which updates storage and the map
 * together. loadSettings and reloadSettings replace the whole map with the stored configs.
 */
package app.sync;

import android.content.Context;

import com.dranozo.note.sys.TagSys;
import app.note.data.NoteDataManager;

import java.util.HashMap;

public class AppInfo {
    public static String userToken = "";

    public static HashMap<String, String> cache = new HashMap<>();

    /**
     * A missing key is stored and cached with the default; an empty cached value is replaced by a
     * non-empty default. Only a value already cached comes back trimmed: with " abc " cached,
     * "abc" is returned.
     */
    public static String getSetting(String key, String defaultValue) {
        String value = cache.get(key);

        if (value == null) {
            NoteDataManager dataManager = new NoteDataManager();
            dataManager.addUserConfig(key, defaultValue);

            cache.put(key, defaultValue);
            return defaultValue;
        } else if (value.isEmpty() && !defaultValue.isEmpty()) {
            NoteDataManager dataManager = new NoteDataManager();
            dataManager.updateUserConfig(key, defaultValue);

            cache.put(key, defaultValue);
            return defaultValue;
        }

        return value.trim();
    }

    public static void putSetting(String key, String value) {
        NoteDataManager dataManager = new NoteDataManager();
        dataManager.updateUserConfig(key, value);

        cache.put(key, value);
    }

    /**
     * Reseeds the default data and clears the TagSys cache; the in-memory settings map is left as
     * it is.
     */
    public void clearSettings() {
        NoteDataManager dataManager = new NoteDataManager();
        dataManager.seedDefaultData();

        TagSys.clearCache();
    }

    /**
     * Initialises the data manager with the context before reading the configs, then replaces the
     * map rather than merging into it.
     */
    public void reloadSettings(Context context) {
        NoteDataManager dm = new NoteDataManager();
        dm.init(context);

        cache = dm.getUserConfigs();
    }

    public static String getUserToken() {
        return userToken;
    }

    public static String getEntryPassword() {
        return getSetting("entryPw", "");
    }


    public static void loadSettings() {
        NoteDataManager dm = new NoteDataManager();
        cache = dm.getUserConfigs();
    }

    public void clearStore() {
        NoteDataManager dataManager = new NoteDataManager();
        dataManager.clearAllTables();
    }


    public void setUserToken(String token) {
        userToken = token;
    }

    public String getInviteCode() {
        return getSetting("InviteCode", "");
    }

    public String getSearchKeys() {
        return getSetting("SearchKeys", "");
    }

    public void flushSettings() {
        NoteDataManager dm = new NoteDataManager();
        dm.initTables();
    }

    public void setEntryPassword(String password) {
        putSetting("entryPw", password);
    }

    public void setInviteCode(String code) {
        putSetting("InviteCode", code);
    }

    public void setSearchKeys(String searchKeys) {
        putSetting("SearchKeys", searchKeys);
    }

    /**
     * The app's version name, written once at start-up (ConfigCenter.initAppSettings) and sent
     * to the server with logins and attachment syncs.
     */
    public static String versionName = "";

    public void writeVersionName(String name) {
        versionName = name;
    }

    public static String getVersionName() {
        return versionName;
    }
}
