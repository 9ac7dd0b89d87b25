package tx.android.biolines.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Database helper class
 */
public class DBManager extends SQLiteOpenHelper {

	protected SQLiteDatabase mDb;
	protected List<IDBStateChangeListener> dbStateChangeListener = new ArrayList<IDBStateChangeListener>();

	/**
	 * Constructor 
	 * @param dbName database name
	 * @param dbVersion database version
	 */
	public DBManager(Context context, String dbName, int dbVersion) {
		// A null cursor factory gives the default cursors.
		super(context, dbName, null, dbVersion);
	}
	
	/**
	 * Notifies all listeners that DB was created
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this from the first getWritableDatabase when the file is new, so
		// listeners must be registered before open().
		for(IDBStateChangeListener l : dbStateChangeListener) {
			l.onCreated(db);
		}
	}

	/**
	 * Notifies all listeners that DB was upgraded, then creates it again
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for(IDBStateChangeListener l : dbStateChangeListener) {
			l.onUpgraded(db, oldVersion, newVersion);
		}
		// Listeners drop tables first; calling onCreate afterwards rebuilds the schema, so old
		// data is lost on every version change.
		onCreate(db);
	}

	/**
	 * Open database in writable mode
	 */
	public DBManager open() throws SQLException {
		// Must be called before any method that uses mDb; creation or upgrade happens here.
		mDb = getWritableDatabase();
		return this;
	}
	
	/**
	 * Add database state change listener (created or modified)
	 * @param listener
	 */
	public void addDBStateChangeListener(IDBStateChangeListener listener) {
		dbStateChangeListener.add(listener);
	}
	
	/**
	 * Remove database state change listener (created or modified)
	 * @param listener
	 */
	public void removeDBStateChangeListener(IDBStateChangeListener listener) {
		dbStateChangeListener.remove(listener);
	}
	
	/**
	 * @return database state change listener list
	 */
	public List<IDBStateChangeListener> getDBStateChangeListener() {
		// Returns the live list, so changes to it affect notification.
		return dbStateChangeListener;
	}

}
