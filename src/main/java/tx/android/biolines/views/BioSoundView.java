package tx.android.biolines.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import tx.android.biolines.R;

/**
 * Sound toggle button view.
 *
 */
public class BioSoundView extends View {
	
	// layout params
	private int width;
	private int height;
	private boolean isHighlighted;
	/**
	 * Only setSoundEnabled() changes this flag; this view's click listener does nothing.
	 */
	private boolean soundEnabled = true;
	
	// label paint - same for all
	private Paint paintLabel;	
	
	/**
	 * Constructor. Used to construct the view dynamically.
	 * 
	 * @param context
     */
	public BioSoundView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Constructor. Used to construct the view from xml.
	 * 
	 * @param context
	 * @param attrs
	 */
	public BioSoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BioSoundView);
		// Index 0 is the width attribute, with a default of 0. The single-argument constructor
		// leaves width at 0, so an unspecified size measures 0 wide.
		this.width  = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}
	
	/**
	 * Initialization of the view instance. 
	 * Called from all type constructors.
	 *  
	 * @param context
	 */
	private void init(Context context){
		this.isHighlighted = false;
		
    	// determine view layout parameters 
		this.height =  getResources().getDimensionPixelSize(R.dimen.button_height);

		// default button apearance
		this.setBackgroundResource(R.drawable.sound_normal);

		// init paints
		initPaintLabel();
		
		this.setFocusable(true);
		// Setting any click listener makes the view clickable. It then receives the whole touch
		// sequence, including the ACTION_UP that clears the highlight.
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * Initializes paint for label.  
	 */	
	private void initPaintLabel(){
		this.paintLabel = new Paint();
		this.paintLabel.setAntiAlias(true);		
	}

	/**
	 * Draw the custom view.
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw icon
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sound_on);
		if (!isSoundEnabled()){
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sound_off);
		}
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		int posx = 20;
		int posy = 17;
		Rect rect = new Rect(
				posx, 
				posy,
				posx + bmpW,
				posy + bmpH);
		canvas.drawBitmap(bmp, null, rect, null);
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
		int measureWidth, measureHeight;
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
	    if (MeasureSpec.EXACTLY == widthMode) {
	        measureWidth = widthSize;

	    } else {
	    	measureWidth = this.width;

	        if (MeasureSpec.AT_MOST == widthMode) {
	        	measureWidth = Math.min(measureWidth, widthSize);
	        }
	    }
	    
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
	    if (MeasureSpec.EXACTLY == heightMode) {
	        measureHeight = heightSize;

	    } else {
	    	measureHeight = this.height;

	        if (MeasureSpec.AT_MOST == heightMode) {
	        	measureHeight = Math.min(measureHeight, heightSize);
	        }
	    }
	    
		// set resulting dimensions
		this.setMeasuredDimension(measureWidth, measureHeight);
	}
	
	 /** 
	  * Control whether the view is enabled. If enabled the view adjusts its 
	  * background drawable to the current highlight state.
	  * 
	  * @param enabled
	  */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		adjustBackground();
		this.invalidate();
	}
	
	/**
	 * Dispatch touch events. Set highlight on these events and adjust  
	 * background so button animation appearance could be more natural.
	 * 
	 * @param event
	 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
        	this.setHighlighted(true);
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
        	this.setHighlighted(false);
        }
		return super.dispatchTouchEvent(event);
	}
    
    /**
     * Dispatch key events. Set highlight on these events and adjust  
	 * background so button animation appearance could be more natural. 
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	int action = event.getAction();
    	int keyCode = event.getKeyCode();
        if(KeyEvent.KEYCODE_DPAD_CENTER == keyCode){        
            // KeyEvent and MotionEvent share the values 0 and 1 for ACTION_DOWN and ACTION_UP, so
            // these checks match key presses. Only the D-pad center key highlights the button.
            if (MotionEvent.ACTION_DOWN == action) {
            	this.setHighlighted(true);
            } else if (MotionEvent.ACTION_UP == action) {
            	this.setHighlighted(false);
            }
        }
		return super.dispatchKeyEvent(event);
	}	
    
    /**
     * Set background drawable of the view according to state and highlight 
     */
    private void adjustBackground()
    {
        // While disabled, the background is left as it was.
        if (isEnabled())
        {
            if (this.isHighlighted)
            {
                this.setBackgroundResource(R.drawable.sound_press);
            }
            else
            {
                this.setBackgroundResource(R.drawable.sound_normal);
            }
        }
    }

    /**
     * Set highlight on the view
     * 
     * @param isHighlighted
     */
    private void setHighlighted(boolean isHighlighted)
    {
        this.isHighlighted = isHighlighted;
        this.adjustBackground();
    }

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		this.invalidate();
	}
	
}
