/*
 * Renders the game board as a grid of cell bitmaps and keeps one BioAnimationView child for each
 * occupied cell, placed absolutely at that cell's pitch. Model callbacks from GameManager swap a
 * child's animation resource to match the player's state. A move plays a chain of per-step
 * translations, and then onAnimationEnd rekeys the child to its destination and reports
 * moveFinished. Touches become activate or move requests on GameManager, and they are ignored
 * while a move animation runs. Listeners are registered and the game resumed on attach, then the
 * game is paused and listeners removed on detach.
 */
package tx.android.biolines.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import java.util.Hashtable;
import java.util.Map;

import tx.android.biolines.GameManager;
import tx.android.biolines.R;
import tx.android.biolines.domain.Player;
import tx.android.biolines.domain.PlayerState;
import tx.android.biolines.domain.PlayerType;
import tx.android.biolines.domain.TableBox;
import tx.android.biolines.events.IGameModelChangeListener;
import tx.android.biolines.events.IGameStateListener;

/**
 * Procedural view for the board.
 *
 */
public class BioLinesBoardView  extends AbsoluteLayout 
	implements Animation.AnimationListener{
		
	/**
	 * Board size in cells, set only by the XML constructor from styleable indices 0 and 1 (default
	 * 0). It bounds drawing, measuring and rebuilding the children.
	 */
	private int rows;
	private int cols;
	/**
	 * Cell size in pixels, taken from the cell bitmap's own dimensions in init. The pitch
	 * cellWidth+spacing is used for layout, drawing, hit testing and move steps alike.
	 */
	private int cellWidth;
	private int cellHeight;
	private int spacing;
	
	private int imgCellResourceId = R.drawable.cell;
	private int imgCellActiveResourceId = R.drawable.cell_active;
	
	private Bitmap imgCell;
	private Bitmap imgCellActive;
	
	/**
	 * Created on the constructing thread. setAnimationView and onMoved post through it, so child
	 * views and mapAnimationViews change only on that thread's queue.
	 */
	private Handler handler;
	/**
	 * One animation child per occupied box, keyed by TableBox. onAnimationEnd moves an entry from
	 * the source key to the destination key.
	 */
	private Map<TableBox, BioAnimationView> mapAnimationViews;
	private IGameModelChangeListener modelChangeListener;
	private IGameStateListener stateListener; 
	/**
	 * Cleared in onAnimationStart and set again in onAnimationEnd, so touches are ignored while a
	 * move is playing.
	 */
	private boolean isClickAllowed = true;
	WalkingSoundThread walkingSoundThread;
	
	/**
	 * Static and shared by every instance. For each player type it holds six drawable ids, indexed
	 * 0 born_pending, 1 born, 2 live, 3 activated, 4 die and 5 die_pending; the listeners and
	 * initGame read them by these fixed indices.
	 */
	private static Map<PlayerType, int[]> mapResources = new Hashtable<PlayerType, int[]>(); 
	
	/**
	 * Constructor. Used to construct the view dynamically.
	 * 
	 * @param context
     */
	public BioLinesBoardView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Constructor. Used to construct the view from xml.
	 * 
	 * @param context
	 * @param attrs
	 */
	public BioLinesBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BioLinesBoardView);
		rows = a.getInteger(0, 0);
		cols = a.getInteger(1, 0);
		a.recycle();
	}
		
	/**
	 *  Static initialization of resources map.
	 */
	static{
		mapResources.put(PlayerType.PLAYER_BLACK, 
				new int[]{
					R.drawable.black_born_pending, 
					R.drawable.black_born, 
					R.drawable.black_live, 
					R.drawable.black_activated,
					R.drawable.black_die,
					R.drawable.black_die_pending
				});
		mapResources.put(PlayerType.PLAYER_BLUE, 
				new int[]{
					R.drawable.blue_born_pending, 
					R.drawable.blue_born, 
					R.drawable.blue_live, 
					R.drawable.blue_activated,
					R.drawable.blue_die,
					R.drawable.blue_die_pending
				});		
		mapResources.put(PlayerType.PLAYER_GREEN, 
				new int[]{
					R.drawable.green_born_pending, 
					R.drawable.green_born, 
					R.drawable.green_live, 
					R.drawable.green_activated,
					R.drawable.green_die,
					R.drawable.green_die_pending
				});		
		mapResources.put(PlayerType.PLAYER_ORANGE, 
				new int[]{
					R.drawable.orange_born_pending, 
					R.drawable.orange_born, 
					R.drawable.orange_live, 
					R.drawable.orange_activated,
					R.drawable.orange_die,
					R.drawable.orange_die_pending
				});		
		mapResources.put(PlayerType.PLAYER_PURPLE, 
				new int[]{
					R.drawable.purple_born_pending, 
					R.drawable.purple_born, 
					R.drawable.purple_live, 
					R.drawable.purple_activated,
					R.drawable.purple_die,
					R.drawable.purple_die_pending
				});
		mapResources.put(PlayerType.PLAYER_RED, 
				new int[]{
					R.drawable.red_born_pending, 
					R.drawable.red_born, 
					R.drawable.red_live, 
					R.drawable.red_activated,
					R.drawable.red_die,
					R.drawable.red_die_pending
						});		
		mapResources.put(PlayerType.PLAYER_YELLOW, 
				new int[]{
					R.drawable.yellow_born_pending, 
					R.drawable.yellow_born, 
					R.drawable.yellow_live, 
					R.drawable.yellow_activated,
					R.drawable.yellow_die,
					R.drawable.yellow_die_pending
						});		
	}
	
	/**
	 * Initialization of the view instance. 
	 * Called from all type constructors.
	 *  
	 * @param context
	 */
	private void init(Context context){
		
		// init resources
		imgCell = BitmapFactory.decodeResource(getResources(), this.imgCellResourceId);
		imgCellActive = BitmapFactory.decodeResource(getResources(), this.imgCellActiveResourceId);		
		
		spacing = this.getResources().getDimensionPixelSize(R.dimen.lines_board_cell_spacing);
		// Cell dimensions come from the bitmap, so changing the cell drawable changes the whole
		// grid geometry, including hit testing and move distances.
		cellWidth = imgCell.getWidth();
		cellHeight = imgCell.getHeight();
		
		handler = new Handler();
		mapAnimationViews = new Hashtable<TableBox, BioAnimationView>();
		
		// Each callback maps a model event to a mapResources index for the box's player and
		// updates that box's child. A box without a player is ignored.
		modelChangeListener = new IGameModelChangeListener(){

			public void onActivated(TableBox box) {
				Player 	player  = box.getPlayer();
				if(null != player){
					setAnimationView(box, mapResources.get(player.getType())[3]);
				}
			}

			public void onDeactivated(TableBox box) {
				Player 	player  = box.getPlayer();
				if(null != player){
					setAnimationView(box, mapResources.get(player.getType())[2]);
				}			
			}

			// Plays the die animation (index 4) for each destroyed box that still has a player.
			// When sound is on, it also plays one destroy sound per such box, and each MediaPlayer
			// releases itself on completion.
			public void onDestroyed(TableBox[] tableBoxes) {
				for (TableBox tb : tableBoxes) {
					Player 	player  = tb.getPlayer();
					if(null != player){
						setAnimationView(tb, mapResources.get(player.getType())[4]);
						if (GameManager.getInstance().getGame().isSoundEnabled()){
							MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.destroy);
							if (mp != null){
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
									public void onCompletion(MediaPlayer mp) {
										mp.release();
									}
								});
								mp.start();
							}
						}
					}
				}
			}

			public void onGenerated(TableBox box) {
				Player 	player  = box.getPlayer();
				if(null != player){
					setAnimationView(box, mapResources.get(player.getType())[1]);
					if (GameManager.getInstance().getGame().isSoundEnabled()){
						MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.appear);
						if (mp != null){
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
							mp.start();
						}
					}
				}
			}

			// Uses the same born image as onGenerated but plays no sound; used for boxes restored
			// from a loaded game.
			public void onLoadGenerated(TableBox box) {
				Player 	player  = box.getPlayer();
				if(null != player){
					setAnimationView(box, mapResources.get(player.getType())[1]);
				}				
			}

			// The child keyed by srcBox is the one that moves. If no child is mapped, nothing is
			// animated and onAnimationEnd does not fire for this move.
			public void onMoved(final TableBox srcBox, final TableBox destBox, final String path) {
				//  user interface change must be done in main thread
				handler.post(new Runnable() {					
					public void run() {
						if(mapAnimationViews.containsKey(srcBox)){
							
							final BioAnimationView v = mapAnimationViews.get(srcBox);
							// store destination box to be processed in animation complete callback  
							v.setTag(destBox);
							
							// animation preparation
							AnimationSet moveSet = new AnimationSet(true);
							moveSet.setInterpolator(new LinearInterpolator());							
							// The view itself is the listener, so onAnimationStart blocks clicks
							// and starts the walking sound, and onAnimationEnd completes the move.
							moveSet.setAnimationListener(BioLinesBoardView.this);
								
							//	create animation steps
				        	char[] chars = path.toCharArray();	        	
				        	// Each path character is one cell step: B down, T up, L left, R right,
				        	// each by one pitch. Step i starts at i*100 ms and lasts 100 ms, so
				        	// "RRB" takes 300 ms. Any other character adds no step but still uses
				        	// its time slot.
				        	for(int i=0; i<chars.length; i++){
				        		TranslateAnimation moveAnimation = null;
				        		switch (chars[i]) {
								case 'B':
									moveAnimation = new TranslateAnimation(
											0, 
											0,
									        0, 
									        (cellHeight+spacing));				        								        
									break;							
								case 'T':
									moveAnimation = new TranslateAnimation(
											0, 
											0,
									        0, 
									        -(cellHeight+spacing));			        								        
									break;							
								case 'L':
									moveAnimation = new TranslateAnimation(
											0, 
											-(cellWidth+spacing),
									        0, 
									        0);			        								        
									break;							
								case 'R':
									moveAnimation = new TranslateAnimation(
											0, 
											(cellWidth+spacing),
									        0, 
									        0);			        								        
									break;
								default:
									break;
								}
				        		
				        		if(null != moveAnimation){
						        	moveAnimation.setStartOffset(i*100);
						        	moveAnimation.setDuration(100);
						        	moveSet.addAnimation(moveAnimation);
				        		}		        		
				        	}
				        	// Translation only moves the drawing. The child's layout position
				        	// stays at srcBox until onAnimationEnd sets new layout params.
				        	v.startAnimation(moveSet);
						}
					}
				});
			}

			public void onPendingCanceled(TableBox box) {
				Player 	player  = box.getPlayer();
				if(null != player){
					setAnimationView(box, mapResources.get(player.getType())[5]);
				}					
			}

			public void onMoveFinished() {
			}

			public void onPendingGenerated(TableBox box) {
				Player 	player  = box.getPlayer();
				if(null != player){
					setAnimationView(box, mapResources.get(player.getType())[0]);
				}				
			}	 
		};
		
		stateListener = new IGameStateListener(){

			public void onStarted() {
				// clear the board for the new game
				removeAllViews();
				// The map is cleared together with removeAllViews so that setAnimationView creates
				// fresh children instead of updating removed ones.
				mapAnimationViews.clear();
				invalidate();
			}

			// Game-over dialog. The positive button creates and resumes a new game through the
			// handler; the negative button kills the whole process.
			public void onFinished() {
				new AlertDialog.Builder(getContext())
			       .setMessage(R.string.game_over)
			       .setPositiveButton(R.string.new_game, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               dialog.dismiss();
			               // user interface change must be done in main thread
			               handler.post(new Runnable() {								
								public void run() {
									GameManager.getInstance().newGame();
									GameManager.getInstance().resumeGame();
								}
							});
			               
			           }
			       })
			       .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               dialog.dismiss();

			       	    	int pid = android.os.Process.myPid();
			    	    	android.os.Process.killProcess(pid);
			           }
			       }).show();
			}

			public void onPaused() {
				
			}

			public void onResumed() {
				
			}
			
		};
		
		// as extending ViewGroup, onDraw() will not be called, so fix that
		setWillNotDraw(false);
		
		// make view focusable
		setFocusable(true);
	}
	
	/**
	 * Create or assign animation view to the given cell 
	 * 
	 * @param box 
	 * @param resource
	 */
	private void setAnimationView(final TableBox box, final int resource){
		// Posted, so the change happens later on the handler's thread. Posts run in order, so each
		// lookup sees children added by earlier calls.
		handler.post(new Runnable() {
			public void run() {
				// An existing child only changes its animation resource and keeps its position and
				// tag.
				if(mapAnimationViews.containsKey(box)){
					mapAnimationViews.get(box).setAnimationResource(resource);
				} else{
					int col = box.getColumn();
					int row = box.getRow();
					// Cells are placed at the pitch that onDraw() draws them at, cellWidth+spacing;
					// with 38 px cells and 1 px spacing, col 3 gives 114 + 3 = 117.
					int posx = col * cellWidth + (col > 0 ? (col*spacing) : 0);
					int posy = row * cellHeight + (row > 0 ? (row*spacing) : 0);
					final BioAnimationView v = new BioAnimationView(getContext(), resource);					
					// The tag holds the box; onMoved later overwrites it with the destination box.
					v.setTag(box);
					mapAnimationViews.put(box, v);
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							cellWidth, 
							cellHeight,
							posx,
							posy);
					addView(v, params);
				}
			}
		});
	}

	/**
	 * Called after view is attached to window.
	 * <b>The method is overridden to attach on touch listener.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// set handler for OnTouch event
        this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				if(isClickAllowed){
			        if(MotionEvent.ACTION_DOWN == event.getAction()){
						int x = (int) event.getX();
						int y = (int) event.getY();
						
						// A touch at an exact multiple of the pitch is ignored; otherwise integer
						// division gives the cell. With a 39 px pitch, x=80 and y=40 give col 2,
						// row 1, while x=78 is ignored.
						if((x % (cellWidth+spacing)) == 0){
							// do nothing for the border spacing 
						} else if((y % (cellHeight+spacing)) == 0){
							// do nothing for the border spacing 
						} else{
							
							// determine the cell which was clicked
							int col = x / (cellWidth+spacing);
							int row = y / (cellHeight+spacing);					
							
							GameManager gamemanager = GameManager.getInstance();
							TableBox cell = gamemanager.getBoxAtPosition(row, col);
							if(cell.isBusy()){
								// an active ball gets deactivated, any other ball becomes the active one
								if(PlayerState.STATE_ACTIVATED.equals(cell.getPlayer().getState())){
									gamemanager.activateBox(null);
								} else{
									gamemanager.activateBox(cell);
								}
							} else if(gamemanager.getActiveBox() != null){
								gamemanager.move(cell);									
							}
						
							// force repaint
							invalidate();
						}		            
			        }
				}				
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
        
        // initialization for the game
        initGame();
	}

	/**
	 * Called when the view being deattached from window. 
	 * <b>The method is overridden to deinitialize the game.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        
        // deinitialization for the game
        deinitGame();		
	}
	
	/**
	 * Rebuilds the children from the current model, then registers both listeners before
	 * resumeGame so that events fired while resuming reach this view.
	 */
	private void initGame(){
		GameManager gameManager = GameManager.getInstance();
		
		// create and assign animation views, in place of any left from an earlier attach
		removeAllViews();
		this.mapAnimationViews.clear();
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				TableBox box = gameManager.getBoxAtPosition(y, x);
				if(box != null){
					Player player = box.getPlayer();
					if(null != player){
						// A player in a state other than activated, generated or pending gets
						// resource 0 here.
						int resId = 0;
						if(PlayerState.STATE_ACTIVATED.equals(player.getState())){
							resId = mapResources.get(player.getType())[3];
						} else if(PlayerState.STATE_GENERATED.equals(player.getState())){
							resId = mapResources.get(player.getType())[1];
						} else if(PlayerState.STATE_PENDING.equals(player.getState())){
							resId = mapResources.get(player.getType())[0];
						} 
						setAnimationView(box, resId);
					}
				}
			}
		}		
		
        // start the game
        gameManager.addGameModelChangeListener(modelChangeListener);
        gameManager.addGameStateListener(stateListener);
        gameManager.resumeGame();
	}
	
	/**
	 * Counterpart of initGame, called from onDetachedFromWindow. It pauses first, then unregisters
	 * both listeners so a detached view receives no model events.
	 */
	private void deinitGame(){
		// stop game
        GameManager.getInstance().pauseGame();
        GameManager.getInstance().removeGameStateListener(stateListener);
        GameManager.getInstance().removeGameModelChangeListener(modelChangeListener);		
	}	

	/**
	 * Draw the custom view.
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draws only the cell backgrounds, using imgCellActive for an activated player's cell.
		// ViewGroup draws the animation children after onDraw, so they appear on top.
		for (int col=0; col<cols; col++) {
			for (int row=0; row<rows; row++) {
				TableBox box = GameManager.getInstance().getBoxAtPosition(row, col);
				Player player = box.getPlayer();
				
				int posx = col * cellWidth + (col > 0 ? (col*spacing) : 0);
				int posy = row * cellHeight + (row > 0 ? (row*spacing) : 0);
				Rect rect = new Rect(
						posx, 
						posy,
						posx + cellWidth,
						posy + cellHeight);
				
				if(player != null && PlayerState.STATE_ACTIVATED.equals(player.getState())){
					canvas.drawBitmap(imgCellActive, null, rect, null);
				} else{
					canvas.drawBitmap(imgCell, null, rect, null);
				}
			}
		}
	}

	/**
	 * Measure the view and its content to determine the measured width and the 
	 * measured height.  This method is invoked by 
	 * {@link #measure(int, int)} and should be overriden by subclasses to
	 * provide accurate and efficient measurement of their contents.
	 * 
	 * @param widthMeasureSpec horizontal space requirements as imposed by 
	 *        the parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the
	 *        parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// measure all child views
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int measureWidth, measureHeight;
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
	    if (MeasureSpec.EXACTLY == widthMode) {
	        measureWidth = widthSize;

	    } else {
	    	// The natural width is cols cells plus cols-1 gaps. For example, 9 columns of 38 px
	    	// with 1 px spacing give 342 + 8 = 350. AT_MOST caps this at the parent's size.
	    	measureWidth = this.cols*this.cellWidth + (this.cols-1)*this.spacing;

	        if (MeasureSpec.AT_MOST == widthMode) {
	        	measureWidth = Math.min(measureWidth, widthSize);
	        }
	    }
	    
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
	    if (MeasureSpec.EXACTLY == heightMode) {
	        measureHeight = heightSize;

	    } else {
	    	measureHeight = this.rows*this.cellHeight + (this.rows-1)*this.spacing;

	        if (MeasureSpec.AT_MOST == heightMode) {
	        	measureHeight = Math.min(measureHeight, heightSize);
	        }
	    }
	    
		// set resulting dimensions
		this.setMeasuredDimension(measureWidth, measureHeight);
	}

	/**
	 * Called after the animation finished playing. 
	 * */
	public void onAnimationEnd(Animation animation) {
		GameManager gm = GameManager.getInstance();
		
		// move box under the animation view
		TableBox srcBox = gm.getActiveBox();
		BioAnimationView v = this.mapAnimationViews.get(srcBox);
		TableBox destBox = (TableBox)v.getTag();
		// Rekeyed before moveFinished, so callbacks about destBox update this child rather than
		// adding a second one.
		this.mapAnimationViews.remove(srcBox);
		this.mapAnimationViews.put(destBox, v);
		
		// adjust layout on final position
		int col = destBox.getColumn();
		int row = destBox.getRow();
		int posx = col * cellWidth + (col > 0 ? (col*spacing) : 0);
		int posy = row * cellHeight + (row > 0 ? (row*spacing) : 0);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				cellWidth, 
				cellHeight,
				posx,
				posy);			
		// New layout params place the child at destBox's cell, where the translation ended.
		v.setLayoutParams(params);		
		// Stops the walking sound started in onAnimationStart.
		walkingSoundThread.stopThread();
		
		//	notify state listener that the move finished
		gm.moveFinished(destBox);
		
		this.isClickAllowed = true;
		System.out.println("Click allowed!");
	}

	/**
	 * Called when the animation repeats itself. 
	 */
	public void onAnimationRepeat(Animation animation) {}

	/**
	 * Called when the animation starts playing.
	 */
	public void onAnimationStart(Animation animation) {
		this.isClickAllowed = false;
		// A new thread for each move; the field keeps it so onAnimationEnd can stop it.
		walkingSoundThread = new WalkingSoundThread();
		walkingSoundThread.start();
		System.out.println("Click disallowed!");
	}
	
	/**
	 * Loops the walk sound. playMusic creates a player and starts it only when sound is on, and
	 * onCompletion releases that player and creates the next one. This continues until stopThread
	 * stops and releases the current player and clears mp.
	 */
	protected class WalkingSoundThread extends Thread implements MediaPlayer.OnCompletionListener{
		MediaPlayer mp = null;

		public WalkingSoundThread(){}
		
		@Override
		public void run() {
			playMusic();
		}
		
		protected void playMusic(){
			mp = MediaPlayer.create(getContext(), R.raw.walk);
			if (mp != null){
				if (GameManager.getInstance().getGame().isSoundEnabled()) mp.start();				
				mp.setOnCompletionListener(this);
			}			
		}
		
		public void onCompletion(MediaPlayer mp) {
			if (mp != null){
				mp.release();
				playMusic();
			}			
		}

		public void stopThread(){
			if (mp != null){
				mp.stop();
				mp.release();
				mp = null;
			}					
		}
	}
	
}
