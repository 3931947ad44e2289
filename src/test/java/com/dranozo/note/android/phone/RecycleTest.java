/*
 * Drives the recycle bin screen under Robolectric and checks the note store after each user
 * action: moving notes to the bin from the main list, restoring, deleting for good, emptying,
 * searching, and drilling into recycled notes. Each test builds its notes with helpers from
 * BrowseTest and opens the main screen. It then reaches the bin through openBin and judges the
 * outcome through inBin or NoteSys.getNote rather than through the screen alone. reset runs before
 * every test and clears the static listener lists and root tag of NoteSys and TagSys, so state
 * left by an earlier test does not carry into the next.
 */
package com.dranozo.note.android.phone;

import static com.dranozo.note.android.phone.BrowseTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.android.phone.main.MainListFragment;
import com.dranozo.note.android.phone.note.NoteOneMenuFragment;
import com.dranozo.note.android.phone.note.RecycleActivity;
import com.dranozo.note.android.phone.note.RecycleMenuFragment;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;
import com.dranozo.note.sys.TagSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recycle bin: move to it, restore, delete for good, empty, search. */
@RunWith(RobolectricTestRunner.class)
public class RecycleTest {

    @Before
    public void reset() {
        serialLoads();
        NoteSys.listeners.clear();
        TagSys.listeners.clear();
        TagSys.rootTag = null;
        AppStart.signedIn();
    }

    /**
     * Opens the bin the way a user does. The toolbar's more button shows the popup held in the
     * main activity's mToolMenuWindow field, and that popup's recycle entry starts the bin. The
     * assertion fails the test if any other activity started instead.
     */
    private static RecycleActivity openBin(MainActivity main) {
        click(main.findViewById(R.id.imgToolMore));
        click(popup(main, "mToolMenuWindow").findViewById(R.id.txtToRecycle));
        Activity bin = AppStart.next();
        assertTrue(bin instanceof RecycleActivity);
        return (RecycleActivity) bin;
    }

    /**
     * A note counts as in the bin only while the store still holds it with its delete flag set. A
     * note deleted for good makes getNote return null and counts as not in the bin, so tests check
     * permanent deletion separately with assertNull.
     */
    private static boolean inBin(Note n) {
        Note stored = NoteSys.getNote(n.getNoteId());
        return stored != null && stored.isDel();
    }

    /**
     * Covers two ways into the bin, multi-select delete and the per-row menu, then restore and
     * permanent delete from the bin's own row menu.
     */
    @Test
    public void moveToTheBinRestoreAndDeleteForGood() {
        Note a = note("A", "0");
        Note b = note("B", "0");
        Note c = note("C", "0");
        MainActivity main = main();
        MainListFragment fragment = listFragment(main);
        View list = fragment.requireView();
        click(main.findViewById(R.id.bottom_menu_home));
        awaitTitles(list, "A", "B", "C");

        // The long click starts selection mode on A. The plain click on B then adds B to the
        // selection instead of opening it, so the bottom popup's delete acts on both notes.
        longClick(row(list, "A").findViewById(R.id.lyItem));
        click(row(list, "B").findViewById(R.id.lyItem));
        click(popup(fragment, "mBottomMenuPopwin").findViewById(R.id.bottom_menu_del));
        confirm();
        assertTrue(inBin(a) && inBin(b));

        // Once A and B are recycled only C is left on the main list, and its row menu is the
        // second way into the bin.
        awaitTitles(list, "C");
        click(row(list, "C").findViewById(R.id.imgMore));
        click(shown(main, NoteOneMenuFragment.class).requireView().findViewById(R.id.lyToRecycle));
        confirm();
        assertTrue(inBin(c));

        RecycleActivity bin = openBin(main);
        View binView = bin.findViewById(R.id.ly_main);
        // The bin fills its rows asynchronously, so the test waits until all three recycled notes
        // are listed before acting on one.
        AppStart.await(() -> titles(binView).size() == 3);
        click(row(binView, "A").findViewById(R.id.imgMore));
        click(shown(bin, RecycleMenuFragment.class).requireView().findViewById(R.id.lyRestore));
        assertFalse(inBin(a));

        // Restoring A leaves two rows, B and C, in the bin.
        AppStart.await(() -> titles(binView).size() == 2);
        click(row(binView, "B").findViewById(R.id.imgMore));
        click(shown(bin, RecycleMenuFragment.class).requireView().findViewById(R.id.lyDel));
        confirm();
        // Deleting from the bin removes B from the store entirely, not just from the list, which
        // leaves C as the bin's only row.
        assertNull(NoteSys.getNote(b.getNoteId()));
        AppStart.await(() -> titles(binView).equals(java.util.Collections.singletonList("C")));
    }

