/*
 * Tests the app-update flow against a local NoteServer, along with crash reporting and the help
 * pages. Each test sets the version the server offers relative to the installed versionCode: one
 * higher counts as newer, the same counts as no update. The dialogs are then found by fragment
 * tag, either on the main screen for the daily and silent checks or on the "me" page for the
 * manual check. Static state in TagSys, ApkInstaller and NoteServer is reset before each test, and
 * the server started then is stopped after it.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dranozo.note.android.phone.account.MyActivity;
import com.dranozo.note.android.phone.app.AppUpdateService;
import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.HelpActivity;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import app.update.ApkInstaller;
import app.update.CrashHandler;
import app.update.UpdateDialogFragment;
import noteserver.NoteServer;

/** App update (daily check and the "me" page), crash report, help pages. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Stands in for the APK the server serves. The test compares the downloaded file's bytes with
     * it.
     */
    private static final byte[] APK = "PK-new-version".getBytes();
    private NoteServer server;

    @Before
    public void setUp() throws Exception {
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        // Clears static values an earlier test may have left: the root tag, the APK waiting to be
        // installed, and the server's offered update (version 0, no APK).
        TagSys.rootTag = null;
        ApkInstaller.pendingApkUri = null;
        NoteServer.setUpdate(0, "", null);
        server = AppStart.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------- helpers ----------

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) AppStart.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network, which the silent check needs before
        // it asks the server.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The version code of the installed program. */
    private static int installed() throws Exception {
        // Every version offered in these tests is computed from this value, so they hold whatever
        // the build's versionCode is.
        return AppStart.app().getPackageManager().getPackageInfo(AppStart.app().getPackageName(), 0).versionCode;
    }

    private static MyActivity openMe(MainActivity main) {
        main.findViewById(R.id.bottom_menu_my).performClick();
        // The bottom bar's "me" item starts the "me" page, which becomes the next activity.
        return (MyActivity) AppStart.next();
    }

    private static UpdateDialogFragment updateDialog(FragmentActivity screen, String tag) {
        return (UpdateDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // ---------- jobs ----------

    @Test
    public void dailyCheckOffersANewerVersionThatIsDownloadedAndInstalled() throws Exception {
        // The permissions below are granted first, so the download and the install are not held up
        // waiting on them.
        NoteServer.setUpdate(installed() + 1, "Faster sync", APK);
        shadowOf(AppStart.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(AppStart.app().getPackageManager()).setCanRequestPackageInstalls(true);
        AppStart.signedIn();
        MainActivity main = (MainActivity) AppStart.launch();
        // Wi-Fi only now: an earlier test's main screen, whose check comes due while this one
        // starts, would record today's check and this start would skip its own.
        onWifi();

        // The daily check asks the server 10 s after the start.
        AppStart.await(() -> updateDialog(main, "updateAppFrag") != null);
        View dialog = updateDialog(main, "updateAppFrag").requireView();
        assertEquals("Faster sync", ((TextView) dialog.findViewById(R.id.tv_note)).getText().toString());
        dialog.findViewById(R.id.btn_update).performClick();
        AppStart.idle();

        // Robolectric only records a started service, so the test builds AppUpdateService itself
        // from the recorded intent and delivers the start command.
        Intent start = shadowOf(AppStart.app()).getNextStartedService();
        assertEquals(AppUpdateService.class.getName(), start.getComponent().getClassName());
        AppUpdateService service = Robolectric.buildService(AppUpdateService.class, start).create()
                .startCommand(0, 1).get();
        DownloadManager dm = (DownloadManager) AppStart.app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(service.downloadId);
        String url = shadowOf(request).getUri().toString();
        // The download URL is the server root joined to APK_PATH without its first character.
        assertEquals(server.getRoot() + NoteServer.APK_PATH.substring(1), url);

        // The download manager fetches the file and reports it complete.
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            // The test plays the download manager's part: it fetches the bytes from the server and
            // writes them to the request's destination.
            Files.write(apk.toPath(), in.readAllBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful and broadcasting completion with its id is what lets the
        // app go on to the install.
        AppStart.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, service.downloadId));
        AppStart.idle();

        Intent install = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install is an ACTION_VIEW with the APK MIME type and a data URI.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void mePageCheckSaysWhenNoNewerVersionAndOffersANewerOne() throws Exception {
        NoteServer.setUpdate(installed(), "", null);
        AppStart.signedIn();
        // Setting today's check date stops the daily check, so only the button on the "me" page
        // asks the server.
        new ConfigCenter().setEverydayCheckDate(java.util.Calendar.getInstance());
        MyActivity me = openMe((MainActivity) AppStart.launch());

        me.findViewById(R.id.ly_checkUpdate).performClick();
        AppStart.await(() -> me.getString(R.string.notNewVer).equals(ShadowToast.getTextOfLatestToast()));
        // With the same version offered, the check only shows the notNewVer toast and opens no
        // dialog.
        assertNull(updateDialog(me, "appUpdateFragment"));

        NoteServer.setUpdate(installed() + 1, "Faster sync", APK);
        me.findViewById(R.id.ly_checkUpdate).performClick();
        // The "me" page's dialog is tagged "appUpdateFragment", unlike the main screen's
        // "updateAppFrag".
        AppStart.await(() -> updateDialog(me, "appUpdateFragment") != null);
        assertEquals("Faster sync", ((TextView) updateDialog(me, "appUpdateFragment").requireView()
                .findViewById(R.id.tv_note)).getText().toString());
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServer() {
        AppStart.signedIn();
        AppStart.launch();
        Thread.UncaughtExceptionHandler handler = AppStart.crashHandler;
        assertTrue(handler instanceof CrashHandler);

        // uncaughtException then ends the process; the report is its handleException part.
        ((CrashHandler) handler).handleException(new IllegalStateException("list adapter broke"));
        // Reporting happens away from the calling thread, so the test polls the server's list of
        // received reports.
        AppStart.await(() -> NoteServer.crashReports().stream().anyMatch(r -> r.contains("list adapter broke")));
        String report = NoteServer.crashReports().get(NoteServer.crashReports().size() - 1);
        assertTrue(report.contains("APPLICATION INFORMATION"));
        // The report holds the application header and the stack trace, which names this test
        // class.
        assertTrue(report.contains("UpdateTest"));
        // The crash-* files in the cache directory are gone once the report has been sent.
        AppStart.await(() -> AppStart.app().getCacheDir().list((d, n) -> n.startsWith("crash-")).length == 0);
    }

    @Test
    public void helpPagesFromTheMePageOpenTheirLinks() {
        AppStart.signedIn();
        new ConfigCenter().setEverydayCheckDate(java.util.Calendar.getInstance());
        MainActivity main = (MainActivity) AppStart.launch();
        openMe(main).findViewById(R.id.ly_help).performClick();
        Activity help = AppStart.next();
        assertTrue(help instanceof HelpActivity);

        View dots = help.findViewById(R.id.ll);
        ((android.view.ViewGroup) dots).getChildAt(4).performClick();
        AppStart.idle();
        assertEquals(View.GONE, help.findViewById(R.id.btn_help).getVisibility());
        ((android.view.ViewGroup) dots).getChildAt(8).performClick();
        AppStart.idle();
        assertEquals(View.VISIBLE, help.findViewById(R.id.btn_help).getVisibility());
        help.findViewById(R.id.btn_help).performClick();
        Intent page = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(new ConfigCenter().getHelpUrl(), page.getDataString());
        // The help button opens the help URL and closes the help screen.
        assertTrue(help.isFinishing());

        openMe(main).findViewById(R.id.ly_help).performClick();
        // The video button opens the video tutorial URL.
        AppStart.next().findViewById(R.id.btn_helpVideo).performClick();
        assertEquals(new ConfigCenter().getVideoTutorialUrl(),
                shadowOf(AppStart.app()).getNextStartedActivity().getDataString());
    }

    // ---------- rules ----------

    @Test
    public void theSilentCheckNeedsWifiAndAnswersOnlyANewerVersion() throws Exception {
        AppStart.signedIn();
        // Today's check date keeps the daily check out of the way, so only the explicit calls
        // below ask the server.
        new ConfigCenter().setEverydayCheckDate(java.util.Calendar.getInstance());
        MainActivity main = (MainActivity) AppStart.launch();
        NoteServer.setUpdate(installed() + 1, "Faster sync", APK);

        // Not on wifi: the silent check asks nothing.
        new ApkInstaller(main, main).checkUpdate(true);
        AppStart.idle();
        // Without Wi-Fi the silent check asks nothing, so the new-version flag stays unset even
        // though a newer version is offered.
        assertFalse(new ConfigCenter().hasNewVersion());

        onWifi();
        new ApkInstaller(main, main).checkUpdate(true);
        AppStart.await(() -> updateDialog(main, "updateAppFrag") != null);
        assertTrue(new ConfigCenter().hasNewVersion());

        // The same version as installed: no dialog, the flag cleared, nothing said.
        updateDialog(main, "updateAppFrag").dismiss();
        AppStart.idle();
        NoteServer.setUpdate(installed(), "", null);
        // Earlier toasts are cleared so that the final assertion sees only what this check shows.
        ShadowToast.reset();
        new ApkInstaller(main, main).checkUpdate(true);
        // The same version clears the flag and, being silent, shows neither a dialog nor a toast.
        AppStart.await(() -> !new ConfigCenter().hasNewVersion());
        AppStart.idle();
        assertNull(updateDialog(main, "updateAppFrag"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
