package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps one open database and hands it out with a reference count, so all callers share one
 * connection.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

	private SQLiteDatabase database = null;
	private DatabaseDefinition definition = null;
	
	/**
	 * Create a helper object to create, open, and/or manage a database.
	 * The database is not actually created or opened until one of
	 * {@link #getWritableDatabase()} or
	 * {@link #getReadableDatabase()} is called.
	 *
	 * @param context
	 *            to use to open or create the database
	 */
	public DatabaseHelper(Context context, DatabaseDefinition definition) {
		super(context, definition.getName(), null, definition.getVersion());
		this.definition = definition;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		
		// Tables are created in the order the definition lists them.
		List<TableDefinition> tables = definition.getTables();
		Iterator<TableDefinition> iterator = tables.iterator();
		while (iterator.hasNext()) {
			TableDefinition def = iterator.next();
			db.execSQL(def.getCreateSql());
		}
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		List<TableDefinition> tables = definition.getTables();
		Iterator<TableDefinition> iterator = tables.iterator();
		while (iterator.hasNext()) {
			iterator.next();
		}
	}
	
	@Override
	public final synchronized SQLiteDatabase getReadableDatabase() {
		
		// Reads also go through the reference-counted writable database, so each read call needs a
		// matching release.
		return getWritableDatabase();
	}

	@Override
	public final synchronized SQLiteDatabase getWritableDatabase() {
		
		// Reopens the database if the cached one was closed, e.g. after its last reference was
		// released.
		if (database == null || !database.isOpen()) {
			database = super.getWritableDatabase();
		}
		if (database != null && database.isOpen()) {
			// Each call adds one reference; releaseDatabaseReference must be called once for each
			// call.
			database.acquireReference();
		}
		return database;
	}
	
	@Override
	public final synchronized void close() {
		super.close();
	}

	@Override
	protected final void finalize() throws Throwable {
		
		// Drops every remaining reference, which closes the database once the count reaches zero.
		while (database != null && database.isOpen()) {
			database.releaseReference();
		}
		super.finalize();
	}
	
	/**
	 * Releases one reference on the database and forgets it once it is closed.
	 */
	public final synchronized void releaseDatabaseReference() {
		
		if (database != null && database.isOpen()) {
			database.releaseReference();
			// Once the last reference is gone the database closes, and the next
			// getWritableDatabase opens a new one.
			if (!database.isOpen()) {
				database = null;
			}
		}
	}
}
