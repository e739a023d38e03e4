// Stand-in for jjobes' SlideDateTimePicker (library not published): show() opens Android's DatePickerDialog
// (as a DialogFragment) and then a TimePickerDialog, starting from the initial date, and passes the picked
// date and time (seconds 0) to the listener; cancelling either one calls onDateTimeCancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate;

    private SlideDateTimePicker(Builder b) {
        fragmentManager = b.fragmentManager;
        listener = b.listener;
        initialDate = b.initialDate == null ? new Date() : b.initialDate;
    }

    public void show() {
        PickerDialog dialog = new PickerDialog();
        dialog.listener = listener;
        dialog.initialDate = initialDate;
        dialog.show(fragmentManager, "slideDateTimePicker");
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;

        public Builder(FragmentManager fragmentManager) { this.fragmentManager = fragmentManager; }

        public Builder setListener(SlideDateTimeListener listener) { this.listener = listener; return this; }

        public Builder setInitialDate(Date initialDate) { this.initialDate = initialDate; return this; }

        public SlideDateTimePicker build() { return new SlideDateTimePicker(this); }
    }

    public static class PickerDialog extends DialogFragment {
        SlideDateTimeListener listener;
        Date initialDate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final Calendar c = Calendar.getInstance();
            c.setTime(initialDate);
            return new DatePickerDialog(activity, (view, year, month, day) -> {
                c.set(year, month, day);
                TimePickerDialog time = new TimePickerDialog(activity, (v, hour, minute) -> {
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    listener.onDateTimeSet(c.getTime());
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
                time.setOnCancelListener(d -> listener.onDateTimeCancel());
                time.show();
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            listener.onDateTimeCancel();
        }
    }
}
