/*
 * Runs a board game on an 8 by 8 grid: one shared manager keeps the Game, places new players,
 * finds a route for the selected player, removes straight runs of five or more of one type, and
 * keeps score, level and play time. Work from move, moveFinished and the startup fill is posted to
 * a private Looper thread, so it runs one task at a time in posting order. State events and
 * persistence run on the caller's thread. A turn takes two calls: move searches a route through
 * free boxes and hands it to model listeners, then moveFinished relocates the player and either
 * clears lines or promotes pending players and places three new ones. Elapsed time comes from a
 * timer thread that resumeGame starts and pauseGame stops.
 */
package tx.android.biolines;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tx.android.biolines.db.GameDBManager;
import tx.android.biolines.domain.Game;
import tx.android.biolines.domain.Player;
import tx.android.biolines.domain.PlayerState;
import tx.android.biolines.domain.PlayerType;
import tx.android.biolines.domain.TableBox;
import tx.android.biolines.events.IGameModelChangeListener;
import tx.android.biolines.events.IGamePropertyChangeListener;
import tx.android.biolines.events.IGameStateListener;

public class GameManager {	
	/**
	 * Created lazily by getInstance; TimerThread also reaches the manager through it.
	 */
	private static GameManager manager = null;
	
	/**
	 * Kept across newGame calls, which only reset it, so property listeners registered on it stay
	 * attached.
	 */
	private Game game;
	private List<IGameModelChangeListener> modelChangeListeners = new ArrayList<IGameModelChangeListener>();
	private List<IGameStateListener> gameStateListeners = new ArrayList<IGameStateListener>();
	private GameDBManager gameDBManager;
	
	/**
	 * Current step of the path search; a box reached at this step has a path string of exactly
	 * this length.
	 */
	private int infectionLevel;
	/**
	 * Bound to the Looper thread made in the constructor; volatile so the spin wait there sees the
	 * assignment.
	 */
	private volatile Handler handler;
	/**
	 * Timer of the current session; replaced on every resumeGame and only flagged to stop, never
	 * joined.
	 */
	private TimerThread timerThread;
	
	/**
	 * Boxes are stored row-major, index = row * TABLE_COLUMNS_COUNT + column, so (2,3) sits at 19.
	 */
	public final static int TABLE_COLUMNS_COUNT = 8;
	public final static int TABLE_ROWS_COUNT = 8;
	/**
	 * Serves twice: as the number of pending players placed per round and as the free-box count at
	 * or below which the game ends.
	 */
	public final static int MIN_FREE_BOXES_COUNT = 3;
	
	/**
	 * Not synchronized; the first call builds the manager and blocks until its handler thread is
	 * running.
	 */
	public static GameManager getInstance(){
        if(manager == null){
        	manager = new GameManager();
        }
        return manager;
    }
	
	private GameManager(){
		// The Handler is created on this thread after Looper.prepare, so every runnable posted to
		// it runs here, off the calling thread.
		Thread handlerThread = new Thread(){
			public void run(){
				Looper.prepare();
				handler = new Handler();
				Looper.loop();
			}
		};
		handlerThread.start();
		// Waits for the thread's handler, so a resume or a move right after this finds it.
		while( handler == null ){
			Thread.yield();
		}
		// The game is set up once, when the program first asks for the manager; a re-created
		// activity finds it in progress.
		newGame();
	}	
	
	public void newGame(){
		if( game == null ){
			game = new Game();
		}
		resetGame();
	}
	
	/**
	 * Replaces the whole box array, so TableBox references held from the previous board no longer
	 * belong to the game; the timer is left untouched.
	 */
	public void resetGame(){
		game.setScore(0);
		game.setLevel(1);
		game.setDuration(0);
		
		//init boxes
		TableBox[] boxes = new TableBox[TABLE_ROWS_COUNT * TABLE_COLUMNS_COUNT];
		for(int r = 0; r < TABLE_ROWS_COUNT; r++){
			for(int c = 0; c < TABLE_COLUMNS_COUNT; c++){
				boxes[r * TABLE_COLUMNS_COUNT + c] = new TableBox(r,c);
			}
		}
		game.setBoxes(boxes);
	}
	
