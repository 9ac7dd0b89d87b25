/*
 * Drives the launched main screen under Robolectric as a player would, then checks the game and
 * the views: the seeding of a new game, starting a new game, game over, save and load, the sound
 * button, the duration timer and a recreated screen. Each test launches afresh through
 * GameScreen.launch, which first drops the process-wide manager. Before asserting, each test waits
 * with GameScreen.settle until the game's thread and the main looper are idle. Balls are counted
 * in the manager's game, and the board view's child count is compared with that number.
 */
package tx.android.biolines.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;

import tx.android.biolines.GameManager;
import tx.android.biolines.GameScreen;
import tx.android.biolines.R;
import tx.android.biolines.domain.Game;
import tx.android.biolines.domain.Player;
import tx.android.biolines.domain.PlayerState;
import tx.android.biolines.domain.PlayerType;
import tx.android.biolines.domain.TableBox;
import tx.android.biolines.events.IGameModelChangeListener;
import tx.android.biolines.events.IGameStateListener;
import tx.android.biolines.views.BioInfoView;
import tx.android.biolines.views.BioSoundView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<Activity> controller;

    @Before
    public void launch() throws Exception
    {
        controller = GameScreen.launch();
    }

    private MainActivity activity()
    {
        return (MainActivity)controller.get();
    }

    private View view(int id)
    {
        return controller.get().findViewById(id);
    }

    private String info(int id)
    {
        return ((BioInfoView)view(id)).getValue();
    }

    private Game game()
    {
        return GameManager.getInstance().getGame();
    }

    private int boardViews()
    {
        return ((ViewGroup)view(R.id.lines_board)).getChildCount();
    }

    /** A listener of the type that calls the action on the named method and does nothing else. */
    private static <T> T listener(Class<T> type, String name, Callable<?> action)
    {
        // Every other method of the interface returns null, so this suits methods that return void
        // or an object; a method returning a primitive would fail when it unboxes null. The named
        // method returns whatever the action returns.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals(name) ? action.call() : null));
    }

    @Test
    public void launchShowsANewGameThatSeedsItself() throws Exception
    {
        // launched again, with the game's thread held once the board has the first three pending balls
        controller.pause().stop().destroy();
        CountDownLatch shown = new CountDownLatch(3), release = new CountDownLatch(1);
        IGameModelChangeListener holder = listener(IGameModelChangeListener.class, "onPendingGenerated", () -> {
            shown.countDown();
            // The first two calls return at once because && skips the await; the third call holds
            // the game's thread until release counts down, so the board can be seen with only its
            // first three pending balls.
            return shown.getCount() == 0 && release.await(30, TimeUnit.SECONDS);
        });
        // The holder is added when the game reports onStarted, through the watcher that launch
        // registers right after the screen's create.
        controller = GameScreen.launch(listener(IGameStateListener.class, "onStarted",
                () -> GameManager.getInstance().getGameModelChangeListeners().add(holder)));
        try
        {
            assertTrue(shown.await(30, TimeUnit.SECONDS));
            // The main looper runs so that the board adds views for the pending balls while the
            // game's thread is still held.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(3, GameScreen.boxes(PlayerState.STATE_PENDING).size());
            assertEquals(0, GameScreen.boxes(PlayerState.STATE_GENERATED).size());
            assertEquals(3, boardViews());
        }
        finally
        {
            // The latch is released even when an assertion fails, so the game's thread is not left
            // blocked.
            release.countDown();
        }

        GameScreen.settle();
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_GENERATED).size());
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_PENDING).size());
        assertEquals(6, boardViews());
        // Eight cells of 38 px plus seven 1 px gaps: 304 + 7 = 311.
        assertEquals(8 * 38 + 7, view(R.id.lines_board).getWidth());
        assertEquals(8 * 38 + 7, view(R.id.lines_board).getHeight());
        assertEquals("1", info(R.id.info_level));
        assertEquals("0", info(R.id.info_score));
        assertTrue(((BioSoundView)view(R.id.sound)).isSoundEnabled());
        assertTrue(view(R.id.button_new).isEnabled());
        assertTrue(view(R.id.button_save).isEnabled());
        assertFalse(view(R.id.button_load).isEnabled());
    }

    @Test
    public void newGameResetsScoreLevelAndBoard() throws Exception
    {
        GameScreen.settle();
        game().setScore(120);
        game().setLevel(2);
        GameScreen.tap(view(R.id.button_save));
        // Saving turns the save button off, and starting a new game turns it on again.
        assertFalse(view(R.id.button_save).isEnabled());

        GameScreen.tap(view(R.id.button_new));
        assertTrue(view(R.id.button_save).isEnabled());
        GameScreen.settle();
        // A new game has score 0, level 1, and three balls with three pending ones.
        assertEquals(0, game().getScore());
        assertEquals(1, game().getLevel());
        assertEquals("0", info(R.id.info_score));
        assertEquals("1", info(R.id.info_level));
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_GENERATED).size());
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_PENDING).size());
        assertEquals(6, boardViews());
    }

    /**
     * Fills the board, no two neighbours alike, but for three free cells and a pending ball at the
     * bottom right, shows it again, and moves the ball above the last cell down into it: the
     * pending ball becomes a ball and leaves three free cells.
     */
    private AlertDialog fillTheBoardAndMove() throws Exception
    {
        GameScreen.settle();
        for(TableBox box : game().getBoxes())
        {
            int r = box.getRow(), c = box.getColumn();
            // The colour number is (c + 3r) mod 7: row neighbours differ by 1, column neighbours
            // by 3 and diagonal neighbours by 2 or 4. None of these is a multiple of 7, so no two
            // touching balls match and no line forms.
            Player player = new Player(PlayerType.getPlayerType((c + 3 * r) % 7));
            if(r < 7 || c < 4)
            {
                player.generate();
            }
            // Row 7 keeps balls in columns 0 to 3 and the pending ball in column 4, and leaves
            // columns 5 to 7 free.
            box.setPlayer(r == 7 && c > 4 ? null : player);
        }
        // The recreated screen shows the board as it now stands.
        controller.recreate();
        GameScreen.settle();
        // The ball at (6,7) moves down into (7,7), after which the free cells are (6,7), (7,5) and
        // (7,6).
        GameScreen.tapCell(controller.get(), GameManager.getInstance().getBoxAtPosition(6, 7));
        GameScreen.tapCell(controller.get(), GameManager.getInstance().getBoxAtPosition(7, 7));
        GameScreen.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.game_over), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void gameOverOffersANewGameOrTheExit() throws Exception
    {
        // The positive button starts a new game of three balls and three pending ones, and the
        // process lives on.
        fillTheBoardAndMove().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameScreen.settle();
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_GENERATED).size());
        assertEquals(3, GameScreen.boxes(PlayerState.STATE_PENDING).size());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The negative button exits: once the game's thread has run its work, the process has been
        // killed.
        fillTheBoardAndMove().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameScreen.drainGameThread();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void saveKeepsOneGameUnderIdOneAndWaitsForTheNextMove() throws Exception
    {
        GameScreen.settle();
        GameScreen.tap(view(R.id.button_save));
        // Right after a save, both save and load are off.
        assertFalse(view(R.id.button_save).isEnabled());
        assertFalse(view(R.id.button_load).isEnabled());

        // A move turns both buttons on again, and a second save still leaves a single stored game,
        // under id 1.
        GameScreen.moveOneStep(controller.get());
        assertTrue(view(R.id.button_save).isEnabled());
        assertTrue(view(R.id.button_load).isEnabled());
        GameScreen.tap(view(R.id.button_save));
        List<Game> games = GameManager.getInstance().loadGames(controller.get());
        assertEquals(1, games.size());
        assertEquals(1, games.get(0).getId());
        assertEquals(game().getMatrixAsString(), games.get(0).getMatrixAsString());
    }

    @Test
    public void loadRestoresTheSavedBoardLevelAndScore() throws Exception
    {
        GameScreen.settle();
        // The game is saved with score 37 at the new game's level 1.
        game().setScore(37);
        GameScreen.tap(view(R.id.button_save));
        String saved = game().getMatrixAsString();
        GameScreen.moveOneStep(controller.get());
        game().setScore(99);
        game().setLevel(3);
        // The move changed the board, so the load has something to restore.
        assertNotEquals(saved, game().getMatrixAsString());

        GameScreen.tap(view(R.id.button_load));
        GameScreen.settle();
        // Loading brings back the board, the score and the level, replacing the score 99 and level
        // 3 set after the save, and six views show the six balls.
        assertEquals(saved, game().getMatrixAsString());
        assertEquals("37", info(R.id.info_score));
        assertEquals("1", info(R.id.info_level));
        assertEquals(6, boardViews());
    }

    @Test
    public void soundButtonFlipsTheIconAndTheMusic() throws Exception
    {
        GameScreen.settle();
        // bgSoundThread creates and starts its MediaPlayer; joining the thread waits until the
        // music has started.
        activity().bgSoundThread.join(30000);
        android.media.MediaPlayer music = activity().bgSoundThread.mp;
        assertEquals(State.STARTED, shadowOf(music).getState());

        GameScreen.tap(view(R.id.sound));
        assertFalse(((BioSoundView)view(R.id.sound)).isSoundEnabled());
        assertFalse(game().isSoundEnabled());
        // Switching sound off flags the game and ends the player, which Robolectric's shadow
        // reports as State.END.
        assertEquals(State.END, shadowOf(music).getState());

        GameScreen.tap(view(R.id.sound));
        activity().bgSoundThread.join(30000);
        assertTrue(((BioSoundView)view(R.id.sound)).isSoundEnabled());
        // After sound is switched on again, the activity's sound thread holds a new player, so the
        // player is read afresh.
        music = activity().bgSoundThread.mp;
        assertEquals(State.STARTED, shadowOf(music).getState());

        // Pausing ends the music, and resuming starts it again.
        controller.pause();
        assertEquals(State.END, shadowOf(music).getState());
        controller.resume();
        activity().bgSoundThread.join(30000);
        assertEquals(State.STARTED, shadowOf(activity().bgSoundThread.mp).getState());
    }

    @Test
    public void durationCountsWhileTheBoardIsShownAndIsSaved() throws Exception
    {
        GameScreen.settle();
        // Polls every 10 ms, for thirty seconds at most, until the game's duration reaches 2.
        for(long end = System.currentTimeMillis() + 30000; game().getDuration() < 2 && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
        }
        int before = game().getDuration();
        assertTrue("duration " + before, before >= 2);
        GameScreen.tap(view(R.id.button_save));
        int saved = GameManager.getInstance().loadGames(controller.get()).get(0).getDuration();
        // The timer keeps counting after the save, so the stored duration lies between the value
        // read before the save and the current one.
        assertTrue(saved >= before && saved <= game().getDuration());

        Field timer = GameManager.class.getDeclaredField("timerThread");
        timer.setAccessible(true);
        // The manager's private timerThread is read by reflection; after the screen is destroyed,
        // that thread must end within thirty seconds.
        Thread counting = (Thread)timer.get(GameManager.getInstance());
        controller.pause().stop().destroy();
        counting.join(30000);
        assertFalse(counting.isAlive());
    }

    @Test
    public void recreatedScreenShowsTheGameInProgress() throws Exception
    {
        GameScreen.settle();
        String board = game().getMatrixAsString();
        MainActivity old = activity();
        controller.recreate();
        GameScreen.settle();
        // The game comes through recreation unchanged, and each of its six balls is shown once.
        assertEquals(board, game().getMatrixAsString());
        assertEquals(6, boardViews());
        // The destroyed screen is no longer among the game model's listeners.
        assertFalse(GameManager.getInstance().getGameModelChangeListeners().contains(old));

        // the board taken off the screen and put back shows each ball once
        View boardView = view(R.id.lines_board);
        // Taking the board view out and adding it back at the same index must not add a second set
        // of ball views: six, not twelve.
        ViewGroup parent = (ViewGroup)boardView.getParent();
        int at = parent.indexOfChild(boardView);
        parent.removeView(boardView);
        parent.addView(boardView, at);
        GameScreen.settle();
        assertEquals(6, boardViews());
    }
}
