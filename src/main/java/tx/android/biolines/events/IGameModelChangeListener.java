package tx.android.biolines.events;

import tx.android.biolines.domain.TableBox;

/**
 * Board change callbacks, each receiving the affected box. onMoved also receives the path, one letter
 * per step.
 */
public interface IGameModelChangeListener
{
    public void onGenerated(TableBox tableBox);
    public void onPendingGenerated(TableBox tableBox);
    public void onPendingCanceled(TableBox tableBox);
    public void onLoadGenerated(TableBox tableBox);
    public void onActivated(TableBox tableBox);
    public void onDeactivated(TableBox tableBox);
    public void onMoved(TableBox source, TableBox target, String path);
    public void onDestroyed(TableBox[] boxes);
    public void onMoveFinished();
}
