/*
 * Drives the program's start under Robolectric from the launcher activity. On a first run it lands
 * on the intro screen, and only accepting the terms dialog opens the database and registers
 * NoteSys listeners. The intro's sign button then leads to the login screen. A signed-in start
 * with one stored folder lands on the main screen, whose list shows that folder.
 */
package com.dranozo.note.android.phone;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.app.IntroActivity;
import com.dranozo.note.android.phone.main.MainActivity;
import com.dranozo.note.entity.Note;
import com.dranozo.note.sys.NoteSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.note.data.NoteDatabase;

/** The program's start, from the launcher activity the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsIntroThenTermsStartTheServices() {
        Activity intro = AppStart.launch();
        assertTrue(intro instanceof IntroActivity);
        // Here queryFirstString gives null, which the test takes to mean there is no open database
        // yet.
        assertNull("no database before the terms", NoteDatabase.getInstance().queryFirstString("select 1"));

        // The terms dialog is the activity's first fragment. After its OK click, idling runs the
        // work that was queued.
        DialogFragment terms = (DialogFragment) ((FragmentActivity) intro).getSupportFragmentManager()
                .getFragments().get(0);
        terms.requireView().findViewById(R.id.btnOk).performClick();
        AppStart.idle();

        assertEquals("1", NoteDatabase.getInstance().queryFirstString("select 1"));
        assertTrue(NoteSys.listeners.size() > 0);

        intro.findViewById(R.id.btn_sign).performClick();
        assertTrue(AppStart.next() instanceof LoginActivity);
    }

    @Test
    public void signedInStartOpensTheMainScreenWithItsLists() {
        // One folder under the root parent "0" is stored before the launch, so the main list
        // should hold exactly one item.
        AppStart.signedIn();
        Note folder = new Note();
        folder.setTitle("工作");
        folder.setParentId("0");
        new NoteSys().addFolder(folder);

        Activity main = AppStart.launch();
        assertTrue(main instanceof MainActivity);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertTrue(list.isShown());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