	/**
	 * Relies on an earlier resumeGame, the only place timerThread is created.
	 */
	public void pauseGame(){		
		timerThread.stopThread();
		for(IGameStateListener listener:gameStateListeners){
			listener.onPaused();
		}
	}	
	
	public void resumeGame(){
		// One timer counts the duration at a time.
		if( timerThread != null ){
			timerThread.stopThread();
		}
		timerThread = new TimerThread();
		timerThread.start();
		// All 64 boxes free means a fresh board, so the game counts as started and gets its first
		// players; any occupied box, or no board at all, takes the resumed branch.
		if( getFreeBoxes() == null || getFreeBoxes().length != (TABLE_ROWS_COUNT * TABLE_COLUMNS_COUNT)){ //just unpaused, not started
			for(IGameStateListener listener:gameStateListeners){
				listener.onResumed();
			}
		}
		else{
			for(IGameStateListener listener:gameStateListeners){
				listener.onStarted();
			}
			generateStartupState();
		}
	}
	
	/**
	 * The DB manager is made with the first Context given and reused after that; it is opened on
	 * every call.
	 */
	public boolean saveGame(Context context){
		if( gameDBManager == null ){
			gameDBManager = new GameDBManager(context);
		}
		gameDBManager.open();
		return gameDBManager.saveGame(game);
	}
	
	public List<Game> loadGames(Context context){
		if( gameDBManager == null ){
			gameDBManager = new GameDBManager(context);
		}
		gameDBManager.open();
		return gameDBManager.getGames();
	}
	
	public boolean loadGame(Context context){
		if( gameDBManager == null ){
			gameDBManager = new GameDBManager(context);
		}
		gameDBManager.open();
		// Looks the record up by the game's current id, which isSavedGameExist sets to 1.
		Game savedGame = gameDBManager.getGame(game.getId());
		if( savedGame != null ){
			//reset properties
			game.setScore(0);
			game.setLevel(1);
			game.setDuration(0);
			for(IGameStateListener listener:gameStateListeners){
				listener.onStarted();
			}
			
			for(IGameStateListener listener:gameStateListeners){
				listener.onResumed();
			}
			//set properties from saved game
			game.setLevel(savedGame.getLevel());
			game.setScore(savedGame.getScore());
			game.restoreMatrix(savedGame.getMatrixAsString());
			// Boxes are fetched after restoreMatrix so the loop below sees the restored players.
			TableBox[] boxes = game.getBoxes();
			//set generated and pending players
			for(int i=0; i<boxes.length; i++){				
				if( boxes[i] != null && boxes[i].getPlayer() != null ){
					if( boxes[i].getPlayer().getState() != null && boxes[i].getPlayer().getState().equals(PlayerState.STATE_GENERATED) ){
						for(IGameModelChangeListener listener:this.modelChangeListeners){
							listener.onLoadGenerated(boxes[i]);
						}
					}					
					if( boxes[i].getPlayer().getState() != null && boxes[i].getPlayer().getState().equals(PlayerState.STATE_PENDING) ){
						for(IGameModelChangeListener listener:this.modelChangeListeners){
							listener.onPendingGenerated(boxes[i]);
						}						
					}
				}
			}
		}
		return (savedGame != null);
	}
	
	public boolean isSavedGameExist(Context context){
		if( gameDBManager == null ){
			gameDBManager = new GameDBManager(context);
		}
		gameDBManager.open();
		// Pins the id to 1 before the check, so loadGame later asks for the same record.
		getGame().setId(1L);
		return gameDBManager.isGameExists(game.getId());
	}
	
