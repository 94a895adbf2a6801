package com.dianping.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.t.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A month grid: a title with previous/next month buttons, the weekday names and six weeks of
 * CalendarItems starting on iFirstDayOfWeek. With isAfterEnable the days from today on can be
 * picked, otherwise the days up to today; only days of the month on show are picked, and a pick
 * goes to the OnDateChangeListener as that day at midnight.
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {

    public interface OnDateChangeListener {
        void onDateChange(Calendar calendar);
    }

    private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

    protected View preMonth;
    protected View nextMonth;
    protected TextView monthTitle;
    /** true: today and later can be picked; false: today and earlier. */
    protected boolean isAfterEnable = true;
    /** true: the grid also numbers (in grey) the days of the neighbouring months. */
    protected boolean isList;
    protected final Calendar calToday = Calendar.getInstance();
    /** The month on show; updateStartDateForMonth turns it into the grid's first day. */
    protected final Calendar calStartDate = Calendar.getInstance();
    /** Walks the grid in updateCalendar. */
    protected final Calendar calCalendar = Calendar.getInstance();
    protected Calendar calSelected;
    protected int iFirstDayOfWeek = Calendar.SUNDAY;
    protected int iMonthViewCurrentMonth;
    protected int iMonthViewCurrentYear;
    protected final ArrayList<CalendarItem> days = new ArrayList<CalendarItem>();
    private OnDateChangeListener listener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        preMonth = headText(head, "<", 0);
        monthTitle = headText(head, "", 1);
        nextMonth = headText(head, ">", 0);
        preMonth.setOnClickListener(this);
        nextMonth.setOnClickListener(this);
        body.addView(head);
        LinearLayout week = new LinearLayout(context);
        for (int i = 0; i < 7; i++)
            headText(week, WEEK[(iFirstDayOfWeek - 1 + i) % 7], 1);
        body.addView(week);
        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                CalendarItem item = new CalendarItem(context);
                item.getView().setOnClickListener(this);
                row.addView(item.getView(), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                days.add(item);
            }
            body.addView(row);
        }
        addView(body);
        updateStartDateForMonth();
        updateCalendar();
    }

    private TextView headText(LinearLayout parent, String text, float weight) {
        TextView tv = new TextView(getContext());
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setText(text);
        parent.addView(tv, new LayoutParams(weight == 0 ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, weight));
        return tv;
    }

    public void setOnDateChangeListener(OnDateChangeListener l) {
        listener = l;
    }

    /** Negative, 0 or positive as day a is before, on or after day b (the time of day aside). */
    public static int compareTwoDays(Calendar a, Calendar b) {
        int x = a.get(Calendar.YEAR) * 10000 + a.get(Calendar.MONTH) * 100 + a.get(Calendar.DAY_OF_MONTH);
        int y = b.get(Calendar.YEAR) * 10000 + b.get(Calendar.MONTH) * 100 + b.get(Calendar.DAY_OF_MONTH);
        return x < y ? -1 : x > y ? 1 : 0;
    }

    protected void updateCurrentMonthDisplay() {
        monthTitle.setText(iMonthViewCurrentYear + "年" + (iMonthViewCurrentMonth + 1) + "月");
    }

    /** Takes calStartDate's month as the month on show and moves calStartDate back to the grid's first day. */
    protected void updateStartDateForMonth() {
        iMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
        iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
        calStartDate.clear();
        calStartDate.set(iMonthViewCurrentYear, iMonthViewCurrentMonth, 1);
        updateCurrentMonthDisplay();
        calStartDate.add(Calendar.DAY_OF_MONTH, -((calStartDate.get(Calendar.DAY_OF_WEEK) - iFirstDayOfWeek + 7) % 7));
    }

    protected void updateCalendar() {
        calCalendar.setTimeInMillis(calStartDate.getTimeInMillis());
        for (CalendarItem day : days) {
            int cmp = compareTwoDays(calCalendar, calToday);
            day.setDate(calCalendar.get(Calendar.YEAR), calCalendar.get(Calendar.MONTH),
                    calCalendar.get(Calendar.DAY_OF_MONTH), cmp == 0, iMonthViewCurrentMonth,
                    isAfterEnable ? cmp >= 0 : cmp <= 0);
            boolean selected = calSelected != null && compareTwoDays(calCalendar, calSelected) == 0;
            day.setbSelected(selected && day.isbIsActiveMonth());
            TextView tv = day.getDateTextView();
            View v = day.getView();
            v.setSelected(day.isbSelected());
            if (day.isbIsActiveMonth() || isList) {
                tv.setText(String.valueOf(day.getiDateDay()));
                if (!day.isbIsActiveMonth() || !day.isEnable()) {
                    tv.setTextColor(Color.GRAY);
                    v.setBackgroundResource(R.drawable.yy_calendar_rest);
                } else if (day.isbSelected() || day.isToday()) {
                    tv.setTextColor(Color.WHITE);
                    v.setBackgroundResource(day.isbSelected() ? R.drawable.calendar_item_bg : R.drawable.calendar_item_bg_today);
                } else {
                    tv.setTextColor(day.isWeekend() ? Color.RED : Color.BLACK);
                    v.setBackgroundResource(R.drawable.calendar_item_bg);
                }
            } else {
                tv.setText("");
                v.setBackgroundResource(R.drawable.yy_calendar_rest);
            }
            calCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == preMonth || v == nextMonth) {
            calStartDate.clear();
            calStartDate.set(iMonthViewCurrentYear, iMonthViewCurrentMonth + (v == preMonth ? -1 : 1), 1);
            updateStartDateForMonth();
            updateCalendar();
            return;
        }
        CalendarItem day = (CalendarItem) v.getTag();
        if (!day.isbIsActiveMonth() || !day.isEnable())
            return;
        calSelected = day.getDate();
        updateCalendar();
        if (listener != null)
            listener.onDateChange(day.getDate());
    }
}
