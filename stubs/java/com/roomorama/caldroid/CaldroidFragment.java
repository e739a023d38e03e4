// Own replacement for caldroid's CaldroidFragment (the served caldroid 3.0.1 lacks
// setBackgroundResourceForDate(int,Date) and clearBackgroundResourceForDate(Date)): a support-v4
// DialogFragment showing one month as a grid. Day taps and long taps, month arrows and view creation
// go to the CaldroidListener; per-day background resources are applied by refreshView().
package com.roomorama.caldroid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CaldroidFragment extends DialogFragment {
    // argument keys holding the shown month (1-based) and year
    private static final String MONTH = "month", YEAR = "year";

    private CaldroidListener caldroidListener;
    private final Map<String, Integer> backgrounds = new HashMap<String, Integer>();
    private final TextView[] cells = new TextView[42];
    private final Date[] cellDates = new Date[42];
    private final Calendar shown = Calendar.getInstance();
    private TextView monthTitleTextView;

    public void setCaldroidListener(CaldroidListener listener) { caldroidListener = listener; }

    public TextView getMonthTitleTextView() { return monthTitleTextView; }

    private static String key(Date date) { return new SimpleDateFormat("yyyyMMdd").format(date); }

    public void setBackgroundResourceForDate(int backgroundRes, Date date) { backgrounds.put(key(date), backgroundRes); }

    public void clearBackgroundResourceForDate(Date date) { backgrounds.remove(key(date)); }

    /**
     * Takes the arguments saved under key in savedInstanceState, and replaces a dialog already
     * shown under dialogTag (left without a listener after recreation) with this one.
     */
    public void restoreDialogStatesFromKey(FragmentManager manager, Bundle savedInstanceState, String key, String dialogTag) {
        Bundle saved = savedInstanceState.getBundle(key);
        if (saved != null) setArguments(saved);
        Fragment existing = manager.findFragmentByTag(dialogTag);
        if (existing instanceof DialogFragment) {
            ((DialogFragment) existing).dismiss();
            show(manager, dialogTag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        shown.setTime(new Date());
        // Only the month and year arguments are read, while caldroid's other arguments, such as
        // the dialog title, start day, minimum and maximum dates or swipe, are ignored here.
        if (args != null && args.containsKey(MONTH)) shown.set(args.getInt(YEAR), args.getInt(MONTH) - 1, 1);
        shown.set(Calendar.DAY_OF_MONTH, 1);
        for (int f : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) shown.set(f, 0);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);
        LinearLayout header = row(root);
        header.addView(arrow("\u2039", -1), weight(1));
        monthTitleTextView = cell(Typeface.BOLD);
        header.addView(monthTitleTextView, weight(5));
        header.addView(arrow("\u203A", 1), weight(1));
        LinearLayout week = row(root);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView t = cell(Typeface.BOLD);
            // Weekdays start on the default locale's first day here, while caldroid starts on
            // Sunday unless its start-day argument says otherwise.
            t.setText(names[(shown.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
            week.addView(t, weight(1));
        }
        for (int r = 0; r < 6; r++) {
            LinearLayout line = row(root);
            for (int c = 0; c < 7; c++) {
                final int i = r * 7 + c;
                cells[i] = cell(Typeface.NORMAL);
                cells[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cellDates[i] != null && caldroidListener != null) caldroidListener.onSelectDate(cellDates[i], v);
                    }
                });
                cells[i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (cellDates[i] == null || caldroidListener == null) return false;
                        caldroidListener.onLongClickDate(cellDates[i], v);
                        return true;
                    }
                });
                line.addView(cells[i], weight(1));
            }
        }
        refreshView();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (caldroidListener != null) caldroidListener.onCaldroidViewCreated();
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout l = new LinearLayout(getActivity());
        parent.addView(l);
        return l;
    }

    private static LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    private TextView cell(int style) {
        TextView t = new TextView(getActivity());
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 16, 0, 16);
        t.setTypeface(null, style);
        return t;
    }

    /**
     * Month changes come only from these arrows, while caldroid also lets the user swipe between
     * months.
     */
    private TextView arrow(String text, final int step) {
        TextView t = cell(Typeface.BOLD);
        t.setText(text);
        t.setTextSize(22);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shown.add(Calendar.MONTH, step);
                if (getArguments() != null) {
                    getArguments().putInt(MONTH, shown.get(Calendar.MONTH) + 1);
                    getArguments().putInt(YEAR, shown.get(Calendar.YEAR));
                }
                refreshView();
                if (caldroidListener != null) caldroidListener.onChangeMonth(shown.get(Calendar.MONTH) + 1, shown.get(Calendar.YEAR));
            }
        });
        return t;
    }

    /** Redraws the shown month with the current per-day backgrounds. */
    public void refreshView() {
        if (monthTitleTextView == null) return;
        monthTitleTextView.setText(new SimpleDateFormat("MMMM yyyy").format(shown.getTime()));
        int offset = (shown.get(Calendar.DAY_OF_WEEK) - shown.getFirstDayOfWeek() + 7) % 7;
        int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        String today = key(new Date());
        Calendar day = (Calendar) shown.clone();
        for (int i = 0; i < 42; i++) {
            int d = i - offset + 1;
            TextView t = cells[i];
            cellDates[i] = null;
            t.setText("");
            t.setBackground(null);
            // Cells before and after the shown month stay blank and ignore taps, whereas caldroid
            // fills them with the neighbouring months' dates.
            if (d < 1 || d > days) continue;
            day.set(Calendar.DAY_OF_MONTH, d);
            cellDates[i] = day.getTime();
            String k = key(cellDates[i]);
            t.setText(String.valueOf(d));
            t.setTextColor(Color.BLACK);
            t.setTypeface(null, k.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
            if (backgrounds.containsKey(k)) t.setBackgroundResource(backgrounds.get(k));
        }
    }
}