	/***** User event functions *****/
	
	public void activateBox(TableBox box){
		// Deactivating first keeps at most one ACTIVATED player; passing null only deselects, and
		// a non-null box must hold a player.
		TableBox prevBox = getActiveBox();
		if( prevBox != null && prevBox.getPlayer() != null ){
			prevBox.getPlayer().setState(PlayerState.STATE_GENERATED);
			for(IGameModelChangeListener listener:modelChangeListeners){
				listener.onDeactivated(prevBox);
			}
		}
		if( box != null ){
			box.getPlayer().setState(PlayerState.STATE_ACTIVATED);
			for(IGameModelChangeListener listener:modelChangeListeners){
				listener.onActivated(box);
			}
		}
	}
	
	/**
	 * Only announces a route; the board is untouched until moveFinished, which must run while the
	 * source is still the active box. With no route found no listener is called.
	 */
	public void move(final TableBox destBox){	    
		handler.post(new Runnable() {      
	        public void run() {
	        	TableBox srcBox = getActiveBox();
	    		String path = calculatePath(srcBox, destBox);	    		
	    		if( path != null ){
	    			// moveFinished overwrites whatever player sits on the target, so listeners are
	    			// told to drop a pending one first.
	    			if( destBox.getPlayer() != null && destBox.getPlayer().getState().equals(PlayerState.STATE_PENDING) ){
	    				for(IGameModelChangeListener listener:modelChangeListeners){
	    					listener.onPendingCanceled(destBox);
	    				}
	    			}
	    			for(IGameModelChangeListener listener:modelChangeListeners){
	    				// path holds T, B, L and R steps, meaning row-1, row+1, column-1 and
	    				// column+1, from srcBox to destBox.
	    				listener.onMoved(srcBox, destBox, path);
	    			}	    			
	    		}	            
	        }
	    });
	}
	
	/**
	 * Posted to the same thread as move, so it runs after any move posted earlier and reads the
	 * same active box.
	 */
	public void moveFinished(final TableBox destBox){	    
		handler.post(new Runnable() {      
	        public void run() {
		    	TableBox srcBox = getActiveBox();
				// The player is moved before the line check because getDestroyableBoxes reads the
				// type of destBox's player; setting GENERATED leaves no active box.
				destBox.setPlayer(srcBox.getPlayer());
				srcBox.setPlayer(null);		
				destBox.getPlayer().setState(PlayerState.STATE_GENERATED);
				for(IGameModelChangeListener listener:modelChangeListeners){
					listener.onDeactivated(destBox);
				}
				for(IGameModelChangeListener listener:modelChangeListeners){
					listener.onMoveFinished();
				}				
				TableBox[] destroyableBoxes = getDestroyableBoxes(destBox);
				// A move that clears a line adds no new players; only a move that scores nothing
				// promotes pending players and lays three new ones.
				if( destroyableBoxes != null && destroyableBoxes.length > 0 ){
					for(IGameModelChangeListener listener:modelChangeListeners){
	    				listener.onDestroyed(destroyableBoxes);
	    			}
					updateScoreAndLevel(destroyableBoxes.length);
					removeDestroyablePlayers(destroyableBoxes);	
				}
				else{ //if no points because of move => generate players
					generatePlayers(); //change pending to generated
					generatePendingPlayers(); //generate pending players
				}
	        }
	    });
	}
	
	/***** User event functions *****/
	
	
	/***** Getters *****/
	
	public Game getGame(){
		return game;
	}
	
