package tx.android.biolines.domain;

/**
 * The owner of a game.
 */
public class User
{
}
