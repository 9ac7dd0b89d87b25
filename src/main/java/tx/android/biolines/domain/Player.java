package tx.android.biolines.domain;

/**
 * A ball on the board: its colour and its state. A ball made from a type starts as a pending one.
 */
public class Player
{
    private PlayerType type;
    private PlayerState state;

    public Player()
    {
    }

    public Player(PlayerType type)
    {
        this.type = type;
        this.state = PlayerState.STATE_PENDING;
    }

    public PlayerType getType()
    {
        return type;
    }

    public void setType(PlayerType type)
    {
        this.type = type;
    }

    public PlayerState getState()
    {
        return state;
    }

    public void setState(PlayerState state)
    {
        this.state = state;
    }

    /**
     * Turns a pending ball into a generated one.
     */
    public void generate()
    {
        this.state = PlayerState.STATE_GENERATED;
    }
}