	public TableBox getBoxAtPosition(int row, int column){
		TableBox box = null;
		// Row and column are checked one by one, not just the flat index: (1,-1) gives index 7,
		// inside the array, but would wrap to the end of row 0. It and (8,0) return null, as does
		// a missing board, and the line scans and path search stop on that null.
		if( ((row * TABLE_COLUMNS_COUNT + column) >= 0) &&
			((row * TABLE_COLUMNS_COUNT + column) < (TABLE_COLUMNS_COUNT * TABLE_ROWS_COUNT)) &&
			row >= 0 && row < TABLE_ROWS_COUNT &&
			column >= 0 && column < TABLE_COLUMNS_COUNT ){
			TableBox[] boxes = game.getBoxes();
			box = (boxes == null) ? 
					null
					: boxes[row * TABLE_COLUMNS_COUNT + column];
		}
		return box;
	}
	
	/***** Getters *****/
	
	/***** Game property listeners management *****/
	
	public void addGamePropertyChangeListener(IGamePropertyChangeListener listener){
		// Property listeners live on the Game, so a Game is made here if needed to hold them.
		if( game == null ){
			game = new Game();
		}
		game.addGamePropertyChangeListener(listener);
	}
	
	public void removeGamePropertyChangeListener(IGamePropertyChangeListener listener){
		if( game == null ){
			game = new Game();
		}
		game.removeGamePropertyChangeListener(listener);
	}
	
	public List<IGamePropertyChangeListener> getGamePropertyChangeListeners(){
		if( game == null ){
			game = new Game();
		}
		return game.getGamePropertyChangeListeners();
	}
	
	/***** Game property listeners management *****/
	
	
	
	/***** Model change listeners management *****/
	
	public void addGameModelChangeListener(IGameModelChangeListener listener){
		modelChangeListeners.add(listener);
	}
	
	public void removeGameModelChangeListener(IGameModelChangeListener listener){
		modelChangeListeners.remove(listener);
	}
	
	public List<IGameModelChangeListener> getGameModelChangeListeners(){
		// Hands out the live list itself; changing it changes who is notified.
		// getGameStateListeners does the same.
		return modelChangeListeners;
	}
	
	/***** Model change listeners management *****/	
	
	
	/***** Game state listeners management *****/
	
	public void addGameStateListener(IGameStateListener listener){
		gameStateListeners.add(listener);
	}
	
	public void removeGameStateListener(IGameStateListener listener){
		gameStateListeners.remove(listener);
	}
	
	public List<IGameStateListener> getGameStateListeners(){
		return gameStateListeners;
	}
	
	/***** Game state listeners management *****/
	
	/***** Model change *****/
	
	protected void generateStartupState(){	
		// Runs on the handler thread: three pending players, a 1.2 s pause that also holds back
		// any posted move, then those become generated and three more pending ones appear.
		handler.post(new Runnable() {      
	        public void run() {
	        	generatePendingPlayers();
	    	    try{
	    	    	Thread.sleep(1200);
	    	    }
	    	    catch(InterruptedException e){
	    	    	e.printStackTrace();
	    	    }
	    	    generatePlayers();
	    	    generatePendingPlayers();
	        }
	    });
	}
	
