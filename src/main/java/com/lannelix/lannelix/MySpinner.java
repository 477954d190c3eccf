package com.lannelix.lannelix;

import android.content.Context;
import android.widget.Spinner;

/**
 * A spinner whose setSelection also reports the position to the item-selected listener when it
 * is already selected (a plain Spinner stays silent then). That report comes at once, inside the
 * call; a changed position is reported by the Spinner itself after the next layout.
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
}
