/*
 * Holds one game's state: id, duration, level, score, owner, status, display name, sound flag and
 * the board as an array of TableBox. Setting level, score or duration stores the value, then tells
 * each registered IGamePropertyChangeListener in the order added; the other setters notify no one.
 * getMatrixAsString and restoreMatrix turn the board into one string and back, writing player type
 * and state by name and reading them through PlayerType.getPlayerType and
 * PlayerState.getPlayerState.
 */
package tx.android.biolines.domain;

import java.util.ArrayList;
import java.util.List;

import tx.android.biolines.events.IGamePropertyChangeListener;

public class Game
{
    private long id;
    private int duration;
    /**
     * Starts at 1 for the no-argument constructor; the full constructor overwrites it.
     */
    private int level = 1;
    private User owner;
    private int score;
    private GameStatus status;

    private TableBox[] boxes;
    private String displayName;
    private boolean soundEnabled = true;
    /**
     * An ArrayList, so a listener added twice is notified twice and remove drops one copy.
     * Callbacks must not add or remove listeners while a setter loops, or the for-each loop throws
     * ConcurrentModificationException.
     */
    private List<IGamePropertyChangeListener> listeners = new ArrayList<IGamePropertyChangeListener>();

    public Game()
    {
    }

    /**
     * Assigns fields directly, so no listener hears these values; boxes and display name stay
     * null.
     */
    public Game(long id, int duration, int level, User owner, int score, GameStatus status)
    {
        this.id = id;
        this.duration = duration;
        this.level = level;
        this.owner = owner;
        this.score = score;
        this.status = status;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
        for(IGamePropertyChangeListener listener : listeners)
        {
            listener.onDurationChanged(duration);
        }
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
        for(IGamePropertyChangeListener listener : listeners)
        {
            listener.onLevelChanged(level);
        }
    }

    public User getOwner()
    {
        return owner;
    }

    public void setOwner(User owner)
    {
        this.owner = owner;
    }

    public int getScore()
    {
        return score;
    }

    public void setScore(int score)
    {
        this.score = score;
        for(IGamePropertyChangeListener listener : listeners)
        {
            listener.onScoreChanged(score);
        }
    }

    public GameStatus getStatus()
    {
        return status;
    }

    public void setStatus(GameStatus status)
    {
        this.status = status;
    }

    public TableBox[] getBoxes()
    {
        return boxes;
    }

    public void setBoxes(TableBox[] boxes)
    {
        this.boxes = boxes;
    }

    public void addGamePropertyChangeListener(IGamePropertyChangeListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeGamePropertyChangeListener(IGamePropertyChangeListener listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * Returns the live list, so changes made through it change who is notified.
     */
    public List<IGamePropertyChangeListener> getGamePropertyChangeListeners()
    {
        return listeners;
    }

    public String getMatrixAsString()
    {
        String retval = "";
        if(boxes != null && boxes.length != 0)
        {
            for(int i = 0; i < boxes.length; i++)
            {
                retval += boxes[i].getName();
                if(boxes[i].getPlayer() != null)
                {
                    // Each box becomes its name, then, when it holds a player, __type__state using
                    // the toString names; boxes are joined by ___. For example a box named x23
                    // with a red pending player gives x23__PLAYER_RED__STATE_PENDING.
                    retval += "__" + boxes[i].getPlayer().getType() + "__" + boxes[i].getPlayer().getState();
                }
                retval += "___";
            }
            // Drops the trailing ___ left after the last box; a null or empty board returns an
            // empty string.
            retval = retval.substring(0, retval.length() - 3);
        }
        return retval;
    }

    public void restoreMatrix(String matrixString)
    {
        System.out.println(matrixString);
        // An empty string, saved from a game without boxes, restores no boxes.
        String[] boxesStrArr = matrixString.length() == 0 ? new String[0] : matrixString.split("___");
        boxes = new TableBox[boxesStrArr.length];
        for(int i = 0; i < boxesStrArr.length; i++)
        {
            // Shorter entries leave a null slot in boxes. Characters 1 and 2 are read as single
            // digits for the TableBox constructor, so x23 gives TableBox(2, 3); a non-digit there
            // throws NumberFormatException.
            if(boxesStrArr[i].length() >= 3)
            {
                boxes[i] = new TableBox(Integer.valueOf(String.valueOf(boxesStrArr[i].charAt(1))),
                        Integer.valueOf(String.valueOf(boxesStrArr[i].charAt(2))));
                String[] parts = boxesStrArr[i].split("__");
                // Only an entry with exactly name, type and state gets a player; an unknown type
                // or state name yields null from the lookup.
                if(parts.length == 3)
                {
                    Player player = new Player();
                    player.setState(PlayerState.getPlayerState(parts[2]));
                    player.setType(PlayerType.getPlayerType(parts[1]));
                    boxes[i].setPlayer(player);
                }
            }
        }
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled)
    {
        this.soundEnabled = soundEnabled;
    }
}