	/**
	 * Row-major scan returning the first ACTIVATED player's box, or null; every player met must
	 * have a non-null state.
	 */
	public TableBox getActiveBox(){
		TableBox[] boxes = game.getBoxes();
		if( boxes != null ){
			for(int i=0; i < boxes.length; i++){
				if( boxes[i].getPlayer() != null && boxes[i].getPlayer().getState().equals(PlayerState.STATE_ACTIVATED) ){
					return boxes[i];
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Pending players count as occupied: 61 occupied boxes leave 3 free, so onFinished fires and
	 * true is returned; generatePlayers ignores the result.
	 */
	protected boolean isGameEnded(){
		if( getFreeBoxes().length <= MIN_FREE_BOXES_COUNT ){
			for(IGameStateListener listener:gameStateListeners){
				listener.onFinished();
			}			
			return true;
		}
		return false;
	}
	
	/**
	 * Pending boxes are collected once up front; each is promoted, announced and checked for a
	 * line through it, so a run completed by a new player is cleared and scored like a move. The
	 * end check follows all promotions.
	 */
	protected void generatePlayers(){		
		TableBox[] pendingBoxes = getPendingBoxes();
		for(int i=0; i < pendingBoxes.length; i++){
			pendingBoxes[i].getPlayer().generate(); //change state to generated
			for(IGameModelChangeListener listener:modelChangeListeners){
				listener.onGenerated(pendingBoxes[i]);
			}
			
			TableBox[] destroyableBoxes = getDestroyableBoxes(pendingBoxes[i]);
			if( destroyableBoxes.length > 0 ){
				for(IGameModelChangeListener listener:modelChangeListeners){
					listener.onDestroyed(destroyableBoxes);
				}
				updateScoreAndLevel(destroyableBoxes.length);
				removeDestroyablePlayers(destroyableBoxes);
			}	
		}
		isGameEnded();
	}
	
	protected void generatePendingPlayers(){
		// Free boxes are recounted each pass, so a box just filled is never chosen again.
		for(int i=0; i < MIN_FREE_BOXES_COUNT; i++){
			TableBox[] freeBoxes = getFreeBoxes();
			// Rounding halves the chance of both ends: with 10 free boxes random*9 rounds to 0
			// only below 0.5, chance 1/18, while 4 covers 3.5 to 4.5, chance 1/9.
			int index = (int)Math.round(Math.random() * (freeBoxes.length-1));
			// Type index ranges from 0 to min(level + 1, PLAYER_TYPES_COUNT): level 1 gives 0..2,
			// level 6 and above gives 0..7.
			int typeIndex = (int)Math.round(Math.random() * Math.min(game.getLevel()+1,PlayerType.PLAYER_TYPES_COUNT));
			try{
				freeBoxes[index].setPlayer(new Player(PlayerType.getPlayerType(typeIndex)));
			}
			catch(ArrayIndexOutOfBoundsException e){
				return;
			}
			for(IGameModelChangeListener listener:modelChangeListeners){
				listener.onPendingGenerated(freeBoxes[index]);
			}	
		}
	}
	
	/**
	 * Boxes with no player, pending ones excluded; null only when there is no board.
	 */
	protected TableBox[] getFreeBoxes(){
		List<TableBox> freeBoxes = new ArrayList<TableBox>();
		TableBox[] boxes = game.getBoxes();
		if( boxes != null ){
			for(int i=0; i < boxes.length; i++){
				if( boxes[i].getPlayer() == null ){
					freeBoxes.add(boxes[i]);
				}
			}
			return freeBoxes.toArray(new TableBox[freeBoxes.size()]);
		}
		return null;
	}
	
	protected TableBox[] getBusyBoxes(){
		List<TableBox> busyBoxes = new ArrayList<TableBox>();
		TableBox[] boxes = game.getBoxes();
		if( boxes != null ){
			for(int i=0; i < boxes.length; i++){
				if( boxes[i].isBusy() ){
					busyBoxes.add(boxes[i]);
				}
			}
			return busyBoxes.toArray(new TableBox[busyBoxes.size()]);
		}
		return null;
	}
	
	/**
	 * Boxes holding a PENDING player in row-major order; null when there is no board.
	 */
	protected TableBox[] getPendingBoxes(){
		List<TableBox> pendingBoxes = new ArrayList<TableBox>();
		TableBox[] boxes = game.getBoxes();
		if( boxes != null ){
			for(int i=0; i < boxes.length; i++){
				if( boxes[i].getPlayer() != null && boxes[i].getPlayer().getState().equals(PlayerState.STATE_PENDING) ){
					pendingBoxes.add(boxes[i]);
				}
			}
			return pendingBoxes.toArray(new TableBox[pendingBoxes.size()]);
		}
		return null;
	}
	
	/**
	 * Only empties boxes; callers fire onDestroyed and update the score before this.
	 */
	protected void removeDestroyablePlayers(TableBox[] destroyableBoxes){
		for(int i=0; i < destroyableBoxes.length; i++){
			destroyableBoxes[i].setPlayer(null);
		}
	}
	
	/**
	 * Scans out from box in eight directions, collecting neighbours that have a player, report
	 * busy and share its type; each list starts with box and stops at the edge, a gap or another
	 * type. Opposite lists pair into four lines: top/bottom along the row (column -1/+1),
	 * right/left along the column (row +1/-1), topRight/bottomLeft and rightBottom/leftTop on the
	 * diagonals. box must hold a player.
	 */
	protected TableBox[] getDestroyableBoxes(TableBox box){
		TableBox nBox;
		List <TableBox> top = new ArrayList<TableBox>();
		top.add(box);
		while( (nBox = getBoxAtPosition(box.getRow(), box.getColumn()-top.size())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			top.add(nBox);
		}
		
		List <TableBox> topRight = new ArrayList<TableBox>();
		topRight.add(box);
		while( (nBox = getBoxAtPosition(box.getRow()+topRight.size(), box.getColumn()-topRight.size())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			topRight.add(nBox);
		}
		
		List <TableBox> right = new ArrayList<TableBox>();
		right.add(box);
		while( (nBox = getBoxAtPosition(box.getRow()+right.size(), box.getColumn())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			right.add(nBox);
		}
		
		List <TableBox> rightBottom = new ArrayList<TableBox>();
		rightBottom.add(box);
		while( (nBox = getBoxAtPosition(box.getRow()+rightBottom.size(), box.getColumn()+rightBottom.size())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			rightBottom.add(nBox);
		}		
		
		List <TableBox> bottom = new ArrayList<TableBox>();
		bottom.add(box);
		while( (nBox = getBoxAtPosition(box.getRow(), box.getColumn()+bottom.size())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			bottom.add(nBox);
		}
		
		List <TableBox> bottomLeft = new ArrayList<TableBox>();
		bottomLeft.add(box);
		while( (nBox = getBoxAtPosition(box.getRow()-bottomLeft.size(), box.getColumn()+bottomLeft.size())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			bottomLeft.add(nBox);
		}
		
		List <TableBox> left = new ArrayList<TableBox>();
		left.add(box);
		while( (nBox = getBoxAtPosition(box.getRow()-left.size(), box.getColumn())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			left.add(nBox);
		}
		
		List <TableBox> leftTop = new ArrayList<TableBox>();
		leftTop.add(box);
		while( (nBox = getBoxAtPosition(box.getRow()-leftTop.size(), box.getColumn()-leftTop.size())) != null && 
			   nBox.getPlayer() != null && 
			   nBox.isBusy() && 
			   nBox.getPlayer().getType().toString().equals(box.getPlayer().getType().toString()) ){
			leftTop.add(nBox);
		}
		
		// maxLen bounds the merge loop below, so it must cover the longest of the eight lists.
		int maxLen = Math.max(top.size(), topRight.size());
		maxLen = Math.max(right.size(), maxLen);
		maxLen = Math.max(maxLen, rightBottom.size());
		maxLen = Math.max(bottom.size(), maxLen);
		maxLen = Math.max(maxLen, bottomLeft.size());
		maxLen = Math.max(maxLen, leftTop.size());
		maxLen = Math.max(left.size(), maxLen);
				
		// Each line subtracts 1 because box heads both halves. Example: box at (3,3) with its type
		// at (3,0..2) and (3,4..5): top has 4, bottom 3, so 4+3-1 = 6.
		int maxCnt = Math.max(top.size()+bottom.size()-1, right.size()+left.size()-1);
		maxCnt = Math.max(topRight.size()+bottomLeft.size()-1, maxCnt);
		maxCnt = Math.max(rightBottom.size()+leftTop.size()-1, maxCnt);
		
		int destroyCount = 0;
		List<TableBox> destroyableBoxes = new ArrayList<TableBox>();
		// Only lines of five or more count; box is added once, then element i of each qualifying
		// half, so two lines of five crossing at box give 1+4+4 = 9 boxes. An empty result means
		// no line.
		if( maxCnt > 4 ){
			destroyableBoxes.add(box);
			destroyCount = destroyableBoxes.size();
			for(int i=1; i < maxLen; i++){
				if( top.size() + bottom.size() - 1 > 4 ){
					if( i < top.size() && top.get(i) != null ) destroyableBoxes.add(top.get(i));
					if( i < bottom.size() && bottom.get(i) != null ) destroyableBoxes.add(bottom.get(i));				
				}
				
				if( left.size() + right.size() - 1 > 4 ){
					if( i < right.size() && right.get(i) != null ) destroyableBoxes.add(right.get(i));
					if( i < left.size() && left.get(i) != null ) destroyableBoxes.add(left.get(i));
				}
				
				if( topRight.size() + bottomLeft.size() - 1 > 4 ){
					if( i < topRight.size() && topRight.get(i) != null ) destroyableBoxes.add(topRight.get(i));
					if( i < bottomLeft.size() && bottomLeft.get(i) != null ) destroyableBoxes.add(bottomLeft.get(i));
				}
				
				if( rightBottom.size() + leftTop.size() - 1 > 4 ){
					if( i < rightBottom.size() && rightBottom.get(i) != null ) destroyableBoxes.add(rightBottom.get(i));
					if( i < leftTop.size() && leftTop.get(i) != null ) destroyableBoxes.add(leftTop.get(i));
				}
			}
		}
		return destroyableBoxes.toArray(new TableBox[destroyableBoxes.size()]);
	}
	
	/**
	 * Five boxes give (5-4)*5 = 5 points, six give 12, nine give 45.
	 */
	protected int calculateScore(int points){
		return (points - 4) * points;
	}
	
	/**
	 * score/500 is integer division before the square root: at level 1, 499 gives level 1, 500
	 * gives 2 and 2000 gives sqrt(4)+1 = 3; from level 2, 4000 gives 3.
	 */
	protected int calculateLevel(int score){
		return getGame().getLevel() == 1 ? 
				(int)Math.floor(Math.sqrt(score/500) + 1) :
				(int)Math.floor(Math.sqrt(score/1000) + 1);
	}
	
	protected void updateScoreAndLevel(int destroyableBoxesCount){
		int points = calculateScore(destroyableBoxesCount);
		getGame().setScore(getGame().getScore() + points);
		int level = calculateLevel(getGame().getScore());
		// The level only rises: from level 2 on the formula divides by 1000, so 600 would give level 1.
		if( level > getGame().getLevel() ){
			getGame().setLevel(level);
		}
	}	
	
	/**
	 * Breadth-first search by path strings: all paths are cleared, src is marked S and dest E, and
	 * each step extends paths to free neighbours. Example: src (0,0), dest (0,2) on an empty row:
	 * step 1 marks (0,1) SR and (1,0) SB, step 2 meets E from SR and returns SRRE, stripped to RR.
	 * At most 30 steps; no route gives null.
	 */
	protected String calculatePath(TableBox src, TableBox dest){
		TableBox[] boxes = game.getBoxes();
		if( boxes == null ){
			return null;
		}
		
		disinfectBoxes(boxes);
		
		
		src.setPath("S");
		dest.setPath("E");
		String hitPath = "S"; 
		infectionLevel = 0;
		// spread paths outwards level by level until the end box is reached
		while( infectionLevel <= 29 && hitPath.indexOf("E") <= 0 ){
			hitPath = infectBoxes(++infectionLevel);
		}
		return hitPath.indexOf("E") > 0 ? 
				hitPath.replace("E", "").replace("S", "")
				: null;
	}
	
	/**
	 * S has length 1, so step n finds boxes reached after n-1 moves; cleared boxes have length 0
	 * and never match.
	 */
	protected TableBox[] getInfectedBoxes(int level){
		List<TableBox> infectedBoxes = new ArrayList<TableBox>();
		TableBox[] boxes = game.getBoxes();
		if( boxes != null ){
			for(int i=0; i < boxes.length; i++){
				if( boxes[i].getPath().length() == level ){
					infectedBoxes.add(boxes[i]);
				}
			}
			return infectedBoxes.toArray(new TableBox[infectedBoxes.size()]);
		}
		return null;
	}
	
	/**
	 * Neighbours are tried top (row-1), bottom (row+1), left (column-1), right (column+1); the
	 * first marked E ends the search with the walker's path plus that letter and E. Free
	 * neighbours take the walker's path plus the step letter. Without a hit it returns the last
	 * walker's path, or empty when none was reached.
	 */
	protected String infectBoxes(int level){
		infectionLevel = level;
		TableBox rBox = null, lBox = null, bBox = null, tBox = null;
		TableBox[] infArr = getInfectedBoxes(infectionLevel);
		String hitPath = ""; 
		for(int i=0; i<infArr.length; i++){
			if( hitPath.length() > 0 && hitPath.charAt(hitPath.length()-1) == 'E' ){
				break;
			}
			TableBox box = infArr[i];
			// dest's E has length 1, so it is collected at step 1 alongside S and must not spread.
			if( box.getPath().equals("E") ){
				continue;
			}
			rBox = getBoxAtPosition(box.getRow(), box.getColumn()+1);
			lBox = getBoxAtPosition(box.getRow(), box.getColumn()-1);
			bBox = getBoxAtPosition(box.getRow()+1, box.getColumn());
			tBox = getBoxAtPosition(box.getRow()-1, box.getColumn());
			hitPath = box.getPath();
			
			if( tBox != null ){
				if( tBox.getPath().equals("E") ){
					return hitPath+"TE";
				} 
				if( !tBox.isBusy() ){
					tBox.setPath(box.getPath() + "T");	
				}
			}
			if( bBox != null ){
				if( bBox.getPath().equals("E") ){
					return hitPath+"BE";
				} 
				if( !bBox.isBusy() ){
					bBox.setPath(box.getPath() + "B");
				}
			}
			if( lBox != null ){
				if( lBox.getPath().equals("E") ){
					return hitPath+"LE";
				} 
				if( !lBox.isBusy() ){
					lBox.setPath(box.getPath() + "L");
				}
			}
			if( rBox != null ){
				if( rBox.getPath().equals("E") ){
					return hitPath+"RE";
				} 
				if( !rBox.isBusy() ){
					rBox.setPath(box.getPath() + "R");
				}
			}				
		}
		return hitPath; 
	}
	
	/**
	 * Needed before each search: paths left from an earlier search would be taken as reached at
	 * their length.
	 */
	protected void disinfectBoxes(TableBox[] boxes){
		for(int i=0; i<boxes.length; i++){
			boxes[i].setPath("");
		}
	}
	
	/***** Model change *****/
	
	/**** Time counter ****/
	
	protected class TimerThread extends Thread {
		/**
		 * volatile so stopThread, called from another thread, is seen by the loop.
		 */
		private volatile boolean continueRunning = true;
		private GameManager manager;
        
		public TimerThread(){
			manager = GameManager.getInstance();
		}
		/**
		 * Adds a second as soon as it starts, then one per sleep; after stopThread the loop ends
		 * once its current sleep is over, with no further increment.
		 */
		public void run(){
			while( continueRunning  ){
				manager.getGame().setDuration(manager.getGame().getDuration() + 1);
				try {
		            sleep(1000);
		        } catch (InterruptedException ie) {
		            ie.printStackTrace();
		        }
			}
	    }
		public void stopThread(){
			continueRunning = false;
		}
    }	
	
	/**** Time counter ****/
}
