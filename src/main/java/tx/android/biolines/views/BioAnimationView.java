/*
 * Plays a frame animation loaded from a drawable resource and paints its current frame in onDraw.
 * Registering itself as the drawable's callback lets the animation schedule frame changes and
 * invalidations through this view, which triggers redraws. The animation is started on attach and
 * after each measure, with bounds equal to the measured size, and stopped before each measure, on
 * detach and when the resource is swapped.
 */
package tx.android.biolines.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class BioAnimationView extends View
{
    private AnimationDrawable animationDrawable;
    
    public BioAnimationView(Context ctx, int animationResId)
    {
        super(ctx);
        // Only loads the drawable; playback begins in onAttachedToWindow. A resource that is not
        // an animation list fails the cast with ClassCastException.
        animationDrawable = (AnimationDrawable)getResources().getDrawable(animationResId);
    }

    public void setAnimationResource(int resId)
    {
        // Stops the old drawable and clears its callback first, so it no longer schedules frames
        // on this view.
        deinitAnimation();
        this.animationDrawable = (AnimationDrawable)getResources().getDrawable(resId);
        initAnimation();
    }
    
    private void initAnimation()
    {
        // Before the first measure pass these are 0, so the bounds stay empty until onMeasure
        // reapplies them.
        final int width = this.getMeasuredWidth();
        final int height = this.getMeasuredHeight();
        this.animationDrawable.setBounds(new Rect(0, 0, width, height));
        this.animationDrawable.setCallback(this);
        this.animationDrawable.start();
    }
    
    private void deinitAnimation()
    {
        this.animationDrawable.stop();
        this.animationDrawable.setCallback(null);
    }
    
    @Override 
    protected void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        initAnimation();
    }
    
    @Override 
    protected void onDetachedFromWindow() 
    {
        super.onDetachedFromWindow();
        deinitAnimation();
    }
    
    @Override
    public void draw(Canvas canvas) 
    {
        super.draw(canvas);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final Drawable drawable = this.animationDrawable.getCurrent();
        drawable.draw(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Stops the animation so it can be restarted below with bounds matching the new size.
        deinitAnimation();
        int lWidth = 0;
        final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no preferred size, only an EXACTLY spec gives a nonzero result; AT_MOST takes
        // min(0, size) and UNSPECIFIED keeps 0.
        if(MeasureSpec.EXACTLY == widthMeasureMode)
        {
            lWidth = widthMeasureSize;
        }
        else if(MeasureSpec.AT_MOST == widthMeasureMode)
        {
            lWidth = Math.min(lWidth, widthMeasureSize);
        }
        
        int lHeight = 0;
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
        initAnimation();
    }
    
    @Override
    public void invalidateDrawable(Drawable drawable)
    {
        super.invalidateDrawable(drawable);
    }
    
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        super.scheduleDrawable(who, what, when);
    }
    
    /**
     * Returning true accepts any drawable, so invalidations and frame scheduling from the
     * animation are honoured by this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return true;
    }
}
