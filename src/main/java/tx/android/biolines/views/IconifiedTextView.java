/*
 * Builds a horizontal row from an IconifiedText: an icon, a white label, and a right-aligned white
 * text that fills the remaining width. mText ends up pointing at the third view, so setText
 * changes that text, while setIcon replaces the icon.
 */
package tx.android.biolines.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tx.android.biolines.domain.IconifiedText;

public class IconifiedTextView extends LinearLayout {
    private ImageView mIcon;
    private TextView mText;

    public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
        super(context);
        this.setOrientation(HORIZONTAL);

        mIcon = new ImageView(context);
        mIcon.setImageDrawable(aIconifiedText.getIcon());
        mIcon.setPadding(2, 7, 5, 7);
        // left, top, right, bottom
        addView(mIcon, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setText(aIconifiedText.getText());
        mText.setPadding(0, 7, 5, 7);
        mText.setTextColor(Color.WHITE);
        addView(mText, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        
        // The field is reassigned to this third view, so the label above is no longer reachable
        // through mText. This view shows a fixed string until setText is called.
        mText = new TextView(context);
        mText.setText("1234");
        mText.setPadding(0, 7, 9, 7);
        mText.setTextColor(Color.WHITE);
        mText.setGravity(Gravity.RIGHT);
        // FILL_PARENT combined with RIGHT gravity pushes this text to the row's right edge.
        addView(mText, new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    public void setText(String words) {
        mText.setText(words);
    }
    
    public void setIcon(Drawable bullet) {
        mIcon.setImageDrawable(bullet);
    }
}
