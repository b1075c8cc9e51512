/*
 * Holds the settings of an alert dialog while it is being put together: title, icon, custom view,
 * three button texts with their listeners, and the list adapter with its checked item. It also
 * keeps an inflater taken from the themed context given at construction.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

public final class AlertParams {
    public ListAdapter adapter;
    public boolean cancelable;
    public int checkedItem = -1;
    public DialogInterface.OnCancelListener cancelListener;
    public final ContextThemeWrapper context;
    public final LayoutInflater inflater;
    public DialogListHolder listHolder;
    public Drawable icon;
    public CharSequence title;
    public View customView;
    public String neutralButtonText;
    public String negativeButtonText;
    public String positiveButtonText;
    public EditText messageEditText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public boolean recycleOnMeasure;
    public DialogInterface.OnClickListener negativeButtonListener;
    public DialogInterface.OnClickListener neutralButtonListener;

    public AlertParams(ContextThemeWrapper context) {
        this.context = context;
        // Dialogs built from these params can be cancelled unless a caller clears this flag.
        this.cancelable = true;
        // The inflater comes from the themed wrapper, so the views it inflates use that wrapper's
        // theme.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
