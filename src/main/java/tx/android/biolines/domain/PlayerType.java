/*
 * Fixed set of seven player colours, each a single named instance with a private constructor;
 * getPlayerType finds one by position or by name, and equality, hash and toString use the name.
 */
package tx.android.biolines.domain;

import java.util.HashMap;
import java.util.Map;

public class PlayerType
{
    /**
     * Equals the number of constants and the length of the array in getPlayerType(int), so valid
     * indices run 0 to 6.
     */
    public static final int PLAYER_TYPES_COUNT = 7;
    public static final PlayerType PLAYER_BLACK = new PlayerType("PLAYER_BLACK");
    public static final PlayerType PLAYER_BLUE = new PlayerType("PLAYER_BLUE");
    public static final PlayerType PLAYER_GREEN = new PlayerType("PLAYER_GREEN");
    public static final PlayerType PLAYER_ORANGE = new PlayerType("PLAYER_ORANGE");
    public static final PlayerType PLAYER_PURPLE = new PlayerType("PLAYER_PURPLE");
    public static final PlayerType PLAYER_RED = new PlayerType("PLAYER_RED");
    public static final PlayerType PLAYER_YELLOW = new PlayerType("PLAYER_YELLOW");

    private static Map<String, PlayerType> typeList = new HashMap<String, PlayerType>();

    /**
     * Fills the map after the constants exist, because static initializers run in textual order.
     */
    static
    {
        typeList.put("PLAYER_BLACK", PLAYER_BLACK);
        typeList.put("PLAYER_BLUE", PLAYER_BLUE);
        typeList.put("PLAYER_GREEN", PLAYER_GREEN);
        typeList.put("PLAYER_ORANGE", PLAYER_ORANGE);
        typeList.put("PLAYER_PURPLE", PLAYER_PURPLE);
        typeList.put("PLAYER_RED", PLAYER_RED);
        typeList.put("PLAYER_YELLOW", PLAYER_YELLOW);
    }

    private String type;

    private PlayerType(String type)
    {
        this.type = type;
    }

    /**
     * Index follows the array order, so 0 is PLAYER_BLACK and 5 is PLAYER_RED; an index outside 0
     * to 6 throws ArrayIndexOutOfBoundsException. The array is rebuilt on each call.
     */
    public static PlayerType getPlayerType(int index)
    {
        PlayerType[] types = new PlayerType[]
        {
            PLAYER_BLACK, PLAYER_BLUE, PLAYER_GREEN, PLAYER_ORANGE, PLAYER_PURPLE, PLAYER_RED, PLAYER_YELLOW
        };
        return types[index];
    }

    /**
     * Returns null for an unknown name; a toString result maps back to the same instance.
     */
    public static PlayerType getPlayerType(String type)
    {
        return typeList.get(type);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        PlayerType other = (PlayerType)obj;
        if(type == null)
        {
            if(other.type != null)
                return false;
        }
        else if(!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return this.type;
    }
}
