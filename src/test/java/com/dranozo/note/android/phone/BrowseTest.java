/*
 * These tests drive the phone app's browsing screens under Robolectric. Each test seeds folders
 * and notes through NoteSys, builds screens through AppStart, taps views, and then reads NoteSys
 * back to check parent ids, sort numbers, levels and stars. Before every test, reset clears the
 * static listener lists and the root tag, routes list loads onto the main looper and stores a
 * signed-in account. The helpers measure a RecyclerView to read its row titles, loop the main
 * looper until those titles match, and find fragments and popup windows. Popups are reached by
 * reflection on the fields that hold them.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.folder.FolderSelectFragment;
import com.dranozo.note.android.phone.main.AddMenuFragment;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.main.MainListFragment;
import com.dranozo.note.android.phone.main.TagFolderDrawerFragment;
import com.dranozo.note.android.phone.note.FolderChildsListActivity;
import com.dranozo.note.android.phone.note.NoteOneMenuFragment;
import com.dranozo.note.android.phone.note.NoteSelectOneActivity;
import com.dranozo.note.android.phone.note.NoteTreeListActivity;
import com.dranozo.note.android.phone.utils.DragSortTouchCallback;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.folder.FolderAddFragment;

/** Folder tree, lists, drawer, folders, moving, drag and drop, note tree and folder screens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Runs before each test, because NoteSys and TagSys keep their listeners and the root tag in
     * static fields that would otherwise keep what an earlier test left there.
     */
    @Before
    public void reset() {
        // Loads are routed before signedIn starts the services, so any load begun from then on
        // waits on the main looper instead of a worker thread.
        serialLoads();
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        TagSys.rootTag = null;
        AppStart.signedIn();
    }

    // ---------- helpers ----------

    /**
     * The lists load in an AsyncTask on a worker thread, while the tests run only the main looper.
     * A reload still running when the rows are awaited (a tap's after the first one) can land
     * after the test has selected rows, and its fresh rows carry no selection. The background
     * half runs here as a main-looper task, so idle() finishes every load.
     */
    static void serialLoads() {
        // Each background half becomes a main-looper post, so it runs only when the looper is
        // idled, in the order it was posted.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));
    }

    /**
     * Adds the folder through NoteSys and fails the test if the store refuses it. The returned
     * Note is read later for its id; "0" as parent is the top level.
     */
    static Note folder(String title, String parentId) {
        Note f = new Note();
        f.setTitle(title);
        f.setParentId(parentId);
        assertTrue(new NoteSys().addFolder(f));
        return f;
    }

    /**
     * Same as folder, but adds a note; the test fails if the store refuses it.
     */
    static Note note(String title, String parentId) {
        Note n = new Note();
        n.setTitle(title);
        n.setParentId(parentId);
        assertTrue(new NoteSys().addNote(n, true));
        return n;
    }

    /**
     * The stored account has auto login on, so the launcher screen is expected to open
     * MainActivity next; any other screen fails here.
     */
    static MainActivity main() {
        Activity a = AppStart.launch();
        assertTrue(a instanceof MainActivity);
        return (MainActivity) a;
    }

    static MainListFragment listFragment(FragmentActivity a) {
        // The list fragment sits in R.id.main_content; the cast fails if another fragment is
        // placed there.
        return (MainListFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 6000 px on every call, so rows are bound
     * from the adapter's latest data without a real window.
     */
    static RecyclerView recycler(View root) {
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        // The 6000 px height lets every row of the short lists these tests build become a child
        // view at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    /** The row titles the list shows now (txtTitle or, in tree rows, txtName). */
    static List<String> titles(View root) {
        RecyclerView rv = recycler(root);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // A child with no adapter position is not a live row, for example one still leaving
            // after the data changed, so it is skipped.
            if (rv.getChildAdapterPosition(rv.getChildAt(i)) == RecyclerView.NO_POSITION) continue;
            TextView t = rv.getChildAt(i).findViewById(R.id.txtTitle);
            // Tree rows carry txtName instead of txtTitle; a row with neither would throw here.
            if (t == null) t = rv.getChildAt(i).findViewById(R.id.txtName);
            out.add(t.getText().toString());
        }
        return out;
    }

    static void awaitTitles(View root, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // A timeout from await is swapped for an error that lists the rows shown and the rows
            // wanted.
            AppStart.await(() -> titles(root).equals(want));
        } catch (AssertionError e) {
            throw new AssertionError("rows " + titles(root) + ", wanted " + want);
        }
    }

    /**
     * Returns the first child whose title matches, so with duplicate titles the upper row wins;
     * unlike titles, it does not skip rows without a position.
     */
    static View row(View root, String title) {
        RecyclerView rv = recycler(root);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            TextView t = r.findViewById(R.id.txtTitle);
            if (t == null) t = r.findViewById(R.id.txtName);
            if (t.getText().toString().equals(title)) return r;
        }
        throw new AssertionError("no row " + title + " in " + titles(root));
    }

    static RecyclerView.ViewHolder holder(View root, String title) {
        return recycler(root).getChildViewHolder(row(root, title));
    }

    /**
     * performClick returns true only when a click listener handled the tap. The main looper is
     * then idled, so the work the tap posted has run before the test goes on.
     */
    static void click(View v) {
        assertTrue(v.performClick());
        AppStart.idle();
    }

    static void longClick(View v) {
        assertTrue(v.performLongClick());
        AppStart.idle();
    }

    /** Taps the logo and lets the drawer slide open. */
    static View openDrawer(MainActivity main) {
        // The decor view must already have a size, or the bitmap cannot be made. Forty frames of
        // 20 ms each move the looper clock on by 800 ms.
        click(main.findViewById(R.id.imgMyLogo));
        // The drawer slides as it is drawn: draw frames while the clock runs.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
        return shown(main, TagFolderDrawerFragment.class).requireView();
    }

    /** Drags the row so that its top stands dy pixels from the target row's top, then drops it. */
    static void drag(DragSortTouchCallback callback, View list, int handle, String title, String target, float dy) {
        // The steps follow a real drag in order. The long press on the handle starts it, the
        // translation places the row, canDropOver reports the row under it, a fresh layout
        // follows, and clearView ends the drag so the callback acts on the drop.
        RecyclerView rv = recycler(list);
        RecyclerView.ViewHolder moved = holder(list, title);
        longClick(moved.itemView.findViewById(handle));
        View to = row(list, target);
        // Example: with the moved row's top at 300, the target's top at 100 and dy at -40, the
        // translation is -240, so the moved row's top sits at 60, 40 px above the target.
        moved.itemView.setTranslationY(to.getTop() - moved.itemView.getTop() + dy);
        callback.canDropOver(rv, moved, holder(list, target));
        // Lays the list out again between hovering and dropping, so views reflect what canDropOver
        // may have changed.
        recycler(list);
        callback.clearView(rv, moved);
        AppStart.idle();
    }

    /**
     * Searches only top-level fragments and their direct children, returning the first instance of
     * the type. It returns null when there is none, which lets a test assert that a dialog never
     * opened.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c)) return (T) c;
            }
        }
        return null;
    }

    /** The content of a popup window the owner keeps in a field. */
    static View popup(Object owner, String field) {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        // The window must be showing, and a null field would throw.
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            PopupWindow w = (PopupWindow) f.get(owner);
            assertTrue(w.isShowing());
            return w.getContentView();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        // Both dialog classes are handled, because the shown dialog may come from either
        // AlertDialog API.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            click(((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE));
        } else {
            click(((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE));
        }
    }

    /**
     * Fills the title box of an add or edit folder dialog and taps its OK button.
     */
    static void typeAndSave(DialogFragment dialog, String title) {
        EditText edit = dialog.requireView().findViewById(R.id.edit_title);
        edit.setText(title);
        click(dialog.requireView().findViewById(R.id.button_ok));
    }

    // ---------- jobs ----------

    @Test
    public void browseFolderTreeStarredAndLatest() {
        // Work holds a subfolder and a starred note, and Loose stays at the top level, so each tab
        // has a different expected set.
        Note work = folder("Work", "0");
        folder("Sub", work.getNoteId());
        Note plan = note("Plan", work.getNoteId());
        new NoteSys().markOften(Arrays.asList(plan), true);
        note("Loose", "0");

        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Work", "Loose");

        // Tapping a folder row enters it, and imgToParent returns to the level above.
        click(row(list, "Work").findViewById(R.id.lyItem));
        awaitTitles(list, "Sub", "Plan");
        click(list.findViewById(R.id.imgToParent));
        awaitTitles(list, "Work", "Loose");

        click(main.findViewById(R.id.bottom_menu_often));
        awaitTitles(list, "Plan");
        click(main.findViewById(R.id.bottom_menu_near));
        // The latest tab's order is not fixed here, so only its members and count are checked. The
        // folders Work and Sub do not appear.
        AppStart.await(() -> titles(list).containsAll(Arrays.asList("Plan", "Loose")) && titles(list).size() == 2);
    }

    @Test
    public void drawerOpensAFolderList() {
        Note work = folder("Work", "0");
        note("Plan", work.getNoteId());
        MainActivity main = main();

        // The drawer shows folders, and tapping one opens that folder's contents in the main list.
        View drawerView = openDrawer(main);
        AppStart.await(() -> titles(drawerView).contains("Work"));
        click(row(drawerView, "Work").findViewById(R.id.lyMain));

        awaitTitles(listFragment(main).requireView(), "Plan");
    }

    @Test
    public void addFolderFromTheAddMenuAndEditItFromTheList() {
        MainActivity main = main();
        click(main.findViewById(R.id.bottom_menu_home));
        click(main.findViewById(R.id.bottom_menu_add));
        AddMenuFragment menu = shown(main, AddMenuFragment.class);
        click(menu.requireView().findViewById(R.id.addMenuFolder));
        typeAndSave(shown(main, FolderAddFragment.class), "Trips");

        // get(0) is safe because this is the only folder at the top level.
        Note trips = NoteSys.getChildFolders("0").get(0);
        assertEquals("Trips", trips.getTitle());
        View list = listFragment(main).requireView();
        awaitTitles(list, "Trips");

        // A long press opens the bottom menu popup held in mBottomMenuPopwin. Its add button then
        // opens the folder dialog filled with the current title, so saving renames the folder.
        longClick(row(list, "Trips").findViewById(R.id.lyItem));
        click(popup(listFragment(main), "mBottomMenuPopwin").findViewById(R.id.bottom_menu_add));
        FolderAddFragment edit = shown(main, FolderAddFragment.class);
        assertEquals("Trips", ((EditText) edit.requireView().findViewById(R.id.edit_title)).getText().toString());
        typeAndSave(edit, "Travel");
        assertEquals("Travel", NoteSys.getNote(trips.getNoteId()).getTitle());
    }

    @Test
    public void freeUserAtTheNoteCapGetsNoNewFolder() {
        // Two hundred notes fill the account, so the add menu must not open the folder dialog and
        // no folder is stored.
        for (int i = 0; i < 200; i++) note("n" + i, "0");
        MainActivity main = main();
        click(main.findViewById(R.id.bottom_menu_add));
        click(shown(main, AddMenuFragment.class).requireView().findViewById(R.id.addMenuFolder));

        assertNull(shown(main, FolderAddFragment.class));
        assertTrue(NoteSys.getChildFolders("0").isEmpty());
    }

    @Test
    public void moveSelectedNotesIntoAFolderThroughThePicker() {
        Note box = folder("Box", "0");
        Note a = note("A", "0");
        Note b = note("B", "0");
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Box", "A", "B");

        // The long press starts a selection with A, and a plain tap then adds B to it.
        longClick(row(list, "A").findViewById(R.id.lyItem));
        click(row(list, "B").findViewById(R.id.lyItem));
        click(popup(listFragment(main), "mBottomMenuPopwin").findViewById(R.id.bottom_menu_move));
        // The request is kept so the picker's result can be handed back with receiveResult, since
        // results are not routed between the two activities here.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = AppStart.next();
        assertTrue(picker instanceof NoteSelectOneActivity);

        View pickList = shown((FragmentActivity) picker, com.dranozo.note.android.phone.note.NoteFolderChildsSelectFragment.class).requireView();
        AppStart.await(() -> titles(pickList).contains("Box"));
        click(row(pickList, "Box").findViewById(R.id.tvSelect));
        // Picking a row finishes the picker; its result code and intent are passed to the main
        // screen by hand.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppStart.idle();

        assertEquals(box.getNoteId(), NoteSys.getNote(a.getNoteId()).getParentId());
        assertEquals(box.getNoteId(), NoteSys.getNote(b.getNoteId()).getParentId());
        // Once both notes have moved into Box, only Box remains at the top level.
        awaitTitles(list, "Box");
    }

    @Test
    public void thePickerTakesTheRowShownWhileALoadRunsAndIsQuietWhenLeftMidLoad() {
        Note box = folder("Box", "0");
        folder("Inner", box.getNoteId());
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<NoteSelectOneActivity> controller = Robolectric.buildActivity(NoteSelectOneActivity.class).setup();
        View pickList = shown(controller.get(), com.dranozo.note.android.phone.note.NoteFolderChildsSelectFragment.class).requireView();
        loads.remove(0).run();
        // The root row's title comes from R.string.root, and picking it returns the id "0".
        String root = AppStart.app().getString(R.string.root);
        awaitTitles(pickList, root, "Box");

        // Box's rows are loaded but not shown yet when the root row is picked.
        assertTrue(row(pickList, "Box").findViewById(R.id.lyItem).performClick());
        // Box's load runs, but its result is posted and still waits on the looper when the root
        // row is tapped.
        loads.remove(0).run();
        click(row(pickList, root).findViewById(R.id.tvSelect));
        assertEquals("0", shadowOf(controller.get()).getResultIntent().getStringExtra(NoteSelectOneActivity.KEY_RESULT_NOTE_ID));
        // Once the looper runs, Box's rows replace the list.
        awaitTitles(pickList, "Inner");

        // Left while the root loads: the load fails at the root's title, with no screen to tell.
        assertTrue(pickList.findViewById(R.id.imgToParent).performClick());
        // The activity is destroyed before the queued root load runs, and no toast may follow.
        controller.pause().stop().destroy();
        loads.remove(0).run();
        AppStart.idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void moveANoteIntoAFolderMadeInThePicker() {
        Note paper = note("Paper", "0");
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Paper");

        // The row's more button opens the single-note menu, whose move item starts the picker
        // activity.
        click(row(list, "Paper").findViewById(R.id.imgMore));
        click(shown(main, NoteOneMenuFragment.class).requireView().findViewById(R.id.lyMove));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        FragmentActivity picker = (FragmentActivity) AppStart.next();
        // The picker's add button makes a folder, and saving it finishes the picker with that
        // folder as the result.
        click(picker.findViewById(R.id.imgAdd));
        typeAndSave(shown(picker, FolderAddFragment.class), "Fresh");
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppStart.idle();

        Note fresh = NoteSys.getChildFolders("0").get(0);
        assertEquals("Fresh", fresh.getTitle());
        assertEquals(fresh.getNoteId(), NoteSys.getNote(paper.getNoteId()).getParentId());
    }

    @Test
    public void moveAFolderThroughItsMenuAndTheFolderPicker() {
        Note box = folder("Box", "0");
        Note inner = folder("Inner", "0");
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Box", "Inner");

        click(row(list, "Inner").findViewById(R.id.imgMore));
        click(shown(main, NoteOneMenuFragment.class).requireView().findViewById(R.id.lyMove));
        // Folders are moved through a picker fragment on the same screen, with no result passing,
        // and the folder being moved is left out of the offered rows.
        FolderSelectFragment pick = shown(main, FolderSelectFragment.class);
        View pickView = pick.requireView();
        assertFalse("the moved folder is not offered", titles(pickView).contains("Inner"));
        click(row(pickView, "Box").findViewById(R.id.lyMain));

        assertEquals(box.getNoteId(), NoteSys.getNote(inner.getNoteId()).getParentId());
    }

    @Test
    public void dragInTheListReordersAndDropsOntoAFolder() {
        Note a = folder("A", "0");
        Note b = folder("B", "0");
        Note n = note("N", "0");
        MainActivity main = main();
        MainListFragment fragment = listFragment(main);
        View list = fragment.requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "A", "B", "N");
        // The callback is built directly on the list fragment, so the test drives the drag itself.
        // The density turns dp into pixels.
        DragSortTouchCallback callback = new DragSortTouchCallback(main, fragment);
        float dp = main.getResources().getDisplayMetrics().density;

        // Dropping B 20 dp above A's top reorders the two, so B ends with the smaller sort number,
        // which lists it first.
        drag(callback, list, R.id.imgFolder, "B", "A", -20 * dp);
        assertTrue(NoteSys.getNote(b.getNoteId()).getSortNumber() < NoteSys.getNote(a.getNoteId()).getSortNumber());

        awaitTitles(list, "B", "A", "N");
        // Dropping N level with A's top puts N inside folder A.
        drag(callback, list, R.id.imgFolder, "N", "A", 0);
        assertEquals(a.getNoteId(), NoteSys.getNote(n.getNoteId()).getParentId());
    }

    @Test
    public void dragInTheDrawerDropsAFolderOntoAnother() {
        Note a = folder("A", "0");
        Note b = folder("B", "0");
        MainActivity main = main();
        View view = openDrawer(main);
        AppStart.await(() -> titles(view).containsAll(Arrays.asList("A", "B")));
        // Drawer rows are dragged by lyMain, and a folder dropped level with another becomes its
        // child.
        drag(new DragSortTouchCallback(main, shown(main, TagFolderDrawerFragment.class)), view, R.id.lyMain, "B", "A", 0);

        assertEquals(a.getNoteId(), NoteSys.getNote(b.getNoteId()).getParentId());
    }

    @Test
    public void drawerLongPressAddsAChildFolder() {
        Note a = folder("A", "0");
        MainActivity main = main();
        View view = openDrawer(main);
        AppStart.await(() -> titles(view).contains("A"));
        TagFolderDrawerFragment drawer = shown(main, TagFolderDrawerFragment.class);

        // A long press released without moving opens the row's menu.
        RecyclerView.ViewHolder holder = holder(view, "A");
        // A long press followed by clearView with no translation ends the drag without moving,
        // which opens the row's tool menu in mToolMenuWindow.
        longClick(holder.itemView.findViewById(R.id.lyMain));
        new DragSortTouchCallback(main, drawer).clearView(recycler(view), holder);
        click(popup(drawer, "mToolMenuWindow").findViewById(R.id.txtAddChild));
        typeAndSave(shown(main, FolderAddFragment.class), "Inside");

        // The new folder is stored as a child of A.
        assertEquals("Inside", NoteSys.getChildFolders(a.getNoteId()).get(0).getTitle());
    }

    @Test
    public void levelStarAndCopyTitlesOnSelectedNotes() {
        Note a = note("A", "0");
        Note b = note("B", "0");
        MainActivity main = main();
        MainListFragment fragment = listFragment(main);
        View list = fragment.requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "A", "B");

        // A and B are selected; the more popup leads to the copy and star actions.
        longClick(row(list, "A").findViewById(R.id.lyItem));
        click(row(list, "B").findViewById(R.id.lyItem));
        click(popup(fragment, "mBottomMenuPopwin").findViewById(R.id.bottom_menu_more));
        click(popup(fragment, "mBottomMorePopwin").findViewById(R.id.bottom_menu_copy));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy writes each selected title followed by a newline, in list order.
        assertEquals("A\nB\n", clip.getPrimaryClip().getItemAt(0).getText().toString());

        click(popup(fragment, "mBottomMenuPopwin").findViewById(R.id.bottom_menu_more));
        // The selection stays in place after copying, so the star action applies to both notes.
        click(popup(fragment, "mBottomMorePopwin").findViewById(R.id.bottom_menu_addOften));
        assertTrue(NoteSys.getNote(a.getNoteId()).isOften() && NoteSys.getNote(b.getNoteId()).isOften());

        awaitTitles(list, "A", "B");
        // Only B is selected this time, so only B gets level 3.
        longClick(row(list, "B").findViewById(R.id.lyItem));
        click(popup(fragment, "mBottomMenuPopwin").findViewById(R.id.bottom_menu_level));
        click(popup(fragment, "mBottomLevelPopwin").findViewById(R.id.imgLevel3));
        assertEquals(3, NoteSys.getNote(b.getNoteId()).getLevel());
        assertNotEquals(3, NoteSys.getNote(a.getNoteId()).getLevel());
    }

    @Test
    public void sortTheStarredListByTitleAndLevel() {
        Note b = note("B", "0");
        Note c = note("C", "0");
        Note a = note("A", "0");
        new NoteSys().markOften(Arrays.asList(a, b, c), true);
        // C gets level 5, so a sort by level must put it first, while a sort by title puts it
        // last.
        new NoteSys().setLevel(Arrays.asList(c), 5);
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_often));

        click(main.findViewById(R.id.imgToolMore));
        click(popup(main, "mToolMenuWindow").findViewById(R.id.chkMenuSortTitle));
        awaitTitles(list, "A", "B", "C");
        click(main.findViewById(R.id.imgToolMore));
        click(popup(main, "mToolMenuWindow").findViewById(R.id.chkMenuSortLev));
        AppStart.await(() -> titles(list).get(0).equals("C"));
    }

    @Test
    public void folderShortcutOpensTheFolder() {
        Note work = folder("Work", "0");
        note("Plan", work.getNoteId());
        // Granting the launcher's install-shortcut permission allows the tool menu's shortcut item
        // to pin one.
        shadowOf(AppStart.app()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Work");
        click(row(list, "Work").findViewById(R.id.lyItem));

        click(main.findViewById(R.id.imgToolMore));
        click(popup(main, "mToolMenuWindow").findViewById(R.id.txtShortcut));
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Work", pinned.get(0).getShortLabel().toString());

        // The pinned shortcut's intent, opened directly in MainActivity, shows the folder's
        // contents instead of the top level.
        Intent shortcut = pinned.get(0).getIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        awaitTitles(listFragment(opened).requireView(), "Plan");
    }

    @Test
    public void aNoteWithChildrenOpensTheNoteTreeScreen() {
        // A note that has a child note opens NoteTreeListActivity, whose rows show both the parent
        // and the child.
        Note root = note("Root", "0");
        note("Child", root.getNoteId());
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Root");
        click(row(list, "Root").findViewById(R.id.lyItem));

        Activity tree = AppStart.next();
        assertTrue(tree instanceof NoteTreeListActivity);
        View treeView = tree.findViewById(R.id.main_content);
        AppStart.await(() -> titles(treeView).containsAll(Arrays.asList("Root", "Child")));
    }

    @Test
    public void aFolderFoundInSearchOpensAsItsOwnScreen() {
        Note work = folder("Work", "0");
        note("Plan", work.getNoteId());
        MainActivity main = main();
        click(main.findViewById(R.id.imgSearch));
        Activity search = AppStart.next();
        ((androidx.appcompat.widget.SearchView) search.findViewById(R.id.searchView)).setQuery("Work", true);
        View results = search.findViewById(android.R.id.content);
        AppStart.await(() -> titles(results).contains("Work"));
        click(row(results, "Work").findViewById(R.id.lyItem));

        // A folder among the results opens FolderChildsListActivity, and the add button there
        // creates folders inside that folder.
        Activity screen = AppStart.next();
        assertTrue(screen instanceof FolderChildsListActivity);
        awaitTitles(listFragment((FragmentActivity) screen).requireView(), "Plan");

        click(screen.findViewById(R.id.fab_add));
        click(shown((FragmentActivity) screen, AddMenuFragment.class).requireView().findViewById(R.id.addMenuFolder));
        typeAndSave(shown((FragmentActivity) screen, FolderAddFragment.class), "Inside");
        assertEquals("Inside", NoteSys.getChildFolders(work.getNoteId()).get(0).getTitle());
    }

    // ---------- rules ----------

    @Test
    public void moveRefusesAFolderUnderANoteAndAnItemUnderItself() {
        Note box = folder("Box", "0");
        Note inner = folder("Inner", box.getNoteId());
        Note paper = note("Paper", "0");
        MainActivity main = main();
        MainListFragment fragment = listFragment(main);
        View list = fragment.requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Box", "Paper");

        // Box is selected, and the picker's answer is faked by handing back a result intent with
        // the extra "noteId".
        longClick(row(list, "Box").findViewById(R.id.lyItem));
        click(popup(fragment, "mBottomMenuPopwin").findViewById(R.id.bottom_menu_move));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Paper is a note, so a folder may not move under it and a toast says so.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("noteId", paper.getNoteId()));
        AppStart.idle();
        assertEquals(main.getString(R.string.folderNotToNote), ShadowToast.getTextOfLatestToast());

        // The bottom popup is still showing after the refusal, so the move can be tried again.
        click(popup(fragment, "mBottomMenuPopwin").findViewById(R.id.bottom_menu_move));
        request = shadowOf(main).getNextStartedActivityForResult();
        // Inner is Box's own child, so this move is refused too and Box keeps parent "0".
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("noteId", inner.getNoteId()));
        AppStart.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.parentNotIsChilds)));
        assertEquals("0", NoteSys.getNote(box.getNoteId()).getParentId());
    }

    @Test
    public void folderPickerStillMovesAfterTheScreenIsRecreated() {
        Note box = folder("Box", "0");
        Note inner = folder("Inner", "0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View list = listFragment(controller.get()).requireView();
        click(controller.get().findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "Box", "Inner");
        click(row(list, "Inner").findViewById(R.id.imgMore));
        click(shown(controller.get(), NoteOneMenuFragment.class).requireView().findViewById(R.id.lyMove));

        // The screen is recreated while the folder picker is open, and the picker shown afterwards
        // must still carry out the move.
        controller.recreate();
        AppStart.idle();
        View pickView = shown(controller.get(), FolderSelectFragment.class).requireView();
        click(row(pickView, "Box").findViewById(R.id.lyMain));

        assertEquals(box.getNoteId(), NoteSys.getNote(inner.getNoteId()).getParentId());
    }

    @Test
    public void sortIsIgnoredInTheFolderTree() {
        // Folders are added as B, then A.
        folder("B", "0");
        folder("A", "0");
        MainActivity main = main();
        View list = listFragment(main).requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        // The folder tree keeps B before A, and choosing the sort by title leaves that order
        // unchanged.
        awaitTitles(list, "B", "A");
        click(main.findViewById(R.id.imgToolMore));
        click(popup(main, "mToolMenuWindow").findViewById(R.id.chkMenuSortTitle));
        awaitTitles(list, "B", "A");
    }
}
