/*
 * Callbacks Game fires after setLevel, setScore or setDuration store values.
 */
package tx.android.biolines.events;

public interface IGamePropertyChangeListener
{
    void onLevelChanged(int level);
    void onScoreChanged(int score);
    void onDurationChanged(int duration);
}
