/*
 * Robolectric tests for attachments and media in the note editor, run with native graphics so
 * bitmaps really decode and compare. The WebView runs no page script, so tests play the page's
 * side through its JavaScript bridge, then check the JavaScript the app evaluates, the annex
 * folder on disk and the annex table. Speech tests feed generated samples into ShadowAudioRecord,
 * and scan tests render text into an image for the camera screen. Each test signs in as a free
 * user, so the daily attachment and scan limits show up in several tests.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.dranozo.note.android.phone.annex.AnnexUtil;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.UpdateAnnexDbIntentService;
import com.dranozo.note.android.phone.paint.ImagePaintDialogFragment;
import com.dranozo.note.android.phone.paint.PaintView;
import com.dranozo.note.android.phone.speech.SpeechRecognizerXf;
import com.dranozo.note.android.phone.utils.MediaPlayFragment;
import com.dranozo.note.android.phone.webedit.WebEditView;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;

import app.imageviewer.ImageViewerFragment;
import app.note.model.AnnexEntity;
import app.sync.AnnexDao;
import app.ui.BuyFragment;
import noteserver.NoteServer;

/** Attachments and media in the editor: picker, camera, viewer, paint, speech, scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private NoteServer server;

    @Before
    public void setUp() throws Exception {
        // Cleared so each test builds a new recognizer, which reads from the recorder source that
        // test sets.
        SpeechRecognizerXf.instance = null;
        // FileProvider caches path roots in a static map; each test gets new app folders, so a
        // stale entry would resolve URIs against an earlier test's directories.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear(); // roots of an earlier test's folders
        server = AppStart.server();
        AppStart.signedIn();
        // Granted before any screen opens, so camera, microphone and storage paths are never
        // stopped by a permission request.
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Removes the fake microphone so samples from this test never reach the next.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    // ==================== jobs ====================

    @Test
    public void pickedImageLandsInAnnexFolderBodyAndAnnexTable() throws Exception {
        NoteActivity note = openEditor(R.id.addMenuNote);
        pageReady(note);
        note.findViewById(R.id.ly_selectImg).performClick();
        // Tapping the image entry must start a GET_CONTENT picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = picture("pick.png", Color.BLUE);
        // A file URI in the result stands in for what a picker returns.
        shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppStart.idle();

        String name = onlyAnnexFile();
        // Equal length shows the picked file was copied whole into the annex folder.
        assertEquals(picture.length(), new File(AnnexUtil.getAnnexDirPath(note), name).length());
        assertInserted(note, name);

        // Plays the page reporting its new HTML, which is where the editor learns the body now
        // holds the image.
        page(note).onHtmlChange("<p><img src='../" + name + "' tag='attAnnex'/></p>");
        AppStart.idle();
        Note saved = save(note);
        // Saving must run the annex-table update, so the table holds exactly this one file.
        List<AnnexEntity> annexes = AnnexDao.loadNotes(saved.getNoteId());
        assertEquals(1, annexes.size());
        assertEquals(name, annexes.get(0).getFileName());

        NoteActivity next = openNote(saved); // a free user's second attachment today
        assertNothingStartedBy(next, R.id.ly_selectImg);
        assertNotNull(fragment(next, BuyFragment.class));
    }

    @Test
    public void cameraPhotoIsCopiedIntoTheBody() throws Exception {
        NoteActivity note = openEditor(R.id.addMenuPhoto);
        pageReady(note);
        // The photo entry goes straight to the camera, with the target URI in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult camera = shadowOf(note).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the JPEG to that URI as a camera app would; the result then carries no data,
        // hence null.
        try (OutputStream out = note.getContentResolver().openOutputStream(output)) {
            bitmap(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(note).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Idling a full second lets delayed work after the result run before the body is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String name = onlyAnnexFile();
        assertTrue(webView(note).getHtml().contains("src='../" + name + "'"));
    }

    @Test
    public void viewerRotatesCropsSharesSavesAndDeletes() throws Exception {
        NoteActivity note = openEditor(R.id.addMenuNote);
        pageReady(note);
        // Puts the image straight into the annex folder, so the viewer can open it without a
        // picker.
        File annex = new File(AnnexUtil.getAnnexDirPath(note), "view.png");
        copy(picture("view.png", Color.GREEN), annex);
        // Plays a tap on the image in the page, which should open the viewer.
        page(note).onBodyClick("Image", "../view.png", "1");
        AppStart.idle();
        ImageViewerFragment viewer = (ImageViewerFragment) fragment(note, ImageViewerFragment.class);
        View view = viewer.requireView();

        // The 120 by 60 image becomes 60 wide and 120 high after one quarter turn, saved in place
        // on disk.
        view.findViewById(R.id.img_rotat).performClick();
        Bitmap rotated = BitmapFactory.decodeFile(annex.getPath());
        assertEquals(60, rotated.getWidth());
        assertEquals(120, rotated.getHeight());
        assertTrue(lastJs(note).contains("replaceImage(\"view.png\")"));

        view.findViewById(R.id.img_edit).performClick();
        AppStart.idle();
        DialogFragment crop = fragment(note, app.imageviewer.ImageCropFragment.class);
        // The crop view fills its image asynchronously, and tapping OK earlier would have nothing
        // to save.
        AppStart.await(() -> ((app.imageviewer.ImageCropFragment) crop).cropView.getCroppedImage() != null);
        crop.requireView().findViewById(R.id.img_rotat).performClick();
        // A second quarter turn inside the crop screen brings the width back to 120.
        crop.requireView().findViewById(R.id.img_ok).performClick();
        AppStart.idle();
        assertEquals(120, BitmapFactory.decodeFile(annex.getPath()).getWidth());

        view.findViewById(R.id.img_more).performClick();
        viewer.morePopup.getContentView().findViewById(R.id.ly_download).performClick();
        assertEquals(note.getString(R.string.saveImgToPhoto), ShadowToast.getTextOfLatestToast());
        // Share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND with the image
        // stream.
        viewer.morePopup.getContentView().findViewById(R.id.ly_share).performClick();
        Intent chooser = shadowOf(AppStart.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        view.findViewById(R.id.img_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting needs confirmation; afterwards the page is told to remove the image and the
        // viewer closes.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(lastJs(note).contains("removeImage(\"view.png\")"));
        assertFalse(viewer.isAdded());
    }

    @Test
    public void paintOnAnImageAndSketchOnABlankPage() throws Exception {
        NoteActivity note = openEditor(R.id.addMenuNote);
        pageReady(note);
        File annex = new File(AnnexUtil.getAnnexDirPath(note), "paint.png");
        copy(picture("paint.png", Color.GREEN), annex);
        page(note).onBodyClick("Image", "../paint.png", "1");
        AppStart.idle();
        fragment(note, ImageViewerFragment.class).requireView().findViewById(R.id.img_draw).performClick();
        AppStart.idle();
        ImagePaintDialogFragment onImage = (ImagePaintDialogFragment) fragment(note, ImagePaintDialogFragment.class);
        // One short stroke across the middle changes pixels, so the saved file no longer matches a
        // plain green bitmap.
        stroke(onImage.paintView);
        onImage.requireView().findViewById(R.id.btn_save).performClick();
        AppStart.idle();
        assertFalse(BitmapFactory.decodeFile(annex.getPath()).sameAs(bitmap(Color.GREEN)));
        assertTrue(lastJs(note).contains("replaceImage(\"paint.png\")"));
        // The viewer is closed and the file deleted so that onlyAnnexFile below finds the new
        // sketch alone.
        fragment(note, ImageViewerFragment.class).dismissNow();
        annex.delete();

        // The draw entry opens the paint screen on a blank page, with no image.
        note.findViewById(R.id.ly_selectDraw).performClick();
        AppStart.idle();
        ImagePaintDialogFragment paint = (ImagePaintDialogFragment) fragment(note, ImagePaintDialogFragment.class);
        stroke(paint.paintView);
        paint.requireView().findViewById(R.id.btn_save).performClick();
        AppStart.idle();

        String name = onlyAnnexFile();
        Bitmap sketch = BitmapFactory.decodeFile(new File(AnnexUtil.getAnnexDirPath(note), name).getPath());
        assertNotNull(sketch);
        assertInserted(note, name);
    }

    @Test
    public void speechReachesTheNoteAndTheRecordingPlays() throws Exception {
        short[] voice = espeak("hello world");
        // Set before the editor opens, so the recorder reads these samples from its very first
        // read.
        feedRecorder(voice);
        NoteActivity note = openEditor(R.id.addMenuSpeech);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // the first-use explanation
        // Waits until every sample has been handed to the recorder before stopping it.
        AppStart.await(() -> fed >= voice.length);
        note.findViewById(R.id.fab_voice).performClick(); // stop
        android.widget.EditText title = note.findViewById(R.id.editTitle);
        // Recognition ends after the stop, so the test polls with the longer timeout.
        waitFor(() -> title.getText().toString().contains("world"));

        pageReady(note);
        Note saved = save(note);
        assertTrue(saved.hasSpeech());
        File record = new File(SpeechRecognizerXf.getRecordFilePath(note, saved.getNoteId()));
        // A WAV file holds a 44-byte header plus two bytes per 16-bit sample; for example, 16000
        // samples need at least 32044 bytes.
        assertTrue(record.length() >= 44 + voice.length * 2L);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) ((record.length() - 44) / 32), 0));
        NoteActivity edit = openNote(saved);
        edit.findViewById(R.id.imgSpeech).performClick();
        AppStart.idle();
        View player = fragment(edit, MediaPlayFragment.class).requireView();
        // The player starts at zero, and the total must read as between one and nine seconds.
        assertTrue(((android.widget.TextView) player.findViewById(R.id.txtTime)).getText().toString()
                .matches("00:00 / 00:0[1-9]"));

        player.findViewById(R.id.imgDel).performClick();
        // Confirming the delete must remove the file, clear the note's speech mark and hide the
        // speech icon.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(record.exists());
        assertFalse(NoteSys.getNote(saved.getNoteId()).hasSpeech());
        assertEquals(View.GONE, edit.findViewById(R.id.imgSpeech).getVisibility());
    }

    @Test
    public void scannedTextReachesTheBody() throws Exception {
        NoteActivity note = openEditor(R.id.addMenuScan);
        pageReady(note);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // the first-use explanation
        AppStart.idle();
        ShadowActivity.IntentForResult scan = shadowOf(note).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The camera screen is built from the intent the editor sent, since Robolectric does not
        // start it.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scan.intent).setup().get();
        Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The camera screen asks for an image; returning the rendered text image lets OCR run on
        // real pixels.
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(textPicture("HELLO NOTES"))));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The camera screen's own result code and data are relayed back to the editor as its scan
        // result.
        shadowOf(note).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        // OCR runs in the background, so the wait must allow for a slow machine.
        waitFor(() -> fragment(note, com.dranozo.note.android.phone.baidu.ScanResultFragment.class) != null);
        DialogFragment result = fragment(note, com.dranozo.note.android.phone.baidu.ScanResultFragment.class);
        result.requireView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle();
        // Compared in upper case, since recognition may not keep the letters' case.
        assertTrue(webView(note).getHtml().toUpperCase().contains("HELLO NOTES"));

        // The first scan used up the day's one scan, so tapping scan again starts nothing.
        assertNothingStartedBy(note, R.id.ly_scan); // a free user's second scan today
        assertNotNull(fragment(note, BuyFragment.class));
    }

    // ==================== rules and error paths ====================

    @Test
    public void freeUserPickingTwoImagesKeepsOne() throws Exception {
        NoteActivity note = openEditor(R.id.addMenuNote);
        pageReady(note);
        note.findViewById(R.id.ly_selectImg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
        // The picker result carries two images through ClipData, as a multi-select picker returns
        // them.
        Intent two = new Intent().setData(Uri.fromFile(picture("one.png", Color.BLUE)));
        two.setClipData(android.content.ClipData.newRawUri("", two.getData()));
        two.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(picture("two.png", Color.RED))));
        shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, two);
        AppStart.idle();
        // Exactly one file is copied, and a toast names the free-user attachment limit.
        onlyAnnexFile();
        assertEquals(note.getString(R.string.freeUserAnnexLimit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledScanUsesNoScanOfTheDay() {
        NoteActivity note = openEditor(R.id.addMenuScan);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppStart.idle();
        ShadowActivity.IntentForResult scan = shadowOf(note).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scan.intent).setup().get();
        // The image chooser is cancelled, so the camera screen itself returns RESULT_CANCELED.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(note).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        AppStart.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

        // A cancelled scan must not count: the next tap opens the camera again and shows no buy
        // screen.
        note.findViewById(R.id.ly_scan).performClick();
        AppStart.idle();
        assertNull(fragment(note, BuyFragment.class));
        assertEquals(CameraActivity.class.getName(),
                shadowOf(note).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void silenceEndsSpeechWithATipAndNoText() {
        // An empty sample array makes every read return 0, as a silent or missing microphone
        // would.
        feedRecorder(new short[0]);
        NoteActivity note = openEditor(R.id.addMenuSpeech);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Recognition ends with a tip toast, and the title stays empty.
        waitFor(() -> note.getString(R.string.speechNoteSpeakOrLimit).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((android.widget.EditText) note.findViewById(R.id.editTitle)).getText().toString());
    }

    // ==================== helpers ====================

    private static volatile int fed;

    /** Like AppStart.await, with time for pocketsphinx and tesseract on a slow machine. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Allows 90 seconds, then fails with "timed out"; each round idles the main looper and
        // sleeps 50 ms so background work can go on.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppStart.idle();
            SystemClock.sleep(50);
        }
    }

    /**
     * Opens the main screen, taps "+" and the given add-menu entry, then expects a NoteActivity to
     * be started.
     */
    private NoteActivity openEditor(int menuItem) {
        FragmentActivity main = (FragmentActivity) AppStart.launch();
        main.findViewById(R.id.bottom_menu_add).performClick();
        AppStart.idle();
        fragment(main, com.dranozo.note.android.phone.main.AddMenuFragment.class).requireView()
                .findViewById(menuItem).performClick();
        return (NoteActivity) AppStart.next();
    }

    /**
     * Reopens a stored note in edit mode by building NoteActivity directly with its note id,
     * skipping the note list.
     */
    private NoteActivity openNote(Note saved) {
        Intent intent = new Intent(AppStart.app(), NoteActivity.class);
        intent.putExtra(NoteActivity.KEY_DO_TYPE, "Edit");
        intent.putExtra(NoteActivity.KEY_ADD_MODE, "Input");
        intent.putExtra("noteId", saved.getNoteId());
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    /**
     * Returns the first attached fragment of the given type, or null; the result is cast to
     * DialogFragment, so a fragment of the type that is not one would throw.
     */
    private static DialogFragment fragment(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (DialogFragment) f;
        }
        return null;
    }

    private static WebEditView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The editor page's side: the JavaScript interface the page calls. */
    private static WebEditView.EditorBridge page(Activity activity) {
        // Fetches the object the editor registered under JS_INTERFACE; calling it plays the page
        // calling into the app.
        return (WebEditView.EditorBridge) shadowOf((WebView) webView(activity))
                .getJavascriptInterface(WebEditView.JS_INTERFACE);
    }

    /**
     * Plays the page reporting it has loaded; the attachment steps are checked only after this.
     */
    private static void pageReady(Activity activity) {
        page(activity).onReady();
        AppStart.idle();
    }

    /** The editor was told to insert the attachment (JSON quoting writes "../" as "..\\/"). */
    private static void assertInserted(Activity activity, String name) {
        String js = lastJs(activity);
        assertTrue(js, js.contains("insertImage(\"..\\/" + name + "\""));
    }

    /**
     * The last script the editor evaluated, which is how the tests see what the page was told to
     * do.
     */
    private static String lastJs(Activity activity) {
        return shadowOf((WebView) webView(activity)).getLastEvaluatedJavascript();
    }

    private static Note save(NoteActivity note) {
        // After saving, the newest child of parent "0" is taken as the saved note.
        note.findViewById(R.id.fab_save).performClick();
        AppStart.idle();
        List<Note> notes = NoteSys.getChildren("0");
        Note saved = notes.get(notes.size() - 1);
        Intent service;
        // Robolectric does not run started services, so each queued annex-table update is run by
        // hand and the queue is drained.
        while ((service = shadowOf(AppStart.app()).getNextStartedService()) != null) {
            if (UpdateAnnexDbIntentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(UpdateAnnexDbIntentService.class, service).get().onHandleIntent(service);
            }
        }
        // The note is read again so that changes made by the service are visible.
        return NoteSys.getNote(saved.getNoteId());
    }

    /** Taps the view and checks it started no screen (the started list is a stack shared by all). */
    private static void assertNothingStartedBy(Activity activity, int viewId) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        // The drain above empties the stack first, so a screen started earlier cannot look like
        // one started by this tap.
        activity.findViewById(viewId).performClick();
        AppStart.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static String onlyAnnexFile() {
        // Counts plain files only, and demands exactly one.
        File[] files = new File(AnnexUtil.getAnnexDirPath(AppStart.app())).listFiles(File::isFile);
        assertEquals(1, files.length);
        return files[0].getName();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppStart.idle();
    }

    private static Bitmap bitmap(int color) {
        // 120 wide and 60 high, so the rotation tests can tell the two sides apart.
        Bitmap bitmap = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static File picture(String name, int color) throws Exception {
        File file = new File(AppStart.app().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File textPicture(String text) throws Exception {
        // Large black text on a white 900 by 200 image, drawn with its baseline at y = 130, gives
        // OCR clear glyphs.
        Bitmap bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        new Canvas(bitmap).drawText(text, 40, 130, paint);
        File file = new File(AppStart.app().getCacheDir(), "scan.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void copy(File from, File to) throws Exception {
        try (InputStream in = new java.io.FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    private static void stroke(PaintView view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f; // across the middle, where the image is
        // Down, move and up within 20 ms sweep 40 pixels with a small dip, enough to leave a drawn
        // line.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 20, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 20, y, 0));
    }

    /** Speaks the words with Debian's espeak-ng (en-us) and resamples them to the recorder's 16 kHz. */
    private static short[] espeak(String words) throws Exception {
        // espeak-ng writes a WAV file to standard output; reading it all before waitFor keeps a
        // full pipe from stalling the process.
        Process p = new ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "170", "--stdout", words).start();
        byte[] wav;
        try (InputStream in = p.getInputStream()) {
            wav = in.readAllBytes();
        }
        // A nonzero exit code fails the test, so it never runs on partial audio.
        assertEquals(0, p.waitFor());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 24 of the standard 44-byte WAV header holds the sample rate; the samples after the
        // header are read as 16-bit little-endian.
        int rate = b.getInt(24);
        int n = (wav.length - 44) / 2;
        // The sample count is scaled to 16 kHz; for example, 22050 samples at 22050 Hz become
        // 16000.
        int m = (int) ((long) n * 16000 / rate);
        short[] out = new short[m];
        for (int i = 0; i < m; i++) {
            // Linear interpolation between neighbouring samples: at 22050 Hz, output 1 sits at
            // 1.378, so it mixes sample 1 at 0.622 with sample 2 at 0.378; the min() keeps the
            // last sample from reading past the end.
            double x = (double) i * rate / 16000;
            int k = (int) x;
            double f = x - k;
            out[i] = (short) Math.round(b.getShort(44 + 2 * k) * (1 - f) + b.getShort(44 + 2 * Math.min(k + 1, n - 1)) * f);
        }
        return out;
    }

    /** The microphone: the recorder reads these samples, then nothing more. */
    private static void feedRecorder(short[] samples) {
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Each read hands over as much as is asked for and left, so once every sample is
                // given it returns 0 from then on.
                int n = Math.min(size, samples.length - fed);
                System.arraycopy(samples, fed, buf, offset, n);
                fed += n;
                return n;
            }
        });
    }
}
