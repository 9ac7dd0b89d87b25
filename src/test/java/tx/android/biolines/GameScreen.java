package tx.android.biolines;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import tx.android.biolines.domain.PlayerState;
import tx.android.biolines.domain.TableBox;
import tx.android.biolines.events.IGameStateListener;

/**
 * Runs the program in its host, Robolectric: starts it from the manifest's launcher activity, taps
 * its views, and waits for the game's own thread and the main looper.
 */
public final class GameScreen
{
    /** The board places a cell every 38 px plus 1 px of spacing. */
    public static final int PITCH = 39;

    private GameScreen()
    {
    }

    /**
     * Starts the program as a new process would: no game manager yet, and a media player that
     * knows the raw sounds (one second each).
     */
    public static ActivityController<Activity> launch() throws Exception
    {
        return launch(null);
    }

    /** As launch(); the watcher, if any, hears the game's state from the screen's create on. */
    public static ActivityController<Activity> launch(IGameStateListener watcher) throws Exception
    {
        dropGameManager();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>)Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).create();
        if(watcher != null)
        {
            GameManager.getInstance().addGameStateListener(watcher);
        }
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    /** Drops the process-wide game manager, as a new process starts without one. */
    public static void dropGameManager() throws Exception
    {
        Field manager = GameManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        if(manager.get(null) != null)
        {
            gameHandler().getLooper().quit();
            manager.set(null, null);
        }
    }

    /** Lets the game's thread and the main looper run until both have nothing left to do. */
    public static void settle() throws Exception
    {
        for(int i = 0; i < 3; i++)
        {
            drainGameThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /** Waits, thirty seconds at the most, until the game's thread has run all it was given. */
    public static void drainGameThread() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        gameHandler().post(done::countDown);
        assertTrue("the game's thread is stuck", done.await(30, TimeUnit.SECONDS));
    }

    private static Handler gameHandler() throws Exception
    {
        Field handler = GameManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return (Handler)handler.get(GameManager.getInstance());
    }

    /** A finger down and up on the view, at x, y within it. */
    public static void tap(View view, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(View view)
    {
        tap(view, view.getWidth() / 2, view.getHeight() / 2);
    }

    /** A tap in the middle of the board's cell. */
    public static void tapCell(Activity activity, TableBox box)
    {
        tap(activity.findViewById(R.id.lines_board), box.getColumn() * PITCH + PITCH / 2, box.getRow() * PITCH + PITCH / 2);
    }

    /**
     * Moves a ball one step onto a free neighbour, as a player taps it, and waits for the move and
     * the new balls.
     */
    public static void moveOneStep(Activity activity) throws Exception
    {
        GameManager manager = GameManager.getInstance();
        for(TableBox box : boxes(PlayerState.STATE_GENERATED))
        {
            int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
            for(int[] step : steps)
            {
                TableBox next = manager.getBoxAtPosition(box.getRow() + step[0], box.getColumn() + step[1]);
                if(next != null && next.getPlayer() == null)
                {
                    tapCell(activity, box);
                    tapCell(activity, next);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no ball can move");
    }

    /** The game's boxes whose player is in the given state. */
    public static java.util.List<TableBox> boxes(PlayerState state)
    {
        java.util.List<TableBox> found = new java.util.ArrayList<TableBox>();
        for(TableBox box : GameManager.getInstance().getGame().getBoxes())
        {
            if(box.getPlayer() != null && state.equals(box.getPlayer().getState()))
            {
                found.add(box);
            }
        }
        return found;
    }
}
