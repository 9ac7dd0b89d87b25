package tx.android.biolines.domain;

import android.graphics.drawable.Drawable;

/**
 * A text with an icon, as IconifiedTextView shows it.
 */
public class IconifiedText
{
    private String text;
    private Drawable icon;

    public IconifiedText(String text, Drawable icon)
    {
        this.text = text;
        this.icon = icon;
    }

    public String getText()
    {
        return text;
    }

    public Drawable getIcon()
    {
        return icon;
    }
}
