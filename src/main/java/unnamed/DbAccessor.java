package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base for classes that use a shared DatabaseHelper. Each getDatabase call takes one reference,
 * and releaseDatabase must return it.
 */
public abstract class DbAccessor {
	private DatabaseHelper database = null;

	public DbAccessor(DatabaseHelper database) {
		this.database = database;
	}

	/**
	 * Call releaseDatabase() when you don't need the database anymore.
	 */
	protected final SQLiteDatabase getDatabase() {
		return database.getWritableDatabase();
	}

	/**
	 * Releases the database reference taken by getDatabase().
	 */
	protected final void releaseDatabase() {
		database.releaseDatabaseReference();
	}

	@Override
	protected void finalize() throws Throwable {
		// Closing the helper here also closes it for any other accessor that shares it.
		if (database != null) {
			database.close();
			database = null;
		}
		super.finalize();
	}
}
