package tx.android.biolines.domain;

/**
 * The status of a game.
 */
public class GameStatus
{
}
