/*
 * Paints a centred text label over a drawable background, choosing the label colour and background
 * from its enabled and highlighted state. Touch down or DPAD centre key down sets the highlight
 * and swaps in the selected background; touch up or cancel, or key up, clears it. Size comes from
 * a preferred width given in XML and a height from the button_height dimension, bounded by the
 * parent's measure spec. Click handling is left to View, with an empty listener installed.
 */
package tx.android.biolines.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import tx.android.biolines.R;

public class BioButtonView extends View
{
    private int width;
    private int height;
    private String label = "";
    private Paint paintLabel;
    private Typeface textTypeface;
    private int textColorNormal;
    private int textColorDisabled;
    private float textSize;
    private boolean isHighlighted;

    public BioButtonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Sets paint, colours, height and background; the attributes read next set only label and
        // width.
        init(context);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BioButtonView);
        // Index 1 is the label and index 0 the preferred width, by position in
        // R.styleable.BioButtonView. Label defaults to empty and width to 0.
        this.label = a.hasValue(1) ? a.getString(1) : "";
        this.width = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    /**
     * Leaves label empty and width 0; only the XML constructor sets them.
     */
    public BioButtonView(Context context)
    {
        super(context);
        
        init(context);
    }

    private void init(Context context)
    {
        this.isHighlighted = false;
        // Text size and typeface must be set before initPaintLabel, which copies them into the
        // paint.
        this.height = getResources().getDimensionPixelSize(R.dimen.button_height);
        this.textSize = getResources().getDimension(R.dimen.button_text_size);
        this.textColorNormal = getResources().getColor(R.color.button_normal);
        this.textColorDisabled = getResources().getColor(R.color.button_disabled);
        String typefacePath = getResources().getString(R.string.tf_myriad_regular);
        this.textTypeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
        this.setBackgroundResource(R.drawable.button_normal);
        this.initPaintLabel();
        this.setFocusable(true);
        
        // Setting a listener also makes the view clickable, so View's own touch handling treats it
        // as pressable; the listener itself does nothing.
        this.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
    }
    
    private void initPaintLabel()
    {
        this.paintLabel = new Paint();
        this.paintLabel.setAntiAlias(true);
        this.paintLabel.setTextAlign(Paint.Align.CENTER);
        this.paintLabel.setTextSize(this.textSize);
        this.paintLabel.setTypeface(this.textTypeface);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        final int w = this.getMeasuredWidth();
        final int h = this.getMeasuredHeight();
        
        Rect bounds = new Rect();
        this.paintLabel.getTextBounds(this.label, 0, this.label.length(), bounds);
        
        if(this.isEnabled())
        {
            this.paintLabel.setColor(this.textColorNormal);
        }
        else
        {
            this.paintLabel.setColor(this.textColorDisabled);
        }
        
        // CENTER alignment at w / 2 centres the label horizontally. The baseline (text height + h)
        // / 2 roughly centres it vertically: with h = 60 and a text height of 20 it is 40, so the
        // text spans about 20 to 40.
        canvas.drawText(this.label, w / 2, (bounds.height() + h) / 2, this.paintLabel);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Starts from the preferred size; EXACTLY replaces it, AT_MOST caps it and UNSPECIFIED
        // keeps it. For example a preferred width of 120 gives 100 under AT_MOST 100 and 200 under
        // EXACTLY 200.
        int lWidth = this.width;
        final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        if(MeasureSpec.EXACTLY == widthMeasureMode)
        {
            lWidth = widthMeasureSize;
        }
        else if(MeasureSpec.AT_MOST == widthMeasureMode)
        {
            lWidth = Math.min(lWidth, widthMeasureSize);
        }
        
        int lHeight = this.height;
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
        if(MeasureSpec.EXACTLY == heightMeasureMode)
        {
            lHeight = heightMeasureSize;
        }
        else if(MeasureSpec.AT_MOST == heightMeasureMode)
        {
            lHeight = Math.min(lHeight, heightMeasureSize);
        }
        setMeasuredDimension(lWidth, lHeight);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // Re-picks the background and invalidates so onDraw repaints the label in the normal or
        // disabled colour.
        super.setEnabled(enabled);
        this.adjustBackground();
        this.invalidate();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN)
        {
            this.setHighlighted(true);
        }
        else if(MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action)
        {
            this.setHighlighted(false);
        }
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if(KeyEvent.KEYCODE_DPAD_CENTER == keyCode)
        {
            // KeyEvent actions are compared with MotionEvent constants; both use 0 for down and 1
            // for up, so the key toggles the highlight the same way a touch does.
            if(action == MotionEvent.ACTION_DOWN)
            {
                this.setHighlighted(true);
            }
            else if(MotionEvent.ACTION_UP == action)
            {
                this.setHighlighted(false);
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    private void adjustBackground()
    {
        // Disabled wins over highlight: the disabled background shows whatever isHighlighted
        // holds.
        if(this.isEnabled())
        {
            if(this.isHighlighted)
            {
                this.setBackgroundResource(R.drawable.button_selected);
            }
            else
            {
                this.setBackgroundResource(R.drawable.button_normal);
            }
        }
        else
        {
            this.setBackgroundResource(R.drawable.button_disabled);
        }
    }
    
    private void setHighlighted(boolean highlighted)
    {
        this.isHighlighted = highlighted;
        adjustBackground();
    }
}
