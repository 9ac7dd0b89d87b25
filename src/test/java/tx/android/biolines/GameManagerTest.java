/*
 * Tests the game manager's rules on its own board, with no screen: the shortest path between
 * cells, lines of five, the score and level formulas, the placing of new balls, and saving and
 * listing games. Before each test the process-wide manager is dropped, which also quits its
 * thread's looper, and a manager is then taken from getInstance. The helpers put a ball in a
 * chosen state on a cell or clear every cell, and lineFrom lays five balls along one direction and
 * asks how many boxes the line would destroy.
 */
package tx.android.biolines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tx.android.biolines.domain.Game;
import tx.android.biolines.domain.Player;
import tx.android.biolines.domain.PlayerState;
import tx.android.biolines.domain.PlayerType;
import tx.android.biolines.domain.TableBox;

@RunWith(RobolectricTestRunner.class)
public class GameManagerTest
{
    private GameManager manager;

    @Before
    public void newManager() throws Exception
    {
        GameScreen.dropGameManager();
        manager = GameManager.getInstance();
    }

    private TableBox box(int row, int column)
    {
        return manager.getBoxAtPosition(row, column);
    }

    private void put(int row, int column, PlayerType type, PlayerState state)
    {
        // Player(type) always starts pending, so the wanted state is set afterwards.
        Player player = new Player(type);
        player.setState(state);
        box(row, column).setPlayer(player);
    }

    private void clear()
    {
        for(TableBox box : manager.getGame().getBoxes())
        {
            box.setPlayer(null);
        }
    }

    /** Puts five red balls from row, column on, one step of dr, dc apart, and counts the line from the last. */
    private int lineFrom(int row, int column, int dr, int dc)
    {
        clear();
        for(int i = 0; i < 5; i++)
        {
            put(row + i * dr, column + i * dc, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED);
        }
        // The count starts from the last ball; for example, lineFrom(7, 0, -1, 1) fills (7,0),
        // (6,1), (5,2), (4,3) and (3,4), and asks from (3,4).
        return manager.getDestroyableBoxes(box(row + 4 * dr, column + 4 * dc)).length;
    }

    @Test
    public void pathIsTheShortestPassesPendingBallsAndNotBalls()
    {
        put(0, 0, PlayerType.PLAYER_BLACK, PlayerState.STATE_ACTIVATED);
        // Each letter is one step, and R moves right, so (0,0) to (0,3) takes three steps; the
        // ball on the start cell does not block its own path. To (3,3) the path has six steps,
        // three of them not R.
        assertEquals("RRR", manager.calculatePath(box(0, 0), box(0, 3)));
        String path = manager.calculatePath(box(0, 0), box(3, 3));
        assertEquals(6, path.length());
        assertEquals(3, path.replace("R", "").length());

        // a wall in column 1 with a gap at the bottom, where a pending ball waits
        for(int row = 0; row < 7; row++)
        {
            put(row, 1, PlayerType.PLAYER_BLUE, PlayerState.STATE_GENERATED);
        }
        put(7, 1, PlayerType.PLAYER_BLUE, PlayerState.STATE_PENDING);
        // Going round the wall: seven steps down (B), two right (R) across the pending ball at
        // (7,1), and seven up (T), sixteen in all.
        assertEquals("BBBBBBBRRTTTTTTT", manager.calculatePath(box(0, 0), box(0, 2)));

        box(7, 1).getPlayer().generate();
        // Once generated, the ball at (7,1) closes the gap, so there is no path and the result is
        // null.
        assertNull(manager.calculatePath(box(0, 0), box(0, 2)));
    }

    @Test
    public void linesOfFiveCountInEachAxisAndCrossingLinesTogether()
    {
        assertEquals(5, lineFrom(2, 0, 0, 1));
        assertEquals(5, lineFrom(0, 6, 1, 0));
        assertEquals(5, lineFrom(1, 1, 1, 1));
        assertEquals(5, lineFrom(7, 0, -1, 1));

        // four balls and a pending one of the same colour make no line
        box(3, 4).getPlayer().setState(PlayerState.STATE_PENDING);
        // The anti-diagonal from the last lineFrom call is still on the board.
        assertEquals(0, manager.getDestroyableBoxes(box(7, 0)).length);

        clear();
        for(int i = 1; i < 6; i++)
        {
            put(3, i, PlayerType.PLAYER_GREEN, PlayerState.STATE_GENERATED);
            put(i, 3, PlayerType.PLAYER_GREEN, PlayerState.STATE_GENERATED);
        }
        // Row 3 and column 3 share (3,3), so the cross holds nine balls; (4,4) touches (3,3) but
        // lies in no line of five, and the count stays nine.
        put(4, 4, PlayerType.PLAYER_GREEN, PlayerState.STATE_GENERATED);
        assertEquals(9, manager.getDestroyableBoxes(box(3, 3)).length);
    }

    @Test
    public void scoreAndLevelFollowTheirFormulas()
    {
        // The three cases fit balls × (balls − 4): 5 × 1, 6 × 2 and 9 × 5.
        assertEquals(5, manager.calculateScore(5));
        assertEquals(12, manager.calculateScore(6));
        assertEquals(45, manager.calculateScore(9));

        assertEquals(1, manager.calculateLevel(499));
        assertEquals(2, manager.calculateLevel(1999));
        assertEquals(3, manager.calculateLevel(2000));
        manager.getGame().setLevel(2);
        // The result depends on the game's current level: at level 2, 3999 points stay at level 2,
        // while the earlier cases reached 3 from 2000 points.
        assertEquals(2, manager.calculateLevel(3999));
        assertEquals(3, manager.calculateLevel(4000));

        // a line scored at level 2 below 1000 points keeps level 2
        manager.getGame().setScore(500);
        manager.updateScoreAndLevel(5);
        // 500 plus calculateScore(5), which is 5, gives 505.
        assertEquals(505, manager.getGame().getScore());
        assertEquals(2, manager.getGame().getLevel());
    }

    @Test
    public void aNewBallThatCompletesALineScores()
    {
        for(int column = 0; column < 4; column++)
        {
            put(5, column, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED);
        }
        put(5, 4, PlayerType.PLAYER_RED, PlayerState.STATE_PENDING);
        // Generating turns the pending ball at (5,4) into a ball, which completes a red row of
        // five; the row is removed and scores 5.
        manager.generatePlayers();
        for(int column = 0; column < 5; column++)
        {
            assertNull(box(5, column).getPlayer());
        }
        assertEquals(5, manager.getGame().getScore());
    }

    @Test
    public void loadGamesListsTheStoredGame()
    {
        Context context = RuntimeEnvironment.getApplication();
        Game game = manager.getGame();
        put(2, 3, PlayerType.PLAYER_ORANGE, PlayerState.STATE_GENERATED);
        game.setScore(12);
        game.setDuration(30);
        game.setLevel(2);
        game.setDisplayName("saved_game");
        manager.saveGame(context);

        List<Game> games = manager.loadGames(context);
        assertEquals(1, games.size());
        Game stored = games.get(0);
        // The first stored game gets id 1, and its board comes back as the same matrix string.
        assertEquals(1, stored.getId());
        assertEquals(12, stored.getScore());
        assertEquals(30, stored.getDuration());
        assertEquals(2, stored.getLevel());
        assertEquals("saved_game", stored.getDisplayName());
        assertEquals(game.getMatrixAsString(), stored.getMatrixAsString());
    }
}
