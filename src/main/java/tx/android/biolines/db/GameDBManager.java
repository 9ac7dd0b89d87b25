/*
 * Stores and reads Game records in one SQLite table, with the database name, version, table names
 * and create statement all taken from string resources. The instance registers itself as a
 * listener on its own DBManager hooks, so creating the database runs the game-table create
 * statement, and an upgrade drops the tables and then creates the game table again. Every query
 * and update goes through mDb, which only DBManager.open assigns, so open must be called first.
 * Reads map columns in a fixed order into new Game objects. Query errors are logged and turned
 * into null, false or an empty list.
 */
package tx.android.biolines.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tx.android.biolines.R;
import tx.android.biolines.domain.Game;

/**
 * Concrete manager for a single table
 * 
 */
public class GameDBManager extends DBManager implements IDBStateChangeListener {

	protected final Context mCtx;

	/**
	 * Integer.valueOf throws NumberFormatException when the version resource is not a plain
	 * integer.
	 */
	public GameDBManager(Context context) {
		super(context, context.getString(R.string.database_name), 
				Integer.valueOf(context.getString(R.string.database_version)));
		mCtx = context;
		// Registering itself means DBManager.onCreate and onUpgrade call onCreated and onUpgraded
		// below.
		this.addDBStateChangeListener(this);
	}

	/**
	 * Save game in DB, replacing all stored games
	 * 
	 * @param game
	 * @return true if the game was inserted
	 */
	public boolean saveGame(Game game) {

		// Clearing the table first means that a successful save leaves only this game's row.
		this.deleteAllGames();

		// Init for INSERT
		ContentValues initialValues = new ContentValues();
		initialValues.put("gameMatrix", game.getMatrixAsString());
		initialValues.put("score", game.getScore());
		initialValues.put("duration", game.getDuration());
		initialValues.put("level", game.getLevel());
		initialValues.put("displayName", game.getDisplayName());
		// Every saved row is tied to user id 1.
		initialValues.put("user_id", 1);

		long result = mDb.insert(
				/* Table */mCtx.getString(R.string.database_table_game),
				/* nullColumnHack */null,
				/* entity */initialValues);
		Log.i("GameManager", "Game: " + result);
		// SQLiteDatabase.insert returns -1 on failure. The game then keeps its old id, and the
		// table stays empty because of the delete above.
		if (result == -1) {
			return false; // DB Insert error
		} else {
			// The new row id goes back into the game, so later updateGame or deleteGame calls
			// match this row.
			game.setId(result);
		}
		return true;
	}

