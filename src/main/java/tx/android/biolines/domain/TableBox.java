package tx.android.biolines.domain;

/**
 * One cell of the board: its row and column, the player on it and the path string that the path
 * search writes.
 */
public class TableBox
{
    private int row;
    private int column;
    private Player player;
    private String path = "";

    public TableBox(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    public Player getPlayer()
    {
        return player;
    }

    public void setPlayer(Player player)
    {
        this.player = player;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * "B" followed by the row and column digits, which Game.restoreMatrix reads back from the
     * second and third characters.
     */
    public String getName()
    {
        return "B" + row + column;
    }

    /**
     * A box is busy when a ball stands on it; a pending ball does not make it busy.
     */
    public boolean isBusy()
    {
        return player != null && !PlayerState.STATE_PENDING.equals(player.getState());
    }
}
