/*
 * Runs the game screen: a fullscreen layout with level and score panels, the board, a sound toggle
 * and New, Save and Load buttons, all acting on the GameManager singleton. init registers the
 * activity as a model listener and an anonymous property listener, and onDestroy removes both.
 * Callbacks change views only through runnables posted to a Handler created in init. Background
 * music comes from a BackgroundSoundThread that each onResume replaces and that onPause, onStop,
 * onDestroy and the sound toggle stop. Save and Load disable themselves when used, and
 * onMoveFinished enables them again.
 */
package tx.android.biolines.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import tx.android.biolines.GameManager;
import tx.android.biolines.R;
import tx.android.biolines.domain.TableBox;
import tx.android.biolines.events.IGameModelChangeListener;
import tx.android.biolines.events.IGamePropertyChangeListener;
import tx.android.biolines.views.BioInfoView;
import tx.android.biolines.views.BioLinesBoardView;
import tx.android.biolines.views.BioSoundView;

/**
 * Main activity to run game
 * 
 */
public class MainActivity extends Activity implements
		IGameModelChangeListener {

	private BioInfoView levelView;
	private BioInfoView scoreView;
	private BioLinesBoardView boardView;
	private BioSoundView soundView;
	/**
	 * Created in init on the thread running onCreate, so posted runnables run on that thread's
	 * looper.
	 */
	private Handler handler;

	/**
	 * Kept in a field so that onDestroy can remove the same instance it registered.
	 */
	private IGamePropertyChangeListener propertyChangeListener;
	
	/**
	 * Replaced by a new thread on every onResume and on each switch of sound to on.
	 */
	BackgroundSoundThread bgSoundThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("--- create ---");
		
		// Hide application name and battery bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Android needs window features requested before setContentView, so this must stay ahead
		// of init.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		init();
	}

	/**
	 * Initialize controls and data
	 */
	private void init() {
		handler = new Handler();

		setContentView(R.layout.main);
		levelView = findViewById(R.id.info_level);
		scoreView = findViewById(R.id.info_score);

		boardView = findViewById(R.id.lines_board);
		soundView = findViewById(R.id.sound);
		
		// Listen to changes in game
		GameManager.getInstance().addGameModelChangeListener(this);

		View btnNew = findViewById(R.id.button_new);
		btnNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GameManager.getInstance().newGame();
				// Starts a fresh game and resumes it. Saving is enabled again, and Load is only
				// ever disabled here when no saved game exists, never enabled.
				GameManager.getInstance().resumeGame();
				
				findViewById(R.id.button_save).setEnabled(true);
				boolean isExist = GameManager.getInstance().isSavedGameExist(findViewById(R.id.button_load).getContext());
				if (!isExist)
					findViewById(R.id.button_load).setEnabled(false);
			}
		});

		soundView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GameManager.getInstance().getGame()
						.setSoundEnabled(
								!GameManager.getInstance().getGame()
										.isSoundEnabled());
				soundView.setSoundEnabled(GameManager.getInstance().getGame()
						.isSoundEnabled());
				// The previous thread's player is released either way; when sound is turned on, a new
				// thread replaces it.
				bgSoundThread.stopThread();
				if (GameManager.getInstance().getGame().isSoundEnabled()) {
					bgSoundThread = new BackgroundSoundThread();
					bgSoundThread.start();
				}
			}
		});

		final View buttonSave = findViewById(R.id.button_save);
		OnClickListener onClickListenerSave = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons stay disabled until onMoveFinished or New enables them, so a save
				// cannot run twice without a move in between.
				buttonSave.setEnabled(false);
				findViewById(R.id.button_load).setEnabled(false);
				GameManager.getInstance().getGame()
						.setDisplayName("saved_game");
				GameManager.getInstance().saveGame(v.getContext());
			}
		};
		buttonSave.setOnClickListener(onClickListenerSave);

		final View buttonLoad = findViewById(R.id.button_load);
		OnClickListener onClickListenerLoad = new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonLoad.setEnabled(false);
				buttonSave.setEnabled(false);
				GameManager.getInstance().getGame().setId(1);
				// Save and Load are both disabled until the next finished move.
				GameManager.getInstance().loadGame(v.getContext());
			}
		};
		buttonLoad.setOnClickListener(onClickListenerLoad);
		
		// Level and score arrive as ints and are posted to the handler before the text views
		// change. Duration changes are ignored.
		propertyChangeListener = new IGamePropertyChangeListener() {

			@Override
			public void onLevelChanged(final int value) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						levelView.setValue(String.valueOf(value));
					}
				});
			}

			@Override
			public void onScoreChanged(final int value) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						scoreView.setValue(String.valueOf(value));
					}
				});
			}

			@Override
			public void onDurationChanged(int value) {
				// NOP
			}

		};
		GameManager.getInstance().addGamePropertyChangeListener(
				propertyChangeListener);

		// Fills the panels and sound icon from the current game's values right after the listeners
		// are registered.
		updateViews();
	}

	/**
	 * Update control values
	 */
	private void updateViews() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				levelView
						.setValue(String.valueOf(GameManager.getInstance()
								.getGame().getLevel()));
				scoreView
						.setValue(String.valueOf(GameManager.getInstance()
								.getGame().getScore()));
				soundView
						.setSoundEnabled(GameManager.getInstance()
								.getGame().isSoundEnabled());
			}

		});
	}

	protected void onDestroy() {
		super.onDestroy();
		
		System.out.println("--- destroy ---");
		GameManager.getInstance().removeGamePropertyChangeListener(
				propertyChangeListener);
		GameManager.getInstance().removeGameModelChangeListener(this);
		bgSoundThread.stopThread();
	}

	protected void onPause() {
		super.onPause();
		bgSoundThread.stopThread();
		System.out.println("--- pause ---");
	}

	protected void onRestart() {
		super.onRestart();
		System.out.println("--- restart ---");
	}

	protected void onResume() {
		super.onResume();
		// Stopping first releases the player left by an earlier resume before it is replaced.
		if (bgSoundThread != null)
			bgSoundThread.stopThread();
		bgSoundThread = new BackgroundSoundThread();
		// The thread creates its player even when sound is off. It then just doesn't start
		// playback.
		bgSoundThread.start();
		
		System.out.println("--- resume ---");
	}

	protected void onStart() {
		super.onStart();
		
		// The Load button is disabled at start when no saved game exists, and is left as it is
		// otherwise.
		boolean isExist = GameManager.getInstance().isSavedGameExist(findViewById(R.id.button_load).getContext());
		if (!isExist)
			findViewById(R.id.button_load).setEnabled(false);
		System.out.println("--- start ---");
	}

	protected void onStop() {
		super.onStop();
		bgSoundThread.stopThread();
		System.out.println("--- stop ---");
	}

	@Override
	public void onActivated(TableBox box) {
		// NOP
	}

	@Override
	public void onDeactivated(TableBox box) {
		// NOP
	}

	@Override
	public void onPendingGenerated(TableBox box) {
		// NOP
	}
	
	@Override
	public void onPendingCanceled(TableBox box) {
		// NOP
	}

	@Override
	public void onGenerated(TableBox box) {
		// NOP
	}

	@Override
	public void onLoadGenerated(TableBox box) {
		// NOP
	}
	
	@Override
	public void onMoveFinished() {

		// Enables Save after every finished move, and enables Load only when a saved game exists.
		handler.post(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.button_save).setEnabled(true);
				boolean isExist = GameManager.getInstance().isSavedGameExist(findViewById(R.id.button_load).getContext());
				if (isExist)
					findViewById(R.id.button_load).setEnabled(true);
			}
		});
	}

	@Override
	public void onDestroyed(final TableBox[] line) {
		// NOP
	}
	
	@Override
	public void onMoved(TableBox srcBox, TableBox destBox, String path) {
		// NOP
	}

	/**
	 * Background sound thread
	 * 
	 */
	protected class BackgroundSoundThread extends Thread implements MediaPlayer.OnCompletionListener {
		
		/**
		 * The player now in use. stopThread sets it to null.
		 */
		MediaPlayer mp = null;
		
		public BackgroundSoundThread() { }
		
		/**
		 * The thread only creates and starts the player and then ends. MediaPlayer keeps playing
		 * on its own after run returns.
		 */
		public void run() {
			playMusic();
		}

		protected void playMusic() {
			mp = MediaPlayer.create(getApplicationContext(), R.raw.bg_sound);
			if(mp != null) {
				 if (GameManager.getInstance().getGame().isSoundEnabled()) {
					 mp.start();
				 }
				 mp.setOnCompletionListener(this);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mp != null){
				mp.release();
				playMusic();
			}
		}
		
		/**
		 * Stops and releases the player without interrupting any thread. Setting mp to null makes
		 * a second call do nothing.
		 */
		public void stopThread() {
			if(mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	}
}