	/**
	 * Delete the given game
	 * 
	 * @param g
	 *            game to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteGame(Game g) {

		// True only when at least one row with this id was removed.
		return mDb.delete(mCtx.getString(R.string.database_table_game),
				/* whereClause */"id=" + g.getId(), /* whereArgs */null) > 0;
	}

	public boolean deleteAllGames() {

		// A null where clause removes every row. For an empty table it returns false.
		return mDb.delete(mCtx.getString(R.string.database_table_game),
				/* whereClause */null, /* whereArgs */null) > 0;
	}

	/**
	 * Writes the same columns as saveGame except user_id, into the row matching the game's id. It
	 * returns false when no row has that id.
	 */
	public boolean updateGame(Game g) {
		// Init for UPDATE
		ContentValues initialValues = new ContentValues();
		initialValues.put("gameMatrix", g.getMatrixAsString());
		initialValues.put("score", g.getScore());
		initialValues.put("duration", g.getDuration());
		initialValues.put("level", g.getLevel());
		initialValues.put("displayName", g.getDisplayName());

		return mDb.update(mCtx.getString(R.string.database_table_game),
				/* values */initialValues, /* whereClause */"id=" + g.getId(),
				/* whereArgs */null) > 0;
	}

	public Game getGame(long id) {
		try {
			Cursor cursor = mDb.query(
					mCtx.getString(R.string.database_table_game),
					/* columns */new String[] { "id", "score", "duration",
							"gameMatrix", "level", "displayName" },
					/* selection */"id=" + id,
					/* selectionArgs */null,
					/* groupBy */null,
					/* having */null,
					/* order */null,
					/* limit */null);
			if (cursor != null) {
				// For an empty result, moveToFirst fails and the cursor stays before the first
				// row, so isFirst is false and null is returned. For example, an id with no row
				// gives null.
				cursor.moveToFirst();
				System.out.println("Count: " + cursor.getColumnCount());
				if (cursor.getColumnCount() >= 5) {
					if (cursor.isFirst()) {
						Game game = new Game();
						// Indexes follow the column array: 0 id, 1 score, 2 duration, 3 matrix
						// text, 4 level, 5 displayName.
						game.setId(cursor.getLong(0));
						game.setScore(cursor.getInt(1));
						game.setDuration(cursor.getInt(2));
						game.restoreMatrix(cursor.getString(3));
						game.setLevel(cursor.getInt(4));
						game.setDisplayName(cursor.getString(5));
						Log.i("GameManager", "Game: " + game.getId());
						cursor.close();
						return game;
					}
				}
				cursor.close();
				return null;
			}
		} catch (SQLException e) {
			Log.e("GameManager", e.toString());
		}

		return null;
	}
	
	/**
	 * Same query as getGame, but only reports whether a first row exists.
	 */
	public boolean isGameExists(long id) {
		try {
			Cursor cursor = mDb.query(
					mCtx.getString(R.string.database_table_game),
					/* columns */new String[] { "id", "score", "duration",
							"gameMatrix", "level", "displayName" },
					/* selection */"id=" + id,
					/* selectionArgs */null,
					/* groupBy */null,
					/* having */null,
					/* order */null,
					/* limit */null);
			if (cursor != null) {
				cursor.moveToFirst();
				System.out.println("Count: " + cursor.getColumnCount());
				if (cursor.getColumnCount() >= 5) {
					if (cursor.isFirst()) {
						cursor.close();
						System.out.println("Exists Game in DB");
						return true;
					}
				}
				cursor.close();
				return false;
			}
		} catch (SQLException e) {
			Log.e("GameManager", e.toString());
		}

		return false;
	}

	public List<Game> getGames() {

		List<Game> games = new ArrayList<Game>();

		try {
			Cursor cursor = mDb.query(
					mCtx.getString(R.string.database_table_game),
					/* columns */new String[] { "id", "score", "duration",
							"gameMatrix", "level", "displayName" },
					/* selection */null,
					/* selectionArgs */null,
					/* groupBy */null,
					/* having */null,
					/* order */null,
					/* limit */null);
			// An empty table has no first row to read
			if (cursor != null && cursor.moveToFirst()) {

				// Builds one Game per row in cursor order. An empty table or an SQLException gives
				// an empty list.
				do {
					Game game = new Game();
					game.setId(cursor.getLong(0));
					game.setScore(cursor.getInt(1));
					game.setDuration(cursor.getInt(2));
					game.restoreMatrix(cursor.getString(3));
					game.setLevel(cursor.getInt(4));
					game.setDisplayName(cursor.getString(5));
					Log.i("GameManager", "Game: " + game.getId());
					games.add(game);
				} while (cursor.moveToNext());
				
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
			Log.e("GameManager", e.toString());
		}
		return games;
	}

	public void onCreated(SQLiteDatabase db) {
		db.execSQL(mCtx.getString(R.string.database_create_game_table));
	}

	public void onUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(mCtx.getString(R.string.app_name), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");

		// Both tables are dropped here. Afterwards DBManager.onUpgrade calls onCreate, which
		// reruns onCreated and creates only the game table again.
		db.execSQL("DROP TABLE IF EXISTS "
				+ mCtx.getString(R.string.database_table_game));
		db.execSQL("DROP TABLE IF EXISTS "
				+ mCtx.getString(R.string.database_table_user));
	}

}
