// Stand-in for RobotoCalendarView (com.disegnator.robotocalendar, jitpack only, not served): a month
// grid built in code. Arrows report onLeftButtonClick/onRightButtonClick (the caller moves the month
// with initializeCalendar), a tapped day reports onDateSelected, and days can be marked as current,
// selected or with a style dot.
package com.disegnator.robotocalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RobotoCalendarView extends LinearLayout {
    public static final int BLUE_CIRCLE = 1;

    public interface RobotoCalendarListener {
        void onDateSelected(Date date);

        void onRightButtonClick();

        void onLeftButtonClick();
    }

    private RobotoCalendarListener listener;
    private final TextView title;
    private final TextView[] cells = new TextView[42];
    private final Date[] cellDates = new Date[42];
    private Calendar shown;
    private int offset;
    private Date currentDay;
    private TextView selectedCell;

    public RobotoCalendarView(Context context) { this(context, null); }

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = row();
        header.addView(arrow("\u2039", true));
        title = cell(Typeface.BOLD);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(arrow("\u203A", false));
        addView(header);
        int first = Calendar.getInstance().getFirstDayOfWeek();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        LinearLayout week = row();
        for (int i = 0; i < 7; i++) week.addView(cell(Typeface.BOLD), weight());
        for (int i = 0; i < 7; i++) ((TextView) week.getChildAt(i)).setText(names[(first - 1 + i) % 7 + 1]);
        addView(week);
        for (int r = 0; r < 6; r++) {
            LinearLayout line = row();
            for (int c = 0; c < 7; c++) {
                final int index = r * 7 + c;
                cells[index] = cell(Typeface.NORMAL);
                cells[index].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cellDates[index] != null && listener != null) listener.onDateSelected(cellDates[index]);
                    }
                });
                line.addView(cells[index], weight());
            }
            addView(line);
        }
        initializeCalendar(Calendar.getInstance());
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(HORIZONTAL);
        return l;
    }

    private LayoutParams weight() { return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); }

    private TextView cell(int style) {
        TextView t = new TextView(getContext());
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 12, 0, 12);
        t.setTypeface(null, style);
        return t;
    }

    private TextView arrow(String text, final boolean left) {
        TextView t = cell(Typeface.BOLD);
        t.setText(text);
        t.setTextSize(22);
        t.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                if (left) listener.onLeftButtonClick();
                else listener.onRightButtonClick();
            }
        });
        t.setLayoutParams(weight());
        return t;
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) { this.listener = listener; }

    /** Shows the month of the given calendar and clears the selection and style marks. */
    public void initializeCalendar(Calendar calendar) {
        shown = (Calendar) calendar.clone();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        for (int f : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) shown.set(f, 0);
        title.setText(new SimpleDateFormat("MMMM yyyy").format(shown.getTime()));
        offset = (shown.get(Calendar.DAY_OF_WEEK) - shown.getFirstDayOfWeek() + 7) % 7;
        int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar day = (Calendar) shown.clone();
        for (int i = 0; i < 42; i++) {
            int d = i - offset + 1;
            TextView t = cells[i];
            t.setBackground(null);
            t.setCompoundDrawables(null, null, null, null);
            t.setTypeface(null, Typeface.NORMAL);
            t.setTextColor(Color.DKGRAY);
            t.setText(d >= 1 && d <= days ? String.valueOf(d) : "");
            day.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(d, days)));
            cellDates[i] = d >= 1 && d <= days ? day.getTime() : null;
        }
        selectedCell = null;
        if (currentDay != null) markDayAsCurrentDay(currentDay);
    }

    /** The cell of a date in the shown month, or null. */
    private TextView cellOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.get(Calendar.YEAR) != shown.get(Calendar.YEAR) || c.get(Calendar.MONTH) != shown.get(Calendar.MONTH)) return null;
        return cells[offset + c.get(Calendar.DAY_OF_MONTH) - 1];
    }

    public void markDayAsCurrentDay(Date date) {
        currentDay = date;
        TextView t = cellOf(date);
        if (t == null) return;
        t.setTypeface(null, Typeface.BOLD);
        if (t != selectedCell) t.setTextColor(Color.rgb(33, 150, 243));
    }

    public void markDayAsSelectedDay(Date date) {
        if (selectedCell != null) {
            selectedCell.setBackground(null);
            selectedCell.setTextColor(Color.DKGRAY);
            if (currentDay != null && selectedCell == cellOf(currentDay)) markDayAsCurrentDay(currentDay);
        }
        selectedCell = cellOf(date);
        if (selectedCell == null) return;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.rgb(120, 120, 120));
        selectedCell.setBackground(circle);
        selectedCell.setTextColor(Color.WHITE);
    }

    /** Puts a dot of the style's colour under the day. index picks the mark slot; one slot is drawn. */
    public void markDayWithStyle(int style, Date date, int index) {
        TextView t = cellOf(date);
        if (t == null) return;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(style == BLUE_CIRCLE ? Color.rgb(33, 150, 243) : Color.GRAY);
        dot.setBounds(0, 0, 12, 12);
        t.setCompoundDrawables(null, null, null, dot);
    }
}
