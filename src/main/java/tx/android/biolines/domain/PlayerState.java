/*
 * Fixed set of three player states, each a single instance with a private constructor and a name,
 * found by that name through a static map; equality, hash and toString all use the name.
 */
package tx.android.biolines.domain;

import java.util.HashMap;
import java.util.Map;

public class PlayerState
{
    public static final PlayerState STATE_GENERATED = new PlayerState("STATE_GENERATED");
    public static final PlayerState STATE_PENDING = new PlayerState("STATE_PENDING");
    public static final PlayerState STATE_ACTIVATED = new PlayerState("STATE_ACTIVATED");

    private static Map<String, PlayerState> stateList = new HashMap<String, PlayerState>();

    /**
     * Runs after the constants above exist, since static initializers execute in textual order;
     * placed before them, it would store nulls.
     */
    static
    {
        stateList.put("STATE_GENERATED", STATE_GENERATED);
        stateList.put("STATE_PENDING", STATE_PENDING);
        stateList.put("STATE_ACTIVATED", STATE_ACTIVATED);
    }

    private String state;

    private PlayerState(String state)
    {
        this.state = state;
    }

    /**
     * Returns null for any name not in the map, including null.
     */
    public static PlayerState getPlayerState(String state)
    {
        return stateList.get(state);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((state == null) ? 0 : state.hashCode());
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
        PlayerState other = (PlayerState)obj;
        if(state == null)
        {
            if(other.state != null)
                return false;
        }
        else if(!state.equals(other.state))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Gives the same name used as the map key, so getPlayerState(toString()) returns this
        // instance.
        return this.state;
    }
}
