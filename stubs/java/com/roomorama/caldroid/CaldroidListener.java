// Own replacement for caldroid's CaldroidListener (the served caldroid 3.0.1 does not fit, see
// CaldroidFragment): callbacks of the month calendar dialog.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {
    public abstract void onSelectDate(Date date, View view);

    public void onLongClickDate(Date date, View view) {
    }

    /** month is 1-based. */
    public void onChangeMonth(int month, int year) {
    }

    public void onCaldroidViewCreated() {
    }
}
