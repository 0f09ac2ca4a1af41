/*
 * Checks what the application seeds on its first start. Robolectric has already run onCreate by
 * the time the test gets the application, so both version keys read 1 and the database holds a row
 * for a known install path. The test then deletes the database, stores another version and calls
 * onCreate again. This shows that a later start neither recreates the database nor resets the
 * stored version.
 */
package com.lenovo.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.optimizer.update.VersionConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptimizerApplicationTest {

    @Test
    public void firstStartSeedsVersionsAndDatabaseLaterStartDoesNot() {
        OptimizerApplication app = (OptimizerApplication) RuntimeEnvironment.getApplication();
        assertEquals("1", VersionConfig.getValue("RemanetFiles_lastin", app));
        assertEquals("1", VersionConfig.getValue("RemanetFiles_expired", app));
        File db = app.getDatabasePath("galdevio.opti.db");
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = sqlite.rawQuery("SELECT pkgname FROM RemanetFileList WHERE pkginstallpath = ?",
                new String[] { "tencent/MobileQQ" });
        // The seeded table maps the install path to the expected package name.
        assertTrue(rows.moveToFirst());
        assertEquals("com.tencent.mobileqq", rows.getString(0));
        rows.close();
        sqlite.close();

        assertTrue(db.delete());
        VersionConfig.putValue("RemanetFiles_lastin", "7", app);
        // A stored value of 7 stands for a start after the first one.
        app.onCreate();
        assertFalse(db.exists());
        assertEquals("7", VersionConfig.getValue("RemanetFiles_lastin", app));
    }
}
