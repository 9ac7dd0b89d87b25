/*
 * Robolectric tests with native drawing that check the game board view against the shared game
 * state from the GameManager singleton. Each test launches the game screen and lets it settle. It
 * may then rebuild the board with showBoard, which clears every box, places the listed balls and
 * recreates the activity so the view is built again from those boxes. Taps go through
 * GameScreen.tapCell. Results are read back as ball states, box contents, pixels drawn into a
 * bitmap, the walk sound's MediaPlayer state, score and level, and the layout position of the
 * moving ball.
 */
package tx.android.biolines.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import tx.android.biolines.GameManager;
import tx.android.biolines.GameScreen;
import tx.android.biolines.R;
import tx.android.biolines.domain.Player;
import tx.android.biolines.domain.PlayerState;
import tx.android.biolines.domain.PlayerType;
import tx.android.biolines.domain.TableBox;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BioLinesBoardViewTest
{
    /**
     * Colours read back from the drawn board: CELL for a plain cell, CELL_ACTIVE at the corner of
     * an activated cell.
     */
    private static final int CELL = Color.parseColor("#6B7280");
    private static final int CELL_ACTIVE = Color.parseColor("#F9FAFB");

    /**
     * Kept so that showBoard can recreate the activity and later lookups reach the new one.
     */
    private ActivityController<Activity> controller;

    @Before
    public void launch() throws Exception
    {
        controller = GameScreen.launch();
        GameScreen.settle();
    }

    private BioLinesBoardView board()
    {
        // Looked up on every call, not cached, because controller.recreate() in showBoard replaces
        // the activity and its views.
        return (BioLinesBoardView)controller.get().findViewById(R.id.lines_board);
    }

    private TableBox box(int row, int column)
    {
        // Boxes live in the GameManager singleton, so they outlast an activity recreate and are
        // the same objects the view draws.
        return GameManager.getInstance().getBoxAtPosition(row, column);
    }

    /** The colour that the board shows at x, y of the box's cell. */
    private int pixel(TableBox box, int x, int y)
    {
        // The whole board is drawn afresh on each call, so the pixel reflects the state at that
        // moment; x and y are offsets inside the cell, e.g. box (3, 4) at x 19 reads column 4 *
        // PITCH + 19.
        Bitmap bitmap = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
        board().draw(new Canvas(bitmap));
        return bitmap.getPixel(box.getColumn() * GameScreen.PITCH + x, box.getRow() * GameScreen.PITCH + y);
    }

    /** Empties the board, puts these balls on it and shows it again, as a re-created screen does. */
    private void showBoard(Object... rowColumnTypeState) throws Exception
    {
        // Every box is cleared first, so only the balls listed afterwards remain on the board.
        for(TableBox box : GameManager.getInstance().getGame().getBoxes())
        {
            box.setPlayer(null);
        }
        // Arguments come in groups of four (row, column, type, state); a wrong type throws
        // ClassCastException, and a count that is not a multiple of four runs past the end of the
        // array.
        for(int i = 0; i < rowColumnTypeState.length; i += 4)
        {
            Player player = new Player((PlayerType)rowColumnTypeState[i + 2]);
            player.setState((PlayerState)rowColumnTypeState[i + 3]);
            box((Integer)rowColumnTypeState[i], (Integer)rowColumnTypeState[i + 1]).setPlayer(player);
        }
        // Recreating makes the view rebuild itself from the boxes just changed.
        controller.recreate();
        GameScreen.settle();
    }

    @Test
    public void tapsActivateADeactivateAndMoveTheActivation() throws Exception
    {
        // Needs at least two generated balls on the freshly launched board.
        TableBox first = GameScreen.boxes(PlayerState.STATE_GENERATED).get(0);
        TableBox second = GameScreen.boxes(PlayerState.STATE_GENERATED).get(1);
        assertEquals(CELL, pixel(first, 19, 2));

        GameScreen.tapCell(controller.get(), first);
        assertEquals(PlayerState.STATE_ACTIVATED, first.getPlayer().getState());
        assertEquals(CELL_ACTIVE, pixel(first, 1, 1));
        // Once the ball is activated, only the corner turns to the active colour, not the point at
        // 19, 2.
        assertNotEquals(CELL_ACTIVE, pixel(first, 19, 2));

        GameScreen.tapCell(controller.get(), first);
        assertEquals(PlayerState.STATE_GENERATED, first.getPlayer().getState());
        assertEquals(CELL, pixel(first, 1, 1));
        assertEquals(CELL, pixel(first, 19, 2));

        // Activating first and then tapping second must leave exactly second activated.
        GameScreen.tapCell(controller.get(), first);
        GameScreen.tapCell(controller.get(), second);
        assertEquals(PlayerState.STATE_GENERATED, first.getPlayer().getState());
        assertEquals(PlayerState.STATE_ACTIVATED, second.getPlayer().getState());
        assertEquals(CELL, pixel(first, 1, 1));
        assertEquals(CELL_ACTIVE, pixel(second, 1, 1));
    }

    @Test
    public void aBallWalksItsPathOverAPendingBallAndNewBallsFollow() throws Exception
    {
        // Column 7 is the last one, so (0, 7) has only (0, 6) and (1, 7) as neighbours, and both
        // hold blue balls; (3, 4) is reachable along row 3.
        showBoard(3, 0, PlayerType.PLAYER_BLACK, PlayerState.STATE_GENERATED,
                0, 6, PlayerType.PLAYER_BLUE, PlayerState.STATE_GENERATED,
                1, 7, PlayerType.PLAYER_BLUE, PlayerState.STATE_GENERATED,
                3, 4, PlayerType.PLAYER_GREEN, PlayerState.STATE_PENDING,
                5, 5, PlayerType.PLAYER_GREEN, PlayerState.STATE_PENDING);
        Player ball = box(3, 0).getPlayer();
        GameScreen.tapCell(controller.get(), box(3, 0));

        // (0, 7) is walled in: nothing moves
        GameScreen.tapCell(controller.get(), box(0, 7));
        GameScreen.settle();
        assertNull(box(0, 7).getPlayer());
        assertEquals(PlayerState.STATE_ACTIVATED, ball.getState());

        // four steps right, onto the pending ball, 100 ms each, with the walk sound
        ShadowChoreographer.setPaused(true);
        GameScreen.tapCell(controller.get(), box(3, 4));
        GameScreen.drainGameThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Waits up to 30 s for the sound thread so that its MediaPlayer exists before its state is
        // read.
        board().walkingSoundThread.join(30000);
        MediaPlayer walk = board().walkingSoundThread.mp;
        assertEquals(State.STARTED, shadowOf(walk).getState());
        // A tap during the walk must change nothing: (0, 6) stays generated and the ball has not
        // yet left (3, 0).
        GameScreen.tapCell(controller.get(), box(0, 6));
        assertEquals(PlayerState.STATE_GENERATED, box(0, 6).getPlayer().getState());
        assertSame(ball, box(3, 0).getPlayer());

        ShadowChoreographer.setPaused(false);
        GameScreen.settle();
        assertEquals(State.END, shadowOf(walk).getState());
        // Generated count: the walked ball, the two blues and the former pending ball at (5, 5)
        // make 4; the pending ball at (3, 4) was replaced by the walker, and 3 new pending balls
        // follow.
        assertNotSame(ball, box(3, 0).getPlayer());
        assertSame(ball, box(3, 4).getPlayer());
        assertEquals(PlayerState.STATE_GENERATED, ball.getState());
        assertEquals(PlayerState.STATE_GENERATED, box(5, 5).getPlayer().getState());
        assertEquals(4, GameScreen.boxes(PlayerState.STATE_GENERATED).size());
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_PENDING).size());
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams)board().getChildAt(0).getLayoutParams();
        // The first child sits at the target cell, column 4 and row 3 in PITCH units.
        assertEquals(4 * GameScreen.PITCH, at.x);
        assertEquals(3 * GameScreen.PITCH, at.y);
    }

    @Test
    public void aMoveThatCompletesALineScoresAndAddsNoBalls() throws Exception
    {
        // Four reds fill row 0 columns 0 to 3; moving the red from (2, 4) to (0, 4) makes five in
        // a row.
        showBoard(0, 0, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED,
                0, 1, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED,
                0, 2, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED,
                0, 3, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED,
                2, 4, PlayerType.PLAYER_RED, PlayerState.STATE_GENERATED,
                7, 7, PlayerType.PLAYER_GREEN, PlayerState.STATE_PENDING);
        // Starting at 1995 lets the completed line show up as the score 2000.
        GameManager.getInstance().getGame().setScore(1995);
        // An occupied cell differs from CELL here, so the later CELL checks prove that the balls
        // were removed.
        assertNotEquals(CELL, pixel(box(0, 0), 19, 19));

        GameScreen.tapCell(controller.get(), box(2, 4));
        GameScreen.tapCell(controller.get(), box(0, 4));
        GameScreen.settle();
        for(int column = 0; column < 5; column++)
        {
            assertNull(box(0, column).getPlayer());
            assertEquals(CELL, pixel(box(0, column), 19, 19));
        }
        assertEquals(2000, GameManager.getInstance().getGame().getScore());
        assertEquals("2000", ((BioInfoView)controller.get().findViewById(R.id.info_score)).getValue());
        assertEquals("3", ((BioInfoView)controller.get().findViewById(R.id.info_level)).getValue());
        // Only the untouched pending ball at (7, 7) is left, showing that no new balls came after
        // the scoring move.
        assertEquals(0, GameScreen.boxes(PlayerState.STATE_GENERATED).size());
        assertEquals(1, GameScreen.boxes(PlayerState.STATE_PENDING).size());
    }
}
