/*
 * Exercises the share screen end to end under Robolectric. Each test adds notes to NoteSys and
 * clicks through from the main list, the note editor or the note tree to the share screen. It then
 * reads the outcome from the intent handed to the system chooser, the latest toast, the media
 * store, or the files written. Image tests call pageLaidOut to give the WebView a content size
 * before capture. The PDF and print tests install the PrintingWebView and RecordingPrintManager
 * shadows, and PdfAdapter lays out one page and writes a minimal PDF header. reset clears static
 * state and the FileProvider path cache before each test, then signs in and grants storage
 * permissions.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.share.ShareNoteActivity;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import app.share.ShareHelper;
import wechat.WeChatApiHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Sharing notes: as text, styled page, long image, PDF, print; a note tree; WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void reset() {
        BrowseTest.serialLoads(); // the list's rows are in place once the looper is idle
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        TagSys.rootTag = null;
        try {
            // FileProvider keeps a static cache of path strategies keyed by authority. Clearing it
            // through reflection makes each test resolve the provider's roots against the current
            // test's application directories.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // The field name belongs to the library's internals. If it cannot be found or read,
            // the test stops here instead of running with a stale cache.
            throw new AssertionError(e);
        }
        AppStart.signedIn();
        // Storage permissions are granted up front so any storage permission check on the share
        // screen passes without a prompt.
        shadowOf(AppStart.app()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * hasBody follows the body text, so an empty body marks the note as having none. treeScreen
     * uses the returned note's id as the parent of the child notes it adds.
     */
    private static Note addNote(String title, String body, String parentId) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody(body);
        note.setHasBody(!body.isEmpty());
        note.setParentId(parentId);
        new NoteSys().addNote(note, true);
        return note;
    }

    private static MainActivity launchMain() {
        return (MainActivity) AppStart.launch();
    }

    /**
     * A RecyclerView creates view holders only once it is laid out, so the list is measured and
     * laid out at a fixed 1080 by 1920 before the holder is looked up. A position that does not
     * exist or does not fit gives a null holder, and reading itemView then throws
     * NullPointerException.
     */
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches only the most recently shown popup window, so this must be called after the click
     * that opened the wanted popup.
     */
    private static View popup(int id) {
        PopupWindow window = shadowOf(AppStart.app()).getLatestPopupWindow();
        return window.getContentView().findViewById(id);
    }

    /** The intent the chooser offers, after the program asked for one. */
    private static Intent chosen() {
        // Takes the next started activity off Robolectric's queue, so each call uses up one start.
        // The wrapped EXTRA_INTENT is the intent the user would pick a target for.
        Intent chooser = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens the note in the editor from the main list and taps share. */
    private static ShareNoteActivity shareFromEditor() {
        // Row 0 is the first note on the main list, so tests using this helper add a single
        // top-level note.
        MainActivity main = launchMain();
        row(main, 0).performClick();
        Activity editor = AppStart.next();
        assertTrue(editor instanceof NoteActivity);
        editor.findViewById(R.id.imgPhoto).performClick();
        Activity share = AppStart.next();
        // Tapping the editor's share button both starts the share screen and finishes the editor.
        assertTrue(editor.isFinishing());
        return (ShareNoteActivity) share;
    }

    @Test
    public void shareOneNoteFromTheEditorAsText() {
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        share.findViewById(R.id.btn_text).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Rome"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareSeveralNotesFromTheListAsText() {
        addNote("Trip", "<p>Rome</p>", "0");
        addNote("Shop", "<p>Milk</p>", "0");
        MainActivity main = launchMain();
        row(main, 0).performLongClick();
        row(main, 1).performClick();
        popup(R.id.bottom_menu_more).performClick();
        popup(R.id.bottom_menu_share).performClick();
        ShareNoteActivity share = (ShareNoteActivity) AppStart.next();
        assertTrue(share.isMany);
        share.findViewById(R.id.btn_text).performClick();
        String text = chosen().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Rome") && text.contains("Milk"));
    }

    @Test
    public void styledPageTakesTheChosenBackgroundAndKeepsIt() {
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        share.findViewById(R.id.imgSelectBg).performClick();
        assertTrue(share.findViewById(R.id.ly_selectImg).isShown());
        View bg = share.findViewById(R.id.bgImg3);
        bg.performClick();
        assertTrue(pageOf(share).contains("webedit/" + bg.getTag() + ".css"));
        share.findViewById(R.id.imgTitleAlgin).performClick();
        assertTrue(pageOf(share).contains("text-align:left;margin:15px"));
        assertTrue(pageOf(share).contains("webedit/" + bg.getTag() + ".css"));

        share.findViewById(R.id.imgBack).performClick();
        // Starts queued by earlier steps are dropped, so the next start seen is the one
        // shareSingleNote makes. The chosen background must still apply there, which shows the
        // choice outlives the activity.
        shadowOf(AppStart.app()).clearNextStartedActivities();
        new ShareHelper().shareSingleNote(AppStart.app(), share.noteId);
        assertTrue(pageOf(AppStart.next()).contains("webedit/" + bg.getTag() + ".css"));
    }

    @Test
    public void shareAsLongImage() throws Exception {
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        pageLaidOut(share);
        share.findViewById(R.id.btn_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent send = chosen();
        assertEquals("image/*", send.getType());
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertImage(send.getParcelableExtra(Intent.EXTRA_STREAM), 1080, 2400);
        assertTrue(share.isFinishing());
    }

    @Test
    public void saveTheImageToTheGallery() {
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        pageLaidOut(share);
        share.findViewById(R.id.imgSaveImg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(share.getString(R.string.saveImgToPhoto), ShadowToast.getTextOfLatestToast());
        Cursor row = AppStart.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("DCIM/" + share.getString(R.string.app_name), row.getString(1));
        assertImage(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), 1080, 2400);
    }

    @Test
    public void aPageThatCannotBeCapturedLetsTheUserTryAgain() {
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        share.findViewById(R.id.btn_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(share.getString(R.string.shareFail), ShadowToast.getTextOfLatestToast());
        assertTrue(share.findViewById(R.id.btn_img).isEnabled());
        share.findViewById(R.id.imgSaveImg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(share.getString(R.string.saveFail), ShadowToast.getTextOfLatestToast());
        assertTrue(share.findViewById(R.id.imgSaveImg).isEnabled());
        assertFalse(share.isFinishing());
    }

    @Test
    @Config(shadows = PrintingWebView.class)
    public void shareAsPdfThroughThePrintAdapter() throws Exception {
        // The PDF is written to share.pdfPath and shared through the app's FileProvider under
        // external_cache, with a name taken from the note title. Its first eight bytes must be the
        // header PdfAdapter writes.
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        share.findViewById(R.id.btn_pdf).performClick();
        Intent send = chosen();
        assertEquals("application/pdf", send.getType());
        assertEquals("Trip.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dranozo.note.android.phone.fileProvider/external_cache/Trip.pdf", pdf.toString());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(share.pdfPath).toPath()), StandardCharsets.US_ASCII).substring(0, 8));
        assertTrue(share.isFinishing());
    }

    @Test
    @Config(shadows = PrintingWebView.class)
    public void aFailedPdfLayoutWritesNothingAndSaysSo() {
        // failLayout is a static on the shadow, so it is cleared right after the click. A failed
        // layout must leave the file empty; length 0 also holds if the file was never created. It
        // must also start no chooser and leave the screen open.
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        PrintingWebView.failLayout = true;
        share.findViewById(R.id.btn_pdf).performClick();
        PrintingWebView.failLayout = false;
        assertEquals(share.getString(R.string.outFail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(share.pdfPath).length());
        assertNull(shadowOf(AppStart.app()).getNextStartedActivity());
        assertFalse(share.isFinishing());
    }

    @Test
    @Config(shadows = {PrintingWebView.class, RecordingPrintManager.class})
    public void printHandsThePageToThePrintService() {
        // The print button hands the page straight to the print service. The job is named after
        // the app plus " Document", and the adapter carries the note title.
        addNote("Trip", "<p>Rome</p>", "0");
        ShareNoteActivity share = shareFromEditor();
        share.findViewById(R.id.imgPrint).performClick();
        assertEquals(share.getString(R.string.app_name) + " Document", RecordingPrintManager.jobName);
        assertEquals("Trip", RecordingPrintManager.documentName);
    }

    /** Opens the tree of a note with children from the main list and taps "share tree". */
    private static Activity shareTree(Activity tree) {
        // The tree screen's tool button opens a popup, and its share entry starts the share screen
        // for the whole tree.
        tree.findViewById(R.id.imgTool).performClick();
        popup(R.id.txtMenuShare).performClick();
        return AppStart.next();
    }

    private static Activity treeScreen() {
        // Plan is the only top-level note, so row 0 is Plan, and tapping it is expected to open
        // its tree screen.
        Note root = addNote("Plan", "<p>x</p>", "0");
        addNote("Step one", "<p>a</p>", root.getNoteId());
        addNote("Step two", "<p>b</p>", root.getNoteId());
        MainActivity main = launchMain();
        row(main, 0).performClick();
        return AppStart.next();
    }

    @Test
    public void shareANoteTreeAsImage() throws Exception {
        Activity share = shareTree(treeScreen());
        share.findViewById(R.id.btn_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent send = chosen();
        assertEquals("Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertImage(send.getParcelableExtra(Intent.EXTRA_STREAM), 0, 0);
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareANoteTreeAsTextAndAsHtml() {
        Activity tree = treeScreen();
        shareTree(tree).findViewById(R.id.btn_text).performClick();
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        String body = text.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(" . Plan") && body.contains("-- . Step one") && body.contains("-- . Step two"));

        shareTree(tree).findViewById(R.id.btn_htm).performClick();
        Intent html = chosen();
        assertEquals("text/html", html.getType());
        assertTrue(html.getStringExtra(Intent.EXTRA_TEXT).startsWith("<div>Plan<br/><ul><li>Step one</li><li>Step two</li></ul></div>"));
    }

    @Test
    public void weChatShareWithoutTheWeChatAppSaysItFailed() {
        // With no WeChat app installed no API object is created, so tapping the WeChat button ends
        // with the share-failure toast.
        MainActivity main = launchMain();
        main.findViewById(R.id.bottom_menu_my).performClick();
        Activity my = AppStart.next();
        my.findViewById(R.id.ly_shareApp).performClick();
        Activity shareMe = AppStart.next();
        shareMe.findViewById(R.id.img_wxq).performClick();
        assertEquals(shareMe.getString(R.string.shareFail), ShadowToast.getTextOfLatestToast());
        assertNull(WeChatApiHolder.getApi(shareMe));
    }

    private static String pageOf(Activity share) {
        // Reads the HTML last passed to loadDataWithBaseURL, so after each style change it
        // reflects the latest reload.
        return shadowOf((WebView) share.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** The shared or saved picture is a JPEG of the given size (0: any). */
    private static void assertImage(Uri uri, int width, int height) {
        // inJustDecodeBounds reads only the image header, which is enough for the MIME type and
        // size. The stream is closed by try-with-resources, and an unreadable URI fails the test.
        try (InputStream in = AppStart.app().getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            assertEquals("image/jpeg", options.outMimeType);
            if (width > 0) assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The page has been laid out: the WebView reports the size of its content. */
    private static void pageLaidOut(Activity share) {
        WebView web = share.findViewById(R.id.webView);
        // The minimum width and height are what give the WebView a content size here, and image
        // captures are expected at exactly these dimensions.
        web.setMinimumWidth(1080);
        web.setMinimumHeight(2400);
    }

    /** The WebView hands out its print adapter. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Static and shared by every adapter this shadow creates, so a test that sets it must
         * clear it again.
         */
        static boolean failLayout;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PdfAdapter(documentName);
        }
    }

    /** The WebView's print adapter: lays out one page and writes it as a PDF. */
    static class PdfAdapter extends PrintDocumentAdapter {
        final String documentName;

        PdfAdapter(String documentName) {
            this.documentName = documentName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            // On failure only onLayoutFailed is called and the method returns, so nothing is
            // written. Otherwise the adapter reports one page with the layout marked as changed.
            if (PrintingWebView.failLayout) {
                callback.onLayoutFailed("no layout");
                return;
            }
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal signal, WriteResultCallback callback) {
            // Writes only a PDF header and an end marker to the given descriptor. A write error
            // returns before onWriteFinished, so the callback gets exactly one outcome.
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
                return;
            }
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }
    }

    /** The system print service: records the job it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static String documentName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Keeps the last job's name and its document name in statics for the test to read. The
            // cast holds only when the adapter comes from PdfAdapter, which is why this shadow is
            // used together with PrintingWebView. Returning null hands the caller no print job
            // object.
            jobName = printJobName;
            documentName = ((PdfAdapter) documentAdapter).documentName;
            return null;
        }
    }
}
