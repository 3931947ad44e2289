/*
 * Robolectric tests that drive the list and button home-screen widgets the way a launcher would.
 * place() binds widget id 7 and starts the configure activity named in the provider's metadata
 * XML, save() clicks save and checks the result, and rows() builds the list's RemoteViewsFactory
 * so rows can be read. A row click is rebuilt by merging the row's fill-in intent, read by
 * reflection out of its RemoteViews, into the list's template broadcast. Row loading runs on
 * AsyncTask threads, so every step that triggers a widget update waits in tasksDone() before
 * asserting, and reset() clears static state shared between tests.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.note.NoteActivity;
import com.dranozo.note.android.phone.note.NoteSelectOneActivity;
import com.dranozo.note.android.phone.note.NoteTreeListActivity;
import com.dranozo.note.android.phone.widget.ButtonWidget;
import com.dranozo.note.android.phone.widget.ListRemoteViewsService;
import com.dranozo.note.android.phone.widget.ListWidget;
import com.dranozo.note.entity.Note;
import com.dranozo.note.entity.Tag;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.widget.list.ListWidgetFactory;
import app.widget.list.WidgetParamStore;

/** Home-screen widgets: the list widget and the button widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The single widget id every test binds; save() checks that the configure activity hands this
     * same id back.
     */
    private static final int ID = 7;

    @Before
    public void reset() {
        // Waits first, so that no row load still running from an earlier test writes into the
        // caches cleared below.
        tasksDone();
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        TagSys.rootTag = null;
        // Row data the factory caches per widget id; expandAndCollapseATreeWidget clears it the
        // same way to force a fresh load.
        ListWidgetFactory.dataByWidget.clear();
        AppStart.signedIn();
    }

    /** Widget updates load their rows on AsyncTask threads; waits until they are done. */
    private static void tasksDone() {
        // The cast gives access to task counts, which the wait condition compares.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // execute() queues tasks one by one on the serial executor: a marker queued behind them
        // runs only after all of them
        java.util.concurrent.CountDownLatch marker = new java.util.concurrent.CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(marker::countDown);
        // Done means the serial queue has reached the marker and the pool has completed as many
        // tasks as it has taken on.
        AppStart.await(() -> marker.getCount() == 0 && tasks.getTaskCount() == tasks.getCompletedTaskCount());
        // Called last, so that whatever it processes includes work that the finished tasks
        // produced.
        AppStart.idle();
    }

    private static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(AppStart.app());
    }

    private static Note addNote(String title, String parentId, Note.NoteType type) {
        Note note = new Note();
        note.setTitle(title);
        note.setBody("<p>" + title + "</p>");
        note.setHasBody(true);
        note.setParentId(parentId);
        // Only Folder goes through addFolder; every other type is saved as a note, and the body
        // wraps the title so each note has body text.
        if (type == Note.NoteType.Folder) {
            new NoteSys().addFolder(note);
        } else {
            new NoteSys().addNote(note, true);
        }
        return note;
    }

    /** The host places the widget: binds an id and runs the configure activity its provider XML names. */
    private static Activity place(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(AppStart.app(), provider);
        shadowOf(manager()).bindAppWidgetId(ID, component);
        PackageManager pm = AppStart.app().getPackageManager();
        ActivityInfo info = pm.getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Advances to the first start tag, the provider root element, whose attributes name the
        // configure activity.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // The attribute is read in the android namespace and holds a fully qualified class name,
        // used both for the intent and for Class.forName.
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(AppStart.app(), configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
        // setup() takes the activity through create, start and resume, so its views exist for the
        // findViewById calls that follow.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(configure), intent).setup();
        return controller.get();
    }

    private static void save(Activity configure) {
        // A launcher keeps a newly placed widget only if configuration returns RESULT_OK with the
        // widget id, which is what the two asserts check; the wait then covers the widget update
        // that saving starts.
        configure.findViewById(R.id.ly_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(ID, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        tasksDone();
    }

    private static View widget() {
        // The views last pushed to the shadow manager for ID, in inflated form, so tests can click
        // real buttons on them.
        return shadowOf(manager()).getViewFor(ID);
    }

    /** The launcher asks the widget's service for its rows. */
    private static RemoteViewsService.RemoteViewsFactory rows() {
        ListRemoteViewsService service = Robolectric.buildService(ListRemoteViewsService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(AppStart.app(), ListRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        // onCreate runs before any getCount or getViewAt call, matching the order a launcher
        // drives.
        factory.onCreate();
        return factory;
    }

    private static View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
        // Inflates the row's RemoteViews with no parent, so tests can look up its child views.
        return rows.getViewAt(position).apply(AppStart.app(), null);
    }

    /** The fill-in intent a row sets on one of its views (what the launcher adds to the list's template). */
    private static Intent fillIn(RemoteViews row, int viewId) {
        try {
            // Walks the RemoteViews' private action list; a click on a list row is stored as a
            // SetOnClickResponse action keyed by view id, and the first one matching viewId wins.
            for (Object action : (List<?>) field(row, "mActions")) {
                if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                        && (int) field(action, "mViewId") == viewId) {
                    // The fill intent sits inside the action's response object, one level further
                    // down.
                    return (Intent) field(field(action, "mResponse"), "mFillIntent");
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached when no action targets viewId, for example a view to which the row gives no
        // click.
        throw new AssertionError("no fill-in intent on the view");
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the exact class, so a field declared on a parent is found by
        // climbing the superclasses until one declares it.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String title(RemoteViewsService.RemoteViewsFactory rows, int position) {
        return ((TextView) row(rows, position).findViewById(R.id.txtTitle)).getText().toString();
    }

    /** Places the list widget on a folder or note tree chosen in the note picker. */
    private static void placeOn(String noteId) throws Exception {
        Activity configure = place(ListWidget.class);
        // Only the intent the picker would be started with is checked; the chosen id is fed
        // straight back as its result, so the picker activity itself never runs.
        configure.findViewById(R.id.tv_select_thing).performClick();
        Intent pick = shadowOf(configure).getNextStartedActivityForResult().intent;
        assertEquals(NoteSelectOneActivity.class.getName(), pick.getComponent().getClassName());
        // Tests pass "0" here to place the widget on the top level, the same parent id that
        // top-level notes are given.
        shadowOf(configure).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("noteId", noteId));
        save(configure);
    }

    /** The launcher sends a row's click: the list's template intent filled in by the row. */
    private static void clickRow(RemoteViewsService.RemoteViewsFactory rows, int position, int viewId) {
        // Template intent for the list items: a broadcast to ListWidget carrying the click action.
        Intent click = new Intent(AppStart.app(), ListWidget.class).setAction("com.dranozo.widget.list.click");
        // With flags 0, fillIn keeps the template's action and component and adds the row's
        // extras, as a launcher does.
        click.fillIn(fillIn(rows.getViewAt(position), viewId), 0);
        AppStart.app().sendBroadcast(click);
        tasksDone();
        // Reloads the factory after the receiver's work, so getCount and the rows reflect any
        // expand, collapse or other change the click made.
        rows.onDataSetChanged();
    }

    private static Intent started() {
        // Each call removes one started activity from the queue, and it returns null when none was
        // started.
        return shadowOf(AppStart.app()).getNextStartedActivity();
    }

    @Test
    public void configureTheListWidgetForAFolderInTheDarkTheme() throws Exception {
        Note folder = addNote("Work", "0", Note.NoteType.Folder);
        addNote("Report", folder.getNoteId(), Note.NoteType.Note);
        addNote("Slides", folder.getNoteId(), Note.NoteType.Note);
        Activity configure = place(ListWidget.class);
        configure.findViewById(R.id.tv_select_thing).performClick();
        Intent pick = shadowOf(configure).getNextStartedActivityForResult().intent;
        shadowOf(configure).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("noteId", folder.getNoteId()));
        // The second theme option; it is stored as theme=1 and renders the header title in white.
        configure.findViewById(R.id.fy_theme2).performClick();
        save(configure);

        // The stored params' string form records the id, the target type, the folder id as factor
        // and the theme.
        assertEquals("[id=7;type=Folder;factor=" + folder.getNoteId() + ";theme=1;]",
                new ConfigCenter().getListWidgetParams().toString());
        TextView title = widget().findViewById(R.id.tv_title);
        assertEquals("Work", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        RemoteViewsService.RemoteViewsFactory rows = rows();
        // Only the folder's two notes become rows, in the order they were added.
        assertEquals(2, rows.getCount());
        assertEquals("Report", title(rows, 0));
        assertEquals("Slides", title(rows, 1));
    }

    @Test
    public void configureTheListWidgetForATagThenForTheStarredList() throws Exception {
        Tag tag = new Tag();
        tag.setName("Urgent", true);
        tag.setParentId("0");
        new TagSys().addTag(tag);
        Note report = addNote("Report", "0", Note.NoteType.Note);
        addNote("Other", "0", Note.NoteType.Note);
        new NoteSys().setTags(List.of(report), List.of(tag));
        Note starred = addNote("Starred", "0", Note.NoteType.Note);
        new NoteSys().markOften(List.of(starred), true);

        Activity configure = place(ListWidget.class);
        configure.findViewById(R.id.tv_select_tag).performClick();
        AppStart.idle();
        // The tag picker is a dialog fragment found under the tag "tagSelect".
        DialogFragment select = (DialogFragment) ((FragmentActivity) configure).getSupportFragmentManager()
                .findFragmentByTag("tagSelect");
        RecyclerView list = select.requireView().findViewById(R.id.recycler_view);
        // Nothing draws the dialog in a test, so the list is measured and laid out by hand;
        // without this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Picks the first listed tag, which the row assert below shows to be Urgent.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyMain).performClick();
        select.requireView().findViewById(R.id.btn_ok).performClick();
        save(configure);
        RemoteViewsService.RemoteViewsFactory rows = rows();
        assertEquals(1, rows.getCount());
        assertEquals("Report", title(rows, 0));

        // Placing again under the same ID reconfigures that widget; the final size check shows
        // that one params entry remains rather than two.
        configure = place(ListWidget.class);
        configure.findViewById(R.id.tv_select_often).performClick();
        save(configure);
        rows.onDataSetChanged();
        assertEquals(1, rows().getCount());
        assertEquals("Starred", title(rows(), 0));
        assertEquals(1, new ConfigCenter().getListWidgetParams().size());
    }

    @Test
    public void openANoteAFolderAndATreeFromTheRows() throws Exception {
        Note folder = addNote("Work", "0", Note.NoteType.Folder);
        Note memo = addNote("Memo", "0", Note.NoteType.Note);
        Note plan = addNote("Plan", "0", Note.NoteType.Note);
        addNote("Step", plan.getNoteId(), Note.NoteType.Note);
        placeOn("0");
        RemoteViewsService.RemoteViewsFactory rows = rows();
        // The order of top-level rows is not asserted, so each click finds its row by title.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) titles.add(title(rows, i));

        clickRow(rows, titles.indexOf("Memo"), R.id.ly_thing);
        Intent edit = started();
        assertEquals(NoteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(memo.getNoteId(), edit.getStringExtra("noteId"));
        assertEquals("Edit", edit.getStringExtra("doType"));

        clickRow(rows, titles.indexOf("Work"), R.id.ly_thing);
        Intent list = started();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(folder.getNoteId(), list.getStringExtra("folderId"));

        // Unlike Memo, Plan has a child note, and its row opens the tree list activity instead of
        // the editor.
        clickRow(rows, titles.indexOf("Plan"), R.id.ly_thing);
        assertTrue(AppStart.next() instanceof NoteTreeListActivity);
    }

    @Test
    public void expandAndCollapseATreeWidget() throws Exception {
        Note plan = addNote("Plan", "0", Note.NoteType.Note);
        Note step = addNote("Step", plan.getNoteId(), Note.NoteType.Note);
        addNote("Detail", step.getNoteId(), Note.NoteType.Note);
        addNote("Last", plan.getNoteId(), Note.NoteType.Note);
        placeOn(plan.getNoteId());
        RemoteViewsService.RemoteViewsFactory rows = rows();
        assertEquals(3, rows.getCount());

        // The level toggle on row 1 (Step) expands it and inserts its child Detail directly below
        // it, taking the count from 3 to 4.
        clickRow(rows, 1, R.id.flyLevel);
        assertEquals(4, rows.getCount());
        assertEquals("Detail", title(rows, 2));
        // Dropping the cached rows forces a reload from stored state, and Step is still expanded,
        // so the expansion is persisted and not only held in memory.
        ListWidgetFactory.dataByWidget.clear();
        rows = rows();
        assertEquals("still open when the app starts again", 4, rows.getCount());
        clickRow(rows, 1, R.id.flyLevel);
        assertEquals(3, rows.getCount());

        // Toggling row 0 also adds one row and then removes it again, leaving the three rows from
        // before.
        clickRow(rows, 0, R.id.flyLevel);
        assertEquals(4, rows.getCount());
        clickRow(rows, 0, R.id.flyLevel);
        assertEquals(3, rows.getCount());

        // lyItem opens the row's note instead of toggling it; with three rows, row 2 is Last.
        clickRow(rows, 2, R.id.lyItem);
        assertEquals("Last", NoteSys.getNote(started().getStringExtra("noteId")).getTitle());
    }

    @Test
    public void addANoteFromAFolderRowAndFromTheBar() throws Exception {
        Note folder = addNote("Work", "0", Note.NoteType.Folder);
        placeOn("0");
        RemoteViewsService.RemoteViewsFactory rows = rows();
        // The add icon on a folder row starts the editor in AddChild mode under that folder.
        clickRow(rows, 0, R.id.img_add);
        Intent add = started();
        assertEquals("AddChild", add.getStringExtra("doType"));
        assertEquals(folder.getNoteId(), add.getStringExtra("parentId"));

        // The bar's add button opens the editor at the top level in Input mode.
        widget().findViewById(R.id.btn_add).performClick();
        AppStart.idle();
        Activity editor = AppStart.next();
        assertTrue(editor instanceof NoteActivity);
        assertEquals("0", editor.getIntent().getStringExtra("parentId"));
        assertEquals("Input", editor.getIntent().getStringExtra("addMode"));
    }

    @Test
    public void theListRefreshesAfterNotesChange() throws Exception {
        Note folder = addNote("Work", "0", Note.NoteType.Folder);
        addNote("Report", folder.getNoteId(), Note.NoteType.Note);
        placeOn(folder.getNoteId());
        RemoteViewsService.RemoteViewsFactory rows = rows();
        assertEquals(1, rows.getCount());
        addNote("Slides", folder.getNoteId(), Note.NoteType.Note);
        // The new note reaches the widget through change listeners; idling 400 ms lets any delayed
        // refresh run before the factory reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
    }

    @Test
    public void aRemovedWidgetIsForgotten() throws Exception {
        placeOn("0");
        // The launcher's deletion broadcast, which must drop both the stored params and the
        // in-memory row holder for ID.
        AppStart.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(AppStart.app(), ListWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        AppStart.idle();
        assertTrue(new ConfigCenter().getListWidgetParams().isEmpty());
        assertNull(ListWidgetFactory.getHolder(ID));
    }

    @Test
    public void aRowClickWithoutLoadedRowsRetriesOnceThenSaysSo() {
        // No widget was placed and reset() cleared the caches, so no rows are loaded for ID when
        // this click arrives.
        AppStart.app().sendBroadcast(new Intent(AppStart.app(), ListWidget.class)
                .setAction("com.dranozo.widget.list.click")
                .putExtra("doType", "itemClick")
                .putExtra("itemPosition", 0)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        // The wait gives the receiver time for its retry before it shows the not-loaded toast, and
        // no activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(AppStart.app().getString(R.string.notGetDataWidget), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void buttonWidgetQuickAddOpensTheEditor() throws Exception {
        save(place(ButtonWidget.class));
        // Buttons and the add mode each must send are paired by index.
        int[] buttons = {R.id.btn_phone, R.id.btn_add, R.id.btn_speech, R.id.btn_scan};
        String[] modes = {"Photo", "Input", "Speech", "Scan"};
        for (int i = 0; i < buttons.length; i++) {
            widget().findViewById(buttons[i]).performClick();
            AppStart.idle();
            Intent add = started();
            assertEquals(NoteActivity.class.getName(), add.getComponent().getClassName());
            assertEquals(modes[i], add.getStringExtra("addMode"));
            // Every quick-add button opens the editor at the top level "0".
            assertEquals("0", add.getStringExtra("parentId"));
        }
    }

    @Test
    public void buttonWidgetLogoOpensTheApp() throws Exception {
        save(place(ButtonWidget.class));
        widget().findViewById(R.id.btn_logo).performClick();
        AppStart.idle();
        Activity main = AppStart.next();
        assertTrue(main instanceof MainActivity);
        assertEquals("0", main.getIntent().getStringExtra("folderId"));
    }

    @Test
    public void buttonWidgetThemeToggle() throws Exception {
        save(place(ButtonWidget.class));
        widget().findViewById(R.id.btn_config).performClick();
        AppStart.idle();
        // The first click switches the stored theme from 0 to 1 and repaints the background in the
        // dark colour; the second click switches it back to 0.
        assertEquals(1, WidgetParamStore.findParam(ID).getTheme());
        assertEquals(AppStart.app().getColor(R.color.blackDrak),
                ((ColorDrawable) widget().findViewById(R.id.ly_main).getBackground()).getColor());
        widget().findViewById(R.id.btn_config).performClick();
        AppStart.idle();
        assertEquals(0, WidgetParamStore.findParam(ID).getTheme());
    }
}
