/*
 * Four argument-free callbacks for game start, pause, resume and finish.
 */
package tx.android.biolines.events;

public interface IGameStateListener
{
    public void onStarted();
    public void onPaused();
    public void onResumed();
    public void onFinished();
}