    @Test
    public void binRowsShowTagsSearchThenEmpty() {
        // Keep never enters the bin, which proves that emptying the bin touches only recycled
        // notes; Apple is given the tag string ",Red," so its bin row can be checked for it.
        Note keep = note("Keep", "0");
        Note apple = new Note();
        apple.setTitle("Apple");
        apple.setParentId("0");
        apple.setTags(",Red,");
        assertTrue(new NoteSys().addNote(apple, true));
        Note pear = note("Pear", "0");
        // Both notes are recycled through NoteSys before any screen opens, so the bin shows two
        // rows when it first appears.
        new NoteSys().moveToRecycle(apple);
        new NoteSys().moveToRecycle(pear);
        MainActivity main = main();

        RecycleActivity bin = openBin(main);
        View binView = bin.findViewById(R.id.ly_main);
        AppStart.await(() -> titles(binView).size() == 2);
        // The row shows the tags in its time field after the time, hence the endsWith check rather
        // than equality.
        TextView time = row(binView, "Apple").findViewById(R.id.txtTime);
        assertTrue("the row shows the note's tags", time.getText().toString().endsWith("Red"));
        // Typing "Pea" into the search box narrows the bin to Pear alone.
        click(bin.findViewById(R.id.imgSearch));
        ((EditText) bin.findViewById(R.id.editSearch)).setText("Pea");
        awaitTitles(binView, "Pear");

        // Emptying the bin asks for confirmation. Afterwards both recycled notes are gone from the
        // store, Keep is untouched, and the bin activity finishes.
        click(bin.findViewById(R.id.imgClear));
        confirm();
        assertNull(NoteSys.getNote(apple.getNoteId()));
        assertNull(NoteSys.getNote(pear.getNoteId()));
        assertNotNull(NoteSys.getNote(keep.getNoteId()));
        assertTrue(bin.isFinishing());
    }

    @Test
    public void drillDownAndUpThenRestoringAChildRestoresItsRecycledParent() {
        // Only Parent is recycled through NoteSys. The bin lists it at the top level and shows
        // Child one level down.
        Note parent = note("Parent", "0");
        Note child = note("Child", parent.getNoteId());
        new NoteSys().moveToRecycle(parent);
        MainActivity main = main();

        RecycleActivity bin = openBin(main);
        View binView = bin.findViewById(R.id.ly_main);
        awaitTitles(binView, "Parent");
        click(row(binView, "Parent").findViewById(R.id.lyItem));
        awaitTitles(binView, "Child");
        click(row(binView, "Child").findViewById(R.id.lyItem));
        // Opening Child shows an empty level, and the parent button climbs back to the level that
        // lists Child.
        awaitTitles(binView);
        click(bin.findViewById(R.id.imgToParent));
        awaitTitles(binView, "Child");
        click(row(binView, "Child").findViewById(R.id.imgMore));
        click(shown(bin, RecycleMenuFragment.class).requireView().findViewById(R.id.lyRestore));

        // Restoring Child must also take Parent out of the bin; these assertions fail if either
        // note keeps its delete flag.
        assertFalse(inBin(child));
        assertFalse(inBin(parent));
    }
}
