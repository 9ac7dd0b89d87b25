/*
 * Shows a text label at the left edge and a value string at the right, drawing each digit of the
 * value as a bitmap looked up in a static character-to-drawable map. Label, preferred width and
 * height come from XML, with height falling back to the info_height dimension, and the measure
 * spec then bounds them. setValue stores a new value and invalidates, so the next onDraw repaints
 * the digits; characters without a bitmap are skipped.
 */
package tx.android.biolines.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Hashtable;
import java.util.Map;

import tx.android.biolines.R;

public class BioInfoView extends View
{
    /**
     * Sized for the ten digit keys; filled once in the static block below and only read
     * afterwards.
     */
    private static Map<Character, Integer> mapCharacter = new Hashtable<Character, Integer>(10, 1);
    
    static
    {
        mapCharacter.put('0', R.drawable.ch_0);
        mapCharacter.put('1', R.drawable.ch_1);
        mapCharacter.put('2', R.drawable.ch_2);
        mapCharacter.put('3', R.drawable.ch_3);
        mapCharacter.put('4', R.drawable.ch_4);
        mapCharacter.put('5', R.drawable.ch_5);
        mapCharacter.put('6', R.drawable.ch_6);
        mapCharacter.put('7', R.drawable.ch_7);
        mapCharacter.put('8', R.drawable.ch_8);
        mapCharacter.put('9', R.drawable.ch_9);
    }
    
    private int width;
    private int height;
    private String value;
    private String label = "";
    private Paint paintLabel;
    private Typeface textTypeface;
    private int textColorNormal;
    private float textSize;

    public BioInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init(context);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BioInfoView);
        // Index 2 is the label, 0 the width and 1 the height, by position in
        // R.styleable.BioInfoView. Label defaults to empty; height falls back to the info_height
        // dimension.
        this.label = a.hasValue(2) ? a.getString(2) : "";
        this.width = a.getDimensionPixelSize(0, 0);
        final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.info_height);
        this.height = a.getDimensionPixelSize(1, defaultHeight);
        a.recycle();
    }
    
    /**
     * Leaves label empty and width and height 0; only the XML constructor sets them.
     */
    public BioInfoView(Context context)
    {
        super(context);

        init(context);
    }

    private void init(Context context)
    {
        // Empty by default, so only the label shows until setValue is called; onDraw calls
        // value.length(), so value must not be null.
        this.value = "";
        this.textSize = getResources().getDimension(R.dimen.info_text_size);
        this.textColorNormal = getResources().getColor(R.color.info_normal);
        String typefacePath = getResources().getString(R.string.tf_myriad_regular);
        this.textTypeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
        this.setBackgroundResource(R.drawable.info);
        // Typeface, size and colour are set above because initPaintLabel copies them into the
        // paint.
        this.initPaintLabel();
        this.setFocusable(true);
    }
    
    private void initPaintLabel()
    {
        this.paintLabel = new Paint();
        this.paintLabel.setAntiAlias(true);
        this.paintLabel.setTextAlign(Paint.Align.LEFT);
        this.paintLabel.setTextSize(this.textSize);
        this.paintLabel.setTypeface(this.textTypeface);
        this.paintLabel.setColor(this.textColorNormal);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        final int w = this.getMeasuredWidth();
        final int h = this.getMeasuredHeight();
        
        Rect bounds = new Rect();
        this.paintLabel.getTextBounds(this.label, 0, this.label.length(), bounds);
        float lbX = 10;
        // The label starts 10 pixels from the left; its baseline (text height + h) / 2 roughly
        // centres it vertically, e.g. 40 for h = 60 and a text height of 20.
        float lbY = (bounds.height() + h) / 2;
        canvas.drawText(this.label, lbX, lbY, this.paintLabel);
        
        Bitmap bmp;
        int res;
        char ch;
        int len = value.length();
        int l, t, r, b;
        int digitWidth;
        int digitHeight;
        // The digit run ends 10 pixels from the right edge.
        int curX = w - 10;
        Resources resources = this.getResources();
        // digits are drawn right-aligned as bitmaps, from the last character backwards
        for(int i = len - 1; i >= 0; i--)
        {
            ch = value.charAt(i);
            if(mapCharacter.containsKey(ch))
            {
                res = mapCharacter.get(ch);
                bmp = BitmapFactory.decodeResource(resources, res);
                digitWidth = bmp.getWidth();
                digitHeight = bmp.getHeight();
                // Each digit is placed left of the previous one and centred vertically, with
                // curX-- adding a 1-pixel gap. With w = 200 and 20-pixel digits, value 42 puts 2
                // at 170 to 190 and 4 at 149 to 169.
                curX -= digitWidth;
                l = curX;
                t = (h - digitHeight) / 2;
                r = l + digitWidth;
                b = t + digitHeight;
                Rect bRect = new Rect(l, t, r, b);
                canvas.drawBitmap(bmp, null, bRect, null);
                curX--;
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Preferred size is the XML width and height; EXACTLY replaces each, AT_MOST caps it and
        // UNSPECIFIED keeps it.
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
    
    public String getValue()
    {
        return this.value;
    }
    
    /**
     * Stores the string as given, without checking for digits, and invalidates so the next draw
     * shows it.
     */
    public void setValue(String value)
    {
        this.value = value;
        invalidate();
    }
}
