/*
 * Dialog subclass whose three constructors pass their arguments straight to Dialog; it implements
 * View.OnClickListener, but its onClick body is empty, so clicks routed to it do nothing.
 */
package tx.android.biolines.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class GameOverDialog extends Dialog implements View.OnClickListener
{
    public GameOverDialog(Context context)
    {
        super(context);
    }

    public GameOverDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    public GameOverDialog(Context context, int theme)
    {
        super(context, theme);
    }

    @Override
    public void onClick(View v)
    {
    }
}
