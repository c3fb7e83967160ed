/*
 * Creates a fresh DBHelper on Robolectric's application and reads the names of the tables it built
 * from SQLite's own catalog. Each app table must then be present, and extra tables are allowed.
 */
package com.zenvetia.bcr.worldcard.models.database;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Test
    public void createsTheAppTables() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table in the database, and try-with-resources closes the
        // cursor even if a read throws.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[] {"WCCard", "WCCardField", "WCCard_Batch", "Favorites", "SyncError", "MultiCategory", "ToggledCategory"}) {
            // On failure, the message shows the missing name together with the full set of tables
            // found.
            assertTrue(t + " in " + tables, tables.contains(t));
        }
    }
}
