/*
 * Checks one round trip of ObscuredSharedPreferences. A string written through one instance is
 * read back in clear through a second instance on the same file, and a missing key gives the
 * default. The raw platform file is then inspected to show that it contains the key name but not
 * the value.
 */
package fr.zalnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObscuredSharedPreferencesTest {

    @Test
    public void valueComesBackPlainButIsNotStoredInClear() {
        Context app = TestSupport.app();
        assertTrue(ObscuredSharedPreferences.getPrefs(app, "core", Context.MODE_PRIVATE).edit().putString("pass", "s3cret!").commit());

        ObscuredSharedPreferences again = ObscuredSharedPreferences.getPrefs(app, "core", Context.MODE_PRIVATE);
        assertEquals("s3cret!", again.getString("pass", ""));
        assertEquals("none", again.getString("unknown", "none"));
        String raw = app.getSharedPreferences("core", Context.MODE_PRIVATE).getAll().toString();
        // Keys stay in clear; only the value is encrypted.
        assertTrue(raw.contains("pass"));
        assertFalse(raw.contains("s3cret!"));
    }
}
