/*
 * Holds process-wide app state and reacts to data changes: note, tag and sync events each decide
 * whether to refresh through WidgetParamStore and whether to schedule a sync. onCreate prepares
 * the preferences and starts the services only when the terms were already agreed. Otherwise
 * onTermsAgreed starts them later. Both paths go through initServices, which needs instance to be
 * set. A lifecycle callback keeps the static foreground flag: any resume sets it true, and only
 * MainActivity stopping after being the last resumed activity clears it.
 */
package com.dranozo.note.android.phone.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import app.update.CrashHandler;
import app.widget.list.WidgetParamStore;

public class NoteApp extends Application implements NoteSys.NoteListener, TagSys.TagListener, Sync.SyncListener
{
    public static NoteApp instance;
    public static boolean initDone=false;
    /**
     * The main screen; MainActivity sets it in onCreate.
     */
    public static BaseActivity mainActivity = null;
    public static boolean foreground = false;
    /**
     * Set by NoteActivity once the speech SDK is initialised in this process.
     */
    public static boolean speechInitialized = false;

    public NoteApp()
    {
        super();
    }

    public static void initServices()
    {
        // Relies on instance, which onCreate assigns before calling this.
        Context context=instance.getApplicationContext();

        ConfigCenter configCenter = new ConfigCenter();
        configCenter.initAppSettings(context);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(context);

        NoteSys.addListener(instance);
        TagSys.addListener(instance);
        Sync.addListener(instance);


        /*---------------------- 注册activity生命周期回调 -----------------------*/
        instance.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            // Example: MainActivity resumes (true), then another activity resumes (false), then
            // MainActivity stops, so foreground stays true.
            private boolean mainResumedLast = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                mainResumedLast = activity instanceof MainActivity;
                setForeground(true);
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                // Only MainActivity stopping, while no other activity has resumed after it,
                // clears it. Stopping another activity leaves foreground true.
                if (activity instanceof MainActivity && mainResumedLast)
                {
                    setForeground(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
    }

    /**
     * Called once the user agrees to the terms on the first run: starts the services that
     * onCreate skipped while the terms were not agreed.
     */
    public static void onTermsAgreed()
    {
        initServices();
    }

    @Override
    public void handleNoteEvent(NoteSys.NoteEvent event)
    {
        switch (event.type)
        {
            // Adds, edits and merges schedule a sync with notification. The other listed events
            // schedule one without notification, and unlisted types do nothing.
            case noteAdd:
            case noteEdit:
            case merge:
                scheduleRefresh();
                requestSync(true);
                break;
            case setEncrypt:
            case clearRecycle:
            case del:
            case folderAdd:
            case folderSort:
            case folderSetParent:
            case folderToRecycle:
            case folderEdit:
            case noteSort:
            case noteSetParent:
            case noteToRecycle:
            case restoreRecycle:
            case setLevel:
            case setOften:
            case setTag:
                scheduleRefresh();
                requestSync(false);
                break;
        }
    }

    @Override
    public void handleTagEvent(TagSys.TagEvent event)
    {
        switch (event.type)
        {
            // Sorting tags triggers no sync; every other tag event does.
            case sort:
                break;
            default:
                requestSync(false);
                break;
        }
    }

    @Override
    public void handleSyncEvent(Sync.SyncStatus status, boolean manualSync, String msg)
    {
        // Only a manual sync that succeeds triggers a refresh. Automatic syncs and other statuses
        // are ignored here.
        if (!manualSync)
        {
            return;
        }
        switch (status)
        {
            case succeed:
                scheduleRefresh();
                break;
        }
    }

    /**
     * Returns its argument, so the call can also be used as a value.
     */
    public static boolean setForeground(boolean isForeground)
    {
        foreground = isForeground;
        return isForeground;
    }

    public static boolean isForeground()
    {
        return foreground;
    }

    /**
     * Passes useNotify through to Sync's scheduler.
     */
    public final void requestSync(boolean useNotify)
    {
        Sync.getInstance().scheduleSync(useNotify);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance=this;
        Context context=getApplicationContext();
        ConfigCenter configCenter = new ConfigCenter();
        // The preferences are set up on every start, while the remaining services wait for the
        // terms to be agreed.
        configCenter.initPrefs(context);
        if(configCenter.isAgreeTerm())
        {
            initServices();
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // Detaches from NoteSys and TagSys and clears ConfigCenter's cache.
        NoteSys.removeListener(this);
        TagSys.removeListener(this);
        ConfigCenter configCenter = new ConfigCenter();
        configCenter.clearCache();
    }

    public final void scheduleRefresh()
    {
        // Each call posts its own runnable 300 ms later on the main thread, so several quick
        // events each trigger a refresh.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                WidgetParamStore.refreshAll(NoteApp.this.getApplicationContext());
            }
        }, 300);
    }
}
