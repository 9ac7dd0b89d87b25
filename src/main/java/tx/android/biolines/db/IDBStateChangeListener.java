package tx.android.biolines.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Notifies listeners that DB scheme was created or updated
 *
 */
public interface IDBStateChangeListener {
	/**
	 * Call when DB was created
	 *  
	 * @param db
	 */
	public void onCreated(SQLiteDatabase db);
	/**
	 * Call when DB was modified
	 * 
	 * @param db
	 * @param oldVersion version before update
	 * @param newVersion version after update
	 */
	public void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion);
}
