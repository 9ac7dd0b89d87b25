/*
 * Robolectric tests with native drawing for the custom controls on the game screen. They check
 * button colours when touched, centre-pressed, disabled or enabled; that a missing or empty label
 * draws nothing; where the info view places its digits; and how IconifiedTextView arranges an
 * icon, a label and a value. The helpers draw a view into a bitmap and then read single pixels or
 * scan the whole bitmap for a colour, and touch sends a synthetic MotionEvent at 5, 5 inside the
 * view.
 */
package tx.android.biolines.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tx.android.biolines.GameScreen;
import tx.android.biolines.R;
import tx.android.biolines.domain.IconifiedText;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest
{
    /**
     * Colours expected at pixel 1, 1 of a button in each state, and the digit colour of an info
     * view.
     */
    private static final int NORMAL = Color.parseColor("#1E3A8A");
    private static final int PRESSED = Color.parseColor("#F59E0B");
    private static final int DISABLED = Color.parseColor("#9CA3AF");
    private static final int DIGIT = Color.parseColor("#FDE68A");

    private Activity activity;

    @Before
    public void launch() throws Exception
    {
        activity = GameScreen.launch().get();
    }

    private static Bitmap drawn(View view)
    {
        // Drawn at the view's current size; a view never laid out has zero width or height, and
        // createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean shows(View view, int colour)
    {
        Bitmap bitmap = drawn(view);
        // Returns at the first matching pixel; it returns false only after every pixel has been
        // checked.
        for(int x = 0; x < bitmap.getWidth(); x++)
        {
            for(int y = 0; y < bitmap.getHeight(); y++)
            {
                if(bitmap.getPixel(x, y) == colour)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void touch(View view, int action)
    {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at 5, 5 inside the view, with no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void buttonsLookPressedWhileTouchedOrCentredAndGreyWhenDisabled()
    {
        for(int id : new int[] {R.id.button_new, R.id.sound})
        {
            View button = activity.findViewById(id);
            assertEquals(NORMAL, drawn(button).getPixel(1, 1));
            touch(button, MotionEvent.ACTION_DOWN);
            assertEquals(PRESSED, drawn(button).getPixel(1, 1));
            touch(button, MotionEvent.ACTION_UP);
            assertEquals(NORMAL, drawn(button).getPixel(1, 1));
            // A DPAD_CENTER key press must give the same pressed look as a touch.
            button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            assertEquals(PRESSED, drawn(button).getPixel(1, 1));
            button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            assertEquals(NORMAL, drawn(button).getPixel(1, 1));
        }

        View load = activity.findViewById(R.id.button_load);
        assertEquals(DISABLED, drawn(load).getPixel(1, 1));
        // The load button starts disabled, and some pixel carries the disabled colour resource.
        assertTrue(shows(load, activity.getResources().getColor(R.color.button_disabled)));
        load.setEnabled(true);
        assertEquals(NORMAL, drawn(load).getPixel(1, 1));
        assertTrue(shows(load, activity.getResources().getColor(R.color.button_normal)));
        // After enabling, no pixel may still show the disabled colour.
        assertFalse(shows(load, activity.getResources().getColor(R.color.button_disabled)));
    }

    @Test
    public void labelsLeftOutOrEmptyDrawNoText()
    {
        // Three cases for each view class: the context-only constructor, attributes without a
        // label, and a label set to the empty string.
        AttributeSet none = Robolectric.buildAttributeSet().build();
        AttributeSet empty = Robolectric.buildAttributeSet().addAttribute(R.attr.label, "").build();
        View[] views = {new BioButtonView(activity), new BioButtonView(activity, none), new BioButtonView(activity, empty),
                new BioInfoView(activity), new BioInfoView(activity, none), new BioInfoView(activity, empty)};
        for(View view : views)
        {
            // These views are not attached to a window, so they are measured and laid out by hand
            // to 100 by 48 before drawing.
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 48);
            Bitmap bitmap = drawn(view);
            // If the centre matches the corner, nothing was drawn in the middle.
            assertEquals(bitmap.getPixel(1, 1), bitmap.getPixel(50, 24));
        }
    }

    @Test
    public void infoValueIsDrawnAsDigitsFromTheRight()
    {
        BioInfoView score = (BioInfoView)activity.findViewById(R.id.info_score);
        score.setValue("42");
        Bitmap bitmap = drawn(score);
        int left = bitmap.getWidth(), right = -1;
        for(int x = 0; x < bitmap.getWidth(); x++)
        {
            // The row scanned is 8 px above the vertical middle.
            if(bitmap.getPixel(x, bitmap.getHeight() / 2 - 8) == DIGIT)
            {
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        // two 12 px digits with 1 px between them, ending 10 px from the right edge
        assertEquals(bitmap.getWidth() - 11, right);
        // Right edge: 10 px in from the last index gives width - 11. Span: 12 + 1 + 12 = 25 px, so
        // left = width - 11 - 24 = width - 35.
        assertEquals(bitmap.getWidth() - 35, left);
    }

    @Test
    public void iconifiedTextViewShowsIconTextAndValue()
    {
        Drawable icon = new ColorDrawable(Color.RED);
        IconifiedTextView row = new IconifiedTextView(activity, new IconifiedText("Player", icon));
        // Children are expected in the order icon, label, value.
        ImageView image = (ImageView)row.getChildAt(0);
        TextView text = (TextView)row.getChildAt(1);
        TextView value = (TextView)row.getChildAt(2);
        assertSame(icon, image.getDrawable());
        assertEquals("Player", text.getText().toString());
        // Only the horizontal part of the gravity is compared.
        assertEquals(Gravity.RIGHT, value.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        row.setText("250");
        assertEquals("250", value.getText().toString());
        // setText changes only the value; the label keeps its text.
        assertEquals("Player", text.getText().toString());
        Drawable other = new ColorDrawable(Color.BLUE);
        row.setIcon(other);
        assertSame(other, image.getDrawable());
    }
}
