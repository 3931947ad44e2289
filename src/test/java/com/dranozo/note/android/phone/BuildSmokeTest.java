package com.dranozo.note.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Throwaway check of the build: app resources resolve and the AAR classes load. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appStringAndAndroidxClassesAreThere() throws Exception {
        assertEquals("笔记", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertNotNull(Class.forName("androidx.appcompat.app.AppCompatActivity"));
        assertEquals(RuntimeEnvironment.getApplication(),
                androidx.test.core.app.ApplicationProvider.getApplicationContext());
        assertNotNull(Class.forName("com.google.android.material.floatingactionbutton.FloatingActionButton"));
    }
}
