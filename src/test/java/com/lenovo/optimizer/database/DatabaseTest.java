/*
 * Checks the two lists built from an XmlDatabaseDefinition. The white list keeps a separate on/off
 * flag per package and column, and each instance caches what it has read. The remnant file list
 * maps install paths to packages and starts with rows from the definition.
 */
package com.lenovo.optimizer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.optimizer.database.WhiteListTable.WhiteListColumn;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppRecord;
import unnamed.XmlDatabaseDefinition;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void whiteListKeepsEachColumnPerPackage() {
        WhiteListDatabase db = new WhiteListDatabase(context, new XmlDatabaseDefinition(context));
        db.enable("com.example.a", WhiteListColumn.RunningProcess);
        db.disable("com.example.b", WhiteListColumn.RunningProcess);
        assertTrue(db.isEnabled("com.example.a", WhiteListColumn.RunningProcess));
        assertFalse(db.isEnabled("com.example.b", WhiteListColumn.RunningProcess));
        // Columns are independent: enabling RunningProcess for a package leaves its AutoRunPackage
        // flag off, and the reverse holds for b below.
        assertFalse(db.isEnabled("com.example.a", WhiteListColumn.AutoRunPackage));
        db.enable("com.example.b", WhiteListColumn.AutoRunPackage);
        assertFalse(db.isEnabled("com.example.b", WhiteListColumn.RunningProcess));
        assertTrue(db.isEnabled("com.example.b", WhiteListColumn.AutoRunPackage));

        WhiteListDatabase other = new WhiteListDatabase(context, new XmlDatabaseDefinition(context));
        assertFalse(other.isEnabled("com.example.a", WhiteListColumn.AutoRunPackage));
        // A second instance reads the same stored rows, but values another instance changed show
        // only after clearCache; db likewise sees other's disable only once its own cache is
        // cleared.
        other.clearCache();
        assertTrue(other.isEnabled("com.example.a", WhiteListColumn.RunningProcess));
        other.disable("com.example.a", WhiteListColumn.RunningProcess);
        assertFalse(other.isEnabled("com.example.a", WhiteListColumn.RunningProcess));
        db.clearCache();
        assertFalse(db.isEnabled("com.example.a", WhiteListColumn.RunningProcess));
    }

    @Test
    public void remnantListInsertsDeletesAndQueriesByPathAndPrefix() {
        RemanetFileListDatabase db = new RemanetFileListDatabase(context, new XmlDatabaseDefinition(context));
        // The definition ships rows, among them tencent/MobileQQ for com.tencent.mobileqq and two
        // paths under tencent/.
        assertEquals("com.tencent.mobileqq", db.queryByInstallPath("tencent/MobileQQ").get(0).getPackageName());
        assertEquals(2, db.queryByPathPrefix("tencent/").size());

        AppRecord game = new AppRecord("Game", "games/demo", "com.example.game");
        // The same record twice in one insert still yields a single row.
        db.insertItems(new ArrayList<AppRecord>(Arrays.asList(game, game)));
        ArrayList<AppRecord> found = db.queryByInstallPath("games/demo");
        assertEquals(1, found.size());
        assertEquals("Game", found.get(0).getLabel());
        // A prefix query reports the prefix itself, games/, as the record's path.
        assertEquals("games/", db.queryByPathPrefix("games/").get(0).getPath());

        // A record with the same path and package but another label deletes nothing.
        db.deleteItems(new ArrayList<AppRecord>(Arrays.asList(new AppRecord("Other", "games/demo", "com.example.game"))));
        assertEquals(1, db.queryByInstallPath("games/demo").size());
        db.deleteItems(new ArrayList<AppRecord>(Arrays.asList(game)));
        // With no match left the query returns null, not an empty list.
        assertNull(db.queryByInstallPath("games/demo"));
    }
}
