/*
 * Checks the database upgrade. A database written by a build whose database_version string is "1",
 * holding a saved game and an extra user table, is opened by a build with "2". It must then hold
 * no games and no user table, and its game table must accept a new save. withDatabaseVersion wraps
 * the application so that only that one string differs.
 */
package tx.android.biolines.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tx.android.biolines.R;
import tx.android.biolines.domain.Game;
import tx.android.biolines.domain.TableBox;

@RunWith(RobolectricTestRunner.class)
public class GameDBManagerTest
{
    /** The application, as a build whose database_version is the given one sees it. */
    private static Context withDatabaseVersion(final String version)
    {
        Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public String getString(int id)
            {
                // Only database_version changes; every other string comes from the real resources,
                // whose assets, metrics and configuration these resources share.
                return id == R.string.database_version ? version : base.getString(id);
            }
        };
        return new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return resources;
            }
        };
    }

    @Test
    public void aNewVersionDropsTheTablesAndCreatesTheGameTableAgain()
    {
        Game game = new Game();
        game.setBoxes(new TableBox[] {new TableBox(0, 0)});
        GameDBManager first = new GameDBManager(withDatabaseVersion("1"));
        first.open();
        assertTrue(first.saveGame(game));
        // This table is one the game does not use, so the test can see that an upgrade drops more
        // than the game table.
        first.mDb.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY)");
        first.close();

        GameDBManager second = new GameDBManager(withDatabaseVersion("2"));
        second.open();
        assertTrue(second.getGames().isEmpty());
        // sqlite_master lists the database's tables, so no row for user means the table was
        // dropped.
        Cursor user = second.mDb.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] {"user"});
        assertEquals(0, user.getCount());
        user.close();
        assertTrue(second.saveGame(game));
        assertEquals(1, second.getGames().size());
    }
}
