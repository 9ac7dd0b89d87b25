/*
 * Checks that a board written by getMatrixAsString and read back by restoreMatrix keeps each box's
 * order, row and column, and its ball's type and state, including those of an empty box. It also
 * checks that the restored game writes the same string.
 */
package tx.android.biolines.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameTest
{
    @Test
    public void matrixStringRestoresStatesAndTypesByName()
    {
        TableBox pending = new TableBox(0, 0);
        // Player(type) starts pending, so this ball stays pending.
        pending.setPlayer(new Player(PlayerType.PLAYER_RED));
        TableBox active = new TableBox(7, 6);
        active.setPlayer(new Player(PlayerType.PLAYER_YELLOW));
        active.getPlayer().setState(PlayerState.STATE_ACTIVATED);
        Game game = new Game();
        game.setBoxes(new TableBox[] {pending, new TableBox(3, 5), active});
        String matrix = game.getMatrixAsString();

        Game restored = new Game();
        restored.restoreMatrix(matrix);
        TableBox[] boxes = restored.getBoxes();
        assertEquals(3, boxes.length);
        assertEquals(PlayerType.PLAYER_RED, boxes[0].getPlayer().getType());
        assertEquals(PlayerState.STATE_PENDING, boxes[0].getPlayer().getState());
        assertEquals(3, boxes[1].getRow());
        assertEquals(5, boxes[1].getColumn());
        // The box at (3,5) had no player and comes back without one; its row and column are read
        // from the digits of its name.
        assertNull(boxes[1].getPlayer());
        assertEquals(7, boxes[2].getRow());
        assertEquals(6, boxes[2].getColumn());
        assertEquals(PlayerType.PLAYER_YELLOW, boxes[2].getPlayer().getType());
        assertEquals(PlayerState.STATE_ACTIVATED, boxes[2].getPlayer().getState());
        assertEquals(matrix, restored.getMatrixAsString());

        Game empty = new Game();
        empty.restoreMatrix(new Game().getMatrixAsString());
        // A game with no boxes writes a string that restores to a game with no boxes, which writes
        // an empty string again.
        assertEquals("", empty.getMatrixAsString());
    }
}
